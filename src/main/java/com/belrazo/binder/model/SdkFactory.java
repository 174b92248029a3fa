/*
 * Holds one process-wide SDK instance and routes the native tracer's log output to the app log.
 * createBinderSdk builds and initializes a fresh instance with the given config and replaces the
 * stored one. getBinderSdk creates an instance without calling init only if none is stored yet.
 * Both lock on the MxBinderSdk class, so they cannot interleave.
 */
package com.belrazo.binder.model;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

public class SdkFactory {

    /**
     * Volatile so that the unlocked null check in getBinderSdk sees a fully published instance
     * written under the lock.
     */
    private static volatile MxBinderSdk sdk = null;

    private static String userAgent;

    private SdkFactory() {
    }

    public static MxBinderSdk createBinderSdk(BinderSdkConfig config) {
        MxBinderSdk result;
        synchronized (MxBinderSdk.class) {
            MxBinderSdk tempSdk = new MxBinderSdkImpl();
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String tag, MXLogLevel level, String message) {
                    // Info maps to debug output; levels matching none of the three cases are not
                    // logged.
                    switch (level) {
                        case Info:
                            Log.d(tag, message);
                            break;
                        case Warn:
                            Log.w(tag, message);
                            break;
                        case Error:
                            Log.e(tag, message);
                            break;
                    }
                }
            });
            // init runs before the instance is written to the shared field, so readers of that
            // field never see this instance before init has run.
            tempSdk.init(config);
            sdk = tempSdk;
            result = sdk;
        }
        return result;
    }

    public static MxBinderSdk getBinderSdk() {
        if (null == sdk) {
            synchronized (MxBinderSdk.class) {
                // The second check under the lock stops two threads that both saw null from each
                // creating an instance.
                if (null == sdk) {
                    sdk = new MxBinderSdkImpl();
                    MXTracer.setNativeLogListener(new OnNativeLogListener() {
                        @Override
                        public void onOutputLocalLog(String tag, MXLogLevel level, String message) {
                            switch (level) {
                                case Info:
                                    Log.d(tag, message);
                                    break;
                                case Warn:
                                    Log.w(tag, message);
                                    break;
                                case Error:
                                    Log.e(tag, message);
                                    break;
                            }
                        }
                    });
                }
            }
        }
        return sdk;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }
}
