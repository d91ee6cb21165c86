/*
 * Covers DaBaoActivity's screen behaviour outside direct bridge calls: the loading and offline
 * views, JavaScript dialogs, back-key handling, fullscreen video, the file picker, broadcasts
 * forwarded to the page, orientation following the rotation setting, the log, and the window
 * cutout mode. Tests feed events straight into the WebChromeClient and WebViewClient taken from
 * the WebView shadow, then read view visibility, the last loaded URL, the latest dialog and the
 * started intents. installPackage is static so BridgeTest can use it too to make packages appear
 * installed.
 */
package com.telvafen.dabaoapp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends DaBaoTestBase {

    /**
     * The chrome client the activity registered; calling it directly plays the engine's callbacks.
     */
    WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadsJumpUrlBehindLoadingViewUntilProgress100() throws Exception {
        start(true);
        // The start URL loads at once, but the WebView stays hidden behind the loading view:
        // progress 60 changes nothing, and only 100 swaps the two views.
        assertEquals(gameUrl, page());
        assertEquals(View.VISIBLE, visibility(R.id.ly_loading));
        assertEquals(View.GONE, visibility(R.id.webView));
        chrome().onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, visibility(R.id.ly_loading));
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, visibility(R.id.ly_loading));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        // After destroy, the activity's listener must no longer sit in the app's download manager
        // singleton.
        controller.pause().stop().destroy();
        assertFalse(app.download.DownloadManager.getInstance().engine.listeners.contains(activity.downloadListener));
    }

    @Test
    public void noNetworkShowsNetViewAndRefreshReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network before start makes the screen open on the net view, with
        // both the WebView and the loading view hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(true);
        assertEquals(View.VISIBLE, visibility(R.id.ll_net));
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(View.GONE, visibility(R.id.ly_loading));
        // Restoring the network and pressing refresh reloads once; the net view gives way to the
        // WebView only when onPageStarted fires.
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.tv_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).getWebViewClient().onPageStarted(web, gameUrl, null);
        assertEquals(View.GONE, visibility(R.id.ll_net));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
    }

    @Test
    public void jsDialogsOpenMessageDialogAndAnswerThePage() throws Exception {
        start(true);
        // Each JsResult gets a no-op receiver so its confirmed or cancelled state can be read back
        // afterwards.
        JsResult alert = new JsResult(r -> { });
        assertTrue(chrome().onJsAlert(web, gameUrl, "已保存", alert));
        assertEquals("已保存", text(dialog(), R.id.tv_content));
        // The alert dialog takes 70% of the screen width and hides its cancel button, and the
        // alert counts as confirmed as soon as it shows, without any click.
        assertEquals(0.7f, widthShare(dialog()), 0.01f);
        assertEquals(View.GONE, dialog().findViewById(R.id.tv_cancel).getVisibility());
        assertTrue(alert.getResult());

        // For confirm dialogs the result stays false until a button is pressed: cancel cancels the
        // JsResult and confirm confirms it.
        JsResult no = new JsResult(r -> { });
        assertTrue(chrome().onJsConfirm(web, gameUrl, "确定删除？", no));
        assertEquals("确定删除？", text(dialog(), R.id.tv_content));
        assertFalse(shadowOf(no).wasCancelled());
        click(dialog(), R.id.tv_cancel);
        assertTrue(shadowOf(no).wasCancelled());
        JsResult yes = new JsResult(r -> { });
        chrome().onJsConfirm(web, gameUrl, "确定删除？", yes);
        assertFalse(yes.getResult());
        click(dialog(), R.id.tv_confirm);
        assertTrue(yes.getResult());

        // The prompt shows its message, has an empty default value, and is answered by the confirm
        // button.
        JsPromptResult prompt = new JsPromptResult(r -> { });
        assertTrue(chrome().onJsPrompt(web, gameUrl, "昵称", "", prompt));
        assertEquals("昵称", text(dialog(), R.id.tv_content));
        click(dialog(), R.id.tv_confirm);
        assertTrue(prompt.getResult());
    }

    @Test
    public void backKeyInGameModeAsksToExitAndLeavesFullScreenFirst() throws Exception {
        start(true);
        // A plain View plays the page's fullscreen video; the flag records whether the screen
        // called the hide callback.
        View video = new View(activity);
        boolean[] hidden = {false};
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, visibility(R.id.video_fullView));
        // The first back press only leaves fullscreen: it hides the custom view, shows the WebView
        // again in portrait and opens no exit dialog.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, visibility(R.id.video_fullView));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(dialog() instanceof ConfirmDialog);

        // In the starting mode each later back press asks to exit; cancel keeps the activity and
        // confirm finishes it.
        activity.onBackPressed();
        ConfirmDialog exit = (ConfirmDialog) dialog();
        click(exit, R.id.tv_cancel);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(dialog(), R.id.tv_confirm);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOutsideGameModeGoesBackOrExitsOnSecondPress() throws Exception {
        start(true);
        // In appType 0 mode, back first walks back through the WebView history when there is any.
        setField("appType", 0);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // On play.html, back shows a confirm dialog instead; confirming loads "0" on the first
        // pass and javascript:androidGoBack() on the second, so both passes are checked.
        web.loadUrl(server.base() + "/game/play.html");
        activity.onBackPressed();
        assertTrue(dialog() instanceof ConfirmDialog && dialog().isShowing());
        click(dialog(), R.id.tv_confirm);
        assertEquals("0", page());
        web.loadUrl(server.base() + "/game/play.html");
        activity.onBackPressed();
        assertTrue(dialog().isShowing());
        click(dialog(), R.id.tv_confirm);
        assertEquals("javascript:androidGoBack()", page());

        // With no history, the first press shows the press-again toast; 2100 ms is past the
        // window, so the next press only restarts it, and a third quick press finishes the
        // activity.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartWritesLogThatOpenLogsShowsAndCopies() throws Exception {
        start(true);
        // The first start writes APP_ID and versionCode lines; openLogs adds a
        // passOrderUid:openLogs line, shows the whole log, and on confirm copies it to the
        // clipboard.
        String log = log();
        assertTrue(log, log.contains("APP_ID:com.telvafen.alsp") && log.contains("versionCode:1"));
        js.openLogs();
        idle();
        MessageDialog d = (MessageDialog) dialog();
        String shown = text(d, R.id.tv_content);
        assertTrue(shown.contains("APP_ID:com.telvafen.alsp") && shown.contains("passOrderUid:openLogs"));
        click(d, R.id.tv_confirm);
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log(), cb.getText().toString());
    }

    @Test
    public void fileInputOpensSystemPickerAndGetsTheFileBack() throws Exception {
        start(true);
        // A one-element array lets the lambda store the picked URIs.
        Uri[][] got = {null};
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        assertTrue(chrome().onShowFileChooser(web, uris -> got[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The intent from createIntent is what the screen starts for a result; receiveResult
            // replays the picker's answer, which is passed on to the callback.
            public Intent createIntent() { return pick; }
        }));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Uri file = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
    }

    @Test
    public void deviceIdsComeFromTheOaidServiceWhichHasNone() throws Exception {
        start(true);
        // The device-id service gives no id here, so type is "-1", devicenum is the string "null",
        // and IMEI and OAID are empty.
        JSONObject id = new JSONObject(js.getAndroidDeviceId());
        assertEquals("-1", id.getString("type"));
        assertEquals("null", id.getString("devicenum"));
        JSONObject attr = new JSONObject(js.getDeviceAttribute());
        assertEquals("", attr.getString("deviceImei"));
        assertEquals("", attr.getString("deviceOaid"));
        assertEquals("Android-" + Build.VERSION.RELEASE, attr.getString("deviceVersion"));
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void receiversAndTaskBadgeReachThePageOnceItHasLoaded() throws Exception {
        installPackage("com.example.game.star", 1);
        start(true);
        // Before onPageFinished, a connectivity broadcast sends nothing to the page, so the last
        // URL is still the game URL.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(gameUrl, page());
        // Once the page has finished and LoadedWebView reports progress 100, the task badge
        // reaches the page (waitFor, since it can arrive off the main thread) and connectivity
        // changes call onNetworkChange.
        shadowOf(web).getWebViewClient().onPageFinished(web, gameUrl);
        waitFor(() -> "javascript:updateAndroidDownloadTaskNum(\"1\")".equals(page()));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("javascript:onNetworkChange(\"0\")", page());

        // Package added and removed broadcasts report the package's state to the page, 4 when it
        // is added and 1 when it is removed, the same codes getAndroidSYState uses.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game.sea")));
        idle();
        assertEquals("javascript:updateAndroidSYState(\"com.example.game.sea\",\"4\")", page());
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game.sea")));
        idle();
        assertEquals("javascript:updateAndroidSYState(\"com.example.game.sea\",\"1\")", page());

        ContentResolver cr = activity.getContentResolver();
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // notifyChange wakes the screen's settings observer: with auto-rotate on, the requested
        // orientation becomes unspecified, and with it off, portrait is pinned.
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
        cr.notifyChange(rotation, null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        cr.notifyChange(rotation, null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    static void installPackage(String name, int versionCode) {
        // Only the package name and version code are set, and ApplicationInfo is filled with the
        // same package name.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void mainScreenExtendsIntoTheCutout() throws Exception {
        start(true);
        // Short-edges mode lets the content draw into the cutout area on the short edges of the
        // screen.
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void openLogsShowsALongChineseLogIntact() throws Exception {
        start(true);
        // 4 characters repeated 300 times give 1200 characters, which overwrite the log (append
        // false) and must show whole in the dialog.
        String zh = "游戏盒子".repeat(300);
        app.util.FileUtils.writeFile(zh, activity.getExternalFilesDir("") + "/soyoulog.txt", false);
        js.openLogs();
        idle();
        assertTrue(text(dialog(), R.id.tv_content).contains(zh));
    }
}
