// Stand-in for the TalkingData ad attribution SDK: reports go nowhere; there is no OAID here.
package com.tendcloud.appcpa;

import android.content.Context;

public class TalkingDataAppCpa {
    public static void init(Context context, String appId, String channel) {
    }

    public static String getOAID(Context context) {
        return null;
    }

    public static void onPay(String uid, String orderId, int amount, String currency, String payType) {
    }

    public static void onRegister(String uid) {
    }
}
