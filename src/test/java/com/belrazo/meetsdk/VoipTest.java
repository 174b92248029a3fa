/*
 * Joins alice to VoIP in a meet whose audio conference bob is already in, then mutes and unmutes
 * herself, mutes peers, sends DTMF digits and quits. The conference is identified by the id and
 * token on the meet board; MediaRequests joins bob's engine to it and lists its rosters. Statuses
 * are read from alice's session participants, found by identify id. After quitting, the session
 * still receives meet events, and calls on the old provider fail with the component's error.
 */
package com.belrazo.meetsdk;

import static com.belrazo.meetsdk.SessionFixture.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.isdk.impl.CoreStore;
import com.belrazo.isdk.impl.MediaRequests;
import com.belrazo.meetsdk.SessionFixture.Peer;
import com.belrazo.meetsdk.SessionFixture.Recorder;
import com.belrazo.meetsdk.SessionFixture.Result;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VoipTest {

    private final Recorder events = new Recorder();
    private MxSession session;

    @Before
    public void setUp() throws Exception {
        SessionFixture.freshServer();
    }

    @After
    public void tearDown() {
        SessionFixture.quit(session);
    }

    /**
     * Linear search of the session's participants by identify id; null when none matches, which
     * makes the later getVoipStatus calls throw.
     */
    private static Participant find(MxSession session, String identifyId) {
        for (Participant p : session.getParticipants()) {
            if (identifyId.equals(p.getIdentifyId())) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void joinVoipMuteMyselfAndAPeerSendDtmfAndQuit() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());
        // Bob's audio engine, on his own device, is already in the meet's audio conference.
        CoreStore.Node board = CoreStore.get().findObject("board", "meet_session_key", session.getSessionId());
        String confId = board.str("audio_conf_id");
        // Bob enters the audio conference under his roster participant id before alice joins VoIP.
        MediaRequests.audioJoin(confId, board.str("audio_conf_token"), bob.meet.getMyRoster().getParticipantId(), false, null);

        Recorder voipEvents = new Recorder();
        Result<VoipProvider> joined = new Result<VoipProvider>();
        session.joinAudioWithVoip(false, voipEvents.as(VoipProvider.OnVoipEventListener.class), joined);
        VoipProvider voip = joined.get();
        // The listener records connecting, then connected, as its first two calls.
        assertTrue(voipEvents.calls.get(0).startsWith("onVoipConnecting"));
        assertTrue(voipEvents.calls.get(1).startsWith("onVoipConnected"));
        assertEquals(Participant.VoipStatus.Unmute, session.getMyself().getVoipStatus());
        assertEquals(Participant.VoipStatus.Unmute, find(session, "bob").getVoipStatus());
        // Both alice and bob are in the conference roster.
        assertEquals(2, MediaRequests.audioRosters(confId).size());

        Result<Void> muted = new Result<Void>();
        voip.muteSelf(muted);
        muted.get();
        assertTrue(voip.isMuted());
        assertEquals(Participant.VoipStatus.Mute, session.getMyself().getVoipStatus());
        Result<Void> unmuted = new Result<Void>();
        voip.unmuteSelf(unmuted);
        unmuted.get();
        assertFalse(voip.isMuted());

        // Muting a peer answers once, after the audio server has muted him.
        Result<Void> peerMuted = new Result<Void>();
        session.mutePeers(Collections.singletonList(find(session, "bob")), peerMuted);
        peerMuted.get();
        assertEquals(Participant.VoipStatus.Mute, find(session, "bob").getVoipStatus());
        // Carol is not in VoIP: the audio server refuses, and the callback answers only that.
        new Peer("carol").joinMeet(session.getSessionId());
        // Completions count in slot 0 and failures in slot 1; an array is used because the
        // anonymous callback can only read final locals.
        final int[] answers = new int[2];
        session.mutePeers(Arrays.asList(find(session, "bob"), find(session, "carol")), new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                answers[0]++;
            }

            @Override
            public void onFailed(SessionError error) {
                answers[1]++;
            }
        });
        // [0, 1]: a single failure and no completion for the whole list.
        assertEquals("[0, 1]", Arrays.toString(answers));

        Result<Boolean> dtmf = new Result<Boolean>();
        ((MxVoipProvider) voip).sendDTMF('5', dtmf);
        assertTrue(dtmf.get());
        Result<Boolean> badDigit = new Result<Boolean>();
        ((MxVoipProvider) voip).sendDTMF('x', badDigit);
        // An unknown digit completes with false rather than failing, since get asserts there was
        // no error.
        assertFalse(badDigit.get());

        Result<Void> quit = new Result<Void>();
        voip.quitVoip(quit);
        quit.get();
        assertEquals(Participant.VoipStatus.None, session.getMyself().getVoipStatus());
        // Only bob remains in the conference roster after alice quits.
        assertEquals(1, MediaRequests.audioRosters(confId).size());
        // The session still hears the meet's events once VoIP has let go of its own subscription.
        ((MxSessionCoreImpl) session).lockMeet(new Result<Void>());
        assertTrue(events.saw("onSessionLockStateChange:true"));

        // The harmless mistake: muting once out of VoIP gives the component's error.
        Result<Void> late = new Result<Void>();
        voip.muteSelf(late);
        assertEquals("260 Component invalid, component has already been ended or session has been ended!", late.error);
    }
}
