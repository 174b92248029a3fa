/*
 * Tracks whether a Bluetooth headset is connected and, when an SCO listener is supplied, starts
 * Bluetooth SCO audio 1.5 seconds after a headset appears and stops it when the headset or the SCO
 * link goes away. start() requests the HEADSET and A2DP profile proxies and registers the SCO
 * broadcast receiver. The headset receiver is registered only once the HEADSET proxy arrives. The
 * proxy callback, the headset receiver and the SCO receiver all lead into onHeadSetAvailable or
 * onHeadSetUnavailable, which share scoStarted and scoAudioState with the delayed handler message.
 * stop() must follow start(); it cancels the pending start, undoes the registrations and resets
 * the SCO state.
 */
package com.belrazo.core.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class BluetoothManager {
    private final BluetoothAdapter bluetoothAdapter;
    private final AudioManager audioManager;
    private final Context context;
    private final HeadsetHandler handler;
    /**
     * When this is null, all SCO handling is off and audioManager stays null, so every SCO path
     * checks this listener before touching audioManager.
     */
    private ScoAudioStateListener scoListener = null;
    private HeadSetStateListener headsetListener = null;
    private BluetoothHeadset headset = null;
    /**
     * Becomes true only when the handler has called startBluetoothSco. It blocks a second start
     * and decides whether stopBluetoothSco is owed.
     */
    private boolean scoStarted = false;
    private BluetoothA2dp a2dp = null;
    /**
     * Holds the last SCO state from the broadcast. It is reset to DISCONNECTED when the headset is
     * lost and in stop().
     */
    private int scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // The receiver is registered only on the first proxy delivery, when headset is
                // still null, so a repeated callback cannot register it twice.
                // onServiceDisconnected unregisters only when headset is non-null, which keeps the
                // pair balanced.
                if (headset == null) {
                    context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }
                headset = (BluetoothHeadset) proxy;
                // A headset that was already connected before the proxy arrived sends no state
                // broadcast, so it is reported here. defer=true schedules the SCO start even if
                // SCO already reads as connected.
                if (!headset.getConnectedDevices().isEmpty()) {
                    onHeadSetAvailable(true);
                }
            } else if (BluetoothProfile.A2DP == profile) {
                Log.d(TAG, "onServiceConnected, A2DP, " + proxy);
                // The A2DP proxy is kept only so that stop() can close it.
                a2dp = (BluetoothA2dp) proxy;
            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                if (headset != null) {
                    context.unregisterReceiver(headsetReceiver);
                    headset = null;
                }
                // Listeners are told the headset is gone even when no proxy had been stored.
                onHeadSetUnavailable();
            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // A missing extra falls back to DISCONNECTED, so a malformed intent reads as a lost
            // headset.
            final int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            final int prevConnectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);

            Log.i(TAG, "headset profile connection state updates from " + prevConnectionState + " to " + connectionState);
            // Intermediate states such as CONNECTING or DISCONNECTING cause no action.
            if (BluetoothHeadset.STATE_CONNECTED == connectionState) {
                onHeadSetAvailable(false);
            } else if (connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                onHeadSetUnavailable();
            }
        }
    };

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                return;
            }

            // The state is stored before dispatch, so isScoAudioConnected() already reflects it
            // inside the listener callbacks.
            scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            final int prevAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.i(TAG, "SCO audio state updates from " + prevAudioState + " to " + scoAudioState);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
                if (scoListener != null) {
                    scoListener.onConnected();
                }
            } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == scoAudioState) {
                if (scoStarted) {
                    return;
                }
            } else if (AudioManager.SCO_AUDIO_STATE_ERROR == scoAudioState ||
                AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoAudioState) {
                if (scoListener != null) {
                    scoListener.onDisconnected();
                }
                if (scoStarted) {
                    audioManager.stopBluetoothSco();
                    scoStarted = false;
                }
            }
        }
    };

    public BluetoothManager(final Context context, final HeadSetStateListener headsetListener, final ScoAudioStateListener scoListener) {
        this.context = context;
        this.handler = new HeadsetHandler();
        this.headsetListener = headsetListener;
        this.scoListener = scoListener;
        // The AudioManager is fetched only when SCO is wanted, so a null SCO listener implies a
        // null audioManager.
        if (this.scoListener != null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } else {
            this.audioManager = null;
        }

        // This is null on devices without Bluetooth; start() and stop() then skip all Bluetooth
        // work.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Notifies the headset listener and, if SCO is wanted and not yet started, schedules the start
     * message. The hasMessages check keeps at most one start pending.
     */
    private void onHeadSetAvailable(final boolean defer) {
        if (headsetListener != null) {
            headsetListener.onConnected();
        }
        if (scoListener != null) {
            if (scoStarted) {
                Log.d(TAG, "onHeadSetAvailable, ignore: startBluetoothSco was already invoked");
                return;
            }

            // A deferred call (proxy just connected) always schedules. A broadcast call schedules
            // only when SCO is not already connected, e.g. SCO state CONNECTED plus defer=false
            // means no start is scheduled.
            if (defer || !isScoAudioConnected()) {
                if (!handler.hasMessages(StartScoAudioMsg)) {
                    handler.sendEmptyMessageDelayed(StartScoAudioMsg, 1500);
                }
            } else {
                Log.d(TAG, "onHeadSetAvailable, ignore: SCO audio state is " + scoAudioState);
            }
        }
    }

    private void onHeadSetUnavailable() {
        if (headsetListener != null) {
            headsetListener.onDisconnected();
        }
        if (scoListener != null) {
            // The SCO listener hears a disconnect only if SCO was actually connected.
            if (isScoAudioConnected() && scoListener != null) {
                scoListener.onDisconnected();
            }
            scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            // Cancels a start scheduled before the headset dropped, so SCO is not requested for a
            // device that is gone.
            handler.removeMessages(StartScoAudioMsg);
            if (scoStarted) {
                audioManager.stopBluetoothSco();
                scoStarted = false;
            }
        }
    }

    public void start() {
        if (bluetoothAdapter != null) {
            // Proxies arrive asynchronously through profileListener; until then headset and a2dp
            // stay null.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
            if (scoListener != null) {
                context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
        }
    }

    public void stop() {
        // The pending start is removed first, so the handler cannot call startBluetoothSco after
        // teardown.
        handler.removeMessages(StartScoAudioMsg);
        if (bluetoothAdapter != null) {
            if (scoListener != null) {
                if (scoStarted) {
                    if (audioManager != null) {
                        audioManager.stopBluetoothSco();
                    }
                }
                context.unregisterReceiver(scoReceiver);
            }

            if (headset != null) {
                // The headset receiver is registered exactly when headset becomes non-null, so it
                // is unregistered under the same condition.
                context.unregisterReceiver(headsetReceiver);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }

            if (a2dp != null) {
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
        }

        scoStarted = false;
        scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    public boolean isHeadSetAvailable() {
        // Queries the live proxy instead of a cached flag; it is false until the HEADSET proxy has
        // connected.
        return headset != null && !headset.getConnectedDevices().isEmpty();
    }

    public boolean isScoAudioConnected() {
        return scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * BluetoothManager, so the SCO start runs on that thread.
     */
    private class HeadsetHandler extends Handler {
        HeadsetHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // scoStarted is set only when audioManager exists, that is, when an SCO listener was
            // given.
            if (StartScoAudioMsg == msg.what) {
                Log.d(TAG, "start sco audio...");
                if (audioManager != null) {
                    audioManager.startBluetoothSco();
                    scoStarted = true;
                }
            }
        }
    }

    /**
     * The "what" code of the delayed SCO start message; it only has to be unique within
     * HeadsetHandler.
     */
    private static final int StartScoAudioMsg = 0x1234;
    private static final String TAG = "BluetoothHeadSetManager";

    public interface ScoAudioStateListener {
        void onConnected();

        void onDisconnected();
    }

    public interface HeadSetStateListener {
        void onConnected();

        void onDisconnected();
    }
}
