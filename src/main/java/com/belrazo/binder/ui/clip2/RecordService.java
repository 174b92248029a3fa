/*
 * A bound service that records the screen, with microphone audio, into an MP4 file. A client
 * binds, gets the service through RecordBinder, passes the screen-capture permission result to
 * setMediaProject, and sets size, density and frame rate with setConfig. startRecord then prepares
 * a MediaRecorder and mirrors the screen into its input surface through a virtual display.
 * startRecord returns false until setMediaProject has produced a projection; stopRecord and
 * onDestroy release the recorder, display and surface.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.Surface;

import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    /**
     * Returns the service object itself, so bound clients in the same process call its methods
     * directly.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    private static final String TAG = RecordService.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * The size is 720x1280 until setConfig is called; densityDpi and frameRate stay 0 until then.
     */
    private int width = 720;
    private int height = 1280;
    private int densityDpi;
    private Surface surface;
    private int frameRate;
    private boolean recording;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createMirrorDisplay() {
        // The virtual display renders into the recorder's input surface, so mirrored frames go
        // straight to the encoder.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}", frameRate, width, height, videoPath);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs the sources set before the output format, and the encoders and sizes
        // after it; reordering these calls makes it throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        // A video bit rate of 500,000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(500 * 1000);
        try {
            mediaRecorder.prepare();
            surface = mediaRecorder.getSurface();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            surface = null;
        }
    }

    private void startForegroundNotification() {
        // Only API 29 and later post the foreground notification; the package name is used as the
        // channel id.
        if (Build.VERSION.SDK_INT > 28) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getApplication().getPackageName());

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(R.drawable.mx_notification_small_icon);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(getString(R.string.screen_is_sharing));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // The notification id comes from the current time cut down to an int.
            int startId = (int) System.currentTimeMillis();
            super.startForeground(startId, notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent is not read.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        recording = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The recording is stopped before the projection, so the recorder and display are released
        // while the projection still exists.
        stopRecord();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void setMediaProject(Context context, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The service goes to the foreground before the projection is requested, because
            // recent Android versions allow screen capture only from a foreground service.
            startForegroundNotification();
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            // From Android 14 createVirtualDisplay throws unless a callback is registered.
            if (mediaProjection != null) {
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                }, null);
            }
        }
    }

    public boolean isRunning() {
        return recording;
    }

    public void setConfig(int width, int height, int densityDpi, int frameRate) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.frameRate = frameRate;
    }

    public boolean startRecord(String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", recording);
        // Fails without a projection, or when a recording is already running.
        if (mediaProjection == null || recording) {
            return false;
        }

        initRecorder(videoPath);
        if (mediaRecorder == null) {
            return false;
        }
        // The display is created after prepare, so the surface exists, and the recorder starts
        // after frames have a target.
        createMirrorDisplay();
        mediaRecorder.start();
        recording = true;
        return true;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public void pasueRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.pause();
        }
    }


    @RequiresApi(Build.VERSION_CODES.N)
    public void resumeRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        if (!recording) {
            return false;
        }
        // The flag is cleared first, so a second call returns false and does nothing.
        recording = false;

        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
                // example right after start; the exception is caught so the rest of the teardown
                // still runs.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (surface != null) {
            // The surface reference is kept, but the next startRecord replaces it in initRecorder.
            surface.release();
        }
        return true;
    }

}
