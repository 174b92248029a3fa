/*
 * Drives file presenting end to end on SessionFixture's server. Alice's FilePresentingProviderImpl
 * adds whiteboards and files, draws, points and deletes pages, while Bob's provider and
 * LiveSessionEvents report what reaches his client into one Recorder. setUp must run in order:
 * reset the sign stage, start a fresh server, have Alice join as host and Bob join her meet and
 * subscribe, have Alice join presenting and add an 800x600 whiteboard, then attach the sharing
 * fragment to an activity. The helpers convert page coordinates to screen ones with
 * AnnotationView.mapPoint, send timed MotionEvents, and read page elements back through Bob's
 * client with a RETRIEVE_LIST request.
 */
package com.belrazo.meetsdk;

import static com.belrazo.meetsdk.SessionFixture.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.core.R;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.meetsdk.SessionFixture.Peer;
import com.belrazo.meetsdk.SessionFixture.Recorder;
import com.belrazo.meetsdk.SessionFixture.Result;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.fileshare.MxFilePresentingProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Alice hosts a meet and presents files in it, shown by the sharing fragment in an activity; Bob,
 * a second participant on his own client, follows the presenting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePresentingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives Alice's session events, passed to join.
     */
    private final Recorder events = new Recorder();
    /**
     * Passed as Alice's presenting listener each time joinFilePresenting runs.
     */
    private final Recorder stopped = new Recorder();
    private MxSession session;
    private Peer bob;
    /**
     * One Recorder backs all three of Bob's listener interfaces, so its calls list interleaves
     * them in arrival order; each entry is a name, sometimes followed by ":" and a page id, and
     * args holds the arguments at the same index.
     */
    private final Recorder bobSees = new Recorder();
    private FilePresentingProviderImpl files;
    private SharingPageFragment fragment;
    /**
     * Event time for touch, starting at 0 and advanced 20 ms per event.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        // The sign stage lives on a shared singleton, so it is reset before each test.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
        SessionFixture.freshServer();
        session = join("alice", "", events);
        // Bob joins by Alice's session id, so both clients are in the same meet.
        bob = new Peer("bob").joinMeet(session.getSessionId());
        FilePresentingProviderImpl bobFiles = new FilePresentingProviderImpl(RuntimeEnvironment.getApplication(), bob.sdk, bob.meet);
        bobFiles.init();
        bobFiles.setOnIFilePresentingEventListener(bobSees.as(MxFilePresentingProvider.OnInternalFilePresentingEventListener.class));
        bobFiles.joinShare(bobSees.as(FilePresentingProvider.OnFilePresentingEventListener.class), new Result<Void>());
        LiveSessionEvents bobEvents = new LiveSessionEvents(bob.sdk, bob.meet.getBinderId());
        bobEvents.setOnDocumentShareEventCallback(bobSees.as(LiveSessionEvents.OnDocumentShareEventListener.class));
        bobEvents.subscribeEvents();

        files = joinFilePresenting();
        Result<Void> added = new Result<Void>();
        files.addWhiteBoard(800, 600, added);
        // The test continues only after get returns, so the whiteboard exists before the fragment
        // is created.
        added.get();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = (SharingPageFragment) files.createFilePresentingFragment();
        // commitNow attaches the fragment at once; the idle call then runs its posted work so the
        // page is shown before any test reads it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    @After
    public void tearDown() {
        SessionFixture.quit(session);
    }

    @Test
    public void sharedPageFollowsEachAddedFileForEveryone() throws Exception {
        String board = files.getSharingPage().getId();
        assertEquals(board, shownPageId());
        assertEquals(board, bob.meet.getSharingPage().getId());

        Result<Void> added = new Result<Void>();
        files.addFile(photo().getPath(), added);
        added.get();
        idle();
        String photo = files.getSharingPage().getId();
        assertFalse(board.equals(photo));
        // 300 by 200 is the size photo() draws.
        assertEquals(300, ((BinderPage) files.getSharingPage()).getWidth());   // the photo's size
        assertEquals(200, ((BinderPage) files.getSharingPage()).getHeight());
        assertEquals(photo, shownPageId());
        assertEquals(photo, bob.meet.getSharingPage().getId());
        // Two switches are expected: one for the whiteboard and one for the photo.
        assertEquals(2, count(bobSees.calls, "onSharingPageSwitched"));

        // a file that is not there is refused, and the shared page stays
        Result<Void> missing = new Result<Void>();
        files.addFile(new File(tmp.getRoot(), "gone.png").getPath(), missing);
        // The error is also the assertion message, so a failure shows its text; a refusal starts
        // with code 771.
        assertTrue(missing.error, missing.error.startsWith("771 "));
        assertEquals(photo, files.getSharingPage().getId());
    }

    @Test
    public void penLineInChosenColourAndSizeIsUndoneAndRedone() {
        AnnotationToolProvider tools = files.getToolProvider();
        tools.setPenColor(Color.RED);
        tools.setPenSize(6);
        tools.setToolType(AnnotationToolProvider.AnnotationToolType.Handwriting);
        drag(container(), 100, 100, 300, 200);

        // the pen's size is in screen pixels; the page keeps it in page units
        float[] unit = {0, 0, 100, 0};
        ((AnnotationView) container().findViewById(R.id.annotation_view)).mapPoint(unit, true);
        // unit maps page points (0,0) and (100,0) to the screen, so (unit[2]-unit[0])/100 is
        // screen pixels per page unit and the 6 px pen divides by it; for example 50 px per 100
        // units gives a scale of 0.5 and a width of round(6/0.5)=12.
        long width = Math.round(6 / ((unit[2] - unit[0]) / 100));
        List<String> lines = elements();
        assertEquals(1, lines.size());
        // The path must start at 100,100, the page point where the drag began, and carry red as
        // rgb(255,0,0).
        assertTrue(lines.get(0), lines.get(0).startsWith("<path d=\"M100,100 ")
                && lines.get(0).contains("stroke:rgb(255,0,0)") && lines.get(0).contains("stroke-width:" + width + ";"));
        assertTrue(tools.canUndo());

        assertTrue(tools.undo());
        idle();
        assertEquals(0, elements().size());
        assertTrue(tools.canRedo());
        assertTrue(tools.redo());
        idle();
        // Redo has to bring back the identical svg tags.
        assertEquals(lines, elements());
        assertFalse(tools.canRedo());
    }

    @Test
    public void laserPointerMovesForOthersAndIsCleared() throws Exception {
        AnnotationToolProvider tools = files.getToolProvider();
        tools.setToolType(AnnotationToolProvider.AnnotationToolType.LaserPointer);
        Thread.sleep(250); // laser moves closer than 200 ms to the last one are dropped
        PageContainer page = container();
        touch(page, MotionEvent.ACTION_DOWN, 200, 150);
        idle();

        // lastIndexOf finds Bob's latest laser move on this page, and the same index picks its
        // arguments: x and y in page units as Longs.
        Object[] moved = bobSees.args.get(bobSees.calls.lastIndexOf("onLaserPointerMoved:" + files.getSharingPage().getId()));
        float[] at = {(Long) moved[1], (Long) moved[2]};
        ((AnnotationView) page.findViewById(R.id.annotation_view)).mapPoint(at, true);
        // Mapped to the screen, the point must land within 2 px of where the touch was made.
        assertEquals(200, at[0], 2);
        assertEquals(150, at[1], 2);
        // The marker is taken to be the container's last child.
        View marker = page.getChildAt(page.getChildCount() - 1);
        assertEquals(View.VISIBLE, marker.getVisibility());

        tools.setToolType(AnnotationToolProvider.AnnotationToolType.None);
        idle();
        assertTrue(bobSees.saw("onLaserPointerCleared:" + files.getSharingPage().getId()));
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void deletingTheCurrentPageSharesTheOneLeft() throws Exception {
        String board = files.getSharingPage().getId();
        Result<Void> added = new Result<Void>();
        files.addFile(photo().getPath(), added);
        added.get();
        idle();

        Result<Boolean> deleted = new Result<Boolean>();
        files.deleteCurrentPage(deleted);
        assertTrue(deleted.get());
        idle();
        assertEquals(board, files.getSharingPage().getId());
        assertEquals(board, bob.meet.getSharingPage().getId());
        // Deleting the photo leaves the whiteboard as Bob's only page.
        assertEquals(1, bob.meet.getAllPages().size());
        assertEquals(board, shownPageId());
    }

    @Test
    public void quittingLeavesTheFilesAndForceEndDeletesThemForEveryone() throws Exception {
        Result<Void> quit = new Result<Void>();
        files.quitShare(quit);
        quit.get();
        assertNull(bob.meet.getSharingPage());
        assertEquals(1, count(bobSees.calls, "onFilePresentingStopped"));
        // Quitting stops the sharing for Bob but keeps the file: one stop event and one file left.
        assertEquals(1, bob.meet.getAllFiles().size());

        // Joining again after quitShare gives a new provider that the rest of the test uses.
        files = joinFilePresenting();
        Result<Void> added = new Result<Void>();
        files.addWhiteBoard(800, 600, added);
        added.get();
        Result<Void> ended = new Result<Void>();
        files.forceEndShare(ended);
        ended.get();
        assertNull(bob.meet.getSharingPage());
        assertTrue(count(bobSees.calls, "onFilePresentingStopped") > 1);
        // Force end deletes every file for Bob, brings at least one more stop event, and leaves
        // the component invalid.
        assertEquals(0, bob.meet.getAllFiles().size());
        assertFalse(files.isComponentValid());
    }

    // ---- helpers ----

    private FilePresentingProviderImpl joinFilePresenting() throws Exception {
        // get returns the provider given to the callback, cast to the implementation the tests
        // work with.
        Result<FilePresentingProvider> joined = new Result<FilePresentingProvider>();
        session.joinFilePresenting(stopped.as(FilePresentingProvider.OnFilePresentingEventListener.class), joined);
        return (FilePresentingProviderImpl) joined.get();
    }

    private String shownPageId() {
        // Reads the page the sharing fragment's primary fragment shows, as a user would see it.
        return fragment.getPrimaryFragment().getPage().getId();
    }

    private PageContainer container() {
        return fragment.getPrimaryFragment().getPageContainer();
    }

    /** The svg tags of the elements on the shared page, as Bob's client lists them. */
    private List<String> elements() {
        // The request goes through Bob's sdk, so the list reflects his client: it asks for the
        // elements property of the current page in his binder.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(bob.meet.getBinderId());
        req.setItemId(files.getSharingPage().getId());
        req.addDataItem("property", "elements");
        List<String> tags = new ArrayList<String>();
        // Each id from the data array is turned into its svg_tag property.
        for (String id : bob.sdk.sendRequest(req, null).stringArrayValueWithKey("data")) {
            tags.add(bob.sdk.getPropertyStringValue(bob.meet.getBinderId(), id, "svg_tag"));
        }
        return tags;
    }

    /**
     * Matches the exact name or the name followed by ":", so "onSharingPageSwitched:p1" counts but
     * a longer name with the same prefix does not.
     */
    private static int count(List<String> calls, String call) {
        int n = 0;
        for (String c : calls) {
            if (c.equals(call) || c.startsWith(call + ":")) {
                n++;
            }
        }
        return n;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag between two points of the page, given in page coordinates. */
    private void drag(PageContainer page, float x1, float y1, float x2, float y2) {
        AnnotationView view = (AnnotationView) page.findViewById(R.id.annotation_view);
        float[] from = {x1, y1};
        float[] to = {x2, y2};
        // The points are mapped from page to screen coordinates because touch events are in screen
        // pixels.
        view.mapPoint(from, true);
        view.mapPoint(to, true);
        touch(page, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // A single move at the midpoint before the end point gives the stroke an interior point.
        touch(page, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(page, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(page, MotionEvent.ACTION_UP, to[0], to[1]);
        // Runs the main looper so the finished stroke is handled before the test reads the
        // elements.
        idle();
    }

    private void touch(View view, int action, float x, float y) {
        // Each event's down time equals its own event time, with no modifier keys; times run 0,
        // 20, 40 ms and so on across the whole test.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        time += 20;
        view.dispatchTouchEvent(event);
        // Recycling after dispatch returns the event to MotionEvent's pool.
        event.recycle();
    }

    private File photo() throws Exception {
        // A solid-colour 300 by 200 bitmap written as a PNG; PNG ignores the quality of 100, and
        // each call overwrites the same photo.png.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E88E5);
        File file = new File(tmp.getRoot(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
