// Stand-in for the Umeng common SDK: hears the device's OAID (null when there is none).
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
