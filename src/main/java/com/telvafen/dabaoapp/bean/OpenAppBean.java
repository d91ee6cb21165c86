/*
 * getResponse returns the held list itself, or null when it was never set.
 */
package com.telvafen.dabaoapp.bean;

import java.util.List;

/**
 * 开屏接口返回
 */
public class OpenAppBean {

    private List<OpenAppBeans> response;

    public List<OpenAppBeans> getResponse() {
        return response;
    }
}
