/*
 * Checks the launcher screen AdvertisementActivity: privacy consent on first launch, the ad with
 * its skip countdown, and the hand-off to DaBaoActivity with a jumpurl extra. Consent is kept
 * under SP_KEY_SHOW_PRIVACY. Tests launch through the package's launch intent, read the consent
 * dialog from ShadowDialog, and move time forward with the main looper. Work done off the main
 * thread is awaited with ServerTestBase.waitFor. ClickThrottle's shared last-click time is reset
 * before each test so that no click is dropped.
 */
package com.telvafen.dabaoapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.telvafen.dabaoapp.ui.dialog.PrivacyDialog2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.dialog.PrivacyDialog;
import app.util.ClickThrottle;
import app.util.SpUtils;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: privacy consent on first launch and the splash ad. */
public class SplashTest extends ServerTestBase {

    @Before
    public void resetThrottle() {
        // lastClickTime is static and outlives a test; a value left from an earlier test could
        // make the first click here count as a repeat and be ignored.
        ClickThrottle.lastClickTime = 0;
    }

    /** Starts the launcher activity as Android does. */
    private static AdvertisementActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Built from the package's launch intent, so the activity sees the same action and
        // category as a home-screen start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
    }

    private static PrivacyDialog2 consent() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is some other kind or is no longer showing, so
        // callers can assert that consent is not being asked.
        return d instanceof PrivacyDialog2 && d.isShowing() ? (PrivacyDialog2) d : null;
    }

    private static String privacy() {
        // Holds "1" after agreeing and "" after cancelling, as the tests check.
        return SpUtils.getInstance().getString("SP_KEY_SHOW_PRIVACY");
    }

    /** The splash closed and opened the main screen: returns the jump url it passed. */
    private static String openedUrl(Activity a) {
        // Fails when the next started activity is not DaBaoActivity or the splash is not
        // finishing; if nothing was started, the intent is null and the call throws.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DaBaoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return next.getStringExtra("jumpurl");
    }

    private static AdvertisementActivity launchWithAd() throws Exception {
        AdvertisementActivity a = launch();
        // The skip label appears only after the ad answer comes back from another thread, so the
        // test polls; the extra idle then runs what was posted along with it.
        waitFor(() -> a.scape_tv.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void agreeStoresConsentShowsAdCountsDownThenOpensMainScreen() throws Exception {
        AdvertisementActivity a = launch();
        // Before consent is given, the ad image does not take clicks.
        assertFalse(a.advertisement_iv.isClickable());
        PrivacyDialog2 dialog = consent();
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1", privacy());
        waitFor(() -> a.scape_tv.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // The label starts at 3 and drops by one per second of looper time; after one second it
        // reads 2 and nothing has been opened.
        assertEquals("跳过  3", a.scape_tv.getText().toString());
        assertTrue(a.advertisement_iv.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过  2", a.scape_tv.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Three more seconds are enough for the countdown to run out, and the main screen then
        // opens with an empty jump url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", openedUrl(a));

        // the next launch skips the dialog and asks for the ad at once
        AdvertisementActivity second = launchWithAd();
        assertNull(consent());
        assertTrue(second.scape_tv.getText().toString().startsWith("跳过  "));
    }

    @Test
    public void cancelClearsConsentClosesAndNextLaunchAsksAgain() throws Exception {
        AdvertisementActivity a = launch();
        consent().findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", privacy());
        // A short real-time wait gives any background request a chance to return; the skip label
        // is still gone, so no ad appeared after cancelling.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.scape_tv.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With consent cleared, the next launch shows the consent dialog again.
        launch();
        assertTrue(consent() != null);
    }

    @Test
    public void policyLinkOpensPrivacyDialogOnTheSetAddress() {
        String url = server.base() + "/privacy.html";
        // The policy dialog loads the address in the privacy.url property; the finally block
        // clears it so later tests see no address.
        System.setProperty("privacy.url", url);
        try {
            launch();
            PrivacyDialog2 dialog = consent();
            dialog.findViewById(R.id.tv_privacy).performClick();
            Dialog policy = ShadowDialog.getLatestDialog();
            assertTrue(policy instanceof PrivacyDialog && policy.isShowing());
            assertEquals(url, shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
            // The consent dialog stays open under the policy dialog.
            assertTrue(dialog.isShowing());
        } finally {
            System.clearProperty("privacy.url");
        }
    }

    @Test
    public void adTapOpensMainScreenWithJumpUrl() throws Exception {
        // Consent is stored first, so the dialog is skipped and the ad is requested at once.
        SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
        AdvertisementActivity a = launchWithAd();
        a.advertisement_iv.performClick();
        // Tapping the ad passes the ad's link, here the server's /game/index.html, as the jump
        // url.
        assertEquals(server.base() + "/game/index.html", openedUrl(a));
        // the countdown stopped: its end opens nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds open nothing, which shows the tap also stopped the countdown.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void skipOpensMainScreenOnceWithEmptyUrl() throws Exception {
        SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
        AdvertisementActivity a = launchWithAd();
        a.scape_tv.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.scape_tv.performClick(); // a second tap within a second is ignored
        assertEquals("", openedUrl(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The countdown that was running stops after the skip, so no second start follows.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noAdOrAnErrorOpensMainScreenWithEmptyUrl() throws Exception {
        SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
        // Each case copies the server's data folder into a fresh folder and overwrites only
        // openapp_pop.json with the answer being tried.
        File src = StubServer.dataDirSetting();
        // One answer is a success code with an empty list and the other is not JSON at all; both
        // must end on the main screen with no ad.
        String[] answers = {"{\"code\":1,\"response\":[]}", "<html>"};
        try {
            for (String answer : answers) {
                File dir = Files.createTempDirectory("data").toFile();
                for (File f : src.listFiles()) {
                    if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
                }
                Files.write(new File(dir, "openapp_pop.json").toPath(), answer.getBytes("UTF-8"));
                // A second server on its own port serves the copy, and app.server is switched to
                // it for this launch.
                StubServer other = StubServer.start(0, dir);
                System.setProperty("app.server", other.base());
                AdvertisementActivity a = launch();
                // The splash finishes by itself in these cases, so the test waits for that rather
                // than for a visible ad.
                waitFor(a::isFinishing);
                // The answer string is the failure message, so a failing case names itself.
                assertEquals(answer, "", openedUrl(a));
                assertEquals(View.GONE, a.scape_tv.getVisibility());
                // After the last stop, app.server is left on a port where no server answers, and
                // the launch below uses that as the unreachable case.
                other.stop();
            }
            // server down: the port of the stopped server
            AdvertisementActivity a = launch();
            waitFor(a::isFinishing);
            assertEquals("", openedUrl(a));
        } finally {
            // Points app.server back at the class's server for later tests, even when an assertion
            // failed.
            System.setProperty("app.server", server.base());
        }
    }
}
