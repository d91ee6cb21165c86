/*
 * Checks that starting the application starts NotificationService, and that the service goes to
 * the foreground with a titled notification. The notification must be posted under id 1 on a
 * registered channel, and sending its content intent must open AdvertisementActivity. The class
 * extends ServerTestBase, so the app's server property already points at the local StubServer
 * while the application starts.
 */
package com.telvafen.dabaoapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the app's foreground notification. */
public class NotificationTest extends ServerTestBase {

    @Test
    public void appStartsServiceThatPostsNotificationWhoseTapOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start is read from the application shadow, so it must have been issued during
        // application startup; if nothing was started this intent is null and the next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // Only onCreate runs here, so the foreground notification must already be set up by the
        // end of create.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("应用后台正在运行", n.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(n, shadowOf(nm).getNotification(1));

        // Clearing earlier activity starts makes sure the activity read after the tap comes from
        // the content intent and not from startup.
        shadowOf(app).clearNextStartedActivities();
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), tap.getComponent().getClassName());
    }
}
