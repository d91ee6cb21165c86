/*
 * Keeps the app in the foreground with one persistent, low-importance notification. On Android O
 * and later, onCreate registers a channel whose id is the app name, which buildNotification later
 * sets on its builder. onCreate and onStart both call startForeground with id 1. buildNotification
 * caches its result, so each call shows the same notification object. Tapping it opens the
 * package's launch activity.
 */
package com.telvafen.dabaoapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import com.telvafen.dabaoapp.app.MyApplication;

/**
 * 前台进程，通知栏显示应用信息
 */
public class NotificationService extends Service {

    /**
     * Read from MyApplication while the service is constructed, so the application instance must
     * already exist at that point.
     */
    public final String packageName = MyApplication.getInstance().getPackageName();
    public final String appName = MyApplication.getInstance().getString(R.string.app_name);

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one set at 617, or the notification has no channel on
            // Android O and later.
            manager.createNotificationChannel(new NotificationChannel(appName, packageName + appName, NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, buildNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Reusing id 1 updates the existing foreground notification rather than adding a new one.
        startForeground(1, buildNotification());
    }

    public Notification notification;

    /**
     * 在标准 android应用中，表现为通知栏的通知提示
     *
     * @return 通知实例
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public final Notification buildNotification() {

        // After the first build, later calls return the cached notification. The launch intent is
        // started and wrapped in a PendingIntent only during that first build.
        if (notification != null) {
            return notification;
        }

        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        startActivity(intent);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        String tip = "应用后台正在运行";
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pendingIntent)
                .setContentTitle(tip)
                .setContentText("触摸即可打开应用");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //android O及以上设置channelId
            builder.setChannelId(appName);
        }
        notification = builder.build();
        return notification;
    }
}
