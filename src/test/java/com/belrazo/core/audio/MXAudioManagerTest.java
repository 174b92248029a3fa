/*
 * Exercises MXAudioManager against Robolectric's shadow AudioManager and TelephonyManager: speaker
 * routing together with the audio mode it leaves behind, and Bluetooth SCO being switched back on
 * after a phone call. The broadcast helper sends an intent and runs the main looper, so any
 * receiver the manager registered has acted before the next assertion. Each test calls start
 * before acting and stop at the end.
 */
package com.belrazo.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MXAudioManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same system service the manager reaches through app; the tests read the mode and the SCO
     * flag back from it.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesToTheSpeakerAndBackToTheEarpiece() {
        MXAudioManager manager = new MXAudioManager(app, false, true);
        final List<Boolean> speaker = new ArrayList<Boolean>();
        manager.start(false);
        // The listener is added after start, so it records only the updates caused by the
        // forceSpeakerOn calls below.
        manager.addSpeakerStateListener(new MXAudioManager.SpeakerStateListener() {
            @Override
            public void onSpeakerStateUpdated(boolean on) {
                speaker.add(on);
            }
        });

        manager.forceSpeakerOn(false);
        assertFalse(manager.isSpeakerphoneOn());
        // With the speaker off the mode is MODE_IN_COMMUNICATION; turning the speaker on below
        // changes it to MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        manager.forceSpeakerOn(true);
        assertTrue(manager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        manager.forceSpeakerOn(false);
        // Three calls give three entries, so even the first call to turn the speaker off, while it
        // was already off, notifies once.
        assertEquals("[false, true, false]", speaker.toString());
        manager.stop();
        // Stop is expected to leave the mode at MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void bluetoothScoComesBackAfterAPhoneCall() {
        MXAudioManager manager = new MXAudioManager(app, true, true);
        manager.start(false);
        // A connected SCO state should route audio to the headset: SCO on, speaker off.
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(manager.isSpeakerphoneOn());

        // A phone call takes the headset's audio; when it ends, SCO is switched back on.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The test turns SCO off itself to stand for the call taking the headset, so the final
        // assertion passes only if the manager turns it back on after IDLE.
        audio.setBluetoothScoOn(false);
        // The shadow call state is changed before each broadcast because the broadcast itself
        // carries no state extra.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(audio.isBluetoothScoOn());
        manager.stop();
    }
}
