/*
 * Decides whether voice audio plays through the loudspeaker, the earpiece, a wired headset or
 * Bluetooth. updateSpeakerRoute recomputes the route whenever an input changes: wired plug
 * broadcasts, headset and SCO callbacks from BluetoothManager, proximity readings, or
 * forceSpeakerOn. bluetoothEnabled chooses between routing over SCO and merely counting a
 * connected Bluetooth headset. The route flags are shared between the receivers, the listeners and
 * updateSpeakerRoute. start() sets communication mode and registers everything; stop() undoes that
 * and clears the listeners and forced state.
 */
package com.belrazo.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MXAudioManager {
    private final BluetoothManager bluetoothManager;
    private final TelephonyManager telephonyManager;
    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final Context context;
    private final List<SpeakerStateListener> speakerListeners;
    /**
     * When true, BluetoothManager gets the SCO listener and audio goes over SCO. When false, SCO
     * is never started, a connected headset only turns the speaker off, and setSpeakerOn also
     * manages the audio mode.
     */
    private final boolean bluetoothEnabled;
    /**
     * Without telephony there is no earpiece route, so the default route is the speaker.
     */
    private final boolean hasTelephony;
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private boolean wiredHeadsetOn = false;
    private boolean headsetConnected = false;
    private boolean scoConnected = false;
    private boolean nearObject = false;
    /**
     * Three states: null means automatic (proximity decides), TRUE forces the speaker over every
     * other route, and FALSE keeps the speaker off when no headset is present.
     */
    private Boolean speakerForced = null;

    private OnMXAudioStateListener audioStateListener = null;

    /**
     * The caller's proximity listener. Being non-null also means sensorListener is registered with
     * the SensorManager.
     */
    private SensorEventListener proximityListener = null;

    private final BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            final int state = telephonyManager.getCallState();
            // Re-enables SCO routing when the call state moves to idle while SCO is connected.
            // callState holds the last state seen, read first in start().
            if (TelephonyManager.CALL_STATE_IDLE == state && callState != state && scoConnected) {
                audioManager.setBluetoothScoOn(true);
            }
            callState = state;
        }
    };

    private final BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                return;
            }

            // "state" equal to 1 means plugged in; a missing extra defaults to 0 and counts as
            // unplugged.
            final int state = intent.getIntExtra("state", 0);
            final String name = intent.getStringExtra("name");
            final int hasMicrophone = intent.getIntExtra("microphone", 0);
            android.util.Log.d(TAG, "wired headset" + "(name=" + name + ", microphone=" + hasMicrophone + ") plugged state update to " + state);
            wiredHeadsetOn = state == 1;
            // wiredHeadsetOn is passed as force. With SCO connected and Bluetooth enabled,
            // plugging in calls setBluetoothScoOn(false) and unplugging calls
            // setBluetoothScoOn(true).
            updateSpeakerRoute(wiredHeadsetOn);
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (proximityListener == null) {
                return;
            }

            if (Sensor.TYPE_PROXIMITY != event.sensor.getType()) {
                return;
            }

            final float[] values = event.values;
            // Only a reading of exactly 0 counts as near; for example 5.0 counts as far.
            nearObject = values[0] == 0;
            // While the speaker is forced, nearObject is still tracked, but the route is not
            // changed and the caller's listener is not called.
            if (Boolean.TRUE.equals(speakerForced)) {
                return;
            }

            // With any headset route active, proximity neither changes the route nor reaches the
            // caller's listener.
            if (wiredHeadsetOn || (bluetoothEnabled && scoConnected)
                || (!bluetoothEnabled && headsetConnected)) {
                return;
            }

            // Only automatic mode reroutes. In forced-off mode the event is still forwarded, but
            // the route is not changed.
            if (speakerForced == null) {
                updateSpeakerRoute(false);
            }
            proximityListener.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (proximityListener != null) {
                proximityListener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    private final BluetoothManager.HeadSetStateListener headsetStateListener = new BluetoothManager.HeadSetStateListener() {
        @Override
        public void onConnected() {
            headsetConnected = true;
            // With Bluetooth enabled, headset presence alone does not move the route; the SCO
            // callbacks do.
            if (!bluetoothEnabled) {
                updateSpeakerRoute(false);
            }
        }

        @Override
        public void onDisconnected() {
            headsetConnected = false;
            if (!bluetoothEnabled) {
                updateSpeakerRoute(false);
            }
        }
    };

    private final BluetoothManager.ScoAudioStateListener scoStateListener = new BluetoothManager.ScoAudioStateListener() {
        @Override
        public void onConnected() {
            scoConnected = true;
            // force=false, so a connected SCO link gets setBluetoothScoOn(true) in
            // updateSpeakerRoute.
            updateSpeakerRoute(false);

            if (audioStateListener != null) {
                audioStateListener.onScoAudioStateUpdated(AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }
        }

        @Override
        public void onDisconnected() {
            scoConnected = false;
            updateSpeakerRoute(false);
            if (audioStateListener != null) {
                audioStateListener.onScoAudioStateUpdated(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    };

    public MXAudioManager(final Context context, final boolean bluetoothEnabled, final boolean hasTelephony) {
        speakerListeners = new ArrayList<>();
        this.context = context;
        this.bluetoothEnabled = bluetoothEnabled;
        this.hasTelephony = hasTelephony;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            proximitySensor = null;
        }

        if (this.bluetoothEnabled) {
            bluetoothManager = new BluetoothManager(context, headsetStateListener, scoStateListener);
        } else {
            // A null SCO listener makes BluetoothManager only report headset connection changes
            // and never touch SCO.
            bluetoothManager = new BluetoothManager(context, headsetStateListener, null);
        }
    }

    /**
     * Calls setSpeakerphoneOn only when the value differs, then reads the actual state back and
     * reports it to every speaker listener, even if it did not change. Without Bluetooth it picks
     * MODE_NORMAL for speaker or any headset, else MODE_IN_COMMUNICATION; for example, speaker off
     * with no headset gives MODE_IN_COMMUNICATION.
     */
    private void setSpeakerOn(final boolean on) {
        Log.d(TAG, "setSpeakerOn: " + on);
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }

        final boolean isSpeaker = audioManager.isSpeakerphoneOn();
        if (!bluetoothEnabled) {
            audioManager.setMode(isSpeaker || wiredHeadsetOn || headsetConnected ?
                AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        }

        for (final SpeakerStateListener v : speakerListeners) {
            v.onSpeakerStateUpdated(isSpeaker);
        }
    }

    /**
     * Priority order: forced speaker, then SCO (Bluetooth enabled), then Bluetooth headset
     * (Bluetooth disabled), then wired headset, then the default. For example, with no headsets,
     * speakerForced null, a proximity listener set and nearObject true, the speaker is turned off.
     */
    private void updateSpeakerRoute(final boolean force) {
        if (Boolean.TRUE.equals(speakerForced)) {
            setSpeakerOn(true);

            if (scoConnected) {
                // scoConnected is left unchanged, so lifting the force restores SCO routing.
                audioManager.setBluetoothScoOn(false);
            }
        } else if (bluetoothEnabled && scoConnected) {
            setSpeakerOn(false);
            // force=true keeps the speaker off but also turns SCO routing off; this is used when a
            // wired headset is plugged in.
            audioManager.setBluetoothScoOn(!force);
        } else if (!bluetoothEnabled && headsetConnected) {
            setSpeakerOn(false);
        } else if (wiredHeadsetOn) {
            setSpeakerOn(false);
        } else {
            if (!hasTelephony) {
                setSpeakerOn(true);
            } else {
                if (Boolean.FALSE.equals(speakerForced)) {
                    setSpeakerOn(false);
                } else {
                    if (proximityListener != null && nearObject) {
                        setSpeakerOn(false);
                    } else {
                        setSpeakerOn(true);
                    }
                }
            }
        }
    }

    /**
     * Ignored without telephony or a proximity sensor. The sensor is registered on a null to
     * non-null change and unregistered on the reverse; swapping one listener for another keeps the
     * registration.
     */
    public void setSensorEventListener(final SensorEventListener listener) {
        if (!hasTelephony) {
            return;
        }

        if (proximitySensor == null) {
            return;
        }

        if (listener == null) {
            if (proximityListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } else {
            if (proximityListener == null) {
                sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        proximityListener = listener;
    }

    public void start(final boolean restore) {
        Log.d(TAG, "start...");
        // Communication mode is set before the first route decision.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();

        // Seeds callState so phoneReceiver can tell a real change to idle.
        callState = telephonyManager.getCallState();
        // Unregistered in stop(), which throws if start() did not register them.
        context.registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        context.registerReceiver(phoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        if (bluetoothManager != null) {
            bluetoothManager.start();
        }

        // The first route uses only the wired headset state; Bluetooth state arrives later through
        // the callbacks.
        updateSpeakerRoute(false);
    }

    public void stop() {
        Log.d(TAG, "stop...");
        context.unregisterReceiver(headsetPlugReceiver);
        context.unregisterReceiver(phoneReceiver);

        if (bluetoothManager != null) {
            if (scoConnected) {
                // SCO routing is switched off before BluetoothManager stops SCO.
                audioManager.setBluetoothScoOn(false);
                scoConnected = false;
            }
            bluetoothManager.stop();
        }

        if (proximityListener != null) {
            sensorManager.unregisterListener(sensorListener);
            // Reset so the next session does not start in the near state.
            nearObject = false;
        }

        proximityListener = null;
        // Speaker listeners, the forced state and the audio state listener are all dropped, so
        // callers must set them again after the next start().
        speakerListeners.clear();
        speakerForced = null;
        wiredHeadsetOn = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioStateListener = null;
    }

    public void forceSpeakerOn(final boolean force) {
        Log.d(TAG, "forceSpeakerOn: " + force);
        // Without telephony, turning the force off with no headset returns early and leaves
        // speakerForced unchanged; the default route there is the speaker anyway.
        if (!hasTelephony && !force && !wiredHeadsetOn && !headsetConnected) {
            return;
        }

        // The value stays TRUE or FALSE until stop() resets it to null.
        speakerForced = force;
        updateSpeakerRoute(false);
    }

    public void addSpeakerStateListener(final SpeakerStateListener listener) {
        speakerListeners.add(listener);
    }

    public void removeSpeakerStateListener(final SpeakerStateListener listener) {
        speakerListeners.remove(listener);
    }

    public void setOnMXAudioStateListener(final OnMXAudioStateListener listener) {
        audioStateListener = listener;
    }

    public void removeOnMXAudioStateListner() {
        audioStateListener = null;
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public interface SpeakerStateListener {
        void onSpeakerStateUpdated(boolean on);
    }

    public interface OnMXAudioStateListener {
        void onScoAudioStateUpdated(int state);
    }

    private static final String TAG = "AudioSession";
}
