package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;

/**
 * PLACEHOLDER, not the project's class: the real MxScreenShareProviderImpl (src/main/java, same
 * package) is still excluded from the build because the screen-share engine's stand-ins are not
 * written yet. This file only lets MxSessionCoreImpl compile: starting or joining a screen share
 * fails with error 261 (component initialization failed). Delete it when the real class comes
 * into the build.
 */
public class MxScreenShareProviderImpl implements ScreenShareProvider, MxComponent {

    public MxScreenShareProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
    }

    public void setOnLifeCycleEventListener(MxScreenShareProvider.OnLifeCycleEventListener listener) {
    }

    public void init() {
    }

    public void startScreenShare(Object param, OnScreenShareEventListener listener, ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(261));
        }
    }

    public void joinScreenShare(OnScreenShareEventListener listener, ApiCallback<Void> callback) {
        startScreenShare(null, listener, callback);
    }

    public void quitShare(ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    public void forceEndShare(ApiCallback<Void> callback) {
        quitShare(callback);
    }

    public void forceEndShareByHost(ApiCallback<Void> callback) {
        quitShare(callback);
    }

    public android.support.v4.app.Fragment createScreenShareFragment() {
        return null;
    }

    public Bitmap getMonitorBitmap() {
        return null;
    }

    @Override
    public void onSessionReconnecting() {
    }

    @Override
    public void onSessionReconnected() {
    }

    @Override
    public void onSessionReconnectingTimeout() {
    }

    @Override
    public boolean isComponentValid() {
        return false;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void postLogToServer(String logString) {
    }
}
