package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the core which network the device is on. The app's connectivity watcher sets it; the
 * core reads it before it connects and hears each type set after that.
 */
public final class NetworkNotifier {

    /** The core's ear for the types set. */
    public interface OnNetworkTypeListener {
        void onNetworkTypeChanged(MxBinderSdk.NetworkType type);
    }

    private static final NetworkNotifier INSTANCE = new NetworkNotifier();

    private volatile MxBinderSdk.NetworkType networkType = MxBinderSdk.NetworkType.NONE;
    private final List<OnNetworkTypeListener> listeners = new CopyOnWriteArrayList<OnNetworkTypeListener>();

    private NetworkNotifier() {
    }

    public static NetworkNotifier getInstance() {
        return INSTANCE;
    }

    public void setNetworkType(MxBinderSdk.NetworkType type) {
        networkType = type;
        for (OnNetworkTypeListener listener : listeners) {
            listener.onNetworkTypeChanged(type);
        }
    }

    public void addListener(OnNetworkTypeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnNetworkTypeListener listener) {
        listeners.remove(listener);
    }

    public MxBinderSdk.NetworkType getNetworkType() {
        return networkType;
    }
}
