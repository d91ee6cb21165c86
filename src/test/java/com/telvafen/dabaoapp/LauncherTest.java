/*
 * Checks that the package manager's launch intent for the app resolves to AdvertisementActivity,
 * that the activity sets up with both of its views present, and that its manifest entry uses
 * AppTheme.
 */
package com.telvafen.dabaoapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LauncherTest extends ServerTestBase {

    @Test
    public void launcherActivityStartsWithItsLayoutAndTheAppTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AdvertisementActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(AdvertisementActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.advertisement_iv));
        assertNotNull(activity.findViewById(R.id.scape_tv));
        // The theme is read from the manifest's ActivityInfo, not from the running activity.
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        assertEquals(R.style.AppTheme, info.getThemeResource());
    }
}
