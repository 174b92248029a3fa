package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk;

/**
 * Tells the core which network the device is on. The app's connectivity watcher sets it; the
 * core reads it before it connects.
 */
public final class NetworkNotifier {

    private static final NetworkNotifier INSTANCE = new NetworkNotifier();

    private volatile MxBinderSdk.NetworkType networkType = MxBinderSdk.NetworkType.NONE;

    private NetworkNotifier() {
    }

    public static NetworkNotifier getInstance() {
        return INSTANCE;
    }

    public void setNetworkType(MxBinderSdk.NetworkType type) {
        networkType = type;
    }

    public MxBinderSdk.NetworkType getNetworkType() {
        return networkType;
    }
}
