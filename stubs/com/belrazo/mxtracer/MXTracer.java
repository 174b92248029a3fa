/*
 * Stand-in for the maker's native tracer module (not to be had). It keeps the listeners that the
 * library installs; nothing native writes to them here.
 */
package com.belrazo.mxtracer;

public final class MXTracer {

    private static volatile OnNativeLogListener nativeLogListener;
    private static volatile OnServerLogListener serverLogListener;

    private MXTracer() {
    }

    public static void setNativeLogListener(OnNativeLogListener listener) {
        nativeLogListener = listener;
    }

    public static void setServerLogListener(OnServerLogListener listener) {
        serverLogListener = listener;
    }
}
