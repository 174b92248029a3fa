package com.belrazo.meetsdk.video;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;

/**
 * PLACEHOLDER, not the project's class: the real MxVideoProviderImp (the project's own, to be
 * written in src/main/java, same package) does not exist yet. This file only lets
 * MxSessionCoreImpl compile: joining video fails with error 261 (component initialization
 * failed). Delete it when the real class is written.
 */
public class MxVideoProviderImp implements MxVideoProvider, MxComponent {

    public MxVideoProviderImp(Context context) {
    }

    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
    }

    public void setOnLeftListener(OnVideoLeftListener listener) {
    }

    public void joinVideo(OnVideoEventListener listener, ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(261));
        }
    }

    public void quitVideo(ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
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
