/*
 * Connects the splash layout to AdvertisementActivity. The constructor finds the image and the
 * skip text in source, stores them in the activity's fields, and gives each a debouncing listener
 * that forwards to the activity's onClick. It keeps its own view references so that unbind can
 * detach those listeners after clearing the activity's fields.
 */
package com.telvafen.dabaoapp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AdvertisementActivity_ViewBinding implements Unbinder {
  public AdvertisementActivity target;

  public View advertisementIvView;

  public View scapeTvView;

  @UiThread
  public AdvertisementActivity_ViewBinding(final AdvertisementActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent from source. The message names the field and the method that
    // needed it.
    view = Utils.findRequiredView(source, R.id.advertisement_iv, "field 'advertisement_iv' and method 'onClick'");
    target.advertisement_iv = Utils.castView(view, R.id.advertisement_iv, "field 'advertisement_iv'", ImageView.class);
    advertisementIvView = view;
    // The debouncing base class drops clicks that follow too quickly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.scape_tv, "field 'scape_tv' and method 'onClick'");
    target.scape_tv = Utils.castView(view, R.id.scape_tv, "field 'scape_tv'", TextView.class);
    scapeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdvertisementActivity target = this.target;
    // Unbinding twice throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.advertisement_iv = null;
    target.scape_tv = null;

    advertisementIvView.setOnClickListener(null);
    advertisementIvView = null;
    scapeTvView.setOnClickListener(null);
    scapeTvView = null;
  }
}
