package com.belrazo.meetsdk.audio;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;

/**
 * PLACEHOLDER, not the project's class: the real AudioProviderImpl (src/main/java, same package)
 * is still excluded from the build because the audio engine's stand-ins are not written yet. This
 * file only lets MxSessionCoreImpl compile: joining VoIP fails with error 261 (component
 * initialization failed). Delete it when the real class comes into the build.
 */
public class AudioProviderImpl implements MxVoipProvider, MxComponent {

    public AudioProviderImpl(Context context) {
    }

    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
    }

    public void setOnLeftListener(OnVoipLeftListener listener) {
    }

    public void setOnRosterEventListener(OnVoipRosterEventListener listener) {
    }

    public void joinVoip(VoipConfig cfg, OnVoipEventListener listener, ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(261));
        }
    }

    public void sendDTMF(char code, ApiCallback<Boolean> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    public Participant.VoipStatus getAudioStatusBySSRC(long ssrc) {
        return Participant.VoipStatus.None;
    }

    public Long getSelfSSRC() {
        return 0L;
    }

    public void mutePeer(String participantId, ApiCallback<Boolean> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    public void unmutePeer(String participantId, ApiCallback<Boolean> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    public void muteAll(ApiCallback<Boolean> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    @Override
    public void quitVoip(ApiCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(260));
        }
    }

    @Override
    public void muteSelf(ApiCallback<Void> callback) {
        quitVoip(callback);
    }

    @Override
    public void unmuteSelf(ApiCallback<Void> callback) {
        quitVoip(callback);
    }

    @Override
    public boolean isMuted() {
        return false;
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
