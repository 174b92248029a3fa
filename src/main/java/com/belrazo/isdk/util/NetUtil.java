/*
 * Maps the connection that ConnectivityManager reports as active to a NetState; only that active
 * network is checked.
 */
package com.belrazo.isdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection.
 */
public final class NetUtil {

    /** How the device is connected. */
    public enum NetState {
        NET_NO, NET_WIFI, NET_MOBILE, NET_UNKNOWN
    }

    private NetUtil() {
    }

    public static NetState isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as disconnected, giving
        // NET_NO.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            // Ethernet counts as WIFI; any other type, such as Bluetooth or VPN, falls to
            // NET_UNKNOWN.
            case ConnectivityManager.TYPE_ETHERNET:
                return NetState.NET_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.NET_MOBILE;
            default:
                return NetState.NET_UNKNOWN;
        }
    }
}
