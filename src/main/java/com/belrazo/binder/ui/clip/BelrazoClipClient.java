package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.cameraview.CameraView;

/**
 * Records a video clip of a view. Expected order: setOnRecordListener, setRecordedView,
 * startRecording, then pauseRecording / resumeRecording, and stopRecording, which reports the
 * merged file through {@link OnRecordListener#onRecordStopped}.
 */
public interface BelrazoClipClient {

    interface OnRecordListener {
        void onRecordStarted();

        void onRecordPaused();

        void onRecordResumed();

        /**
         * @param file      the merged mp4, or null when nothing was recorded
         * @param startTime when the last segment started, in milliseconds
         */
        void onRecordStopped(String file, long startTime);

        void onRecordError();

        /**
         * @param lastFrame the last frame recorded, or a transparent bitmap of the video size
         * @return the picture of the tail appended to the clip, or null for no tail
         */
        Bitmap onCreateVideoWatermark(Bitmap lastFrame);
    }

    void setOnRecordListener(OnRecordListener listener);

    void setRecordedView(View view);

    void setCameraView(CameraView cameraView);

    void startRecording(String file);

    void pauseRecording();

    void resumeRecording();

    void stopRecording();

    boolean isRecordingStarted();

    boolean isRecordingPaused();

    long getRecordingFileSize();
}
