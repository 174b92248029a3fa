package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.meetsdk.internal.MxLoginImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test setup for the live session jobs: a fresh server with an org whose client id and secret
 * sign users in by unique id, the host joined through MxSession, and other participants as
 * second clients on the same server.
 */
final class SessionFixture {

    static final String CLIENT_ID = "client-1";
    static final String SECRET = "secret-1";
    static final String DOMAIN = "meet.example.com";

    private SessionFixture() {
    }

    static void freshServer() throws Exception {
        MxBinderSdkImpl.resetServer();
        Map<String, Object> org = new HashMap<String, Object>();
        org.put("kind", "org");
        org.put("name", "Acme");
        org.put("#client_id", CLIENT_ID);
        org.put("#secret", SECRET);
        MxBinderSdkImpl.seed("ORG1", null, org);
        MxSession.initialize(RuntimeEnvironment.getApplication());
    }

    /** Joins through MxSession by unique id; an empty session id starts a new meet. */
    static MxSession join(String userId, String sessionId, Recorder events) throws Exception {
        Result<MxSession> joined = new Result<MxSession>();
        MxSession.joinSessionWithUniqueId(userId, userId, sessionId, DOMAIN, SECRET, CLIENT_ID,
                events.as(MxSession.OnSessionEventListener.class), joined);
        return joined.get();
    }

    /** Quits the session when one is still joined, so the next test starts clean. */
    static void quit(MxSession session) {
        if (session != null && session.getSessionId() != null && !session.getSessionId().isEmpty()) {
            Result<Void> quit = new Result<Void>();
            session.quitSession(quit);
            quit.get();
        }
    }

    /** Another participant: a second client signed in by unique id, in the meet through its own interactor. */
    static final class Peer {
        final MxBinderSdkImpl sdk = new MxBinderSdkImpl();
        final LiveSessionInteractorImpl meet = new LiveSessionInteractorImpl();
        final Recorder events = new Recorder();

        Peer(String uniqueId) {
            sdk.init(new BinderSdkConfig());
            Result<Void> login = new Result<Void>();
            new MxLoginImpl(sdk).connectWithUniqueId(CLIENT_ID, SECRET, null, uniqueId, login);
            login.get();
            meet.init(sdk, events.as(LiveSessionInteractor.OnLiveSessionEventListener.class),
                    events.as(LiveSessionInteractor.OnSessionRosterEventsListener.class));
        }

        Peer joinMeet(String key) {
            Result<String> joined = new Result<String>();
            meet.joinMeet(key, null, joined);
            joined.get();
            return this;
        }
    }

    /** Records the calls made on any listener interface, as "method" or "method:firstArg". */
    static final class Recorder {
        final List<String> calls = new ArrayList<String>();
        final List<Object[]> args = new ArrayList<Object[]>();

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, a) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? (Object) (proxy == a[0])
                                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy)
                                    : type.getSimpleName();
                        }
                        Object first = first(a);
                        calls.add(first == null ? method.getName() : method.getName() + ":" + first);
                        args.add(a);
                        return null;
                    }));
        }

        /** The first argument after the session, which most session events pass first. */
        private static Object first(Object[] a) {
            int i = a != null && a.length > 0 && a[0] instanceof MxSession ? 1 : 0;
            return a == null || a.length <= i ? null : a[i];
        }

        boolean saw(String call) {
            return calls.contains(call);
        }

        /** The argument after the session of the last call of this method. */
        Object last(String method) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).equals(method) || calls.get(i).startsWith(method + ":")) {
                    return first(args.get(i));
                }
            }
            return null;
        }
    }

    /** The outcome of one call, through either callback style. */
    static final class Result<T> implements ApiCallback<T>, Interactor.Callback<T> {
        int answers;
        T value;
        String error;

        @Override
        public void onCompleted(T result) {
            answers++;
            value = result;
        }

        @Override
        public void onFailed(SessionError e) {
            answers++;
            error = e.getErrorCode() + " " + e.getErrorMessage();
        }

        @Override
        public void onError(int errorCode, String message) {
            answers++;
            error = errorCode + " " + message;
        }

        /** The value; fails when the call failed or did not answer exactly once. */
        T get() {
            assertNull(error);
            assertEquals(1, answers);
            return value;
        }
    }
}
