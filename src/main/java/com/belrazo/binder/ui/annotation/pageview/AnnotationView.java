/*
 * Hosts one page's annotation editing by stacking background, SVG, drawing, movable-text and
 * position-comment layers in one view and routing touches, tool choices and edit commands between
 * them. Committed elements live in the SVG layer. Editing one hides its SVG copy and hands it to
 * the drawing layer, and finishing moves it back with a generated id when it has none. The
 * background layer tells every other layer, and this view, when its display matrix changes; the
 * view then keeps an inverse matrix, the page rectangle in AnnotationDataMgr and four edge spacers
 * in step. Sign-stage rules from AnnotationDataMgr decide auto-selection, deletion follow-up and
 * when the page control's right action-bar button is refreshed.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignatureElement;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;
import com.belrazo.binder.ui.annotation.pageview.layer.MovableLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the callback target for the drawing, selection and movable layers and as a matrix
 * listener of the background layer, so most layer events come back through this class.
 */
public class AnnotationView extends PageViewBase
        implements IAnnotationView, DrawCallback, SelectCallback, MovableCallback,
        ILayer.MatrixListener {
    private final static String TAG = "AnnotationView";
    private BackgroundLayer backgroundLayer;
    private SvgLayer svgLayer;
    private DrawLayer drawLayer;
    private MovableLayer movableLayer;
    /**
     * Set once a second pointer goes down and cleared on the next first-finger down; while set,
     * edit-mode touches are swallowed instead of reaching the drawing layer.
     */
    private boolean pointerDown = false;
    private IPageControl pageControl;
    /**
     * Maps integer keys 1 to 3 to the three layers that implement Undoable; filled in initView.
     */
    private Map<Integer, Undoable> undoableMap = new HashMap<>();
    /**
     * Unrotated page size from setPageSize; the rotated pair below swaps these two for rotations
     * that are not a multiple of 180.
     */
    private float pageWidth;
    private float pageHeight;
    private float rotatedWidth;
    private float rotatedHeight;
    /**
     * Empty views whose width or height is resized on each matrix change to cover the strips
     * between the page and the view edges.
     */
    private View leftSpacer;
    private View topSpacer;
    private View rightSpacer;
    private View bottomSpacer;
    /**
     * Page-to-view matrix from the background layer, null until the first onDisplayMatrixChanged;
     * inverseMatrix is kept as its inverse for mapping view points back to page coordinates.
     */
    private Matrix displayMatrix;
    private Matrix inverseMatrix = new Matrix();
    private PositionCommentLayer positionCommentLayer;
    /**
     * Id of the last element entered for editing during the SIGN stage, kept so
     * getCurrentElementId can still report it after the drawing layer has been reset.
     */
    private String signElementId;
    private EraseCallback eraseCallback = null;
    private MatrixChangedCallback matrixChangedCallback = null;
    /**
     * Soft references to background bitmaps handed to the background layer, so recycleBitmaps can
     * recycle those not yet collected when the view detaches.
     */
    private List<SoftReference<Bitmap>> bitmapRefs = new ArrayList<>();

    public AnnotationView(Context context) {
        super(context);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Fills options.outWidth and outHeight without allocating pixels; the inJustDecodeBounds flag
     * is left set, so these options cannot be reused for a real decode as they stand.
     */
    private void decodeBounds(String file, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
    }

    /**
     * Starts editing an element already in the SVG layer: its SVG copy is hidden and the drawing
     * layer edits it instead. A null element is ignored. During the SIGN stage its id is
     * remembered in signElementId.
     */
    private void beginEditElement(SvgElement svgElement) {
        if (svgElement != null) {
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                signElementId = svgElement.getUniqueId();
            }
            // DrawLayer will take over the rendering of the element.
            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            // The UndoRedoManager flag is raised only around this hide and lowered right after, so
            // the hide runs under that flag while the later drawing-layer edit does not.
            svgLayer.hideSvg(svgElement.getUniqueId(), true);
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;

            drawLayer.editSelectedElement(svgElement);
        }
    }

    /**
     * Negative sizes are clamped to 0 because a zoomed-in page can map past the view edge, e.g. a
     * page left edge at -200 gives a left spacer of width 0.
     */
    private void setViewWidth(View view, int width) {
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
        invalidate();
    }

    private void setViewHeight(View view, int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        invalidate();
    }

    /**
     * Decodes in two passes: bounds only first, then pixels at the computed power-of-two sample
     * size. It returns null when the decode runs out of memory, and also when BitmapFactory cannot
     * decode the file.
     */
    private static Bitmap decodeSampledBitmap(String pathName,
                                              int reqWidth, int reqHeight, boolean isMutable) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inMutable = isMutable;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
        }

        return bitmap;
    }

    /**
     * Full-size decode with no sampling; it returns null on out-of-memory, which is logged.
     */
    private static Bitmap decodeBitmap(String pathName) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(pathName);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
        }

        return bitmap;
    }

    /**
     * Picks a power-of-two sample size in three steps. It doubles while half of both sides stays
     * above the request, doubles again while the sampled pixel count exceeds twice the requested
     * area, then halves once if that count dropped to 85% of the cap or below. Images that fit
     * within the request on both sides get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps
            // both
            // height and width larger than the requested height and width
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a
            // strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases total pixels might still
            // end up being too large to fit into memory, so we should
            // be more aggressive with sample down the image
            // (=larger inSampleSize).

            long totalPixels = width * height / inSampleSize;

            // Anything more than this and we should probably try to
            // reduce more
            final long totalReqPixelsCap = (long) (reqWidth * reqHeight * 2);

            // Worked case for a 4000x3000 image and a 1024x1024 request: the first loop gives 2
            // and totalPixels 6,000,000 against a cap of 2,097,152. Two doublings here give 8 and
            // 1,500,000, which is below 0.85 of the cap, so the result drops back to 4 and the
            // decode is 1000x750.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }

            // too much sample size may cause blur, but easy to cause OOM.
            // So it is big enough if the sample picture size equal or
            // slightly big than the required size.
            final double reqSizeAdjustFactor = 0.85;
            if (totalPixels <= (totalReqPixelsCap * reqSizeAdjustFactor)) {
                inSampleSize = inSampleSize / 2;
            }
            // Guards the halving above, which turns a sample size of 1 into 0.
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }

        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);

        return inSampleSize;
    }

    /**
     * Recycles every tracked background bitmap still reachable and forgets the references, then
     * clears the drawing and background layers. Called from onDetachedFromWindow.
     */
    private void recycleBitmaps() {
        if (bitmapRefs.size() > 0) {
            for (SoftReference<Bitmap> ref : bitmapRefs) {
                Bitmap bitmap;
                if (ref != null && (bitmap = ref.get()) != null) {
                    bitmap.recycle();
                }
            }
            bitmapRefs.clear();
        }
        if (drawLayer != null) {
            drawLayer.clear();
        }
        if (backgroundLayer != null) {
            backgroundLayer.clear();
        }
    }

    /**
     * The elements read their density, resources, labels, field colours and the handle and
     * checkbox images from AnnotationDataMgr while they draw; the view fills these in. The
     * images are read as files, so the drawables are copied into the cache folder once.
     */
    private void initAnnotationData() {
        AnnotationDataMgr dataMgr = AnnotationDataMgr.getInstance();
        dataMgr.setResources(getResources());
        dataMgr.setDensity(getResources().getDisplayMetrics().density);
        dataMgr.setLabelSignature(getResources().getString(R.string.annotation_label_signature));
        dataMgr.setLabelInitials(getResources().getString(R.string.annotation_label_initials));
        dataMgr.setLabelDate(getResources().getString(R.string.annotation_label_date));
        dataMgr.setLabelText(getResources().getString(R.string.annotation_label_text));
        dataMgr.setLabelCheckbox(getResources().getString(R.string.annotation_label_checkbox));
        dataMgr.setLabelFontSize(12 * getResources().getDisplayMetrics().density);
        dataMgr.setFieldColor(getResources().getColor(R.color.annotation_field));
        dataMgr.setFieldHandlerColor(getResources().getColor(R.color.annotation_field_handler));
        dataMgr.setResizeHandlerPath(cacheDrawable(R.drawable.annotation_resize_handle, "annotation_resize_handle.png"));
        dataMgr.setCheckEmptyPath(cacheDrawable(R.drawable.annotation_checkbox_empty, "annotation_checkbox_empty.png"));
        dataMgr.setCheckCheckedPath(cacheDrawable(R.drawable.annotation_checkbox_checked, "annotation_checkbox_checked.png"));
    }

    /**
     * Writes the drawable out as a PNG in the cache folder only when no file of that name exists
     * yet; an existing file is reused as is. The absolute path is returned whether or not the
     * write succeeded.
     */
    private String cacheDrawable(int resId, String fileName) {
        File file = new File(getContext().getCacheDir(), fileName);
        if (!file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "cacheDrawable()", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }

    /**
     * Runs from every constructor. Layers are added background first and position comments last,
     * so later layers are drawn over earlier ones in default ViewGroup order. The drawing and
     * movable layers start GONE until an edit begins. mLayers is the list setPageSize and
     * showBackground walk to pass page sizes on.
     */
    protected void initView() {
        initAnnotationData();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayer = new BackgroundLayer(getContext());
        addView(backgroundLayer, params);
        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, params);
        drawLayer = new DrawLayer(getContext());
        drawLayer.setVisibility(GONE);
        addView(drawLayer, params);
        movableLayer = new MovableLayer(getContext());
        movableLayer.setVisibility(GONE);
        addView(movableLayer, params);
        positionCommentLayer = new PositionCommentLayer(getContext());
        addView(positionCommentLayer, params);

        // Spacers start at zero thickness and are sized by onDisplayMatrixChanged once the page is
        // mapped into the view.
        LayoutParams leftParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        leftParams.gravity = Gravity.LEFT;

        LayoutParams rightParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        rightParams.gravity = Gravity.RIGHT;

        LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        topParams.gravity = Gravity.TOP;

        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        bottomParams.gravity = Gravity.BOTTOM;

        leftSpacer = new View(getContext());
        addView(leftSpacer, leftParams);

        rightSpacer = new View(getContext());
        addView(rightSpacer, rightParams);

        topSpacer = new View(getContext());
        addView(topSpacer, topParams);

        bottomSpacer = new View(getContext());
        addView(bottomSpacer, bottomParams);

        undoableMap.put(1, svgLayer);
        undoableMap.put(2, drawLayer);
        undoableMap.put(3, movableLayer);
        // BackgroundLayer tells the other layers and this view about
        // display matrix changes
        backgroundLayer.addMatrixListener(svgLayer);
        backgroundLayer.addMatrixListener(drawLayer);
        backgroundLayer.addMatrixListener(movableLayer);
        backgroundLayer.addMatrixListener(positionCommentLayer);
        backgroundLayer.addMatrixListener(this);

        mLayers.add(drawLayer);
        mLayers.add(svgLayer);
        mLayers.add(backgroundLayer);
        mLayers.add(movableLayer);
        if (positionCommentLayer != null) {
            mLayers.add(positionCommentLayer);
        }

        // svgLayer and movableLayer report selections to this view
        svgLayer.setSelectCallback(this);
        movableLayer.setSelectCallback(this);
    }

    /**
     * In edit mode, events feed the base gesture handling only if the drawing layer allows
     * gestures. They are then passed to the drawing layer while a single pointer is down, and
     * consumed with true once a second pointer has gone down. Outside edit mode the base handler
     * and general gesture detection see every event, and false is returned so the event is not
     * claimed.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pointerDown = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN
                || event.getAction() == 0x105) {
            pointerDown = true;
        }
        if (mEditMode) {
            if (drawLayer.isSupportGestureDetect()) {
                super.handleTouchEvent(event);
                detectGeneralGesture(event);
            }
            if (pointerDown == false && drawLayer != null) {
                return drawLayer.handleTouchEvent(event);
            } else {
                return true;
            }
        } else {
            super.handleTouchEvent(event);
            detectGeneralGesture(event);
            return false;
        }
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        if (isPrimary && svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /**
     * Maps the points in place: true maps page to view through displayMatrix, false maps view to
     * page through inverseMatrix. The forward mapping is skipped until a display matrix has
     * arrived.
     */
    @Override
    public void mapPoint(float[] p, boolean mapOrigin2Display) {
        if (displayMatrix != null && mapOrigin2Display == true) {
            displayMatrix.mapPoints(p);
        }
        if (inverseMatrix != null && mapOrigin2Display == false) {
            inverseMatrix.mapPoints(p);
        }
    }

    /**
     * Size of the rotated page as currently displayed, e.g. a 600x800 page under a 2x zoom gives
     * 1200x1600. It needs displayMatrix set by onDisplayMatrixChanged first.
     */
    @Override
    public int[] getBitmapSizeForPDFRender() {
        int[] sizes = new int[2];
        RectF bitmapRect = new RectF(0, 0, rotatedWidth, rotatedHeight);
        displayMatrix.mapRect(bitmapRect);
        sizes[0] = (int) bitmapRect.width();
        sizes[1] = (int) bitmapRect.height();
        return sizes;
    }

    /**
     * Resets the rotated size to the unrotated one and pushes it to every layer; a rotated
     * showBackground later swaps the pair again.
     */
    @Override
    public void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        pageWidth = width;
        pageHeight = height;
        // By default, the rotation is 0
        rotatedWidth = pageWidth;
        rotatedHeight = pageHeight;
        for (ILayer layer : mLayers) {
            layer.setPageSize(rotatedWidth, rotatedHeight);
        }
    }

    /**
     * Arrow lines take the colour for both stroke and fill; every other tool gets the stroke
     * colour with the fill cleared.
     */
    @Override
    public void setColor(int color) {
        if (drawLayer != null) {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    /**
     * An empty path gives a blank ARGB page-sized bitmap, but only once both page dimensions are
     * non-zero; otherwise the file is decoded sampled towards 1024x1024.
     */
    @Override
    public void showBackground(String path) {
        if (TextUtils.isEmpty(path)) {
            if (pageWidth != 0 && pageHeight != 0) {
                Bitmap bitmap = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Config.ARGB_8888);
                backgroundLayer.setImageBitmapResetBase(bitmap, true);
            }
        } else {
            backgroundLayer.setImageBitmapResetBase(decodeSampledBitmap(path, 1024, 1024, true), true);
        }
    }

    /**
     * Page sizes are updated on all layers before the new bitmap is set, so they match the
     * rotation. If an element was being edited, editing is entered again on the refreshed page.
     */
    @Override
    public void showBackground(String path, int rotation, boolean isGIF, boolean forceDoneRender) {
        Log.d(TAG, "showBackground() called with: path = [" + path + "], rotation = [" + rotation + "]]"
                + ", isGif = [" + isGIF + "]");
        // Swaps width and height for quarter turns, e.g. a 600x800 page at rotation 90 (or -90)
        // becomes 800x600.
        if (rotation % 180 != 0) {
            rotatedWidth = pageHeight;
            rotatedHeight = pageWidth;
        } else {
            rotatedWidth = pageWidth;
            rotatedHeight = pageHeight;
        }
        for (ILayer layer : mLayers) {
            layer.setPageSize(rotatedWidth, rotatedHeight);
        }
        // For a GIF, a blank ALPHA_8 placeholder at the sampled size is set first, then Glide
        // loads the file into the background layer at that same size, skipping the memory cache.
        // When the bounds cannot be read, the page size is used instead.
        if (isGIF) {
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            decodeBounds(path, options);
            int sampleWidth = 0;
            int sampleHeight = 0;
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sample_size = calculateInSampleSize(options, 1024, 1024);
                sampleWidth = options.outWidth / sample_size;
                sampleHeight = options.outHeight / sample_size;
            } else {
                sampleWidth = (int) pageWidth;
                sampleHeight = (int) pageHeight;
            }
            bitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, Config.ALPHA_8);
            bitmapRefs.add(new SoftReference<>(bitmap));
            backgroundLayer.setImageBitmapResetBase(bitmap, true, rotation);

            showBackgroundAsGif(path, sampleWidth, sampleHeight);
        } else {
            Bitmap bitmap;
            // A finished render uses the full-size bitmap and hides the SVG and comment layers;
            // the normal path uses a sampled bitmap and shows them again.
            if (forceDoneRender) {
                //use full size when done rendering
                bitmap = decodeBitmap(path);
                if (svgLayer != null) {
                    svgLayer.setVisibility(GONE);
                }
                if (positionCommentLayer != null) {
                    positionCommentLayer.setVisibility(GONE);
                }
            } else {
                bitmap = decodeSampledBitmap(path, 1024, 1024, true);
                if (svgLayer != null) {
                    svgLayer.setVisibility(VISIBLE);
                }
                if (positionCommentLayer != null) {
                    positionCommentLayer.setVisibility(VISIBLE);
                }
            }
            bitmapRefs.add(new SoftReference<>(bitmap));
            backgroundLayer.setImageBitmapResetBase(bitmap, true, rotation);
        }

        if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
            SvgElement svgElement = svgLayer.getElementById(getCurrentElementId());
            beginEditElement(svgElement);
        }
    }

    @Override
    public void showBackground(InputStream is) {
        backgroundLayer.setImageBitmapResetBase(BitmapFactory.decodeStream(is), true);
    }

    @Override
    public void showBackground(Bitmap bitmap) {
        bitmapRefs.add(new SoftReference<>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, true);
    }

    @Override
    public void showBackground(Bitmap bitmap, boolean resetSupp) {
        bitmapRefs.add(new SoftReference<>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, resetSupp);
    }

    @Override
    public void showBackground(Bitmap bitmap, int rotation, boolean resetSupp) {
        bitmapRefs.add(new SoftReference<>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, resetSupp, rotation);
    }

    public void showBackgroundAsGif(String path, int width, int height) {
        Glide.with(getContext())
                .load(path)
                .apply(RequestOptions.overrideOf(width, height).skipMemoryCache(true))
                .into(backgroundLayer);
    }

    /**
     * A newly added signing element, other than type 90, is selected at once during the SIGN
     * stage.
     */
    @Override
    public void addSvg(String elementID, int type, String content) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", elementID, type, content);
        svgLayer.setVisibility(View.VISIBLE);
        boolean newAdded = svgLayer.addSvg(elementID, type, content);
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}", newAdded, elementID, content);

        // Auto select if it is signing stage
        if (newAdded
                && SignUtils.isSignElement(type)
                && type != 90
                && AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            selectElementById(elementID);
        }
    }

    /**
     * During SIGN_NOW any open text edit in the movable layer is finished as well.
     */
    @Override
    public void deleteSvg(String id) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", id);
        svgLayer.removeSvg(id, true);
        if (movableLayer != null && AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            movableLayer.doneEdit();
        }
    }

    public void deleteAllSvgs() {
        Log.d(TAG, "SVG CRUD: deleteAllSvgs() called");
        svgLayer.removeAllSvgs();
    }

    /**
     * ShapeDrawStyle.None keeps the drawing layer's current tool. Setting mEditMode routes touches
     * to the drawing layer in handleTouchEvent.
     */
    @Override
    public void startAnnotationWithShapeDrawTool(ShapeDrawStyle tool) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + tool + "]");
        drawLayer.setVisibility(View.VISIBLE);
        if (tool != ShapeDrawStyle.None) {
            drawLayer.setShapeDrawTool(tool);
        }
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);
        mEditMode = true;
    }

    /**
     * When callback is true the pending element is committed before the layer is hidden. The
     * shared undo history is then cleared, so nothing from this session can be undone afterwards.
     */
    @Override
    public void stopAnnotation(boolean callback) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", callback);
        if (callback) {
            onDrawFinished();
        }
        drawLayer.setVisibility(View.GONE);
        UndoRedoManager.getInstance().reset();
        mEditMode = false;
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        // setShapeDrawStyle will reset the drawer, so make sure current drawing
        // has been done.
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        onDrawFinished();
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        drawLayer.setShapeDrawTool(shapeDrawStyle);
    }

    /**
     * Needs a current element in the drawing layer and a page control. In the Select tool the
     * drawing layer first switches to the element's own style and re-enters editing, then the
     * action is chosen by style. For Sign elements it is chosen by element type: 60 and 70 open
     * the signature and initials editors, 80 fills in today's date, 100 toggles the checkbox, 90
     * edits text, and others do nothing.
     */
    @Override
    public void editSelectedElement() {
        if (pageControl != null) {
            pageControl.hideSelectContextMenu();
        }
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            drawLayer.setShapeDrawTool(svgElement.getShapeDrawStyle());
            pageControl.setShapeDrawTool(svgElement.getShapeDrawStyle());
            drawLayer.editSelectedElement(svgElement);
        }

        if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Text) {
            startEditText((SVGTextareaElement) svgElement);
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
            pageControl.editSignature();
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
            pageControl.editAudioBubble(((SvgAudioBubbleElement) svgElement).getBubbleTagData());
        } else if (svgElement.getShapeDrawStyle() == ShapeDrawStyle.Sign) {
            switch (svgElement.getElementType()) {
                case 60:
                    pageControl.editSignature();
                    break;
                case 70:
                    pageControl.editInitials();
                    break;
                case 80:
                    SvgSignDateElement svgSignDateElement = (SvgSignDateElement) svgElement;
                    // The date text comes from the page control's formatter, and only the
                    // element's redraw bounds are invalidated.
                    svgSignDateElement.setContents(pageControl.formatDate(new Date()));
                    drawLayer.invalidate(svgElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
                case 100:
                    SvgSignCheckboxElement svgCheckBoxElement = (SvgSignCheckboxElement) svgElement;
                    svgCheckBoxElement.setChecked(!svgCheckBoxElement.isChecked());
                    drawLayer.invalidate(svgElement.getBoundsForRedraw());
                    pageControl.showSelectContextMenu(svgElement.getBounds(),
                            svgElement.getShapeDrawStyle(), false);
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
                case 90:
                    SVGTextareaElement svgTextareaElement = (SVGTextareaElement) svgElement;
                    startEditText(svgTextareaElement);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public float getScale() {
        return svgLayer.getScale();
    }

    @Override
    public boolean isMovableLayerVisible() {
        return movableLayer != null && movableLayer.getVisibility() == VISIBLE;
    }

    /**
     * The id is read before onDrawFinished because committing resets the drawing layer, after
     * which there is no current element to read it from.
     */
    @Override
    public void bringSelectedElementToFront() {
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        String elementId = svgElement.getUniqueId();
        onDrawFinished();
        svgLayer.bringToFront(elementId);
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (drawLayer != null) {
            drawLayer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        if (drawLayer != null) {
            drawLayer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (drawLayer != null) {
            drawLayer.setFontSize(fontSize);
        }
    }

    /**
     * A single element with no id was never committed, so clearing the drawing layer removes it;
     * otherwise its SVG copy is removed too. With no single element and the Select tool, every
     * selected element is removed by id in one call.
     */
    @Override
    public void deleteSelectedElement() {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null) {
            if (element.getUniqueId() == null) {
                // The element is only rendered by DrawLayer, so removing it
                // from DrawLayer is enough
                drawLayer.clear();
            } else {
                drawLayer.clear();
                svgLayer.removeSvg(element.getUniqueId());
            }
        } else if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            List<SvgElement> elements = drawLayer.getCurrentSvgElements();
            if (elements != null && elements.size() > 0) {
                List<String> elementIds = new ArrayList<>(elements.size());
                for (SvgElement e : elements) {
                    elementIds.add(e.getUniqueId());
                }
                svgLayer.removeSvg(elementIds);
            }
        }
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        // The right action-bar button is refreshed only in the ASSIGN_FIELD and SIGN_NOW stages.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD
                || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    @Override
    public void doneSelectedElement() {
        onDrawFinished();
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * The callback is forwarded only when one element is committed; a multi-element commit does
     * not receive it.
     */
    @Override
    public void doneSelectedElement(final Interactor.Callback<Void> callback) {
        onDrawFinished(callback);
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * Must be called before any method that reaches pageControl. The same control is also handed
     * to each layer and to the shared UndoRedoManager, which onDetachedFromWindow later clears.
     */
    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        drawLayer.setPageControl(pageControl);
        svgLayer.setPageControl(this.pageControl);
        movableLayer.setPageControl(this.pageControl);
        positionCommentLayer.setPageControl(this.pageControl);
        UndoRedoManager.getInstance().setPageControl(this.pageControl);
    }

    @Override
    public void setModelCallback(ModelCallback callback) {
        svgLayer.setModelCallback(callback);
    }

    @Override
    public void undo() {
        Log.d(TAG, "undo() called with: ");
        // If it is about to undo the elements belongs to the svg layer, stop
        // editing it first.
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        // Only a peek; the undo itself is done by the manager below.
        UndoableAction lastUndo = UndoRedoManager.getInstance().getLastUndo();
        if (lastUndo != null && lastUndo.mLayer == svgLayer) {
            onDrawFinished();
        }

        UndoRedoManager.getInstance().undo();
    }

    /**
     * When the drawing layer will redo and nothing is being edited, the element's SVG copy is
     * hidden first so the drawing layer takes over its rendering, as in beginEditElement.
     */
    @Override
    public void redo() {
        Log.d(TAG, "redo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        UndoableAction redoAction = UndoRedoManager.getInstance().getLastRedo();
        if (redoAction != null && redoAction.mLayer == drawLayer) {
            if (drawLayer.getCurrentSvgElement() == null) {
                SvgElement element = redoAction.mNewSvgElement;
                svgLayer.hideSvg(element.getUniqueId(), true);
            }
        }
        UndoRedoManager.getInstance().redo();
    }

    @Override
    public void addImage(String filePath) {
        drawLayer.addImage(filePath);
    }

    /**
     * Acts only when a signature element is being edited. With an empty path, SIGN_NOW removes the
     * element, while SIGN keeps an empty field: the link is cleared, the size is reset to
     * SignDrawer's aspect and the field is committed. A non-empty path attaches the image and
     * keeps editing. Both paths refresh the right button.
     */
    @Override
    public void onSignatureSaved(String path) {
        final SvgElement svgSignElement = drawLayer.getCurrentSvgElement();
        if (svgSignElement != null && svgSignElement instanceof SvgSignatureElement) {
            if (TextUtils.isEmpty(path)) {
                // an empty path means the signature was cleared
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                    String deletedId = svgSignElement.getUniqueId();
                    drawLayer.resetDrawer();
                    svgLayer.removeSvg(deletedId);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                    svgSignElement.setCacheLargeResourceForRedraw(false);
                    SvgSignatureElement svgSignatureElement = (SvgSignatureElement) svgSignElement;
                    svgSignatureElement.setLocalLink(null);
                    svgSignatureElement.setHref(null);
                    float width = svgSignatureElement.getWidth();
                    float height = svgSignatureElement.getHeight();
                    // The larger ratio is used so the reshaped field covers the old box: a field
                    // twice SIGN_WIDTH wide and exactly SIGN_HEIGHT tall gets scale 2 and becomes
                    // 2*SIGN_WIDTH by 2*SIGN_HEIGHT.
                    float scale = Math.max(width / SignDrawer.SIGN_WIDTH, height / SignDrawer.SIGN_HEIGHT);
                    svgSignatureElement.setWidth(scale * SignDrawer.SIGN_WIDTH);
                    svgSignatureElement.setHeight(scale * SignDrawer.SIGN_HEIGHT);
                    svgSignElement.generatePath();
                    onDrawFinished();
                }
            } else {
                // Large-resource caching is off while the path is rebuilt from the new image and
                // turned back on before the redraw.
                svgSignElement.setCacheLargeResourceForRedraw(false);
                ((SvgSignatureElement) svgSignElement).setLocalLink(path);
                ((SvgSignatureElement) svgSignElement).setHref(SignUtils.getNameForServer(new File(path).getName()));
                svgSignElement.generatePath();
                svgSignElement.setCacheLargeResourceForRedraw(true);
                drawLayer.invalidate(svgSignElement.getBoundsForRedraw());
                pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(),
                        drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false);
            }

            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    /**
     * Expects the drawing layer still to hold the element after the save, since its bounds place
     * the context menu.
     */
    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        drawLayer.onAudioBubbleSaved(bubbleTagData);
        pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(),
                drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        if (drawLayer.getCurrentSvgElement() != null) {
            refreshEditText();
        }
    }

    /**
     * Restores the drawing layer that startEditText made invisible, then commits the edited text.
     */
    @Override
    public void doneEditText() {
        drawLayer.setVisibility(View.VISIBLE);
        onDrawFinished();
    }

    @Override
    public boolean isScaled() {
        return backgroundLayer.isScaled();
    }

    /**
     * Replaces a temporary id with the real one in both the SVG layer and the undo history, so
     * later undo and redo steps find the element under its new id.
     */
    @Override
    public void idMap(String fakeId, String realId) {
        svgLayer.idMap(fakeId, realId);
        UndoRedoManager.getInstance().idMap(fakeId, realId);
    }

    /**
     * A single edited element takes precedence; otherwise a non-empty multi-selection is
     * committed. With neither, nothing happens.
     */
    @Override
    public void onDrawFinished() {
        if (drawLayer.getCurrentSvgElement() != null) {
            commitElement(drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElements() != null
                && drawLayer.getCurrentSvgElements().size() > 0) {
            commitElements(drawLayer.getCurrentSvgElements());
        }
    }

    public void onDrawFinished(final Interactor.Callback<Void> callback) {
        if (drawLayer.getCurrentSvgElement() != null) {
            commitElement(drawLayer.getCurrentSvgElement(), callback);
        } else if (drawLayer.getCurrentSvgElements() != null
                && drawLayer.getCurrentSvgElements().size() > 0) {
            commitElements(drawLayer.getCurrentSvgElements());
        }
    }

    @Override
    public void invalidateDrawLayer() {
        if (drawLayer != null) {
            drawLayer.invalidate();
        }
    }

    /**
     * Hit-tests the SVG layer with the current tool. On a hit the pending edit is committed first
     * so only one element is in the drawing layer at a time. Returns whether an element was hit.
     */
    @Override
    public boolean selectElementByXY(float x, float y) {
        SvgElement selectedSvgElement;
        selectedSvgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + selectedSvgElement);
        if (selectedSvgElement != null) {
            // Commit current editing element to SVG layer before
            // start editing selected element
            onDrawFinished();
            beginEditElement(selectedSvgElement);

            // Switch the assignee if the selected element belongs to another signer
            UserObject selectedSigner = AnnotationDataMgr.getInstance().getSignee(selectedSvgElement.getUniqueId());
            // During ASSIGN_FIELD, selecting a field owned by another signer makes that signer the
            // assignee and tells the page control.
            if (selectedSigner != null
                    && !selectedSigner.equals(AnnotationDataMgr.getInstance().getAssignee())
                    && AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                AnnotationDataMgr.getInstance().setAssignee(selectedSigner);
                pageControl.updateSigner();
                invalidate();
            }

            return true;
        }
        return false;
    }

    /**
     * Every hit element is hidden under the UndoRedoManager flag, then the whole list is handed to
     * the drawing layer as one multi-selection.
     */
    @Override
    public void selectElementByRect(RectF rect) {
        List<SvgElement> elements = svgLayer.selectElementsByRect(rect, drawLayer.getShapeDrawTool());
        if (elements != null && !elements.isEmpty()) {
            UndoRedoManager.getInstance().mIsUndoRedoAction = true;
            for (SvgElement element : elements) {
                svgLayer.hideSvg(element.getUniqueId(), true);
            }
            UndoRedoManager.getInstance().mIsUndoRedoAction = false;

            drawLayer.editSelectedElement(elements);
        }
    }

    /**
     * The erase callback runs whether or not an element was hit, with the touch point mapped back
     * to page coordinates through the inverse matrix.
     */
    @Override
    public void eraseElementByXY(float x, float y) {
        SvgElement erasedSvgElement;
        erasedSvgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (erasedSvgElement != null) {
            svgLayer.removeSvg(erasedSvgElement.getUniqueId());
        }
        if (eraseCallback != null) {
            float[] p = new float[]{x, y};
            mapPoint(p, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + p[0] + ", " + p[1]);
            eraseCallback.onPointErased(p[0], p[1]);
        }
    }

    @Override
    public void eraseElementById(String elementId) {
        svgLayer.removeSvg(elementId);
    }

    /**
     * Only works in the Select tool. Outside edit mode the drawing layer is shown and wired up
     * first.
     */
    @Override
    public void doubleTapSelect(SvgElement element) {
        if (drawLayer.getShapeDrawTool() != ShapeDrawStyle.Select) {
            return;
        }
        if (!mEditMode) {
            drawLayer.setVisibility(View.VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }

        if (drawLayer.getCurrentSvgElement() != null) {
            onDrawFinished();
        }
        svgLayer.hideSvg(element.getUniqueId(), true);
        drawLayer.setShapeDrawTool(element.getShapeDrawStyle(), true);
        drawLayer.editSelectedElement(element);
        pageControl.setShapeDrawTool(element.getShapeDrawStyle());
        // mEditMode is set in a posted runnable, so it takes effect on a later pass of the UI
        // message loop rather than during the current event handling.
        post(new Runnable() {
            @Override
            public void run() {
                mEditMode = true;
            }
        });
    }

    /**
     * Elements without an id are not in the SVG layer, so nothing is hidden for them. During
     * SIGN_NOW the SVG copy and drawing layer stay as they are.
     */
    @Override
    public void startEditText(SVGTextareaElement textElement) {
        // Hide the element in the SVG layer while it is edited
        if (textElement.getUniqueId() != null) {
            if (AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.SIGN_NOW) {
                svgLayer.hideSvg(textElement.getUniqueId(), true);
                drawLayer.setVisibility(View.INVISIBLE);
            }
        }

        movableLayer.setVisibility(View.VISIBLE);
        movableLayer.setDrawCallback(this);
        pageControl.hideSelectContextMenu();
        movableLayer.startEditText(textElement);
    }

    @Override
    public void refreshEditText() {
        movableLayer.refreshEditText();
    }

    /**
     * Called by the background layer. The inverse is refreshed first so mapPoint and
     * eraseElementByXY use the new mapping. The page rectangle in view coordinates is stored in
     * AnnotationDataMgr and sizes the spacers: in a 1080-wide view a page mapped to 40..1040 gets
     * 40-pixel left and right spacers.
     */
    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        displayMatrix = matrix;
        matrix.invert(inverseMatrix);
        RectF viewRect = new RectF();
        RectF pageRect = new RectF(0, 0, rotatedWidth, rotatedHeight);
        matrix.mapRect(viewRect, pageRect);
        AnnotationDataMgr.getInstance().setDrawableRectF(viewRect);
        setViewWidth(leftSpacer, (int) viewRect.left);
        setViewWidth(rightSpacer, (int) (getWidth() - viewRect.right));
        setViewHeight(topSpacer, (int) viewRect.top);
        setViewHeight(bottomSpacer, (int) (getHeight() - viewRect.bottom));
        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }
    }

    /**
     * Only the draw and select callbacks are wired and mEditMode is left unchanged.
     */
    @Override
    public void addSignField(int type, int x, int y, int width, int height) {
        drawLayer.setVisibility(View.VISIBLE);
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.addSignField(type, x, y, width, height);
    }

    @Override
    public boolean isElementSelected() {
        return drawLayer != null && (drawLayer.getCurrentSvgElement() != null ||
                (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0));
    }

    /**
     * UndoRedoManager is shared, so its page control and history are cleared here; otherwise they
     * would still refer to this detached page.
     */
    @Override
    protected void onDetachedFromWindow() {
        recycleBitmaps();
        UndoRedoManager.getInstance().setPageControl(null);
        UndoRedoManager.getInstance().reset();

        super.onDetachedFromWindow();
    }

    /**
     * During SIGN the remembered sign element id is the fallback when nothing is being edited;
     * showBackground uses this to re-enter editing after the background is reloaded.
     */
    @Override
    public String getCurrentElementId() {
        if (drawLayer != null && drawLayer.getCurrentSvgElement() != null) {
            return drawLayer.getCurrentSvgElement().getUniqueId();
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            return signElementId;
        }

        return null;
    }

    /**
     * Before editing, the page is scrolled so the element's bounds fall inside this view's window
     * rectangle; unknown ids are only logged.
     */
    @Override
    public void selectElementById(String elementId) {
        if (svgLayer != null) {
            SvgElement element = svgLayer.getElementById(elementId);
            if (element != null) {
                RectF bounds = element.getBounds();
                int[] location = new int[2];
                getLocationInWindow(location);
                RectF rectF = new RectF(location[0], location[1], location[0] + getWidth(),
                        location[1] + getHeight());

                float deltaX = 0;
                float deltaY = 0;
                // A right or bottom overflow overwrites the left or top delta, e.g. a view
                // spanning 0..1080 and bounds ending at 1200 give deltaX 120 and a scroll of -120.
                if (bounds.left < rectF.left) {
                    deltaX = bounds.left - rectF.left;
                }
                if (bounds.top < rectF.top) {
                    deltaY = bounds.top - rectF.top;
                }
                if (bounds.right > rectF.right) {
                    deltaX = bounds.right - rectF.right;
                }
                if (bounds.bottom > rectF.bottom) {
                    deltaY = bounds.bottom - rectF.bottom;
                }
                if ((deltaX != 0) || (deltaY != 0)) {
                    backgroundLayer.scrollBy(-deltaX, -deltaY);
                }
                beginEditElement(svgLayer.getElementById(elementId));
            } else {
                Log.w(TAG, "selectElementById: Can't select element by ID = {}", elementId);
            }
        }
    }

    /**
     * Loads the element's resource asynchronously. On completion the path is applied only if the
     * same element is still being edited and is an image. Any non-empty result redraws the drawing
     * layer.
     */
    @Override
    public void loadResourceForElement(final String elementId) {
        if (svgLayer != null) {
            svgLayer.loadResourceForElement(elementId, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (drawLayer != null && !TextUtils.isEmpty(result)) {
                        SvgElement svgElement = drawLayer.getCurrentSvgElement();
                        if (svgElement != null && elementId.equals(svgElement.getUniqueId())) {
                            if (svgElement instanceof SvgImageElement) {
                                ((SvgImageElement) svgElement).setLocalLink(result);
                                svgElement.generatePath();
                            }
                        }
                        drawLayer.invalidate();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void resetSuppMatrix() {
        backgroundLayer.resetSuppMatrix();
    }

    /**
     * During ASSIGN_FIELD an element under edit makes this true at once. Otherwise the page
     * control is asked with the edited element's id, or null if none, and a positive answer is
     * narrowed to that element's own local-signed state.
     */
    @Override
    public boolean isAllElementSigned() {
        String elementId = null;
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            if (drawLayer.getCurrentSvgElement() != null) {
                return true;
            }
        }

        if (drawLayer.getCurrentSvgElement() != null) {
            elementId = drawLayer.getCurrentSvgElement().getUniqueId();
        }
        if (pageControl.isAllElementSigned(elementId)) {
            if (drawLayer.getCurrentSvgElement() != null) {
                return drawLayer.getCurrentSvgElement().isLocalSigned();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    /**
     * Posted, so the comments are shown on a later pass of the UI message loop rather than during
     * this call.
     */
    @Override
    public void showPositionComments(final List<BinderPositionComment> commentList) {
        if (positionCommentLayer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showPositionComments(commentList);
                }
            });
        }
    }

    @Override
    public void showCreatePositionComment(final float x, final float y) {
        if (positionCommentLayer != null) {
            if (positionCommentLayer.getVisibility() != VISIBLE) {
                positionCommentLayer.setVisibility(VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showCreatePositionComment(x, y);
                }
            });
        }
    }

    /**
     * Zooms so the page fills the view in both directions, then scrolls the comment point to the
     * content centre along any axis that overflows. For a 1000x2000 view and a 500x500 page, the
     * initial scale 2 gives 1000x1000 content, and the end scale 2 gives 2000x2000. Only the width
     * overflows (2000 > 1001), so only a horizontal scroll is made.
     */
    public void showPositionCommentForPreview(int x, int y) {
        if (displayMatrix == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float scaleX = width / pageWidth;
        float scaleY = height / pageHeight;
        float initialScale = Math.min(scaleX, scaleY);
        float contentWidth = pageWidth * initialScale;
        float contentHeight = pageHeight * initialScale;
        float endScaleX = width / contentWidth;
        float endScaleY = height / contentHeight;
        float endScale = Math.max(endScaleX, endScaleY);
        float renderWidth = contentWidth * endScale;
        float renderHeight = contentHeight * endScale;
        backgroundLayer.scaleTo(endScale, contentWidth / 2.0f, contentHeight / 2.0f, 0);
        float[] p = new float[]{x, y};
        displayMatrix.mapPoints(p);
        if (renderWidth > width + 1) {
            backgroundLayer.scrollBy(contentWidth / 2.0f - p[0], 0);
        }
        if (renderHeight > height + 1) {
            backgroundLayer.scrollBy(0, contentHeight / 2.0f - p[1]);
        }
    }

    public void showPositionCommentForPreview(final BinderPositionComment positionComment) {
        positionCommentLayer.setPreviewMode(true);
        // The 500 ms delay gives the view time before the comment is shown and the page is zoomed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showPositionComments(Arrays.asList(positionComment));
                showPositionCommentForPreview(positionComment.getX(), positionComment.getY());
            }
        }, 500);
    }

    public void setEraseCallback(EraseCallback eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    public void setMatrixChangedCallback(MatrixChangedCallback matrixChangedCallback) {
        this.matrixChangedCallback = matrixChangedCallback;
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener positionCommentDragListener) {
        if (positionCommentLayer != null) {
            positionCommentLayer.setPositionCommentDragListener(positionCommentDragListener);
        }
    }

    /**
     * Valid elements get a random UUID when they have no id, have large-resource caching turned
     * off and go through svgLayer.unapplyMatrix before being added. The drawing layer is reset and
     * cleared and the movable layer's edit finished either way, so an invalid element is simply
     * discarded.
     */
    private void commitElement(final SvgElement svgElement, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", svgElement, callback);
        // Move the viewing element to real SVG layer
        if (svgLayer != null) {
            // Add original elements to svg layer
            if (svgElement != null && svgElement.isValid()) {
                if (svgElement.getUniqueId() == null) {
                    // A new element gets a generated id
                    svgElement.setUniqueId(UUID.randomUUID().toString());
                }
                svgElement.setCacheLargeResourceForRedraw(false);
                pageControl.hideSelectContextMenu();
                svgLayer.unapplyMatrix(svgElement);
                svgLayer.addSvg(svgElement, callback);
            }
        }

        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }
        if (movableLayer != null) {
            movableLayer.doneEdit();
        }
    }

    private void commitElement(final SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        commitElement(svgElement, null);
    }

    /**
     * Valid elements are prepared as in commitElement, then the list is added to the SVG layer in
     * one call before the drawing and movable layers are reset.
     */
    private void commitElements(List<SvgElement> svgElements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElements + "]");
        // Move the viewing element to real SVG layer
        if (svgLayer != null) {
            // Add original elements to svg layer
            for (SvgElement element : svgElements) {
                if (element != null && element.isValid()) {
                    element.setCacheLargeResourceForRedraw(false);
                    svgLayer.unapplyMatrix(element);
                }
            }
            svgLayer.addSvg(svgElements);
            pageControl.hideSelectContextMenu();
        }

        if (drawLayer != null) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }
        if (movableLayer != null) {
            movableLayer.doneEdit();
        }
    }
}
