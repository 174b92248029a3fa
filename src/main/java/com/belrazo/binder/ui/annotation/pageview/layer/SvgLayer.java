/*
 * A page annotation layer that keeps SVG elements in page coordinates inside an SvgImage, draws
 * screen-space copies of them, and handles taps on them. onDisplayMatrixChanged stores the scale
 * and translation that onDraw, selectElementByXY and getElementById use to build those copies.
 * Edits change the SvgImage list first and then go to the ModelCallback; if the model reports an
 * error, most of them are rolled back or hidden. Unless UndoRedoManager.mIsUndoRedoAction is set,
 * each edit also pushes an UndoableAction whose integer type the undo and redo methods turn back
 * into the opposite or same call. When the model echoes a created element with a new id,
 * addSvg(String, int, String) matches it by tag through tagToIdMap and replaces the local copy.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgSignatureElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends View implements ISvgLayer, ILayer.MatrixListener, Undoable {
    private static final String TAG = "SvgLayer";

    /**
     * Holds the elements in page coordinates. Its list order is the drawing order in onDraw, and
     * selectElementByXY scans it from the end, so later elements are drawn on top and hit first.
     */
    private SvgImage svgImage;
    private Context context;
    /**
     * Set only by onDisplayMatrixChanged, from matrix values 0, 2 and 5. Every screen-space clone
     * made in this class is scaled and translated by these.
     */
    private float scale;
    /**
     * Taken from the inverted display matrix. unapplyMatrix uses them to take a screen-space
     * element back to page coordinates.
     */
    private float inverseScale;

    private float translateX;
    private float translateY;
    private float inverseTranslateX;
    private float inverseTranslateY;

    private Matrix displayMatrix;

    private IPageControl pageControl;
    private SelectCallback selectCallback;

    private ModelCallback modelCallback;
    /**
     * Screen-space clones that onDraw creates. Its iterators read a snapshot, so the loops in
     * doubleTap, hasAudioBubble and selectElementsByRect are not disturbed when onDraw or
     * removeSvg changes the list during them.
     */
    private List<SvgElement> elementList = new CopyOnWriteArrayList<>();
    /**
     * Maps a unique id to the same clone object that elementList holds. onDraw, removeSvg and
     * removeAllSvgs change the two together.
     */
    private Map<String, SvgElement> elementCache = new HashMap<>();

    /**
     * Filled when an element is created locally, mapping its generated tag to its local id.
     * addSvg(String, int, String) reads it when the model sends the same tag back under a new id.
     */
    private Map<String, String> tagToIdMap = new HashMap<>();

    /**
     * The element that the last removeSvg looked up, or null if none was found. The next
     * addSvg(String, int, String) with the same id takes its hidden flag and then clears it.
     */
    private SvgElement deletedElement;

    /**
     * Each constructor starts with an empty SvgImage and keeps the context, which is later passed
     * to MediaPlayerHelper.getInstance.
     */
    public SvgLayer(Context context) {
        super(context);
        svgImage = new SvgImage();
        this.context = context;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        svgImage = new SvgImage();
        this.context = context;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        svgImage = new SvgImage();
        this.context = context;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Android Matrix values are row-major. Index 0 is the x scale, 2 is the x translation and 5 is
     * the y translation, which are the only ones onDisplayMatrixChanged reads.
     */
    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Does a linear scan and returns the first match. A null or empty id returns null at once,
     * without scanning.
     */
    private SvgElement findElementById(List<SvgElement> elements, String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }

        for (SvgElement svgElement : elements) {
            if (uniqueId.equals(svgElement.getUniqueId())) {
                return svgElement;
            }
        }

        return null;
    }

    /**
     * indexOf uses the element's equals, so the incoming element takes the slot of the stored
     * element that equals it. If none does, nothing changes and there is no redraw.
     */
    private void replaceElement(SvgElement svgElement) {
        int index;
        if ((index = this.svgImage.getElements().indexOf(svgElement)) != -1) {
            svgImage.getElements().set(index, svgElement);
            invalidate();
        }
    }

    /**
     * Runs only in the ASSIGN_FIELD, SIGN and SIGN_NOW stages. It needs setPageControl and
     * setSelectCallback to have been called first, and it shows the right action-bar button only
     * when the callback reports every element signed.
     */
    private void updateSignActionBar() {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD
                || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN
                || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            pageControl.showActionBarRightButton(selectCallback.isAllElementSigned());
        }
    }

    /**
     * Looks only at the screen clones, so it sees only audio bubbles that onDraw has already
     * drawn.
     */
    private boolean hasAudioBubble() {
        boolean hasAudioBubble = false;
        for (SvgElement element : elementList) {
            if (element.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                hasAudioBubble = true;
                break;
            }
        }

        return hasAudioBubble;
    }

    /**
     * Consumes nothing. This layer's position changes only through onDisplayMatrixChanged.
     */
    @Override
    public boolean scrollBy(float transX, float transY) {
        return false;
    }

    @Override
    public boolean scaleTo(float sx, float sy, float px, float py) {
        return false;
    }

    @Override
    public boolean rotate(int degree) {
        return false;
    }

    /**
     * Tests the screen clones in elementList order and forwards the first hit that is an Image or
     * an AudioBubble. A hit of any other style does not stop the loop.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        for (SvgElement element : elementList) {
            if (element.testPointInPath(x, y)) {
                if (element.getShapeDrawStyle() == ShapeDrawStyle.Image || element.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(element);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the topmost audio bubble under the tap. If the bubble holds an audio element whose
     * local file exists, the tap plays or stops audio and returns true. Otherwise a text area's
     * contents may be shown, and the method still returns false.
     */
    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        SvgAudioBubbleElement element;
        if ((element = (SvgAudioBubbleElement) selectElementByXY(x, y, ShapeDrawStyle.AudioBubble)) != null) {
            // selectElementByXY returns a screen-space clone, so these bounds are in view
            // coordinates. They are final so the player listener can use them.
            final RectF bounds = element.getBounds();
            // play voice
            SvgAudioElement audioElement = (SvgAudioElement) element.findElementByClass(SvgAudioElement.class);
            if (audioElement != null && audioElement.getLocalLink() != null && new File(audioElement.getLocalLink()).exists()) {
                // If any audio is already playing, this tap only stops it and hides the indicator.
                // A second tap then starts playback again.
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, bounds);
                    return true;
                }
                try {
                    // Each position update shows the indicator over this bubble again, and
                    // completion hides it. The listener is set on the shared player before
                    // playAudio.
                    MediaPlayerHelper.getInstance(context).setOnAudioPlayListener(new MediaPlayerHelper.OnAudioPlayListener() {
                        @Override
                        public void onPlayPositionChanged(float percent, float radian) {
                            pageControl.showBubblePlayIndicator(true, bounds);
                        }

                        @Override
                        public void onPlayCompleted() {
                            pageControl.showBubblePlayIndicator(false, bounds);
                        }

                        @Override
                        public void showNormal() {

                        }
                    });
                    MediaPlayerHelper.getInstance(context).playAudio(audioElement.getLocalLink());

                } catch (IllegalStateException e) {
                    Log.e(TAG, "onSingleTapConfirmed", e);
                }

                return true;
            }

            // show text
            SVGTextareaElement textareaElement = (SVGTextareaElement) element.findElementByClass(SVGTextareaElement.class);
            if (textareaElement != null) {
                BubbleTagData tagData = element.getBubbleTagData();
                // Bubble and voice tags show no text. Past this check the tag data is cast to
                // TextTagData to get its typeface.
                if (tagData.mIsBubble || tagData.mIsVoice) {
                    return false;
                }
                pageControl.showBubbleText(textareaElement.getContents(), bounds.centerX(), bounds.centerY(),
                        textareaElement.getFillColor(), textareaElement.getWeight(), textareaElement.getStrokeColor(),
                        textareaElement.getStrokeWidth(), ((TextTagData) tagData).getTypeface());
            }
        }
        return false;
    }

    @Override
    public void onScaleBegin() {
        // Large resources are cached while a scale gesture runs, and onScaleEnd turns this off
        // again.
        svgImage.setCacheLargeResourceForRedraw(true);
    }

    @Override
    public void onScaleEnd() {
        svgImage.setCacheLargeResourceForRedraw(false);
    }

    @Override
    public void setPageSize(float width, float height) {

    }

    /**
     * For each drawable model element, the first frame that sees its id clones it, transforms it
     * to screen space, draws it and records the clone in elementCache and elementList. Later
     * frames refresh that clone from the model element before transforming and drawing it again.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List<SvgElement> elements = svgImage.getElements();

        for (SvgElement svgElement : elements) {
            if (svgElement.canDraw()) {
                if (!elementCache.containsKey(svgElement.getUniqueId())) {
                    SvgElement cloned = svgElement.cloneElement();
                    cloned.scale(scale);
                    cloned.translate(translateX, translateY, false);
                    cloned.draw(canvas);
                    elementCache.put(svgElement.getUniqueId(), cloned);
                    elementList.add(cloned);
                } else {
                    SvgElement cached = elementCache.get(svgElement.getUniqueId());
                    // Copying from the model element first means edits made to the model element
                    // since the last frame appear in the clone.
                    cached.copyWithElement(svgElement);
                    cached.scale(scale);
                    cached.translate(translateX, translateY, false);
                    cached.draw(canvas);
                }
            } else if (elementCache.containsKey(svgElement.getUniqueId())) {
                // An element that can no longer draw loses its clone from both the cache and
                // elementList, so taps and rectangle selection stop finding it.
                elementList.remove(elementCache.remove(svgElement.getUniqueId()));
            }
        }
    }

    @Override
    public void addSvg(SvgElement svgElement) {
        // Passes a null callback, so only the internal callback's side effects (redrawing the sign
        // action bar, or hiding the element on error) follow the model's result.
        Log.d(TAG, "addSvg() called with: svgElement = [" + svgElement + "], tag = " + svgElement.tagGenerate());
        addSvg(svgElement, null);
    }

    /**
     * An element equal to one already in the list replaces it and is sent to updateElement. Any
     * other element is appended, gets an undo entry and is sent to createElement. Both paths
     * report to the optional callback before refreshing the sign action bar.
     */
    public void addSvg(final SvgElement svgElement, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        // The local signed status of sign elements is recorded before either path runs.
        if (SignUtils.isSignElement(svgElement.getElementType())) {
            AnnotationDataMgr.getInstance().setLocalSignStatus(svgElement.getUniqueId(), svgElement.isLocalSigned());
        }

        // final the size;
        if (svgElement.isLocalSigned() && (svgElement.getElementType() == 70 || svgElement.getElementType() == 60)) {
            ((SvgImageElement) svgElement).finalTheSize();
        }

        int index = -1;
        // Replace not add
        if ((index = this.svgImage.getElements().indexOf(svgElement)) != -1) {
            // The old element is cloned before its slot is overwritten, so a failed update can put
            // it back.
            final int replaceIndex = index;
            final SvgElement oldValue = this.svgImage.getElements().get(replaceIndex).cloneElement();

            Interactor.Callback<Void> internalCallback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    updateSignActionBar();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }

                    // With error code 400 the replacement stays in place and nothing is restored.
                    // The caller's callback has already been told.
                    if (errorCode == 400) {
                        return;
                    }

                    // replace failed, restore it
                    int restoreIndex = SvgLayer.this.svgImage.getElements().indexOf(oldValue);
                    if (restoreIndex != -1) {
                        SvgLayer.this.svgImage.getElements().set(restoreIndex, oldValue);
                    }
                    hideSvg(oldValue.getUniqueId(), false);
                    invalidate();
                    updateSignActionBar();
                }
            };

            // Showing the replacement goes through hideSvg, which also pushes an undo entry of
            // type 4 unless an undo or redo is running.
            this.svgImage.getElements().set(replaceIndex, svgElement);
            hideSvg(svgElement.getUniqueId(), false);

            // getResources fills the two lists, which are passed unchanged to the model with the
            // element's generated tag.
            if (svgElement.hasResource()) {
                ArrayList<String> list = new ArrayList<>();
                ArrayList<String> files = new ArrayList<>();
                svgElement.getResources(list, files);
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), svgElement.getElementType(), list, files, internalCallback);
            } else {
                // For type 90, contents that are only whitespace are set to null and the method
                // returns without calling the model, so the callback never fires. For example, "
                // " is cleared, while "" is not treated this way and reaches updateElement.
                if (svgElement.getElementType() == 90) {
                    SVGTextareaElement element = (SVGTextareaElement) svgElement;
                    if (!TextUtils.isEmpty(element.getContents()) && TextUtils.isEmpty(element.getContents().trim())) {
                        element.setContents(null);
                        invalidate();
                        return;
                    }
                }
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), svgElement.getElementType(), null, null, internalCallback);
            }
            invalidate();
            return;
        }

        // The tag is recorded so that the model's later echo under another id can be matched in
        // addSvg(String, int, String).
        this.svgImage.addElement(svgElement);
        String tag = svgElement.tagGenerate();
        tagToIdMap.put(tag, svgElement.getUniqueId());

        // Pushes a type 0 entry holding two separate clones, so later changes to the live element
        // do not alter the history. No entry is pushed while an undo or redo is replaying.
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, 0, svgElement.cloneElement(), svgElement.cloneElement()));
        }

        // On failure the new element is hidden, not removed, so it stays in svgImage.
        Interactor.Callback<Void> internalCallback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                updateSignActionBar();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
                hideSvg(svgElement.getUniqueId(), true);
                invalidate();
                updateSignActionBar();
            }
        };
        if (svgElement.hasResource()) {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            svgElement.getResources(list, files);
            modelCallback.createElement(svgElement.getUniqueId(), tag, svgElement.getElementType(), list, files, internalCallback);
        } else {
            modelCallback.createElement(svgElement.getUniqueId(), tag, svgElement.getElementType(), null, null, internalCallback);
        }
        invalidate();
    }


    @Override
    public void addSvg(List<SvgElement> svgElements) {
        Log.d(TAG, "addSvg() called with: svgElements = [" + svgElements + "]");
        List<String> removeIds = new ArrayList<>();
        List<SvgElement> replaceElements = new ArrayList<>();
        int index = -1;
        for (SvgElement element : svgElements) {
            if ((index = svgImage.getElements().indexOf(element)) != -1) {
                svgImage.getElements().set(index, element);
                removeIds.add(element.getUniqueId());
                replaceElements.add(element);
            }
        }

        for (SvgElement svgElement : replaceElements) {
            if (svgElement.hasResource()) {
                ArrayList<String> list = new ArrayList<>();
                ArrayList<String> files = new ArrayList<>();
                svgElement.getResources(list, files);
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), svgElement.getElementType(), list, files, null);
            } else {
                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), svgElement.getElementType(), null, null, null);
            }
        }
        hideSvg(removeIds, false);
    }

    @Override
    public boolean addSvg(String targetId, int layerType, String svgTag) {
        Log.d(TAG, "addSvg() called with: uniqueId = [" + targetId + "], elementType = [" + layerType + "], svgTag = [" + svgTag + "]");
        boolean needUndoRedoIdMap = false;
        // For example, a local add stored tag T for id a1. A later call with s9 and T removes a1
        // from the view without a model delete or undo entry, tells UndoRedoManager about a1 to
        // s9, and drops T so a repeated echo does nothing.
        if (tagToIdMap.containsKey(svgTag)) {
            String oldId = tagToIdMap.get(svgTag);
            Log.d(TAG, "Detect svg uniqueId changed from " + oldId + " to " + targetId);
            idMap(oldId, targetId);

            UndoRedoManager.getInstance().idMap(oldId, targetId);
            tagToIdMap.remove(svgTag);
            needUndoRedoIdMap = true;
        }

        try {
            // If parsing throws, the error is logged, no elements are added and the flag is still
            // returned.
            SvgImage tempImage = SvgParser.parse(svgTag);
            for (SvgElement element : tempImage.getElements()) {
                // Groups whose id starts with one of the listed prefixes become audio bubbles
                // first. Each listed layerType then casts the element to the class its conversion
                // needs. Only one of these checks can match, because each compares against a
                // different constant.
                if (element instanceof SvgGroupElement
                        && !TextUtils.isEmpty(element.getId())
                        && (element.getId().startsWith("audioBubble") || element
                        .getId().startsWith("audioTag") || element.getId()
                        .startsWith("textTag"))) {
                    element = ((SvgGroupElement) element).toAudioBubble();
                }

                if (layerType == 30) {
                    element = ((SvgImageElement) element).toSignature();
                }

                if (layerType == 10) {
                    element = ((SvgPathElement) element).toArrow();
                }
                if (layerType == 60) {
                    element = ((SvgImageElement) element).toSignSignature();
                }
                if (layerType == 70) {
                    element = ((SvgImageElement) element).toSignInitials();
                }

                if (layerType == 100) {
                    element = ((SvgImageElement) element).toSignCheckbox();
                }

                if (layerType == 80) {
                    element = ((SVGTextareaElement) element).toSignDate();
                }

                if (layerType == 90) {
                    element = ((SVGTextareaElement) element).toSignText();
                }
                // Every element parsed from this tag gets the same targetId.
                element.setUniqueId(targetId);
                // The hidden state of the element last removed under this id carries over, and
                // deletedElement is cleared so it applies only once.
                if (deletedElement != null && deletedElement.getUniqueId().equals(targetId)) {
                    Log.d(TAG, "mDeleteElement==hidden" + deletedElement.isHidden());
                    element.setHidden(deletedElement.isHidden());
                    deletedElement = null;
                }
                // The element is appended directly, so there is no model call, no undo entry and
                // no tagToIdMap entry. A successful resource load redraws, and load errors are
                // ignored.
                svgImage.addElement(element);
                element.setModelCallback(modelCallback);
                element.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "addSvg", e);
        } catch (IOException e) {
            Log.e(TAG, "addSvg", e);
        }
        return needUndoRedoIdMap;
    }

    @Override
    public void removeSvg(String id) {
        Log.d(TAG, "removeSvg() called with: id = [" + id + "]");
        // The model delete runs, and an undo entry is pushed unless an undo or redo is in
        // progress.
        removeSvg(id, false);
    }

    /**
     * Clears the model list and the screen clones without telling the model or recording undo.
     * tagToIdMap and deletedElement are left as they were.
     */
    public void removeAllSvgs() {
        if (svgImage != null) {
            svgImage.getElements().clear();
        }

        elementList.clear();
        elementCache.clear();
        invalidate();
    }

    /**
     * Any playing audio is stopped, not only this element's. With onlyFromView false, the model is
     * asked to delete the element. On failure it is put back at its old index, or at the end if
     * the list has since shrunk, except for 404. An
     * undo entry of type 1 is also pushed. deletedElement is overwritten on every call, with null
     * when the id is not found. The screen clone and cache entry are dropped either way.
     */
    @Override
    public void removeSvg(final String id, boolean onlyFromView) {
        Log.d(TAG, "removeSvg() called with: id = [" + id + "], isFromModel = [" + onlyFromView + "]");

        if (svgImage != null) {
            final SvgElement deleteElement = findElementById(svgImage.getElements(), id);
            deletedElement = deleteElement;
            if (deleteElement != null) {

                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, deleteElement.getBounds());
                }

                // The index is taken before removal so that onError can put the element back at
                // the same position.
                final int index = this.svgImage.getElements().indexOf(deleteElement);
                this.svgImage.getElements().remove(deleteElement);

                if (!onlyFromView) {
                    modelCallback.deleteElement(id, deleteElement.getElementType(), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            updateSignActionBar();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            updateSignActionBar();
                            if (index != -1 && errorCode != 404) {
                                // remove failed, restore it
                                try {
                                    // For example, an element removed from index 5 of a list that
                                    // has since shrunk to 3 items goes back at index 3, the end.
                                    SvgLayer.this.svgImage.getElements().add(
                                            Math.min(index, SvgLayer.this.svgImage.getElements().size()), deleteElement);
                                    // Showing the restored element pushes an undo entry of type 4
                                    // unless an undo or redo is running.
                                    hideSvg(deleteElement.getUniqueId(), false);
                                    invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                // No entry is pushed when onlyFromView is true, so removals made by idMap leave no
                // history. The same live object is stored as both values, not a clone.
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction && !onlyFromView) {
                    UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, 1, deleteElement, deleteElement));
                }
            }
        }

        // The screen clone and cache entry are dropped even when svgImage is null or the id was
        // not found in it.
        final SvgElement element = findElementById(elementList, id);
        if (element != null) {
            elementList.remove(element);
        }

        elementCache.remove(id);
        invalidate();
    }

    @Override
    public void removeSvg(List<String> ids) {
        List<SvgElement> removeElements = new ArrayList<>(ids.size());
        for (SvgElement tmpElement : svgImage.getElements()) {
            if (ids.contains(tmpElement.getUniqueId())) {
                removeElements.add(tmpElement);
            }
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        for (String id : ids) {
            removeSvg(id);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        UndoRedoManager.getInstance().pushUndo(
                new UndoableAction(this, 1, removeElements, removeElements));
    }

    @Override
    public void hideSvg(String id, boolean hide) {
        Log.d(TAG, "hideSvg() called with: id = [" + id + "], hidden = [" + hide + "]");
        for (SvgElement tmpElement : svgImage.getElements()) {
            if (tmpElement.getUniqueId().equals(id)) {
                tmpElement.setHidden(hide);
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    UndoRedoManager.getInstance().pushUndo(
                            new UndoableAction(this, hide ? 3 : 4, tmpElement, tmpElement));
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    public void hideSvg(List<String> ids, boolean hide) {
        Log.d(TAG, "hideSvg() called with: ids = [" + ids + "], hidden = [" + hide + "]");
        List<SvgElement> elementList = new ArrayList<>(ids.size());
        for (SvgElement tmpElement : svgImage.getElements()) {
            if (ids.contains(tmpElement.getUniqueId())) {
                elementList.add(tmpElement);
                tmpElement.setHidden(hide);
            }
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(
                    new UndoableAction(this, hide ? 3
                            : 4, elementList, elementList));
        }
        invalidate();
    }

    @Override
    public void hideSvgElements(List<SvgElement> list, boolean hide) {
        for (SvgElement element : list) {
            element.setHidden(hide);
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, hide ? 3 : 4, list, list));
        }

        invalidate();
    }

    @Override
    public SvgElement selectElementByXY(float x, float y, ShapeDrawStyle shapeDrawStyle) {
        for (int i = svgImage.getElements().size() - 1; i >= 0; i--) {
            SvgElement svgElement = svgImage.getElements().get(i);

            SvgElement cloned = svgElement.cloneElement();
            cloned.scale(scale);
            cloned.translate(translateX, translateY, false);

            cloned.generatePath();
            // In the ASSIGN_FIELD stage, type 100 elements get a wider hit area to the right:
            // width times aspect_ratio, or times 3 by default. For example, with left 100 and
            // right 120, any x in (120, 160] is moved to 119 before the hit test.
            if (shapeDrawStyle == ShapeDrawStyle.Sign && cloned.getElementType() == 100
                    && AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                RectF bounds = cloned.getBounds();
                float w = (bounds.right - bounds.left);
                float aspectRatio;
                if (cloned.getOtherAttributes() != null && cloned.getOtherAttributes().containsKey("aspect_ratio")) {
                    // Float.parseFloat throws NumberFormatException if the attribute is not a
                    // number.
                    aspectRatio = Float.parseFloat(cloned.getOtherAttributes().get("aspect_ratio"));
                    w *= aspectRatio;
                } else {
                    w *= 3;
                }
                if (x > bounds.right && x <= bounds.left + w) {
                    x = bounds.right - 1;
                }
            }
            if (!cloned.testPointInPath(x, y)) {
                continue;
            }
            // AudioBubble style matches only audio bubbles, and Sign style matches only sign
            // elements. In the SIGN stage a sign element also needs the current signee to be the
            // one assigned to it. After that, Select and Eraser match anything, other styles need
            // an equal draw style, and the ASSIGN_FIELD stage matches any style.
            if (shapeDrawStyle != ShapeDrawStyle.AudioBubble || shapeDrawStyle == cloned.getShapeDrawStyle()) {
                if (shapeDrawStyle != ShapeDrawStyle.Sign || SignUtils.isSignElement(cloned.getElementType()))
                    if (shapeDrawStyle != ShapeDrawStyle.Sign || !SignUtils.isSignElement(cloned.getElementType())
                            || AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.SIGN
                            ||  AnnotationDataMgr.getInstance().getCurrentSignee() != null && AnnotationDataMgr.getInstance().getCurrentSignee().equals(AnnotationDataMgr.getInstance().getSignee(cloned.getUniqueId())))
                if (shapeDrawStyle == ShapeDrawStyle.Select ||
                        shapeDrawStyle == ShapeDrawStyle.Eraser ||
                        shapeDrawStyle == cloned.getShapeDrawStyle() || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                    return cloned;
                }
            }
        }
        return null;
    }

    @Override
    public List<SvgElement> selectElementsByRect(RectF selectedArea, ShapeDrawStyle shapeDrawStyle) {
        if (shapeDrawStyle != ShapeDrawStyle.Select) {
            return null;
        }

        List<SvgElement> elements = new ArrayList<>();
        for (SvgElement svgElement : elementList) {
            svgElement.generatePath();
            if (svgElement.getBounds().intersect(selectedArea)) {
                elements.add(svgElement.cloneElement());
            }
        }

        return elements;
    }

    @Override
    public void unapplyMatrix(SvgElement element) {
        Log.d(TAG, "unapplyMatrix() called with: svgElement = [" + element + "]");
        element.scale(inverseScale);
        element.translate(inverseTranslateX, inverseTranslateY, false);
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    @Override
    public void bringToFront(String elementId) {
        SvgElement element = null;
        for (Iterator iterator = svgImage.getElements().iterator(); iterator.hasNext(); ) {
            SvgElement candidate = (SvgElement) iterator.next();
            if (candidate.getUniqueId().equals(elementId)) {
                element = candidate;
                break;
            }
        }

        if (element != null) {
            removeSvg(elementId);
            addSvg(element);
        }

        pageControl.hideSelectContextMenu();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setModelCallback(ModelCallback callback) {
        this.modelCallback = callback;
    }

    @Override
    public void idMap(String oldId, String newId) {
        removeSvg(oldId, true);
    }

    @Override
    public void onSignatureSaved(String filePath) {
        for (SvgElement element : svgImage.getElements()) {
            if (element.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
                // Assumes that elements of Signature style are SvgSignatureElement instances.
                SvgImageElement imageElement = (SvgSignatureElement) element;
                if (FilenameUtils.getName(filePath).equals(imageElement.getHref())) {
                    imageElement.setCacheLargeResourceForRedraw(false);
                    imageElement.setLocalLink(filePath);
                }
            }
        }
        invalidate();
    }

    @Override
    public SvgElement getElementById(String id) {
        for (SvgElement svgElement : svgImage.getElements()) {
            if (id.equals(svgElement.getUniqueId())) {
                SvgElement result = svgElement.cloneElement();
                result.generatePath();
                Log.i("rowan", "getElementById: original svg tag = " + result.tagGenerate());
                Log.i("rowan", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);

                result.scale(scale);
                result.translate(translateX, translateY, false);
                return result;
            }
        }
        return null;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        Log.d(TAG, "onDisplayMatrixChanged() called with: displayMatrix = [" + displayMatrix + "]");
        this.displayMatrix = displayMatrix;
        float[] values = getMatrixValues(displayMatrix);
        scale = values[0];
        AnnotationDataMgr.getInstance().setScale(scale);
        translateX = values[2];
        translateY = values[5];

        Matrix inverse = new Matrix();
        if (this.displayMatrix != null) {
            this.displayMatrix.invert(inverse);
            float[] inverseValues = getMatrixValues(inverse);
            inverseScale = inverseValues[0];
            inverseTranslateX = inverseValues[2];
            inverseTranslateY = inverseValues[5];
        }
        invalidate();
    }

    @Override
    public void undo(int type, SvgElement element) {
        switch (type) {
            case 0:
                removeSvg(element.getUniqueId());
                break;
            case 1:
                // The clone goes through the normal add path, so the model is asked to create it
                // and its tag is recorded again.
                addSvg(element.cloneElement());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                hideSvg(element.getUniqueId(), false);
                break;
            case 4:
                hideSvg(element.getUniqueId(), true);
                break;
            default:
                break;
        }
    }

    @Override
    public void undo(int type, List<SvgElement> elements) {
        switch (type) {
            case 1:
                // a batch removed by removeSvg(List) comes back element by element
                for (SvgElement element : elements) {
                    addSvg(element.cloneElement());
                }
                break;
            case 0:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / UPDATE");
                break;
            case 3:
                hideSvgElements(elements, false);
                break;
            case 4:
                hideSvgElements(elements, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void redo(int type, SvgElement element) {
        switch (type) {
            case 0:
                addSvg(element.cloneElement());
                break;
            case 1:
                removeSvg(element.getUniqueId());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                hideSvg(element.getUniqueId(), true);
                break;
            case 4:
                hideSvg(element.getUniqueId(), false);
                break;
            default:
                break;
        }
    }

    @Override
    public void redo(int type, List<SvgElement> elements) {
        switch (type) {
            case 1:
                for (SvgElement element : elements) {
                    removeSvg(element.getUniqueId());
                }
                break;
            case 0:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / UPDATE");
                break;
            case 3:
                hideSvgElements(elements, true);
                break;
            case 4:
                hideSvgElements(elements, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hasAudioBubble())
            MediaPlayerHelper.getInstance(context).cleanUp();
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public boolean isAllElementSigned() {
        if (svgImage.getElements() == null || svgImage.getElements().size() == 0) {
            return false;
        }

        boolean hasSignElement = false;
        for (SvgElement svgElement : svgImage.getElements()) {
            if (SignUtils.isSignElement(svgElement.getElementType())) {
                hasSignElement = true;
                break;
            }
        }

        if (hasSignElement == false) {
            return false;
        }

        for (SvgElement svgElement : svgImage.getElements()) {
            if (SignUtils.isSignElement(svgElement.getElementType())) {
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                    return true;
                }

                if (!svgElement.isLocalSigned()) {
                    // Not all be signed
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void loadResourceForElement(final String uniqueId, final Interactor.Callback<String> callback) {
        SvgElement target = null;
        for (SvgElement e : svgImage.getElements()) {
            if (uniqueId.equals(e.getUniqueId())) {
                target = e;
            }
        }

        if (target != null) {
            target.setModelCallback(modelCallback);
            final SvgElement matchFinal = target;
            target.loadResources(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    invalidate();
                    if (callback != null) {
                        if (matchFinal instanceof SvgImageElement) {
                            callback.onCompleted(((SvgImageElement) matchFinal).getLocalLink());
                        } else {
                            callback.onCompleted(null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }
}
