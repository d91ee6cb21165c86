/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the incoming intent to the
 * shared api in WxApiHolder, which calls back onReq or onResp on this activity. A successful
 * SendAuth response has its login code posted on EventBus under the tag "event_type_wx_login" for
 * a subscriber elsewhere to use. Other outcomes are only logged. Both callbacks end with finish,
 * so the activity lasts for one dispatch.
 */
package com.telvafen.alsp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.wxapi.WxApiHolder;

import org.simple.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public final void postWxLoginCode(String wxLoginCode) {
        // Subscribers receive this only if they register for the tag "event_type_wx_login" with a
        // String parameter.
        EventBus.getDefault().post(wxLoginCode, "event_type_wx_login");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            WxApiHolder.api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer intent rather
        // than the one that first launched the activity.
        setIntent(intent);
        WxApiHolder.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("WXEntryActivity", "onReq: =====================================");
        baseReq.getType();
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.i("WXTest", "onResp OK");
                // Only auth responses carry a code, so other successful responses, such as
                // sharing, post nothing.
                if (resp instanceof SendAuth.Resp) {
                    String code = ((SendAuth.Resp) resp).code;
                    Log.i("WXTest", "onResp code received");
                    postWxLoginCode(code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.i("WXTest", "onResp ERR_USER_CANCEL ");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.i("WXTest", "onResp ERR_AUTH_DENIED");
                //用户拒绝授权
                break;
            default:
                Log.i("WXTest", "onResp default errCode " + resp.errCode);
                break;
        }
        finish();
    }
}
