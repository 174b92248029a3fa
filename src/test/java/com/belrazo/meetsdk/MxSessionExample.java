package com.belrazo.meetsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's example: what a host app does to hold a live session. Robolectric only stands in
 * for Android here (the Application and the main thread, where the session APIs are called).
 * Not part of the test suite; run it with
 * {@code mvn -o -q -B test -Dtest=MxSessionExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MxSessionExample {

    @Test
    public void run() throws Exception {
        // The stand-in server needs what the service's admin would have set up: an org whose
        // client id and secret let this app sign its users in by their own unique ids.
        Map<String, Object> org = new HashMap<String, Object>();
        org.put("kind", "org");
        org.put("#client_id", "example-client");
        org.put("#secret", "example-secret");
        MxBinderSdkImpl.seed("ORG-EXAMPLE", null, org);

        // The host app's part.
        Application app = RuntimeEnvironment.getApplication();
        MxSession.initialize(app);
        // An empty session id starts a new session, with this user as its host.
        MxSession.joinSessionWithUniqueId("alice-1", "Alice", "", "meet.example.com",
                "example-secret", "example-client", new Events(), new ApiCallback<MxSession>() {
                    @Override
                    public void onCompleted(MxSession session) {
                        System.out.println("joined session " + session.getSessionId());
                        joinChat(session);
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        System.out.println("join failed: " + error);
                    }
                });
        // The app's main thread runs what the callbacks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void joinChat(final MxSession session) {
        try {
            session.joinChat(new ChatProvider.OnChatEventListener() {
                @Override
                public void onReceiveMessages(ChatProvider provider, List<ChatMessage> messages) {
                    for (ChatMessage m : messages) {
                        System.out.println("message from " + m.getSender().getIdentifyId() + ": " + m.getMessage());
                    }
                    // Leave the callback first; the main thread quits next.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (Participant p : session.getParticipants()) {
                            System.out.println("participant: " + p.getIdentifyId() + (p.isMyself() ? " (me)" : ""));
                        }
                        quit(session);
                    });
                }

                @Override
                public void onDeleteMessages(ChatProvider provider, List<ChatMessage> messages) {
                }
            }, new ApiCallback<ChatProvider>() {
                @Override
                public void onCompleted(ChatProvider chat) {
                    chat.sendMessage("Hello from the example", new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            System.out.println("message sent");
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            System.out.println("send failed: " + error);
                        }
                    });
                }

                @Override
                public void onFailed(SessionError error) {
                    System.out.println("chat failed: " + error);
                }
            });
        } catch (Exception e) {
            System.out.println("chat failed: " + e.getMessage());
        }
    }

    private static void quit(final MxSession session) {
        session.quitSession(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                System.out.println("quit: done");
            }

            @Override
            public void onFailed(SessionError error) {
                System.out.println("quit failed: " + error);
            }
        });
    }

    /** The session's events, printed as they come. */
    private static class Events implements MxSession.OnSessionEventListener {
        @Override
        public void onSessionStartReconnecting(MxSession session) {
            System.out.println("event: reconnecting");
        }

        @Override
        public void onSessionReconnected(MxSession session) {
            System.out.println("event: reconnected");
        }

        @Override
        public void onSessionReconnectTimeout(MxSession session) {
            System.out.println("event: reconnect timeout");
        }

        @Override
        public void onRecordingStatusChanged(MxSession session, MxSession.RecordingStatus status) {
            System.out.println("event: recording " + status);
        }

        @Override
        public void onComponentStarted(MxSession session, MxSession.ComponentType type) {
            System.out.println("event: " + type + " started");
        }

        @Override
        public void onComponentStopped(MxSession session, MxSession.ComponentType type) {
            System.out.println("event: " + type + " stopped");
        }

        @Override
        public void onParticipantJoined(MxSession session, Participant participant) {
            System.out.println("event: " + participant.getIdentifyId() + " joined");
        }

        @Override
        public void onParticipantUpdated(MxSession session, Participant participant) {
        }

        @Override
        public void onParticipantLeft(MxSession session, Participant participant) {
            System.out.println("event: " + participant.getIdentifyId() + " left");
        }

        @Override
        public void onSessionEnded(MxSession session) {
            System.out.println("event: session ended");
        }

        @Override
        public void onSessionLockStateChange(boolean locked) {
            System.out.println("event: locked " + locked);
        }
    }
}
