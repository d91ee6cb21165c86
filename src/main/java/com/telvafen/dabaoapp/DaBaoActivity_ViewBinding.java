/*
 * Connects the layout views of DaBaoActivity to its fields. Each of the ten views is found in
 * source by id and cast to its field's type. No listeners are attached, so unbind only resets
 * those same ten fields to null. The constructor must run before the activity reads any of these
 * fields, and unbind must run only once.
 */
package com.telvafen.dabaoapp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DaBaoActivity_ViewBinding implements Unbinder {
  public DaBaoActivity target;

  @UiThread
  public DaBaoActivity_ViewBinding(DaBaoActivity target, View source) {
    this.target = target;

    // Stored as a plain View, so it needs no type check.
    target.myStateBar = Utils.findRequiredView(source, R.id.my_state_bar, "field 'myStateBar'");
    // Throws if the id is missing or the view is not of the requested class. The message names the
    // field.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.lyLoading = Utils.findRequiredViewAsType(source, R.id.ly_loading, "field 'lyLoading'", FrameLayout.class);
    target.ivLoading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'ivLoading'", ImageView.class);
    target.tvRefresh = Utils.findRequiredViewAsType(source, R.id.tv_refresh, "field 'tvRefresh'", TextView.class);
    target.llNet = Utils.findRequiredViewAsType(source, R.id.ll_net, "field 'llNet'", LinearLayout.class);
    target.lyTurnToOfficial = Utils.findRequiredViewAsType(source, R.id.ly_turn_to_official, "field 'lyTurnToOfficial'", LinearLayout.class);
    target.tvTurnToOfficial = Utils.findRequiredViewAsType(source, R.id.tv_turn_to_official, "field 'tvTurnToOfficial'", TextView.class);
    target.btnTurnToOfficial = Utils.findRequiredViewAsType(source, R.id.btn_turn_to_official, "field 'btnTurnToOfficial'", TextView.class);
    target.video_fullView = Utils.findRequiredViewAsType(source, R.id.video_fullView, "field 'video_fullView'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DaBaoActivity target = this.target;
    // A second call throws, because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.myStateBar = null;
    target.mWebView = null;
    target.lyLoading = null;
    target.ivLoading = null;
    target.tvRefresh = null;
    target.llNet = null;
    target.lyTurnToOfficial = null;
    target.tvTurnToOfficial = null;
    target.btnTurnToOfficial = null;
    target.video_fullView = null;
  }
}
