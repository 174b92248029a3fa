/*
 * Exercises screen sharing in both roles on a Robolectric activity: alice presenting a view that a
 * peer sees as started, and alice attending a share that a peer's engine starts through
 * MediaRequests. State is checked on the meet board found in CoreStore by session key, in the
 * share provider's listener calls, and in the Android views the provider builds. Views need the
 * main looper drained before their sizes are read, which idle does. Touch events dispatched to the
 * share view become annotation records stored on the board.
 */
package com.belrazo.meetsdk;

import static com.belrazo.meetsdk.SessionFixture.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.isdk.impl.CoreStore;
import com.belrazo.isdk.impl.MediaRequests;
import com.belrazo.meetsdk.SessionFixture.Peer;
import com.belrazo.meetsdk.SessionFixture.Recorder;
import com.belrazo.meetsdk.SessionFixture.Result;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.screenshare.IMxScreenShareAnnotator;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;
import com.belrazo.meetsdk.screenshare.MxScreenShareProvider;
import com.belrazo.mxds.MXDSAttendeeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

    private final Recorder events = new Recorder();
    private MxSession session;
    /**
     * A fresh activity per test, set up so its window has a size; the presenter test compares the
     * shared page width against it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SessionFixture.freshServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SessionFixture.quit(session);
    }

    /**
     * Looks the board up again on each call by the meet's session key, so it reflects what the
     * store holds now.
     */
    private CoreStore.Node board() {
        return CoreStore.get().findObject("board", "meet_session_key", session.getSessionId());
    }

    /**
     * Stored numbers come as some Number type, so they are widened to long before comparison.
     */
    private static long num(Object value) {
        return ((Number) value).longValue();
    }

    /**
     * Runs the tasks queued on the main looper, such as layout, so view sizes read afterwards are
     * set.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presenterSharesAViewPausesResumesAndStops() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());

        Recorder shareEvents = new Recorder();
        Result<ScreenShareProvider> started = new Result<ScreenShareProvider>();
        // The first argument is null; the provider comes back through the Result once sharing has
        // started.
        session.startScreenShare(null, shareEvents.as(ScreenShareProvider.OnScreenShareEventListener.class), started);
        MxScreenShareProvider share = (MxScreenShareProvider) started.get();
        // Both listener proxies share one Recorder, so calls through either land in the same
        // ordered list checked below.
        share.setScreenShareEventListener(shareEvents.as(MxScreenShareProvider.MxOnScreenShareEventListener.class));
        assertTrue(session.isComponentStarted(MxSession.ComponentType.ScreenShare));
        assertTrue(bob.meet.isScreenShareStarted());
        // The shared page has the size of the activity's window.
        CoreStore.Node page = CoreStore.get().item(board().id, board().str("page_share_sharing_page"));
        assertTrue(activity.getWindow().getDecorView().getWidth() > 0);
        assertEquals((long) activity.getWindow().getDecorView().getWidth(), num(page.props.get("width")));

        Result<Void> paused = new Result<Void>();
        share.pauseShare(true, paused);
        paused.get();
        Result<Void> resumed = new Result<Void>();
        share.resumeShare(true, resumed);
        resumed.get();
        // Indices 0 to 2 mean nothing was recorded before the pause and the calls come in order
        // pause, resume, stop; the whole list is the failure message.
        assertTrue(shareEvents.calls.toString(), shareEvents.calls.get(0).startsWith("onScreenSharePaused"));
        assertTrue(shareEvents.calls.get(1).startsWith("onScreenShareResumed"));

        Result<Void> stopped = new Result<Void>();
        share.quitShare(stopped);
        stopped.get();
        assertTrue(shareEvents.calls.get(2).startsWith("onScreenShareStopped"));
        // Stopping clears the started flag on bob's interactor and reports the component stop to
        // alice's session listener.
        assertFalse(bob.meet.isScreenShareStarted());
        assertTrue(events.saw("onComponentStopped:ScreenShare"));
    }

    @Test
    public void attendeeJoinsTheShareOfAPeerAndAnnotatesIt() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());
        ((MxSessionCoreImpl) session).setPresenterTo((Participant) events.last("onParticipantJoined"));
        // Bob's engine, on his device, shares a 400x300 screen.
        String confId = board().str("desktop_share_conf_id");
        // The token is "MDS ", the conference id, a colon and the stored conference token, all
        // read from the board.
        String token = "MDS " + confId + ":" + board().str("desktop_share_conf_token");
        // Starts a 400x300 share under bob's roster participant id; alice's session hears the
        // component start.
        assertTrue(MediaRequests.dsStart(confId, token, bob.meet.getMyRoster().getParticipantId(), 400, 300));
        assertTrue(events.saw("onComponentStarted:ScreenShare"));

        Recorder shareEvents = new Recorder();
        Result<ScreenShareProvider> joined = new Result<ScreenShareProvider>();
        session.joinScreenShare(shareEvents.as(ScreenShareProvider.OnScreenShareEventListener.class), joined);
        MxScreenShareProvider share = (MxScreenShareProvider) joined.get();
        // The view is an MxDSPageContainerView, whose page control is set before it is shown.
        ViewGroup view = share.createScreenShareView(activity);
        // The host of the view answers its page controls (here: with nothing).
        ((MxDSPageContainerView) view).setPageControl((IPageControl) Proxy.newProxyInstance(
                IPageControl.class.getClassLoader(), new Class<?>[]{IPageControl.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // The container gets 800x600, yet the attendee view below is 400 wide, the shared screen's
        // width.
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        idle();
        // The container's first child holds the attendee view as its own first child.
        ViewGroup attendee = (ViewGroup) view.getChildAt(0);
        assertTrue(attendee.getChildAt(0) instanceof MXDSAttendeeView);
        assertEquals(400, attendee.getChildAt(0).getWidth());

        // A red line drawn on the view reaches the engine as its two end points.
        IMxScreenShareAnnotator annotator = share.getAnnotator();
        annotator.setType(MxAnnotationToolProvider.MxAnnotationType.Line);
        annotator.setColor(0xffff0000);
        annotator.setStrokeWidth(4);
        // start comes after type, color and width are set; the touches that follow draw the
        // stroke.
        annotator.start();
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up, 20 ms apart, with the up at the last move's point.
        float[][] moves = {{100, 100}, {200, 150}, {300, 200}, {300, 200}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], moves[i][0], moves[i][1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        List<CoreStore.Node> sent = CoreStore.get().items(board().id, "ds_annotations", null);
        // The whole gesture is stored as one record, not one per touch event.
        assertEquals(1, sent.size());
        // The Line type is stored as 11.
        assertEquals(11L, num(sent.get(0).props.get("type")));
        // The stored color is the set value 0xffff0000 with its first byte moved to the end,
        // giving 0xff0000ff.
        assertEquals(0xff0000ff, (int) num(sent.get(0).props.get("color")));
        // Only the two end points are stored, space separated, though four touch events were
        // dispatched.
        assertEquals(2, sent.get(0).str("points").split(" ").length);

        // Bob stops sharing: the attendee's share ends.
        MediaRequests.dsStop(confId);
        // The provider is the first argument of onScreenShareStopped, so the recorded string ends
        // with its toString.
        assertTrue(shareEvents.saw("onScreenShareStopped:" + share));
        // The attendee container is emptied when the share ends.
        assertEquals(0, attendee.getChildCount());
        assertTrue(events.saw("onComponentStopped:ScreenShare"));
    }
}
