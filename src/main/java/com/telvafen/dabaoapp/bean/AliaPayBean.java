/*
 * Nothing in this class sets its fields, so any value it was not given reads as 0 or null.
 */
package com.telvafen.dabaoapp.bean;

/**
 * 支付宝下单接口的返回数据，response 为交给 PayTask 的订单信息
 */
public class AliaPayBean {

    private int code;
    private String message;
    private String response;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
