/*
 * Base for tests that drive DaBaoActivity: it builds the screen from the intent that
 * DaBaoActivity.start produces and captures the WebView and the bridge registered under
 * "androidJS". Its helpers read what the page was last sent, which activities were started, the
 * latest dialog and the log file. start must run before any helper that touches activity, web or
 * js, because those fields stay null until then. destroyScreen tears the screen down after each
 * test unless the test already did, and withData swaps the shared server for one with a changed
 * data file only for the length of a body.
 */
package com.telvafen.dabaoapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.dialog.UpdateDialog;
import app.util.FileUtils;
import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts DaBaoActivity as the splash screen does and plays the page's side of the bridge. */
public abstract class DaBaoTestBase extends ServerTestBase {
    /**
     * Set by start; destroyScreen also reads it to tear the screen down after each test.
     */
    ActivityController<DaBaoActivity> controller;
    DaBaoActivity activity;
    WebView web;
    DaBaoActivity.JsBridge js;
    String gameUrl;

    /** The WebView engine's progress once a page has loaded (Robolectric's engine reports 0). */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Fixed at 100 so code that waits for a full load sees the page as loaded; a test opts
            // in with @Config(shadows = LoadedWebView.class).
            return 100;
        }
    }

    /** Starts the screen with the intent the splash builds; waits for the start's update dialog. */
    DaBaoActivity start(boolean awaitUpdateDialog) throws InterruptedException {
        // A bare activity plays the splash screen, and DaBaoActivity.start records its launch
        // intent on it; that intent is then used to build the real screen.
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        gameUrl = server.base() + "/game/index.html";
        DaBaoActivity.start(splash, gameUrl, 0L);
        controller = Robolectric.buildActivity(DaBaoActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        // The bridge is fetched from the WebView shadow by its JavaScript name, so tests call the
        // same object the page would.
        js = (DaBaoActivity.JsBridge) shadowOf(web).getJavascriptInterface("androidJS");
        // idle() runs the work posted during setup; the update dialog can arrive later, so waitFor
        // polls until it is showing.
        idle();
        if (awaitUpdateDialog) {
            waitFor(() -> dialog() instanceof UpdateDialog && dialog().isShowing());
        }
        return activity;
    }

    @After
    public void destroyScreen() {
        // Skipped when start never ran or when the test already destroyed the screen itself.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for answers that are to show nothing. */
    static void settle() throws InterruptedException {
        // 40 rounds of 25 ms give background work about one second to post results, and each round
        // drains the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's width as a share of the screen width. */
    static float widthShare(Dialog d) {
        // For example, a dialog 756 pixels wide on a screen 1080 pixels wide gives 756 / 1080 =
        // 0.7.
        return d.getWindow().getAttributes().width / (float) d.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // idle() runs whatever the click posted before the caller checks the outcome.
        idle();
    }

    static void awaitToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the page was last handed (loadUrl). */
    String page() {
        return shadowOf(web).getLastLoadedUrl();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    String log() {
        // The log lives in soyoulog.txt under the app's external files directory.
        return FileUtils.readFile(activity, new File(activity.getExternalFilesDir(""), "soyoulog.txt").getPath());
    }

    void setField(String name, Object value) {
        // Writes a field of the activity by reflection, such as appType, to switch its mode
        // partway through a test.
        ReflectionHelpers.setField(activity, name, value);
    }

    interface Body {
        void run() throws Exception;
    }

    /** Runs the body against a stand-in server whose data file `file` holds `json`. */
    static void withData(String file, String json, Body body) throws Exception {
        // Every file of the current data directory is copied first, so only the named file differs
        // from the usual data.
        Path dir = Files.createTempDirectory("stubdata");
        for (File f : StubServer.dataDirSetting().listFiles()) {
            if (f.isFile()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        }
        Files.write(dir.resolve(file), json.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port.
        StubServer other = StubServer.start(0, dir.toFile());
        StubServer main = server;
        server = other;
        System.setProperty("app.server", other.base());
        try {
            body.run();
        } finally {
            server = main;
            System.setProperty("app.server", main.base());
            other.stop();
        }
    }
}
