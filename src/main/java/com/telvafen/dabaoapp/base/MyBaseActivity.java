/*
 * Fixes a startup order for every subclass: layout first, then ButterKnife binding, then initData
 * and initViews, so bound fields are ready in both hooks.
 */
package com.telvafen.dabaoapp.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * 设置子类布局、绑定控件，然后先 initData 再 initViews。
 */
public abstract class MyBaseActivity extends AppCompatActivity {

    /**
     * Points at this activity, for code that needs an Activity reference.
     */
    public Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(getLayoutId());
        // Must follow setContentView, because binding looks up views in the inflated layout.
        ButterKnife.bind(this);
        initData();
        initViews();
    }

    public abstract int getLayoutId();

    public abstract void initData();

    public abstract void initViews();
}
