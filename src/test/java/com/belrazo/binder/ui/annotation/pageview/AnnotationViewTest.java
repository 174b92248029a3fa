/*
 * Drives AnnotationView inside a Robolectric activity in native graphics mode, so drawing and
 * rendering produce real pixels. The view's page model is the recording Model below, which accepts
 * every create, update and delete at once. Its page control is a dynamic proxy that records each
 * method name called on it. Touches are written in page coordinates and doubled on the way in, and
 * tools are switched through the view's API. Each test asserts on the SVG tags or ids committed to
 * the model, or on pixels of a rendered bitmap. The sign tests also change the AnnotationDataMgr
 * singleton, whose stage setUp resets.
 */
package com.belrazo.binder.ui.annotation.pageview;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An annotation view over a 400 x 500 page shown at 800 x 1000, so a page point (x, y) is at
 * (2x, 2y) in the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationViewTest {
    private AnnotationView view;
    private final Model model = new Model();
    /**
     * Names of the IPageControl methods the view called, in order.
     */
    private final List<String> control = new ArrayList<>();
    /**
     * Event time advances 20 ms per touch, so each MotionEvent is later than the one before.
     */
    private long time = 0;

    /** Records what reaches the page model and accepts it. */
    private static class Model implements ModelCallback {
        /**
         * Each call is recorded as its kind and type plus the tag, or the id for deletes; the size
         * of this list counts commits.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Ids of created elements in creation order, used later to erase or sign a particular
         * element.
         */
        final List<String> ids = new ArrayList<>();
        /**
         * The names list from the latest create or update, holding the resource file names sent
         * with the tag.
         */
        List<String> lastNames;
        /**
         * What getResourcePath answers for any id and name; null until a test sets it.
         */
        String resourcePath;

        @Override
        public void createElement(String id, String svgTag, int type, List<String> names, List<String> paths, Interactor.Callback<Void> callback) {
            calls.add("create " + type + " " + svgTag);
            ids.add(id);
            lastNames = names;
            // Completing at once lets the view carry on as if the model had stored the element.
            if (callback != null) callback.onCompleted(null);
        }

        @Override
        public void updateElement(String id, String svgTag, int type, List<String> names, List<String> paths, Interactor.Callback<Void> callback) {
            calls.add("update " + type + " " + svgTag);
            lastNames = names;
            if (callback != null) callback.onCompleted(null);
        }

        @Override
        public void deleteElement(String id, int type, Interactor.Callback<Void> callback) {
            calls.add("delete " + type + " " + id);
            if (callback != null) callback.onCompleted(null);
        }

        @Override
        public void getResourcePath(String id, String name, Interactor.Callback<String> callback) {
            // Answers at once with resourcePath, whatever id and name were asked for.
            callback.onCompleted(resourcePath);
        }

        String last() {
            // The most recent call; this throws if nothing has been recorded.
            return calls.get(calls.size() - 1);
        }
    }

    @Before
    public void setUp() {
        // The sign stage lives in a singleton and survives between tests, so it is reset first.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AnnotationView(activity);
        view.setPageControl((IPageControl) Proxy.newProxyInstance(IPageControl.class.getClassLoader(),
                new Class[]{IPageControl.class}, (proxy, method, args) -> {
                    control.add(method.getName());
                    Class<?> type = method.getReturnType();
                    // Only boolean and int return types get non-null defaults, so each
                    // page-control query reads as declined, zero or absent.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                }));
        view.setModelCallback(model);
        view.setPageSize(400, 500);
        Bitmap page = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        view.showBackground(page);
        // The view gets a fixed 800 by 1000 layout instead of filling the screen, so its scale
        // does not depend on the emulated display.
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 1000));
        // Runs pending main-looper work, such as layout, before a test touches the view.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float pageX, float pageY) {
        // Doubles page coordinates into view coordinates, so page (150, 125) becomes view (300,
        // 250); the event goes straight to handleTouchEvent, not through dispatch, and is recycled
        // afterwards.
        MotionEvent event = MotionEvent.obtain(time, time, action, pageX * 2, pageY * 2, 0);
        time += 20;
        view.handleTouchEvent(event);
        event.recycle();
    }

    /**
     * A drag is a down, a move to the midpoint, a move to the end and an up; drag(10, 10, 60, 40),
     * for example, passes through (35, 25).
     */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(ACTION_DOWN, x1, y1);
        touch(ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(ACTION_MOVE, x2, y2);
        touch(ACTION_UP, x2, y2);
    }

    /**
     * A down and an up at the same point, 20 ms apart.
     */
    private void tap(float x, float y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
    }

    /**
     * Writes a one-colour PNG of 60 by 30 pixels into the system temp folder and returns its
     * absolute path; the tags are expected to refer to it by file name only.
     */
    private static String png(String name, int color) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private Bitmap render() {
        // Draws the whole view, children included, into a bitmap of its layout size, so pixels are
        // read at view coordinates.
        Bitmap bitmap = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void eachShapeToolCommitsItsDrawingAsAnSvgTag() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Points);
        // Each drag commits one element without doneSelectedElement, so eight drags give eight
        // model calls.
        drag(10, 10, 60, 40);
        view.setShapeDrawTool(ShapeDrawStyle.Highlight);
        drag(10, 60, 60, 60);
        view.setShapeDrawTool(ShapeDrawStyle.Line);
        drag(10, 100, 110, 150);
        view.setShapeDrawTool(ShapeDrawStyle.ArrowLine);
        drag(10, 200, 110, 200);
        view.setShapeDrawTool(ShapeDrawStyle.Rect);
        drag(150, 50, 250, 100);
        view.setShapeDrawTool(ShapeDrawStyle.Ellipse);
        drag(150, 150, 250, 250);
        view.setShapeDrawTool(ShapeDrawStyle.FilledRoundRect);
        // Red is set after the tool switch and carries to both filled shapes, which put it in fill
        // and in stroke.
        view.setColor(Color.RED);
        drag(260, 50, 360, 100);
        view.setShapeDrawTool(ShapeDrawStyle.FilledEllipse);
        drag(260, 150, 360, 250);

        assertEquals(8, model.calls.size());
        // Tags are in page units: the path starts at M10,10 although the touches arrived doubled.
        assertTrue(model.calls.get(0), model.calls.get(0).startsWith("create 0 <path d=\"M10,10 L"));
        assertTrue(model.calls.get(1), model.calls.get(1).contains("stroke-opacity:0.501961"));
        assertTrue(model.calls.get(2), model.calls.get(2).startsWith("create 0 <line x1=\"10\" y1=\"100\" x2=\"110\" y2=\"150\""));
        // The arrow line is created with type 10 rather than 0, as a path that passes through its
        // tip at the drag end (110, 200).
        assertTrue(model.calls.get(3), model.calls.get(3).startsWith("create 10 <path d=\"M10,"));
        assertTrue(model.calls.get(3), model.calls.get(3).contains("L110,200 ")); // the arrow's tip
        // The drag from (150, 50) to (250, 100) gives x 150, y 50, width 100 and height 50; the
        // double space before width is part of the expected tag.
        assertTrue(model.calls.get(4), model.calls.get(4).startsWith("create 0 <rect x=\"150\" y=\"50\"  width=\"100\" height=\"50\""));
        // The drag from (150, 150) to (250, 250) gives centre (200, 200) and both radii 50.
        assertTrue(model.calls.get(5), model.calls.get(5).startsWith("create 0 <ellipse cx=\"200\" cy=\"200\" rx=\"50\" ry=\"50\""));
        assertTrue(model.calls.get(6), model.calls.get(6).startsWith("create 0 <rect x=\"260\" y=\"50\" rx=\"5\" ry=\"5\""));
        assertTrue(model.calls.get(6), model.calls.get(6).contains("fill:rgb(255,0,0);stroke:rgb(255,0,0)"));
        assertTrue(model.calls.get(7), model.calls.get(7).contains("fill:rgb(255,0,0)"));
    }

    @Test
    public void aTextAndAnImageReachTheModel() throws Exception {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Text);
        tap(50, 60);
        // The editor is taken as the first child of the view's fourth child, so this lookup
        // depends on the order of the view's children.
        EditText editor = (EditText) ((ViewGroup) view.getChildAt(3)).getChildAt(0);
        editor.setText("Hello & bye");
        // The done action commits the text, and the ampersand is escaped in the tag.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(model.last(), model.last().startsWith("create 0 <textArea x=\"50\" y=\"60\""));
        assertTrue(model.last(), model.last().endsWith(">Hello &amp; bye</textArea>"));

        view.setShapeDrawTool(ShapeDrawStyle.Image);
        // Choosing the image tool asks the page control to pick an image; the test then supplies
        // one directly with addImage.
        assertTrue(control.contains("pickImage"));
        String photo = png("annot-photo.png", Color.RED);
        view.addImage(photo);
        // The image is committed only by doneSelectedElement; its tag refers to the file by name,
        // and the names list carries that name.
        view.doneSelectedElement();
        assertTrue(model.last(), model.last().startsWith("create 0 <image "));
        assertTrue(model.last(), model.last().contains("xlink:href=\"annot-photo.png\""));
        assertEquals("[annot-photo.png]", String.valueOf(model.lastNames));
    }

    @Test
    public void aSelectedElementIsMovedAndResized() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Rect);
        drag(100, 100, 200, 150);
        view.setShapeDrawTool(ShapeDrawStyle.Select);

        // A tap inside the rect, which spans 100 to 200 by 100 to 150, selects it; the next drag
        // from its centre moves it by (20, 10), so x 100 becomes 120 and y 100 becomes 110.
        tap(150, 125);                   // select
        drag(150, 125, 170, 135);        // move by (20, 10)
        view.doneSelectedElement();
        assertTrue(model.last(), model.last().startsWith("update 0 <rect x=\"120\" y=\"110\"  width=\"100\" height=\"50\""));

        tap(150, 125);
        // After the move the lower right corner sits at (220, 160); pulling it to (260, 180) makes
        // the rect 40 wider and 20 taller, 140 by 70, while x and y stay put.
        drag(220, 160, 260, 180);        // pull the lower right corner
        view.doneSelectedElement();
        assertTrue(model.last(), model.last().startsWith("update 0 <rect x=\"120\" y=\"110\"  width=\"140\" height=\"70\""));
    }

    @Test
    public void anErasedElementComesBackByUndoAndGoesAgainByRedo() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Rect);
        drag(100, 100, 200, 150);
        view.setShapeDrawTool(ShapeDrawStyle.Line);
        drag(10, 300, 300, 300);
        // The second created id belongs to the line, since the rect was created first.
        String lineId = model.ids.get(1);
        view.setShapeDrawTool(ShapeDrawStyle.Eraser);
        // Touching the line at page (150, 300) erases it, which the view reports as a delete of
        // that id.
        touch(ACTION_DOWN, 150, 300);
        touch(ACTION_UP, 150, 300);
        assertEquals("delete 0 " + lineId, model.last());

        // The history holds both draws and the erase. Two undos reverse the erase and then the
        // line's draw, and the redo replays that draw, giving six calls: create, create, delete,
        // create, delete, create.
        view.undo();                      // the erased line comes back
        assertTrue(model.last(), model.last().startsWith("create 0 <line"));
        view.undo();                      // the drawn line goes
        assertEquals("delete 0 " + lineId, model.last());
        view.redo();                      // and is drawn again
        assertTrue(model.last(), model.last().startsWith("create 0 <line"));
        assertEquals(6, model.calls.size());
    }

    @Test
    public void aPagesTagsAreLoadedAndDrawn() throws Exception {
        // getResourcePath answers with this green image, so the image tag's href resolves to it
        // whatever name it asks for.
        model.resourcePath = png("annot-stamp.png", Color.GREEN);
        // addSvg takes an id, a type and a stored SVG tag in page units, as the model would hold
        // it.
        view.addSvg("r1", 0, "<rect x=\"50\" y=\"50\"  width=\"100\" height=\"60\" style=\"fill:none;stroke:rgb(255,0,0);stroke-opacity:1.000000;stroke-width:4;stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:4;\"/>");
        view.addSvg("p1", 0, "<path d=\"M20,300 C60,250,100,350,140,300 Q200,250,260,300 \" style=\"fill:none;stroke:rgb(0,0,255);stroke-opacity:1.000000;stroke-width:6;stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:6;\" />");
        view.addSvg("e1", 0, "<ellipse cx=\"300\" cy=\"100\" rx=\"60\" ry=\"40\" style=\"fill:rgb(255,255,0);stroke:rgb(0,0,0);stroke-opacity:1.000000;stroke-width:3;stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:3;\" />");
        view.addSvg("t1", 0, "<textArea x=\"40\" y=\"380\" width=\"300\" height=\"40\" style=\"fill:rgb(0,128,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;font-family:;font-weight:bold;font-style:;font-size:28;vertical-align:null;text-align:start\">Loaded</textArea>");
        view.addSvg("i1", 0, "<image x=\"250\" y=\"200\" width=\"120\" height=\"60\" preserveAspectRatio=\"none\" transform=\"rotate(0, 310, 230)\" xlink:href=\"annot-stamp.png\"/>");
        // a malformed tag is logged and left out
        view.addSvg("bad", 0, "<path d=\"M10,10 Lx\"/>");
        // Pending main-looper work runs before rendering, so every loaded tag is in place.
        idle();

        Bitmap bitmap = render();
        // The rendered page is also written out as a PNG; the assertions do not read that file.
        try (FileOutputStream out = new FileOutputStream("/tmp/annot-loaded-page.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Color.RED, bitmap.getPixel(100, 200));      // the rect's left edge at page (50, 100)
        assertEquals(Color.BLACK, bitmap.getPixel(480, 200));    // the ellipse's left end at page (240, 100)
        assertEquals(Color.YELLOW, bitmap.getPixel(600, 200));   // and its fill
        assertEquals(Color.GREEN, bitmap.getPixel(620, 460));    // inside the image
        assertEquals(Color.WHITE, bitmap.getPixel(40, 40));
    }

    @Test
    public void aBoxSelectionIsDeletedAndComesBackByOneUndo() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Rect);
        drag(100, 100, 150, 150);
        drag(200, 100, 250, 150);
        render();
        view.setShapeDrawTool(ShapeDrawStyle.Select);
        // A select-tool drag from (80, 80) to (300, 200) makes a box around both rects, each
        // deleted by its own call.
        drag(80, 80, 300, 200);
        view.deleteSelectedElement();
        assertTrue(model.calls.get(2).startsWith("delete 0 "));
        assertTrue(model.calls.get(3).startsWith("delete 0 "));

        // A single undo restores both rects, in their original order, as two creates.
        view.undo();
        assertEquals(6, model.calls.size());
        assertTrue(model.calls.get(4).startsWith("create 0 <rect x=\"100\""));
        assertTrue(model.calls.get(5).startsWith("create 0 <rect x=\"200\""));
    }

    @Test
    public void signFieldsOfEachTypeAreAddedAndOneIsSigned() throws Exception {
        AnnotationDataMgr data = AnnotationDataMgr.getInstance();
        UserObject signer = new UserObject();
        signer.setInitials("JD");
        signer.setSignFieldColor(Color.rgb(0, 160, 0));
        // Clears any sign state left in the singleton before a signer is assigned.
        data.resetSignStatus();
        data.setAssignee(signer);
        data.setSignStage(AnnotationDataMgr.SignStage.ASSIGN_FIELD);
        // Field types; the expected tags below show 60, 70 and 100 stored as images and 80 and 90
        // as text areas.
        int[] types = {60, 70, 80, 90, 100};
        for (int i = 0; i < types.length; i++) {
            // Positions and sizes here are in view pixels: the first field, at (40, 40) and 300 by
            // 100, is stored as x 20, y 20, width 150, height 50.
            view.addSignField(types[i], 40, 40 + i * 140, 300, 100);
            render();
            view.doneSelectedElement();
        }
        String[] tags = {"<image ", "<image ", "<textArea ", "<textArea ", "<image "};
        for (int i = 0; i < types.length; i++) {
            assertTrue(model.calls.get(i), model.calls.get(i).startsWith("create " + types[i] + " " + tags[i]));
        }
        assertTrue(model.calls.get(0), model.calls.get(0).contains("x=\"20\" y=\"20\" width=\"150\" height=\"50\""));
        // The checkbox field, type 100, starts unchecked with value 0.
        assertTrue(model.calls.get(4), model.calls.get(4).contains("sign-checkbox-value=\"0\""));
        Bitmap fields = render();
        try (FileOutputStream out = new FileOutputStream("/tmp/annot-sign-fields.png")) {
            fields.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0xFF8A8A8F, fields.getPixel(300, 60));    // a field in the default field colour
        data.setSignStage(AnnotationDataMgr.SignStage.SIGN_NOW);
        // Nothing is asserted about this render.
        render();                                              // unfilled date and text fields

        // the signer signs the signature field
        data.setSignStage(AnnotationDataMgr.SignStage.SIGN);
        data.setCurrentSignee(signer);
        for (int i = 0; i < 4; i++) {
            // Only the first four fields get a signee, which leaves out the checkbox added at view
            // (40, 600).
            data.setSignee(model.ids.get(i), signer);
        }
        // the checkbox has no signee: it is not offered
        assertFalse(view.selectElementByXY(100, 630));
        // Selects the signature field by id; the signature saved next fills it, and done commits
        // it as an update of type 60.
        view.selectElementById(model.ids.get(0));
        String signature = png("annot-signature.png", Color.BLUE);
        view.onSignatureSaved(signature);
        view.doneSelectedElement();
        assertTrue(model.last(), model.last().startsWith("update 60 <image "));
        assertTrue(model.last(), model.last().contains("xlink:href=\"annot-signature.png\""));
        assertEquals("[annot-signature.png]", String.valueOf(model.lastNames));
    }

    @Test
    public void anAudioBubbleIsSavedWithItsPictureAndVoice() throws Exception {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.AudioBubble);
        tap(200, 200);
        // A tap with the audio tool asks the page control to create the bubble; the test then
        // plays the control's part by calling onAudioBubbleSaved.
        assertTrue(control.contains("createAudioBubble"));

        File voice = new File(System.getProperty("java.io.tmpdir"), "annot-voice.3gp");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[]{1, 2, 3});
        }
        BubbleTagData bubble = new BubbleTagData(true);
        // The bubble carries a drawable for its picture and the voice file's path.
        bubble.mResId = R.drawable.field_signature_two;
        bubble.mVoicePath = voice.getAbsolutePath();
        view.onAudioBubbleSaved(bubble);
        view.doneSelectedElement();

        assertTrue(model.last(), model.last().startsWith("create 0 <g "));
        assertTrue(model.last(), model.last().contains("id=\"" + bubble.mId + "\""));
        assertTrue(model.last(), model.last().contains("<audio "));
        assertTrue(model.last(), model.last().contains("xlink:href=\"annot-voice.3gp\""));
        assertTrue(String.valueOf(model.lastNames), model.lastNames.contains("annot-voice.3gp"));
        // Two resource names are sent: the voice file and one more besides it.
        assertEquals(2, model.lastNames.size());
    }

    /**
     * Builds a position comment with fixed coordinates and page; its commenter overrides only
     * isMyself.
     */
    private static BinderPositionComment comment(final int x, final int y, final int position, final boolean mine) {
        return new BinderPositionComment() {
            @Override public int getX() { return x; }
            @Override public int getY() { return y; }
            @Override public int getPagePosition() { return position; }
            @Override public BinderMember getCommenter() {
                return new BinderMember() {
                    @Override public boolean isMyself() { return mine; }
                };
            }
        };
    }

    @Test
    public void twoPositionCommentsArePinnedAtTheirPagePoints() {
        view.showPositionComments(Arrays.asList(comment(100, 100, 1, false), comment(300, 400, 2, true)));
        idle();
        // The pins are expected in the view's fifth child, one per comment.
        ViewGroup layer = (ViewGroup) view.getChildAt(4);
        assertEquals(2, layer.getChildCount());
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) layer.getChildAt(0).getLayoutParams();
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) layer.getChildAt(1).getLayoutParams();
        assertEquals(200 - 20, first.leftMargin);     // page (100, 100) less half the 40 px pin
        assertEquals(200 - 20, first.topMargin);
        assertEquals(600 - 20, second.leftMargin);
        assertEquals(800 - 20, second.topMargin);
        // Clicking another member's pin asks the page control to show that comment.
        layer.getChildAt(0).performClick();           // someone else's comment opens
        assertTrue(control.contains("showPositionComment"));
    }

    @Test
    public void signNowDotsStayBesideTheirField() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.SIGN_NOW);
        // A type-90 text field is loaded directly while SIGN_NOW is active.
        view.addSvg("s1", 90, "<textArea x=\"100\" y=\"100\" width=\"150\" height=\"50\" style=\"fill:rgb(0,0,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;font-family:;font-weight:;font-style:;font-size:20;vertical-align:middle;text-align:start\">Jane</textArea>");
        idle();
        Bitmap bitmap = render();
        assertEquals(Color.WHITE, bitmap.getPixel(1, 1));               // nothing at the origin
        // The field's page corner (100, 100) lies at view (200, 200); the first dot is expected 40
        // pixels to the left and 5 up, and is probed 10 pixels inside.
        assertEquals(0xFFE1E5EB, bitmap.getPixel(200 - 40 + 10, 200 - 5 + 10)); // the first dot
    }
}
