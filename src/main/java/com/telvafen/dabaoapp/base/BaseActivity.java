package com.telvafen.dabaoapp.base;

import android.support.v7.app.AppCompatActivity;

/**
 * 闪屏页的基类，子类自行设置布局并绑定控件。
 */
public class BaseActivity extends AppCompatActivity {
}
