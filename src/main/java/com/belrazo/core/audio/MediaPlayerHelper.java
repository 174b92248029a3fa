/*
 * Plays one audio source at a time through a single MediaPlayer. It routes through an
 * MXAudioManager built with Bluetooth SCO off and reports the playback position to an
 * OnAudioPlayListener every 200 ms. While playing, a near proximity reading pauses playback,
 * blanks the screen and resumes 1.5 seconds later. playAudio prepares synchronously and attaches
 * this object as the proximity listener. stop, reset, completion and errors detach it, release the
 * screen lock and end the progress loop. getInstance shares one static object until cleanUp clears
 * it.
 */
package com.belrazo.core.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

public class MediaPlayerHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SensorEventListener {
    public static final String TAG = MediaPlayerHelper.class.getSimpleName();
    private MediaPlayer mediaPlayer;

    private MXAudioManager audioManager;
    private Context context;
    private String currentSource;
    private OnAudioPlayListener playListener;

    private PowerManager powerManager = null;

    private PowerManager.WakeLock wakeLock = null;

    private Handler handler;
    /**
     * Set by a near reading; it lets stop() act on the paused player and tells the delayed resume
     * whether to run.
     */
    private boolean pausedByProximity;
    /**
     * Only getInstance assigns this, so objects built with the public constructor are not shared.
     */
    static MediaPlayerHelper instance;

    /**
     * Lazily creates the shared object without synchronization.
     */
    public static MediaPlayerHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerHelper(context);
        }
        return instance;
    }

    public MediaPlayerHelper(Context context){
        this.context = context;
        // false turns off SCO routing. The MXAudioManager is started at once, so its receivers
        // stay registered until cleanUp stops it.
        audioManager = new MXAudioManager(context, false, hasTelephony(context));

        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // Holding this lock blanks the screen while an object is near the sensor.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        audioManager.start(true);

        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributesBuilder = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            mediaPlayer.setAudioAttributes(audioAttributesBuilder);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void playAudio(String source) {
        // showNormal fires only when switching to a different source; replaying the current source
        // skips it.
        if(!source.equals(currentSource) && playListener != null){
            playListener.showNormal();
        }

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        // reset returns the player to the idle state, which setDataSource requires.
        mediaPlayer.reset();

        try {
            currentSource = source;
            mediaPlayer.setDataSource(source);
            // prepare blocks until the source is ready; a bad source throws into the catch block.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (audioManager != null) {
                // Attaching this object registers the proximity sensor, provided telephony and a
                // sensor exist.
                audioManager.setSensorEventListener(this);
            }

            // The progress loop reposts through the handler field, so clearing that field ends the
            // loop.
            Handler h = new Handler();
            handler = h;
            h.post(progressUpdater);
        } catch (Exception ignored) {
            if(playListener != null){
                playListener.onPlayCompleted();
            }
            unregisterListener();

            if(handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    public void stop(){
        if(isPlaying() || pausedByProximity) {
            pausedByProximity = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentSource = null;

            unregisterListener();

            if(handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
            if(playListener != null){
                playListener.showNormal();
            }
        }
    }

    /**
     * Unlike stop(), this keeps currentSource and does not notify the listener.
     */
    public void reset() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            unregisterListener();

            if(handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }
        }
    }

    public void cleanUp(){
        currentSource = null;
        unregisterListener();

        if(audioManager != null){
            audioManager.stop();
            audioManager = null;
        }

        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Only the reference is dropped; unregisterListener above has already released the lock.
        if(wakeLock != null)
            wakeLock = null;

        instance = null;
    }

    public boolean isPlaying(){
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public void setOnAudioPlayListener(OnAudioPlayListener playListener){
        this.playListener = playListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a listener, none of this cleanup runs.
        if(playListener != null){
            currentSource = null;
            mp.reset();
            unregisterListener();

            if(handler != null) {
                handler.removeCallbacks(progressUpdater);
                handler = null;
            }

            playListener.onPlayCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentSource = null;
        pausedByProximity = false;
        reset();

        if(playListener != null){
            playListener.onPlayCompleted();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_PROXIMITY && mediaPlayer != null && mediaPlayer.isPlaying()) {
            // A reading of 0 pauses playback and blanks the screen; 1500 ms later playback resumes
            // only if it is still paused by proximity. A second near reading while paused does
            // nothing, because the outer check needs the player to be playing.
            if (values[0] == 0) {

                mediaPlayer.pause();
                pausedByProximity = true;
                turnoffScreen();
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if(mediaPlayer != null && pausedByProximity) {
                            pausedByProximity = false;
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                            mediaPlayer.start();
                        }
                    }
                }, 1500);

            } else {
                // A far reading reaches here only while playing and lets the screen back on.
                turnonScreen();
            }
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }

    public void unregisterListener(){
        if(audioManager != null) {
            audioManager.setSensorEventListener(null);
        }
        turnonScreen();

    }
    public void turnonScreen() {
        if(wakeLock != null) {
            // Not reference-counted, so one release frees the lock however many acquires came
            // before.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }
    public void turnoffScreen() {
        // The isHeld check prevents acquiring the lock again while it is already held.
        if(wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
    public boolean isScreenOn() {
        if(powerManager != null)
            return powerManager.isScreenOn();
        return false;
    }

    public boolean hasTelephony(final Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Reports duration and position in milliseconds every 200 ms. It stops once the handler field
     * is cleared or the listener or the player is null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(playListener != null) {
                if(mediaPlayer != null) {
                    playListener.onPlayPositionChanged(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                    if(handler != null) {
                        handler.postDelayed(progressUpdater, 200);
                    }
                }
            }
        }
    };
    public interface OnAudioPlayListener {
        public void onPlayCompleted();
        public void showNormal();
        public void onPlayPositionChanged(float duration, float current);
    }
}
