/*
 * Reports the current connection type to one listener on every broadcast it receives, ignoring the
 * intent's contents. With no listener set, broadcasts are dropped. The type is computed fresh from
 * ConnectivityManager each time.
 */
package com.telvafen.dabaoapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化广播：每次网络或 WiFi 状态广播都把当前网络类型告诉监听者
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    public static final int NETWORK_NONE = -1; //没有网络
    public static final int NETWORK_MOBILE = 0; //移动网络
    public static final int NETWORK_WIFI = 1; //无线网络

    /**
     * A single slot: setting a new listener replaces the old one, and null detaches it.
     */
    private OnNetworkChangeListener listener;

    public void setOnNetworkChangeListener(OnNetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetworkChange(getNetworkType(context));
        }
    }

    private int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Any connected type other than WiFi is reported as NETWORK_MOBILE.
        return NETWORK_MOBILE;
    }

    public interface OnNetworkChangeListener {
        void onNetworkChange(int networkType);
    }
}
