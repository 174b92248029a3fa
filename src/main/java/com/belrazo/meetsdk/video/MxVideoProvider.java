package com.belrazo.meetsdk.video;

import android.support.annotation.NonNull;

import com.belrazo.meetsdk.VideoProvider;

/**
 * The session's side of the video component.
 * (Minimal shape: only what the session code uses; the video issue completes it.)
 */
public interface MxVideoProvider extends VideoProvider {

    interface OnVideoLeftListener {
        void onVideoLeft(@NonNull VideoProvider videoProvider);
    }
}
