/*
 * Sets up the process when the app starts: stores the instance for static lookups, marks the
 * cold-start time, and creates the preferences and download singletons. It then starts
 * NotificationService.
 */
package com.telvafen.dabaoapp.app;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.telvafen.dabaoapp.NotificationService;

import app.download.DownloadManager;
import app.shared.core.util.StartupTimer;
import app.util.SpUtils;

public class MyApplication extends Application {

    // 微信、QQ的AppId，以及追加到WebView User-Agent后面的渠道后缀
    public static String wxAppId = "";
    /**
     * Static and mutable, so any code can assign it; nothing here does.
     */
    public static String qqAppId = "";
    public static String channelSuffix = "";

    /**
     * Set as the first step of onCreate; null before that.
     */
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so static helpers such as AppUtils.getPackageName work
        // during the steps below.
        instance = this;
        // 冷启动计时起点，闪屏页读取
        StartupTimer.saveStartTime("cold_start");
        // SpUtils must be initialised before any SpUtils.getInstance caller runs.
        SpUtils.init(this);
        // 3 is the download thread-pool size, so up to three downloads run together.
        DownloadManager.getInstance().init(this, 3);
        // NotificationService 在 onCreate 中调用 startForeground
        Intent intent = new Intent(this, NotificationService.class);
        // From Android O a service started from the background must be started as a foreground
        // service and must call startForeground soon after; earlier versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
