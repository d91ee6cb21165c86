/*
 * Wraps the WeChat SDK in a singleton. init creates and registers the IWXAPI for an app id and
 * must run before getInstance, which returns null until then. startPay checks the installed
 * client, builds a PayReq from the order JSON, and reports an int code through Callback.
 */
package core.app.common.util;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付：检查微信是否安装并支持支付，再用下单接口返回的参数调起支付
 */
public class WxShareUtils {

    private static WxShareUtils instance;
    private IWXAPI api;

    public static void init(Context context, String appId) {
        // Calling init again keeps the same instance but replaces its api with one for the new id.
        if (instance == null) {
            instance = new WxShareUtils();
        }
        instance.api = WXAPIFactory.createWXAPI(context, appId, false);
        instance.api.registerApp(appId);
    }

    public static WxShareUtils getInstance() {
        return instance;
    }

    /**
     * @param payAnswer 下单接口的返回，response 中是调起支付的参数
     * @param callback  0 已调起支付；1 未安装微信或版本不支持支付；2 支付参数有误或调起失败
     */
    public void startPay(String payAnswer, Callback callback) {
        // Checked first, so order JSON is not parsed when the client cannot pay; this reports 1.
        if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            callback.onResult(1);
            return;
        }
        try {
            // Expects an object whose "response" holds seven string fields. A missing key or bad
            // JSON throws JSONException and reports 2, and getString also accepts numbers by
            // converting them to text.
            JSONObject response = new JSONObject(payAnswer).getJSONObject("response");
            PayReq req = new PayReq();
            req.appId = response.getString("appid");
            req.partnerId = response.getString("partnerid");
            req.prepayId = response.getString("prepayid");
            req.packageValue = response.getString("package");
            req.nonceStr = response.getString("noncestr");
            req.timeStamp = response.getString("timestamp");
            req.sign = response.getString("sign");
            // 0 only means the request reached the client. The payment outcome arrives later in
            // WXPayEntryActivity.
            callback.onResult(api.sendReq(req) ? 0 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(2);
        }
    }

    public interface Callback {
        void onResult(int code);
    }
}
