/*
 * Runs a BinderPager end to end against the server state MxBinderSdkImpl keeps statically. setUp
 * resets and seeds two users, logs the first in through SdkFactory, creates and shares a binder
 * and imports five files of different kinds. It then logs a second SDK instance in as the other
 * user and shows the pager in a Robolectric activity, opened at the imported image. Listeners and
 * the page control are dynamic proxies that log each call to calls, so tests assert on strings
 * such as "notifyPageSelected 0". Requests sent through the second SDK change the binder on the
 * shared server, and idle runs the main looper so the pager picks those changes up.
 */
package com.belrazo.binder.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.pdf.PdfPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.core.R;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A binder with an image, a whiteboard, a PDF, a web note and a video, shown by a BinderPager in
 * an activity. Bob, on a second client, changes the binder meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BinderPagerTest {
    /**
     * The exact markup the web page is expected to pass to the WebView unchanged.
     */
    private static final String HTML = "<html><body><h1>Minutes</h1><p>Ship it</p></body></html>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Calls logged by the recorder proxies, each as the method name followed by its string, number
     * and null arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private String binderId;
    private MxBinderSdkImpl bob;
    private BinderPager pager;
    private CorePagerAdapter adapter;
    /**
     * Event time for synthetic touches, moved forward after each event so timestamps keep rising.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        // The sign stage lives on a singleton that outlasts each test, so it is reset to NONE
        // before every run.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
        // The server state is static, so it is cleared before seeding; otherwise users and binders
        // from an earlier test would remain.
        MxBinderSdkImpl.resetServer();
        MxBinderSdkImpl.seed("UALICE", null, props("kind", "user", "email", "alice@example.com", "#password", "pw-alice1"));
        MxBinderSdkImpl.seed("UBOB", null, props("kind", "user", "email", "bob@example.com", "#password", "pw-bob1"));
        // The global SDK from SdkFactory acts as the first user; config gives each user a separate
        // cache file under the temporary folder.
        SdkFactory.createBinderSdk(config("alice"));
        login(SdkFactory.getBinderSdk(), "alice@example.com", "pw-alice1");
        JsonRequest create = new JsonRequest("CREATE_BOARD");
        create.addDataItem("name", "Launch");
        // The new binder's id comes back in the response data under board_id.
        binderId = ok(SdkFactory.getBinderSdk(), create).getDatas().stringValueWithKey("board_id");
        JsonRequest invite = new JsonRequest("BOARD_INVITE");
        invite.setObjectId(binderId);
        invite.addDataItem("user_ids", Arrays.asList("UBOB"));
        // Shares the binder with the second user, so that user's later requests on it succeed.
        invite.addOptionItem("invite_directly", true);
        ok(SdkFactory.getBinderSdk(), invite);

        // A BinderObject carrying only the id is used both by the importer and by the pager's VO.
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        // Only the image's result is kept, as it is the page opened first; the other imports get
        // throwaway callbacks that still fail the test on error.
        Result<BinderFile> image = new Result<>();
        // The import order sets the page order: image, whiteboard, PDF, web note, video, matching
        // the expected container classes.
        importer.createImageFile(null, photo().getPath(), "photo.png", 300, 200, null, null, false, null, image);
        importer.createWhiteboardFile(null, 400, 300, "Board", false, null, new Result<BinderFile>());
        importer.createPdfFile(null, pdf().getPath(), "plan.pdf", 1, 0, null, null, false, null, new Result<BinderFile>());
        importer.createWebFile(null, write("minutes.html", HTML.getBytes(StandardCharsets.UTF_8)).getPath(),
                "minutes.html", 0, 0, null, false, null, new Result<BinderFile>());
        // The video's content is never played here; the test only checks the path and name sent on
        // play.
        importer.createVideoFile(null, write("clip.mp4", new byte[]{0, 0, 0, 24}).getPath(), "clip.mp4",
                640, 360, null, null, 3000, false, null, new Result<BinderFile>());

        // A separate SDK with its own cache file, logged in as the second user; its writes reach
        // the pager through the shared server.
        bob = new MxBinderSdkImpl();
        bob.init(config("bob"));
        login(bob, "bob@example.com", "pw-bob1");

        // setup() takes the activity through create, start and resume, so its fragment manager can
        // attach pages.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pager = new BinderPager(activity);
        // Gives the pager a unique id, since fragments added by a fragment manager are placed in
        // containers found by id.
        pager.setId(View.generateViewId());
        adapter = new CorePagerAdapter(activity.getSupportFragmentManager());
        adapter.setPageControl(recorder(IPageControl.class));
        pager.setAdapter(adapter);
        pager.setOnCorePagerListener(recorder(CorePagerView.OnCorePagerListener.class));
        pager.setOnPageContainerListener(recorder(BinderPager.OnPageContainerListener.class));
        CorePagerVO vo = new CorePagerVO();
        vo.setBinder(binder);
        vo.setOpenedPage(image.value);
        // The binder and the page to open first are handed over as the view's tag before it is
        // attached.
        pager.setTag(vo);
        activity.setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs posted work so pages load and the first fragment is in place before any test
        // starts.
        idle();
    }

    @Test
    public void eachPageIsShownInTheContainerForItsType() throws Exception {
        // Five imported files give five pages.
        assertEquals(5, adapter.getCount());
        assertTrue(adapter.getPage(0) instanceof BinderPage);     // the opened file, as its pages
        // The whiteboard, the second page, is shown in the same container class as the image.
        Class<?>[] expected = {ImagePageContainer.class, ImagePageContainer.class, PdfPageContainer.class,
                WebPageContainer.class, MediaPageContainer.class};
        for (int i = 0; i < expected.length; i++) {
            // Each jump is followed by idle so the fragment at that position builds its container
            // before it is checked.
            pager.setCurrentItemImmediately(i);
            idle();
            assertEquals(expected[i], container().getClass());
        }

        // back on the photo, Bob draws a rectangle on it: Alice's page shows it over the photo
        pager.setCurrentItemImmediately(0);
        idle();
        // The element goes to the first page from the second client; bobCreatesElement idles so it
        // arrives before the screenshot.
        bobCreatesElement("<rect x=\"60\" y=\"40\"  width=\"150\" height=\"100\" style=\"fill:none;stroke:rgb(255,0,0);stroke-opacity:1.000000;stroke-width:6;stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:4;\"/>");
        Bitmap shot = screenshot(container(), "/tmp/pages-image-page.png");
        int w = shot.getWidth();
        int h = shot.getHeight();
        // the 300 x 200 photo is fitted to the page's width, centred on its height
        float scale = w / 300f;
        // For example, with a 600 x 1000 screenshot, scale is 2, the photo is 400 high and top is
        // (1000 - 400) / 2 = 300.
        int top = (int) ((h - 200 * scale) / 2);
        // Samples near the left edge at the photo's mid-height, left of the yellow square that
        // starts at x 120, so only the background blue is expected.
        assertEquals(0xFF1E88E5, shot.getPixel(w / 20, top + (int) (100 * scale)));     // the photo's blue
        // Photo x 60 is the rectangle's left edge and y 90 lies between its top 40 and bottom 140,
        // so the pixel falls on the red stroke.
        assertEquals(Color.RED, shot.getPixel((int) (60 * scale), top + (int) (90 * scale))); // the rectangle's left side
    }

    @Test
    public void swipingLeftSelectsTheNextPage() {
        assertEquals(0, pager.getCurrentItem());
        // Starts near the right edge at mid-height and moves left in 40 px steps 10 ms apart, a
        // drag across almost the whole width.
        int y = pager.getHeight() / 2;
        int right = pager.getWidth() - 5;
        touch(MotionEvent.ACTION_DOWN, right, y);
        for (int x = right - 40; x > 20; x -= 40) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, 20, y);
        // let the scroll run to its end, as frames drawn meanwhile would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No frames are drawn here, so computeScroll is called by hand once the clock has moved
        // past the scroll's end.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, pager.getCurrentItem());
        // The primary fragment must hold page 1 too, not just the index.
        assertEquals(adapter.getPage(1), ((PageFragment) adapter.getPrimaryItem()).getPage());
    }

    @Test
    public void aFileAddedOrDeletedOnTheServerReloadsThePager() {
        JsonRequest add = new JsonRequest("CREATE_FILE");
        add.setObjectId(binderId);
        add.addDataItem("type", "whiteboard");
        add.addDataItem("name", "Bob's board");
        // The second client adds a whiteboard; its id comes back as file_id.
        String fileId = ok(bob, add).getDatas().stringValueWithKey("file_id");
        idle();
        // After idle the new file is the sixth page, at index 5.
        assertEquals(6, adapter.getCount());
        assertEquals(fileId, adapter.getPage(5).getId());

        JsonRequest delete = new JsonRequest("DELETE_FILE");
        delete.setObjectId(binderId);
        delete.addDataItem("files", Arrays.asList(fileId));
        ok(bob, delete);
        idle();
        assertEquals(5, adapter.getCount());
        assertEquals(0, pager.getCurrentItem());
        // calls.toString() is the failure message, so a miss shows every logged call.
        assertTrue(calls.toString(), calls.contains("notifyPageSelected 0"));
    }

    @Test
    public void anImagePageSendsWhatIsDrawnAndShowsWhatArrives() {
        PageFragment fragment = (PageFragment) adapter.getPrimaryItem();
        PageContainer page = container();
        AnnotationView annotations = (AnnotationView) page.findViewById(R.id.annotation_view);
        // Enters edit mode with the rectangle tool so the following touches draw a shape.
        fragment.startEdit();
        fragment.setAnnotationTool(ShapeDrawStyle.Rect);
        float[] from = {50, 50};
        float[] to = {150, 120};
        // The expected tag, x 50 with width 150 - 50 = 100 and height 120 - 50 = 70, shows that
        // the points are mapped from page to view coordinates before touching.
        annotations.mapPoint(from, true);
        annotations.mapPoint(to, true);
        touch(page, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(page, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(page, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(page, MotionEvent.ACTION_UP, to[0], to[1]);
        // Lets the drawn shape be sent so the second client can list it.
        idle();
        List<String> tags = bobLists("elements", "svg_tag");
        assertEquals(1, tags.size());
        assertTrue(tags.get(0), tags.get(0).startsWith("<rect x=\"50\" ") && tags.get(0).contains("width=\"100\" height=\"70\""));
        fragment.doneEdit(true);

        JsonRequest comment = new JsonRequest("CREATE_PAGE_COMMENT");
        comment.setObjectId(binderId);
        comment.setItemId(adapter.getPage(0).getId());
        comment.addDataItem("text", "Crop this");
        // Comment position in page coordinates, mapped below to find where the pin should appear.
        comment.addDataItem("index_x", 120);
        comment.addDataItem("index_y", 80);
        ok(bob, comment);
        idle();
        // The test takes the annotation view's fifth child as the layer holding comment pins.
        ViewGroup pins = (ViewGroup) annotations.getChildAt(4);
        assertEquals(1, pins.getChildCount());
        float[] at = {120, 80};
        annotations.mapPoint(at, true);
        View pin = pins.getChildAt(0);
        // The pin's centre must lie within 1 px of the mapped x, which allows for rounding.
        assertEquals((int) at[0], pin.getLeft() + pin.getWidth() / 2, 1);
    }

    @Test
    public void aMediaPagesPlayButtonAsksToPlayIt() {
        pager.setCurrentItemImmediately(4);
        idle();
        // The click is expected to reach the page control, which the recorder logs with the file's
        // URI and name.
        container().findViewById(R.id.btn_play).performClick();
        idle();
        String last = calls.get(calls.size() - 1);
        // Only the start and end are fixed, since the temporary folder path between them changes
        // from run to run.
        assertTrue(last, last.startsWith("onPlayVideo file:/") && last.endsWith("/clip.mp4 clip.mp4"));
    }

    @Test
    public void aWebPageLoadsItsHtml() throws Exception {
        pager.setCurrentItemImmediately(3);
        idle();
        View web = container().findViewById(R.id.webview);
        // The WebView shadow keeps the last loadDataWithBaseURL arguments, so the loaded data can
        // be compared with the file's text.
        assertEquals(HTML, shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data);
        // Loading the page also asks the page control to show its action panel.
        assertTrue(calls.contains("showActionPanel"));

        // quoted HTML text, as the server keeps it, is unquoted and unescaped
        File quoted = write("quoted.html", "\"<p class=\\\"x\\\">a\\nb</p>\"".getBytes(StandardCharsets.UTF_8));
        ((WebPageContainer) container()).showWebContent(quoted.getPath(), false);
        // The file holds the markup in outer quotes with \" inside and a \n sequence between a and
        // b; the expected result drops the outer quotes, turns \" into " and removes the \n.
        assertEquals("<p class=\"x\">ab</p>",
                shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void jumpingToAPageThePagerDoesNotHoldShowsTheFirstPage() {
        pager.setCurrentItemImmediately(2);
        idle();
        // Cleared so the last entry after the jump can only come from it.
        calls.clear();
        // A page in the same binder with an id the adapter does not hold.
        BinderPage stranger = new BinderPage();
        stranger.setId("NOPE");
        stranger.setObjectId(binderId);
        pager.jumpTo(stranger);
        idle();
        // The pager falls back to index 0, and selecting it is the last call logged.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("notifyPageSelected 0", calls.get(calls.size() - 1));
    }

    // ---- helpers ----

    private PageContainer container() {
        // The container of the page currently shown, reached through the adapter's primary
        // fragment.
        return ((PageFragment) adapter.getPrimaryItem()).getPageContainer();
    }

    private void idle() {
        // Runs every main-looper task due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current counter, with meta state 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        // Pager touches are 10 ms apart; the overload for a given view uses 20 ms.
        time += 10;
        pager.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    private void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        time += 20;
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private Bitmap screenshot(View view, String path) throws Exception {
        // Draws the view into a bitmap of its own size; the class's NATIVE graphics mode renders
        // real pixels, so getPixel can be checked.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Also writes the bitmap as a PNG to the given path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    private void bobCreatesElement(String svg) {
        JsonRequest element = new JsonRequest("CREATE_PAGE_ELEMENT");
        element.setObjectId(binderId);
        element.setItemId(adapter.getPage(0).getId());
        element.addDataItem("svg_tag", svg);
        element.addDataItem("type", 0);
        ok(bob, element);
        idle();
    }

    /** A property of each item of a list under the first page, as Bob's client reads it. */
    private List<String> bobLists(String list, String property) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setObjectId(binderId);
        req.setItemId(adapter.getPage(0).getId());
        req.addDataItem("property", list);
        List<String> values = new ArrayList<>();
        // RETRIEVE_LIST returns the item ids under "data"; each id's property is then read from
        // the second client's store.
        for (String id : ok(bob, req).stringArrayValueWithKey("data")) {
            values.add(bob.getPropertyStringValue(binderId, id, property));
        }
        return values;
    }

    /** A listener that writes each call with its arguments to calls and answers false, 0 or null. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString also pass through the proxy; they get identity
            // behaviour and the interface name and are not logged.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                // Only null, String and Number arguments are appended; views and other objects are
                // left out, so the logged strings stay comparable.
                if (arg == null || arg instanceof String || arg instanceof Number) {
                    call.append(' ').append(arg);
                }
            }
            calls.add(call.toString());
            Class<?> r = method.getReturnType();
            // boolean and int methods get false and 0, because null cannot be unboxed to a
            // primitive; every other return type gets null.
            return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
        });
    }

    private BinderSdkConfig config(String user) {
        BinderSdkConfig config = new BinderSdkConfig();
        // Each user gets a separate cache file under the temporary folder, so the two SDKs keep
        // separate local data.
        config.cachePath = new File(tmp.getRoot(), user + "/binder.data").getAbsolutePath();
        return config;
    }

    private static void login(MxBinderSdk sdk, String email, String password) {
        JsonRequest login = new JsonRequest("LOGIN");
        login.addDataItem("type", "email");
        login.addDataItem("email", email);
        login.addDataItem("password", password);
        ok(sdk, login);
    }

    /**
     * Every request here must succeed; the message carries both request and response, so a failure
     * shows both.
     */
    private static JsonResponse ok(MxBinderSdk sdk, JsonRequest req) {
        // With a null callback the response is read straight from the return value.
        JsonResponse resp = sdk.sendRequest(req, null);
        assertTrue(req + " -> " + resp, resp.isRequestSuccess());
        return resp;
    }

    /** A 300 x 200 blue photo with a yellow square in its middle. */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // The same colour the image test expects beside the rectangle.
        bitmap.eraseColor(0xFF1E88E5);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xFFFDD835);
        // A yellow square from 120,70 to 180,130, centred in the 300 x 200 photo.
        canvas.drawRect(120, 70, 180, 130, paint);
        File file = new File(tmp.getRoot(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File pdf() throws Exception {
        // A one-page PDF with a catalog, a page tree and a 612 x 792 page, which the PDF container
        // is expected to show.
        String text = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n";
        // ISO-8859-1 writes each character as exactly one byte.
        return write("plan.pdf", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Map<String, Object> props(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments as alternating keys and values; with an odd count the last key has
        // no value and indexing throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Keeps what the core answered; it answers before the call returns. */
    private static final class Result<T> implements Interactor.Callback<T> {
        T value;

        @Override
        public void onCompleted(T result) {
            value = result;
        }

        @Override
        public void onError(int code, String message) {
            // Any error from the core fails the test at once, with its code and message.
            throw new AssertionError(code + " " + message);
        }
    }
}
