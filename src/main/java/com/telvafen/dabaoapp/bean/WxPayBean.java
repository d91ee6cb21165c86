/*
 * Only code and message are held. Nothing here sets them, so unset values read as 0 and null.
 */
package com.telvafen.dabaoapp.bean;

/**
 * 微信支付下单接口的返回数据
 */
public class WxPayBean {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
