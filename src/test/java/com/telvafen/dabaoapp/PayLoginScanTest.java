/*
 * Drives DaBaoActivity's WebView and JavaScript bridge through payment, WeChat login and QR
 * scanning, and checks what the page is told back. Payment and login links go straight to the
 * WebViewClient's shouldOverrideUrlLoading, which must claim them. WeChat's replies are imitated
 * by starting the app's WXEntryActivity or WXPayEntryActivity with a response bundle. Scans are
 * answered by delivering CaptureActivity results to the activity. The activity, WebView, bridge
 * and helpers such as start, page, log and dialog are inherited from DaBaoTestBase.
 */
package com.telvafen.dabaoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.telvafen.alsp.wxapi.WXEntryActivity;
import com.telvafen.alsp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.dialog.MessageDialog;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayLoginScanTest extends DaBaoTestBase {

    /**
     * The client the activity installed on its WebView; tests call its URL interception directly
     * instead of loading real pages.
     */
    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void wechatPayAsksTheServerThenWantsANewerWeChat() throws Exception {
        start(true);
        // The wxpay link must be claimed by the app, and the toast asking for the latest WeChat
        // shows the server was asked and the payment could not go on.
        assertTrue(client().shouldOverrideUrlLoading(web, server.base() + "/index/app/wxpay?orderid=1001"));
        awaitToast("请下载最新的微信后重试");
    }

    @Test
    public void alipayEndsUnpaidAndThePageIsNotToldOfSuccess() throws Exception {
        start(true);
        // Order details are handed over first, so the check for the "passOrderUid:u1" log line
        // shows whether a success was reported.
        js.passOrderInfo("u1", "o1", "g1", 6f);
        assertTrue(client().shouldOverrideUrlLoading(web, server.base() + "/index/app/alipay?orderid=1001"));
        settle();
        // After the alipay flow settles, the WebView is still on the game page, so no success
        // script was loaded.
        assertEquals(gameUrl, page());
        assertFalse(log().contains("passOrderUid:u1"));
        // A link to the alipay page is also claimed by the client and handed on as the data of a
        // started activity.
        assertTrue(client().shouldOverrideUrlLoading(web, server.base() + "/pay/alipay.html"));
        assertEquals(server.base() + "/pay/alipay.html", nextStarted().getDataString());
    }

    /** WeChat answers by starting the app's entry screen with the response in its extras. */
    Activity wechatAnswers(Class<? extends Activity> entry, BaseResp resp, int commandType) {
        Bundle extras = new Bundle();
        // The response writes its fields into the bundle in the SDK's own extra layout, which the
        // entry activity reads back.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        // The content, SDK version and package passed to the checksum call repeat the values of
        // the neighbouring extras, so any change must be made in both places.
        Intent answer = new Intent(activity, entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", commandType);
        // setup runs create, start and resume, where the entry screen handles the response and
        // finishes; idle then runs what it posted to the main thread, such as the page update.
        Activity screen = Robolectric.buildActivity(entry, answer).setup().get();
        idle();
        return screen;
    }

    @Test
    public void wechatLoginCodeFromWXEntryActivityReachesThePage() throws Exception {
        start(true);
        // The OAuth authorize link is claimed by the client, which starts the login before
        // WeChat's answer arrives.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://open.weixin.qq.com/connect/oauth2/authorize?appid=x"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-42";
        // The entry screen finishes after handling the reply, whatever it passed on.
        assertTrue(wechatAnswers(WXEntryActivity.class, resp, 1).isFinishing());
        // The login code reaches the page as the first argument of wxAndroid; the second argument
        // is empty here.
        assertEquals("javascript:wxAndroid(\"wx-code-42\",\"" + "" + "\")", page());
        assertEquals("立即更新", text(dialog(), R.id.tv_update));
        // wxLogin can also be called directly with a map, and its code is passed to the page
        // through wx(...).
        activity.wxLogin(java.util.Map.of("type", "DaBaoActivity", "code", "081abcXYZ"));
        assertEquals("javascript:wx(\"081abcXYZ\")", page());
    }

    @Test
    public void wechatPayResultFromWXPayEntryActivityReachesThePageOnlyOnSuccess() throws Exception {
        start(true);
        js.passOrderInfo("u7", "o7", "g1", 6f);
        String before = page();
        PayResp cancel = new PayResp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment still finishes the entry screen, but the page URL stays as it was
        // and no order uid is logged.
        assertTrue(wechatAnswers(WXPayEntryActivity.class, cancel, ConstantsAPI.COMMAND_PAY_BY_WX).isFinishing());
        assertEquals(before, page());
        assertFalse(log().contains("passOrderUid:u7"));
        // A fresh PayResp has errCode 0, which counts as success: the page gets androidPaySuccess
        // and the uid stored by passOrderInfo is logged.
        assertTrue(wechatAnswers(WXPayEntryActivity.class, new PayResp(), ConstantsAPI.COMMAND_PAY_BY_WX).isFinishing());
        assertEquals("javascript:androidPaySuccess()", page());
        assertTrue(log().contains("passOrderUid:u7"));
    }

    /** The page asks for a scan; the scanner answers with the given result. */
    void scan(int resultCode, Intent result) {
        // Assumes the camera permission was already granted earlier in the test, so the bridge
        // starts the scanner at once instead of asking.
        js.androidScan();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner must be started with a zxingConfig extra.
        assertNotNull(scanner.intent.getSerializableExtra("zxingConfig"));
        // The result is delivered against the very intent the activity started, so it reaches the
        // activity's matching result handling.
        shadowOf(activity).receiveResult(scanner.intent, resultCode, result);
        idle();
    }

    @Test
    public void scanAsksForTheCameraAndHandsTheCodeOn() throws Exception {
        start(true);
        js.androidScan();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(CAMERA, asked[0]);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Code 2 is passed as the camera request code; with the permission granted, the activity
        // then starts the scanner for a result.
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        // the scanner (no camera here) closes without a code
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, first.intent).setup().get();
        // The scanner's own recorded result code and intent are relayed back; with no code in
        // them, the activity shows a message dialog.
        shadowOf(activity).receiveResult(first.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertTrue(dialog() instanceof MessageDialog && dialog().isShowing());

        // A link whose query has type=pc_qrcode_login is taken as a login code, and the activity
        // first asks the page for uid and token through androidCallUidAndToken.
        scan(Activity.RESULT_OK, new Intent().putExtra("codedContent", "https://m.example/qr?type=pc_qrcode_login&code=abc"));
        assertEquals("javascript:androidCallUidAndToken()", shadowOf(web).getLastEvaluatedJavascript());
        // The page's JSON answer goes to the evaluation callback; with both uid and token present,
        // the code is submitted and a confirming toast appears.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"uid\":\"u1\",\"token\":\"t1\"}");
        awaitToast("登录码已提交");
        // Dismissing the current dialog lets the check after the next scan see only a dialog that
        // scan opened.
        dialog().dismiss();
        scan(Activity.RESULT_OK, new Intent().putExtra("codedContent", "https://m.example/qr?type=pc_qrcode_login&code=abc"));
        // A null answer from the page means there is no login to submit, so a message dialog is
        // shown instead.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(dialog() instanceof MessageDialog && dialog().isShowing());

        // Any other scanned link is loaded in the WebView as it is.
        scan(Activity.RESULT_OK, new Intent().putExtra("codedContent", "https://m.example/game/7"));
        assertEquals("https://m.example/game/7", page());
    }
}
