package com.telvafen.alsp.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.simple.eventbus.EventBus;

/**
 * Callback target for WeChat pay results, handed its intent as WXEntryActivity is. Only a successful
 * payment posts "event_pay_success"; every response ends in finish().
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXTest", "onPayResp errCode " + resp.errCode);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(0, "event_pay_success");
        }
        finish();
    }
}
