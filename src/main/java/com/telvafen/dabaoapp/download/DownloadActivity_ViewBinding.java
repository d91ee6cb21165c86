/*
 * Links each @BindView field of DownloadActivity to the view with the matching id under the source
 * view, and clears those links again. The constructor does every lookup at once; unbind nulls the
 * target and all seven fields.
 */
package com.telvafen.dabaoapp.download;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telvafen.dabaoapp.R;

public class DownloadActivity_ViewBinding implements Unbinder {
  private DownloadActivity target;

  @UiThread
  public DownloadActivity_ViewBinding(DownloadActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted text
    // names the field in that error.
    target.btn_back = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btn_back'", ImageView.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.download_tabs, "field 'tabs'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.download_viewpager, "field 'viewPager'", ViewPager.class);
    target.layoutRec = Utils.findRequiredViewAsType(source, R.id.layout_rec, "field 'layoutRec'", LinearLayout.class);
    target.gridViewRec = Utils.findRequiredViewAsType(source, R.id.gridView_rec, "field 'gridViewRec'", GridView.class);
    target.lyDlRefresh = Utils.findRequiredViewAsType(source, R.id.ly_dl_refresh, "field 'lyDlRefresh'", LinearLayout.class);
    target.ivRecRefresh = Utils.findRequiredViewAsType(source, R.id.iv_rec_refresh, "field 'ivRecRefresh'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_back = null;
    target.tabs = null;
    target.viewPager = null;
    target.layoutRec = null;
    target.gridViewRec = null;
    target.lyDlRefresh = null;
    target.ivRecRefresh = null;
  }
}
