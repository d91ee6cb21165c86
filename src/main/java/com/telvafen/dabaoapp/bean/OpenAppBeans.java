/*
 * Only getters are defined; unset values read as null and 0.
 */
package com.telvafen.dabaoapp.bean;

/**
 * 开屏广告：图片、跳转链接、展示秒数
 */
public class OpenAppBeans {

    private String advimg;
    private String jumpurl;
    /**
     * Display time in seconds, as the class comment states.
     */
    private int showtime;

    public String getAdvimg() {
        return advimg;
    }

    public String getJumpurl() {
        return jumpurl;
    }

    public int getShowtime() {
        return showtime;
    }
}
