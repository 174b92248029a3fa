package com.belrazo.meetsdk.video;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.VideoProvider;

/**
 * The session's side of the video component: what MxSessionCoreImpl drives on the provider
 * beside the user's {@link VideoProvider} calls.
 */
public interface MxVideoProvider extends VideoProvider {

    /**
     * Told once when this participant is out of video (quit, failed, or the conference ended).
     */
    interface OnVideoLeftListener {
        void onVideoLeft(@NonNull VideoProvider videoProvider);
    }

    /**
     * Binds the provider to the session's core and interactor; call before joinVideo.
     */
    void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor);

    void setOnLeftListener(OnVideoLeftListener listener);

    void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<Void> callback);
}
