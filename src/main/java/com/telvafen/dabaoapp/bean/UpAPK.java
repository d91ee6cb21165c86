/*
 * Version-check result: a top-level code plus a nested ResponseBean with the update fields. All
 * fields are only read here.
 */
package com.telvafen.dabaoapp.bean;

/**
 * 版本检查接口(version2)的返回数据
 */
public class UpAPK {

    private int code;
    private ResponseBean response;

    public int getCode() {
        return code;
    }

    public ResponseBean getResponse() {
        return response;
    }

    /**
     * Holds the five update fields as raw ints and strings. Nothing here compares android_version2
     * with the installed version or interprets android_force.
     */
    public static class ResponseBean {

        private String androidextralink;
        private int android_version2;
        private String android_version_name;
        private String android_msg;
        private int android_force;

        public String getAndroidextralink() {
            return androidextralink;
        }

        public int getAndroid_version2() {
            return android_version2;
        }

        public String getAndroid_version_name() {
            return android_version_name;
        }

        public String getAndroid_msg() {
            return android_msg;
        }

        public int getAndroid_force() {
            return android_force;
        }
    }
}
