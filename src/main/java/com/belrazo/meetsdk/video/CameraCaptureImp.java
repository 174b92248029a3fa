/*
 * Exposes the local camera to the session API by passing on/off requests to the AVProvider that
 * the video provider holds. Every public method first checks that the video component is valid. If
 * it is not, getters return null and actions report error 260 to the callback. Result callbacks
 * are converted from the AVProvider form to the session ApiCallback form before being passed down.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

public class CameraCaptureImp implements CameraCapture{

    private final static String TAG = "CameraCaptureImp";
    /**
     * Front is reported until switchOnCamera records another source.
     */
    private VideoCaptureSource captureSource = VideoCaptureSource.Front;
    /**
     * This is set from outside through setLocalVideoTrack; switchOffCamera requires it to be
     * non-null.
     */
    private VideoTrack localVideoTrack;
    private MxVideoProviderImp videoProvider;

    public CameraCaptureImp(MxVideoProviderImp videoProvider)
    {
        this.videoProvider = videoProvider;
    }

    /**
     * A null callback maps to a null AVProvider callback, so the provider gets no completion
     * notice. Success completes with null, and an AV error code is translated through
     * SessionErrorImp.
     */
    private static AVProvider.ApiCallback toAVCallback(final ApiCallback<Void> callback)
    {
        AVProvider.ApiCallback aplCallback = null;
        if (callback != null)
        {
            aplCallback = new AVProvider.ApiCallback() {
                @Override
                public void onSuccess() {
                    callback.onCompleted(null);
                }

                @Override
                public void onFailed(AVProvider.AVErrorCode error) {
                    callback.onFailed(SessionErrorImp.fromAVErrorCode(error));
                }
            };
        }
        return aplCallback;
    }
    @Override
    public VideoCaptureSource getCaptureSource() {

        if (!videoProvider.isComponentValid())
        {
            return null;
        }

        return captureSource;
    }

    @Override
    public VideoTrack getLocalVideoTrack() {
        if (!videoProvider.isComponentValid())
        {
            return null;
        }

        return localVideoTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    @Override
    public void switchOnCamera(VideoCaptureSource captureSource, ApiCallback<Void> callback) {
        if (!videoProvider.isComponentValid())
        {
            if (callback != null)
            {
                callback.onFailed(SessionErrorImp.getError(260));
            }

            Log.e(TAG, "switchOnCamera, video component not valid");
            return;
        }

        Log.d(TAG, "switchOnCamera, source=" + captureSource);
        // The source is recorded before the start request, so getCaptureSource reports the
        // requested source even if the start later fails.
        this.captureSource = captureSource;
        videoProvider.getAvProvider().startMyVideo(this.captureSource.getValue(), toAVCallback(callback));
    }

    @Override
    public void switchOffCamera(ApiCallback<Void> callback) {
        if (!videoProvider.isComponentValid())
        {
            if (callback != null)
            {
                callback.onFailed(SessionErrorImp.getError(260));
            }

            Log.e(TAG, "switchOffCamera, video component not valid");
            return;
        }

        // Without a local track, the camera is taken to be off, and the call fails with error 1284
        // instead of reaching the provider.
        if (localVideoTrack == null)
        {
            if (callback != null)
            {
                callback.onFailed(SessionErrorImp.getError(1284));
            }
            Log.e(TAG, "switchOffCamera, video camera has not been turned on");
            return;
        }

        Log.d(TAG, "switchOffCamera");
        // localVideoTrack is not cleared here; it changes only when setLocalVideoTrack is called.
        videoProvider.getAvProvider().stopMyVideo(toAVCallback(callback));
    }
}
