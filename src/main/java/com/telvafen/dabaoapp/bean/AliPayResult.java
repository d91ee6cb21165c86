/*
 * Takes resultStatus and result out of the raw map. Missing keys leave them null, and a null map
 * throws in the constructor.
 */
package com.telvafen.dabaoapp.bean;

import java.util.Map;

/**
 * PayTask.payV2 返回的支付结果
 */
public class AliPayResult {

    private String resultStatus;
    private String result;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
