/*
 * Exercises the JavaScript bridge that DaBaoActivity registers on its WebView as "androidJS" by
 * calling its methods directly, as the page would. Each call is checked through Robolectric
 * shadows: started intents, toasts, shared preferences, the log file, the system download manager
 * and the clipboard. Every bridge test first calls start(true) from the base class, which opens
 * the screen on the game URL and waits for the update dialog, so the activity, web and js fields
 * are set. Several tests call installApp partway through, which switches a bridge method from its
 * not-installed answer to its installed answer.
 */
package com.telvafen.dabaoapp;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.dialog.MessageDialog;
import com.telvafen.dabaoapp.download.DownloadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends DaBaoTestBase {

    /**
     * Reads from the default shared preferences the activity writes to; returns null when the key
     * was never written, which differs from the empty string that onUserLoginOut leaves behind.
     */
    String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
    }

    /** Installs an app with a launcher activity. */
    void installApp(String pkg) throws Exception {
        // Registers the package with version code 1 so the package manager reports it as
        // installed; on its own this gives no launchable activity.
        MainScreenTest.installPackage(pkg, 1);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity has to be registered before a filter can be attached to it; the ACTION_MAIN
        // plus CATEGORY_LAUNCHER filter is what a launch-intent lookup for the package matches.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        start(true);
        assertEquals("com.telvafen.alsp", js.getPackageName());
        assertEquals("1.0", js.getVersionName());
        assertEquals(1, js.getVersionCode());
        assertEquals("2", js.getAppType());
        assertEquals("28691", js.getChannelid());
        assertEquals("12758666", js.getU());
        assertEquals("12758666", js.getPlatformNum());
        assertEquals("28691", js.getPackagePackageS());
        assertEquals("", js.getPackageClientChannelUid());
        // No download has been queued yet, so the task count starts at 0.
        assertEquals(0, js.getAndroidDownloadTaskNum());
        // Before installApp runs, neither package is installed, so the companion check is false
        // and the game's state is 1; after both installs the same game reports state 4.
        assertFalse(js.isSYJInstalled());
        assertEquals(1, js.getAndroidSYState("com.example.game.star"));
        installApp("com.telvafen.dabaoappplus");
        installApp("com.example.game.star");
        assertTrue(js.isSYJInstalled());
        assertEquals(4, js.getAndroidSYState("com.example.game.star"));
        // getDeviceAttribute returns a JSON string whose brand and model fields mirror
        // android.os.Build.
        JSONObject attr = new JSONObject(js.getDeviceAttribute());
        assertEquals(android.os.Build.BRAND, attr.getString("deviceBrand"));
        assertEquals(android.os.Build.MODEL, attr.getString("deviceModel"));
    }

    @Test
    public void deviceIdJsonFollowsTheAppType() throws Exception {
        start(true);
        // With the appType the screen starts with, channelType is "1", the two channel strings
        // land in channelId and clientChannelUid, mark is "0" and there is no gameid key.
        JSONObject id = new JSONObject(js.getAndroidDeviceId());
        assertEquals("1", id.getString("channelType"));
        assertEquals("28691", id.getString("channelId"));
        assertEquals("12758666", id.getString("clientChannelUid"));
        assertEquals("0", id.getString("mark"));
        assertFalse(id.has("gameid"));
        // setField overwrites the activity's appType by reflection, and each later call rebuilds
        // the JSON from it: 1 gives channelType "3" with the uid string moved into channelId, 5
        // gives channelType "2" plus gameid "241", and 0 gives channelType "2" with channelId "0".
        setField("appType", 1);
        id = new JSONObject(js.getAndroidDeviceId());
        assertEquals("3", id.getString("channelType"));
        assertEquals("12758666", id.getString("channelId"));
        setField("appType", 5);
        id = new JSONObject(js.getAndroidDeviceId());
        assertEquals("2", id.getString("channelType"));
        assertEquals("241", id.getString("gameid"));
        setField("appType", 0);
        id = new JSONObject(js.getAndroidDeviceId());
        assertEquals("2", id.getString("channelType"));
        assertEquals("0", id.getString("channelId"));
        // commit() writes synchronously, so the very next call already sees TD_IGNORE as "1" and
        // turns mark from "0" into "1".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("TD_IGNORE", "1").commit();
        assertEquals("1", new JSONObject(js.getAndroidDeviceId()).getString("mark"));
    }

    @Test
    public void bridgeOpensBrowserDialerAppsAndTheDownloadScreen() throws Exception {
        start(true);
        // nextStarted pops started intents in order, so each assertion below consumes exactly one
        // launch.
        js.openBrowser("https://example.org/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        js.androidCallUiPhone("4001234567");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the suffix is compared because the dial data is a tel: URI with the number after
        // the scheme.
        assertTrue(dial.getDataString().endsWith("4001234567"));
        // Without the companion package, openApp only shows a toast and starts nothing, which the
        // null from nextStarted confirms.
        js.openApp();
        assertEquals("请点击旁边的立即下载", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        installApp("com.telvafen.dabaoappplus");
        js.openApp();
        assertEquals("com.telvafen.dabaoappplus", nextStarted().getComponent().getPackageName());

        // The bridge first asks the page for its uid by evaluating androidCallUid(); idle() lets
        // that main-thread evaluation run, and feeding "10086" to the captured callback plays the
        // page's answer, after which DownloadActivity is started with that uid.
        js.openAndroidDLPage();
        idle();
        assertEquals("javascript:androidCallUid()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("10086");
        Intent dl = nextStarted();
        assertEquals(DownloadActivity.class.getName(), dl.getComponent().getClassName());
        assertEquals("10086", dl.getStringExtra("uid"));
    }

    @Test
    public void passTokenOpensTheOfficialAppWithUidAndToken() throws Exception {
        start(true);
        // passToken launches the companion package's DaBaoActivity in push mode, with
        // "&uid=u1&token=t1" appended to the game URL, and stores the uid under SP_KEY_UID.
        js.passToken("u1", "t1");
        Intent official = nextStarted();
        assertEquals(new ComponentName("com.telvafen.dabaoappplus", "com.telvafen.dabaoapp.DaBaoActivity"), official.getComponent());
        assertTrue(official.getBooleanExtra("push_flag", false));
        assertEquals(gameUrl + "&uid=u1&token=t1", official.getStringExtra("push_key_url"));
        assertEquals("u1", pref("SP_KEY_UID"));
        // Pausing and resuming after the hand-off shows the turn-to-official panel and hides the
        // WebView; the panel's button relaunches with the same URL, so the activity keeps the URL
        // that passToken built.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_turn_to_official).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        activity.findViewById(R.id.btn_turn_to_official).performClick();
        assertEquals(gameUrl + "&uid=u1&token=t1", nextStarted().getStringExtra("push_key_url"));
    }

    @Test
    public void bridgeReloadsTurnsAndClosesTheLoadingView() throws Exception {
        start(true);
        // On the test's main thread the reload happens at once.
        js.androidReload();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // the page calls on the bridge's own thread: the WebView is reloaded on the main thread
        Thread bridge = new Thread(js::androidReload);
        bridge.start();
        bridge.join();
        // Right after join the count is still 1, because the background call only posted the
        // reload; the following idle() runs it and brings the count to 2.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        idle();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        js.requestedLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        js.requestedPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The loading view is still up because no progress event has arrived; idle() between
        // checkDialog and checkDialogClose runs anything checkDialog posted before the close hides
        // the view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_loading).getVisibility());
        js.checkDialog();
        idle();
        js.checkDialogClose();
        assertEquals(View.GONE, activity.findViewById(R.id.ly_loading).getVisibility());
    }

    @Test
    public void userAndPaymentEventsAreStoredAndLogged() throws Exception {
        start(true);
        // Registering stores the uid under SP_KEY_UID and appends a line to the log; login uses
        // its own key, and logout sets that key to "" instead of removing it.
        js.onUserRegister("u7");
        assertEquals("u7", pref("SP_KEY_UID"));
        assertTrue(log().contains("user_register_uid:u7"));
        js.onUserLogin("u8");
        assertEquals("u8", pref("SP_KEY_LOGIN_UID"));
        js.onUserLoginOut();
        assertEquals("", pref("SP_KEY_LOGIN_UID"));

        // OrderWithoutPaying leaves no passOrderUid line, while passOrderInfo followed by an event
        // on the event_pay_success tag leaves one and makes the screen load androidPaySuccess()
        // into the page.
        js.OrderWithoutPaying("u9", "o9", "g1", 6f);
        assertFalse(log().contains("passOrderUid:u9"));
        js.passOrderInfo("u10", "o10", "g1", 6f);
        org.simple.eventbus.EventBus.getDefault().post(1, "event_pay_success");
        assertTrue(log().contains("passOrderUid:u10"));
        assertEquals("javascript:androidPaySuccess()", page());
    }

    @Test
    public void downloadApkConfirmsThenDownloadsThroughTheSystem() throws Exception {
        start(true);
        String url = server.base() + "/apk/game-star.apk";
        // Without storage permissions, the first call only shows a toast asking the user to grant
        // them and retry.
        js.downloadApk("星空探险", url, "com.example.game.star", "u1", "t1");
        assertEquals("请完成权限授予之后重试", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once permissions are held, an empty URL is ignored, so the latest dialog stays the very
        // same object.
        android.app.Dialog before = dialog();
        js.downloadApk("星空探险", "", "com.example.game.star", "u1", "t1");
        assertSame(before, dialog());
        // With a URL and the game not installed, two confirmations come in turn, the download
        // prompt and then the non-wifi warning, before a request with the URL and the game's title
        // is queued with the system DownloadManager.
        js.downloadApk("星空探险", url, "com.example.game.star", "u1", "t1");
        assertEquals("确认是否下载 星空探险", text(dialog(), R.id.tv_content));
        click(dialog(), R.id.tv_confirm);
        assertEquals("当前为非wifi环境，建议连接wifi后下载", text(dialog(), R.id.tv_content));
        click(dialog(), R.id.tv_confirm);
        DownloadManager.Request req = systemDownloads().getRequest(0);
        assertEquals(url, shadowOf(req).getUri().toString());
        assertEquals("星空探险", shadowOf(req).getTitle().toString());
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is set to "syjLogin#" followed by the uid and token joined by a comma.
        assertEquals("syjLogin#u1,t1", cb.getText().toString());

        // After the game is installed, the same call offers to open it in a MessageDialog instead,
        // launches it on confirm and rewrites the clipboard with the new uid and token.
        installApp("com.example.game.star");
        js.downloadApk("星空探险", url, "com.example.game.star", "u2", "t2");
        assertTrue(dialog() instanceof MessageDialog);
        assertEquals("确认是否打开  星空探险", text(dialog(), R.id.tv_content));
        click(dialog(), R.id.tv_confirm);
        assertEquals("com.example.game.star", nextStarted().getComponent().getPackageName());
        assertEquals("syjLogin#u2,t2", cb.getText().toString());
    }

    @Test
    public void downloadSouYouJiAsksForStorageThenDownloads() throws Exception {
        start(true);
        String url = server.base() + "/apk/app-latest.apk";
        // Without storage permission nothing is queued and a permission request goes out; the test
        // grants what was asked and replays the result with request code 11, which starts the
        // download.
        js.downloadSouYouJi(url);
        assertEquals(0, systemDownloads().getRequestCount());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The write permission is expected at index 1 of the requested array.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(url, shadowOf(systemDownloads().getRequest(0)).getUri().toString());
        // With permission already held, a second call queues another download at once and shows
        // the background-download toast, bringing the count to 2.
        js.downloadSouYouJi(url);
        assertEquals("乐玩盒子 后台下载中", ShadowToast.getTextOfLatestToast());
        assertEquals(2, systemDownloads().getRequestCount());
    }

    /**
     * Shadow of the system DownloadManager, which keeps every enqueued request in order for
     * getRequest(i) and getRequestCount().
     */
    org.robolectric.shadows.ShadowDownloadManager systemDownloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void shareThumbnailOfALargeImageIsMade() {
        // A 2000 x 2000 ARGB_8888 bitmap holds 2000 * 2000 * 4 = 16,000,000 bytes raw;
        // compressBitmap must still return a non-empty array for it.
        android.graphics.Bitmap big = android.graphics.Bitmap.createBitmap(2000, 2000, android.graphics.Bitmap.Config.ARGB_8888);
        assertTrue(app.util.FileUtils.compressBitmap(big).length > 0);
    }
}
