package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;

/**
 * PLACEHOLDER, not the project's class: the real FilePresentingProviderImpl (src/main/java, same
 * package) is still excluded from the build. This file only lets MxSessionCoreImpl compile:
 * joining file presenting fails with error 261 (component initialization failed). Delete it when
 * the real class comes into the build.
 */
public class FilePresentingProviderImpl implements MxFilePresentingProvider, MxComponent {

    public FilePresentingProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
    }

    public void setLifecycleListener(OnLifecycleEventListener listener) {
    }

    public void init() {
    }

    public void joinShare(OnFilePresentingEventListener listener, ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(261));
        }
    }

    public void onPresenterChanged() {
    }

    @Override
    public void addWhiteBoard(long color, long size, ApiCallback<Void> callback) {
        quitShare(callback);
    }

    @Override
    public void addFile(String filePath, ApiCallback<Void> callback) {
        quitShare(callback);
    }

    @Override
    public void addFile(Uri fileUri, ApiCallback<Void> callback) {
        quitShare(callback);
    }

    @Override
    public void quitShare(ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    @Override
    public void forceEndShare(ApiCallback<Void> callback) {
        quitShare(callback);
    }

    @Override
    public Fragment createFilePresentingFragment() {
        return null;
    }

    @Override
    public AnnotationToolProvider getToolProvider() {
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
