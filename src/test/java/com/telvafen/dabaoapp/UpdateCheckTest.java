/*
 * Checks the update flow against the server's version2 answer: the UpdateDialog shown at start,
 * the storage permission request, a system DownloadManager request for the APK, and the install
 * prompt after it completes. Further tests cover a forced update and the three-day quiet period
 * after a cancel. They also cover which answers count as an update, and how HttpUtils encodes
 * parameters and reports HTTP errors. Downloads are finished by hand: systemDownloadEnds sets the
 * status of a recorded request and builds the completion broadcast.
 */
package com.telvafen.dabaoapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.dialog.UpdateDialog;
import app.update.ApkUpdater;
import app.util.HttpUtils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends DaBaoTestBase {
    /**
     * A version2 answer with three slots filled in order: version number, force flag and APK link;
     * in the tests, 1 is reported as already up to date and 2 is offered as an update.
     */
    static final String VERSION2 = "{\"code\":1,\"message\":\"\",\"response\":{\"android_version2\":%d,\"android_version_name\":\"2.0.0\","
            + "\"android_msg\":\"修复已知问题\",\"android_force\":%d,\"androidextralink\":\"%s\"}}";

    ShadowDownloadManager downloads() {
        // Robolectric's record of the system download service; its requests show what the app
        // asked to download, numbered from 0.
        return shadowOf((DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /** The system download with the given id ends with the given status and says so. */
    Intent systemDownloadEnds(long id, int status) {
        // The status is set on the request before the completion intent carrying its id is
        // delivered, because success or failure can only be told from that status.
        shadowOf(downloads().getRequest(id)).setStatus(status);
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    }

    @Test
    public void updateDialogAtStartDownloadsAndInstalls() throws Exception {
        start(true);
        UpdateDialog d = (UpdateDialog) dialog();
        assertEquals("V2.0.0", text(d, R.id.tv_version));
        assertEquals("修复已知问题，优化游戏体验", text(d, R.id.tv_content));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_cancel).getVisibility());
        // widthShare comes from the test base; the dialog must take about seventy percent, with a
        // tolerance of 0.01.
        assertEquals(0.7f, widthShare(d), 0.01f);
        grantStorage();
        click(d, R.id.btn_update);
        assertEquals("正在下载中", text(d, R.id.tv_update));
        // The first request the app files has id 0; its URI must be the APK link from the version
        // answer, and its title the app name.
        DownloadManager.Request req = downloads().getRequest(0);
        assertEquals(server.base() + "/apk/app-latest.apk", shadowOf(req).getUri().toString());
        assertEquals(activity.getString(R.string.app_name), shadowOf(req).getTitle().toString());
        // Android hands a receiver the context that registered it (here the activity); Robolectric
        // hands it the base context, so the completion is delivered as Android does.
        ApkUpdater.downloadReceiver.onReceive(activity, systemDownloadEnds(0, DownloadManager.STATUS_SUCCESSFUL));
        idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install prompt must point at the app's file provider under its download path, not at
        // a raw file path.
        assertTrue(install.getDataString().startsWith("content://com.telvafen.alsp.provider/download/"));
    }

    @Test
    public void failuresTurnTheUpdateDialogToRetry() throws Exception {
        start(true);
        UpdateDialog d = (UpdateDialog) dialog();
        click(d, R.id.btn_update);
        // Without storage permission, the first click only shows a toast and asks for the
        // permission.
        assertEquals("请完成权限授予之后重试", ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Both permissions are denied under request code 111, and the button turns into the retry
        // label.
        activity.onRequestPermissionsResult(111, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("重新下载", text(d, R.id.tv_update));

        grantStorage();
        click(d, R.id.btn_update);
        assertEquals("正在下载中", text(d, R.id.tv_update));
        // A failed completion turns the label back to retry and, as the next check shows, hides
        // the progress bar.
        activity.sendBroadcast(systemDownloadEnds(0, DownloadManager.STATUS_FAILED));
        idle();
        assertEquals("重新下载", text(d, R.id.tv_update));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.progress).getVisibility());
        click(d, R.id.btn_update);
        // Retrying after the failure files a second download request, so the count becomes 2.
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void forcedUpdateCannotBeClosed() throws Exception {
        // Force flag 1 hides the cancel button and makes the dialog impossible to cancel.
        withData("version2.json", String.format(VERSION2, 2, 1, "{base}/apk/app-latest.apk"), () -> {
            start(true);
            assertEquals(View.GONE, dialog().findViewById(R.id.btn_cancel).getVisibility());
            assertFalse(shadowOf(dialog()).isCancelable());
        });
    }

    @Test
    public void cancelledUpdateStaysQuietThreeDaysUnlessAskedFor() throws Exception {
        start(true);
        click(dialog(), R.id.btn_cancel);
        assertFalse(dialog().isShowing());
        // The cancel time is stored in the default preferences under key "100" as seconds since
        // the epoch; the check allows five seconds of drift.
        long cancelled = PreferenceManager.getDefaultSharedPreferences(activity).getLong("100", 0);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - cancelled) < 5);
        // The old activity is taken through pause, stop and destroy before each restart, so only
        // the new one can show dialogs.
        controller.pause().stop().destroy();
        start(false);
        settle();
        assertFalse(dialog().isShowing());
        // An explicit check from the page still shows the dialog during the quiet period.
        js.checkUpdate();
        waitFor(() -> dialog().isShowing());
        dialog().dismiss();

        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("100", System.currentTimeMillis() / 1000 - 3 * 86400 + 60).commit();
        start(false);
        settle();
        assertFalse(dialog().isShowing());
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("100", System.currentTimeMillis() / 1000 - 3 * 86400).commit();
        start(true);
    }

    @Test
    public void onlyANewerVersionWithALinkIsOffered() throws Exception {
        // A version that is not newer shows nothing at start, and an explicit check answers with
        // the up-to-date toast.
        withData("version2.json", String.format(VERSION2, 1, 0, "{base}/apk/app-latest.apk"), () -> {
            start(false);
            settle();
            assertEquals(null, dialog());
            js.checkUpdate();
            awaitToast("当前版本为最新版本");
        });
        // Resetting toasts keeps the next awaitToast from matching the earlier toast.
        ShadowToast.reset();
        // A newer version with an empty link is also reported as up to date.
        withData("version2.json", String.format(VERSION2, 2, 0, ""), () -> {
            js.checkUpdate();
            awaitToast("当前版本为最新版本");
        });
        // Only a newer version with a link brings up the dialog.
        withData("version2.json", String.format(VERSION2, 2, 0, "{base}/apk/app-latest.apk"), () -> {
            js.checkUpdate();
            waitFor(() -> dialog() instanceof UpdateDialog);
        });
    }

    @Test
    public void requestsSendEncodedParamsAndErrorStatusesFail() throws Exception {
        String[] got = new String[2];
        // A local server on a free port records the raw query of whatever reaches it and answers
        // 500 with no body.
        com.sun.net.httpserver.HttpServer echo = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            got[0] = ex.getRequestURI().getRawQuery();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        echo.start();
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        // The value holds &, a space and =, and the second value is null; the expected query shows
        // them as %26, + and %3D, and null as empty.
        params.put("name", "A&B =1");
        params.put("uid", null);
        HttpUtils.HttpCallback cb = new HttpUtils.HttpCallback() {
            public void onSuccess(String result) { got[1] = "success"; }
            public void onError(String error) { got[1] = error; }
        };
        // post2 is given a different host, yet the request reaches this server, so the host is
        // taken from app.server and the parameters go in the query string.
        System.setProperty("app.server", "http://127.0.0.1:" + echo.getAddress().getPort());
        try {
            HttpUtils.post2("http://api.portal.example/index/android/version2", params, cb);
            waitFor(() -> got[1] != null);
        } finally {
            System.setProperty("app.server", server.base());
            echo.stop(0);
        }
        assertEquals("name=A%26B+%3D1&uid=", got[0]);
        // A 500 answer goes to onError as "HTTP 500", not to onSuccess.
        assertEquals("HTTP 500", got[1]);
        // The result slot is cleared, so the wait below sees only the new answer; a file the
        // server lacks gives 404.
        got[1] = null;
        HttpUtils.get(server.base() + "/none.json", cb);
        waitFor(() -> got[1] != null);
        assertEquals("HTTP 404", got[1]);
    }
}
