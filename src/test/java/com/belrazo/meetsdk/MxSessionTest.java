/*
 * Drives the public MxSession API end to end against a server reset before each test: "alice"
 * joins through SessionFixture.join, and other users are Peer clients that reach the same meet
 * through their own interactors. Each test checks both sides: alice's session getters, the peers'
 * interactors, data in CoreStore and the listener calls captured by the Recorder. The tests read
 * Result.get right after each call, so they rely on callbacks answering before the call returns;
 * get asserts exactly one answer and no error. tearDown quits any session still joined so the next
 * test starts from an empty meet.
 */
package com.belrazo.meetsdk;

import static com.belrazo.meetsdk.SessionFixture.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.isdk.impl.CoreStore;
import com.belrazo.meetsdk.SessionFixture.Peer;
import com.belrazo.meetsdk.SessionFixture.Recorder;
import com.belrazo.meetsdk.SessionFixture.Result;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MxSessionTest {

    /**
     * JUnit builds a new instance per test, so this Recorder starts empty each time and collects
     * every listener call proxied through it as "method" or "method:arg".
     */
    private final Recorder events = new Recorder();
    private MxSession session;

    @Before
    public void setUp() throws Exception {
        // Resets the server, seeds the org whose client id and secret the fixture signs in with,
        // and initializes MxSession, so each test has its own server state.
        SessionFixture.freshServer();
    }

    @After
    public void tearDown() {
        // Quits only when session is set and its id is not empty, so a test that failed before
        // joining still tears down.
        SessionFixture.quit(session);
    }

    @Test
    public void joinWithUniqueIdStartsAMeetWithMeAsHost() throws Exception {
        // An empty session id makes join start a new meet, so alice is its host and its only
        // participant.
        session = join("alice", "", events);

        assertFalse(session.getSessionId().isEmpty());
        Participant me = session.getMyself();
        assertTrue(me.isMyself());
        assertEquals("alice", me.getIdentifyId());
        assertTrue(((MxSessionCoreImpl) session).isHost());
        assertEquals(1, session.getParticipants().size());
    }

    @Test
    public void anonymousUserJoinsAPeersMeetAndCannotReclaimHost() throws Exception {
        Peer bob = new Peer("bob");
        // Bob starts the meet through his own interactor, so the key read next belongs to his meet
        // and is what the guest joins with.
        bob.meet.startMeet(new MxSessionProvider.MxSessionConfig(), new Result<String>());
        String key = bob.meet.getSessionKey();

        Result<MxSession> joined = new Result<MxSession>();
        // Unlike SessionFixture.join, no unique id, secret or client id is passed; the guest joins
        // by session key alone.
        MxSession.joinSessionAsAnonymousUser("Guest", key, events.as(MxSession.OnSessionEventListener.class), joined);
        session = joined.get();

        assertEquals(key, session.getSessionId());
        assertTrue(session.getMyself().isMyself());
        // Two participants: bob, who started the meet, and the guest.
        assertEquals(2, session.getParticipants().size());
        Result<Void> reclaim = new Result<Void>();
        ((MxSessionCoreImpl) session).reclaimHost(reclaim);
        assertTrue(reclaim.error, reclaim.error.startsWith("403"));
    }

    @Test
    public void secondParticipantJoinsAndIsReported() throws Exception {
        session = join("alice", "", events);
        // Peer.joinMeet waits on its own Result, so bob is in the meet before the recorder is
        // read.
        new Peer("bob").joinMeet(session.getSessionId());

        // last returns the first argument after the session of the latest onParticipantJoined
        // call, which is bob's roster entry as alice sees it.
        Participant bob = (Participant) events.last("onParticipantJoined");
        assertEquals("bob", bob.getIdentifyId());
        assertFalse(bob.isMyself());
        assertEquals(2, session.getParticipants().size());
    }

    @Test
    public void twoParticipantsExchangeChatMessages() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());
        Result<ChatProvider> chat = new Result<ChatProvider>();
        session.joinChat(events.as(ChatProvider.OnChatEventListener.class), chat);
        // Bob has no MxSession, so his chat is built on his sdk and interactor; both sides join
        // chat before any message is sent.
        ChatProviderImpl bobChat = new ChatProviderImpl(bob.sdk, bob.meet);
        bobChat.joinChat(bob.events.as(ChatProvider.OnChatEventListener.class), new Result<Void>());

        Result<Void> sent = new Result<Void>();
        chat.get().sendMessage("Hello Bob", sent);
        sent.get();
        // A fresh Result is needed because get asserts exactly one answer; reusing the first would
        // count two.
        bobChat.sendMessage("Hi Alice", sent = new Result<Void>());
        sent.get();

        List<ChatMessage> messages = chat.get().getMessages();
        // Both sides see the two messages in sending order, and alice's copy attributes the second
        // to bob.
        assertEquals("[Hello Bob, Hi Alice]", texts(messages));
        assertEquals("bob", messages.get(1).getSender().getIdentifyId());
        assertEquals("[Hello Bob, Hi Alice]", texts(bobChat.getMessages()));
        assertNotNull(events.last("onReceiveMessages"));
    }

    @Test
    public void hostStartsPausesAndResumesRecording() throws Exception {
        session = join("alice", "", events);

        Result<String> started = new Result<String>();
        session.startRecording(started);
        assertNotNull(started.get());
        assertEquals(MxSession.RecordingStatus.Started, session.getRecordingStatus());
        Result<Void> paused = new Result<Void>();
        session.pauseRecording(paused);
        paused.get();
        assertEquals(MxSession.RecordingStatus.Paused, session.getRecordingStatus());
        Result<Void> resumed = new Result<Void>();
        session.resumeRecording(resumed);
        resumed.get();
        assertEquals(MxSession.RecordingStatus.Started, session.getRecordingStatus());
        // Recorder keeps the whole call history, so the Paused change is still found after the
        // later resume.
        assertTrue(events.saw("onRecordingStatusChanged:Paused"));

        // Starting again fails once, and nothing else is answered.
        Result<String> again = new Result<String>();
        session.startRecording(again);
        assertEquals("1793 Already started recording", again.error);
        // answers counts completions and failures alike, so 1 rules out a success arriving
        // alongside the error.
        assertEquals(1, again.answers);
    }

    @Test
    public void lockedMeetRefusesNewcomersUntilUnlocked() throws Exception {
        session = join("alice", "", events);
        MxSessionCoreImpl core = (MxSessionCoreImpl) session;

        Result<Void> locked = new Result<Void>();
        // lockMeet answers its callback and also fires the lock state listener with true.
        core.lockMeet(locked);
        locked.get();
        assertTrue(core.isMeetLocked());
        assertTrue(events.saw("onSessionLockStateChange:true"));
        Peer carol = new Peer("carol");
        Result<String> refused = new Result<String>();
        // Carol calls the interactor directly instead of Peer.joinMeet, whose get would fail the
        // test on this expected refusal; the error must start with 423.
        carol.meet.joinMeet(session.getSessionId(), null, refused);
        assertTrue(refused.error, refused.error.startsWith("423"));

        Result<Void> unlocked = new Result<Void>();
        core.unlockMeet(unlocked);
        unlocked.get();
        assertFalse(core.isMeetLocked());
        // After unlocking, the same Peer, still signed in, joins normally.
        carol.joinMeet(session.getSessionId());
        assertEquals(2, session.getParticipants().size());
    }

    @Test
    public void hostMakesPeerPresenterThenHostWhoEndsTheMeet() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());
        Participant bobRoster = (Participant) events.last("onParticipantJoined");
        MxSessionCoreImpl core = (MxSessionCoreImpl) session;

        // The roster entry comes from alice's join event; the change shows up on bob's own
        // interactor, and alice no longer holds the role.
        core.setPresenterTo(bobRoster);
        assertTrue(bob.meet.isPresenter());
        assertFalse(core.isPresenter());
        core.setHostTo(bobRoster);
        assertTrue(bob.meet.isHost());
        assertFalse(core.isHost());

        // Bob, now host, ends the meet; alice's listener hears onSessionEnded and the session
        // manager no longer has a provider.
        bob.meet.endMeet(new Result<Boolean>());
        assertTrue(events.saw("onSessionEnded"));
        assertNull(MxSessionManager.getInstance().getSessionProvider());
    }

    @Test
    public void oneSideQuitsThenForceEndEndsTheSessionForOthers() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());
        Peer carol = new Peer("carol").joinMeet(session.getSessionId());

        Result<Boolean> left = new Result<Boolean>();
        bob.meet.leaveMeet(left);
        left.get();
        // The argument of onParticipantLeft is bob's roster entry; alice's count drops from 3 to
        // 2.
        assertEquals("bob", ((Participant) events.last("onParticipantLeft")).getIdentifyId());
        assertEquals(2, session.getParticipants().size());
        // Dave joins after bob left and sees 3 participants: alice, carol and himself.
        assertEquals(3, new Peer("dave").joinMeet(session.getSessionId()).meet.getParticipants().size());

        Result<Void> ended = new Result<Void>();
        // Alice force-ends with carol still in; carol's own recorder hears onSessionEnded and
        // alice's manager drops its provider.
        session.forceEndSession(ended);
        ended.get();
        assertTrue(carol.events.saw("onSessionEnded"));
        assertNull(MxSessionManager.getInstance().getSessionProvider());
    }

    @Test
    public void inviteReachesTheUsersNamedByEmail() throws Exception {
        session = join("alice", "", events);
        MxSessionCoreImpl core = (MxSessionCoreImpl) session;

        Result<Void> invited = new Result<Void>();
        // One email, one phone number and a message are passed, with null for the other arguments.
        core.inviteToMeet(null, Arrays.asList("dave@example.com"), Arrays.asList("+15550100"), null, null,
                "Join us", invited);
        invited.get();
        // The board is the binder behind alice's live session.
        String board = core.getLiveSessionInteractor().getBinderId();
        // The invited email is found as a user record, and that user's id must be listed among the
        // board's users.
        String dave = CoreStore.get().findObject("user", "email", "dave@example.com").id;
        assertNotNull(CoreStore.get().findItem(board, "users", "user_id", dave));
    }

    @Test
    public void videoConferenceIsNotReadyOnceItEnds() throws Exception {
        session = join("alice", "", events);
        String board = ((MxSessionCoreImpl) session).getLiveSessionInteractor().getBinderId();

        // CoreStore.event pushes a board event directly; readiness follows the latest of the two
        // events.
        CoreStore.get().event(board, "MEET_VIDEO_CONF_STARTED", null);
        assertTrue(((MxSessionCoreImpl) session).isVideoConfReady());
        CoreStore.get().event(board, "MEET_VIDEO_CONF_ENDED", null);
        assertFalse(((MxSessionCoreImpl) session).isVideoConfReady());
    }

    @Test
    public void joinWithoutCallbackThrowsItsMessage() {
        try {
            // Passing no callback makes the call throw at once with that message.
            MxSession.joinSessionAsAnonymousUser("Guest", "123456789",
                    events.as(MxSession.OnSessionEventListener.class), null);
            // fail throws AssertionError, an Error, so the catch of Exception below does not
            // swallow it, and a call that does not throw still fails the test.
            fail();
        } catch (Exception e) {
            assertEquals("listener/callback is required!", e.getMessage());
        }
    }

    /**
     * Reduces messages to their texts in order; List.toString gives the "[a, b]" form the chat
     * test compares against.
     */
    private static String texts(List<ChatMessage> messages) {
        List<String> texts = new ArrayList<String>();
        for (ChatMessage m : messages) {
            texts.add(m.getMessage());
        }
        return texts.toString();
    }
}
