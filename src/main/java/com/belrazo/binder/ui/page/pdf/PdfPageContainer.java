/*
 * Image page view that shows a PDF page. The presenter downloads the file, showBackground opens it
 * in a PdfReader, and an AsyncTask renders page 0 into a bitmap for the annotation view. The first
 * render uses the view's size. A double tap or pinch renders again at the annotation view's
 * requested size, capped at 4000. The view size and the file path can arrive in either order, and
 * whichever comes second starts the first render. On detach the reader is closed here, or by the
 * render task itself if one is still running.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

/**
 * class PdfPageContainer that extends <code>ImagePageContainer</code> and
 * supports <code>PDF</code> page rendering.
 */
public class PdfPageContainer extends ImagePageContainer implements PdfPageView {
    private static final String TAG = PdfPageContainer.class.getSimpleName();

    private PdfPagePresenter pdfPresenter;
    private PdfReader pdfReader;
    /**
     * Stays false for the XML constructors, so those always use the Radaee reader.
     */
    private boolean useAndroidRenderer;
    /**
     * Last non-zero view size. 0 by 0 means no size has been seen yet.
     */
    private int width;
    private int height;
    /**
     * Size of the latest requested render, compared with the 4000 cap in renderAtAnnotationSize.
     */
    private int renderWidth;
    private int renderHeight;
    private String path;
    private int rotation = 0;

    private AsyncTask<Void, Void, Bitmap> renderTask;

    /**
     * Constructor for PdfPageContainer.
     * @param context the context of the container.
     * @param useAndroidPdfRenderer a boolean value to indicate if use the android Pdf render.
     */
    public PdfPageContainer(Context context, boolean useAndroidPdfRenderer) {
        super(context);
        useAndroidRenderer = useAndroidPdfRenderer;
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void renderAtPageSize() {
        renderWidth = width;
        renderHeight = height;
        renderPage(width, height, true, true);
    }

    private void renderPage(final int width, final int height, final boolean animate, final boolean showProgress) {
        Log.d(TAG, "render()");
        if (mAnnotationView == null) {
            Log.w(TAG, "render(), <mAnnotationView> is null!");
            return;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        if (showProgress) {
            showProgress();
        }

        // A request that arrives while a render is running is dropped, not queued.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        renderTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Log.i(TAG, "doInBackground createBitmap width=" + width + " ,height=" + height);
                if (width > 0 && height > 0) {
                    // Always renders page 0. The reader fits the page inside width by height, so
                    // the bitmap may be smaller in one dimension.
                    return pdfReader.getBitmap(0, width, height);
                } else {
                    return null;
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                hideProgress();
                // The reader recycles its last bitmap on close, so a bitmap can already be
                // recycled here. It is then replaced by an empty background.
                if (bitmap == null || bitmap.isRecycled()) {
                    Log.w(TAG, "render(), <bitmap> is null or recycled!");
                    mAnnotationView.showBackground((Bitmap) null);
                } else {
                    mAnnotationView.showBackground(bitmap, rotation, animate);
                }
                // close the reader once the view is no longer attached
                try {
                    // onDetachedFromWindow only cancels a running task and leaves the reader open,
                    // so the task closes the reader here once the view is detached.
                    // isAttachedToWindow exists from KitKat on, and NoSuchMethodError covers older
                    // devices.
                    if (!PdfPageContainer.this.isAttachedToWindow()) {
                        Log.d(TAG, "isAttachedToWindow====false");
                        if (pdfReader != null) {
                            pdfReader.close();
                        }
                    } else {
                        Log.d(TAG, "isAttachedToWindow====TRUE");
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            protected void onCancelled(Bitmap bitmap) {
                super.onCancelled(bitmap);
                // close the reader once the view is no longer attached
                try {
                    if (!PdfPageContainer.this.isAttachedToWindow() && pdfReader != null) {
                        pdfReader.close();
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }
        };

        renderTask.execute();
    }

    private void renderAtAnnotationSize() {
        // Skipped once either render dimension has reached the 4000 cap. A requested size of 5000
        // by 3000 renders at 4000 by 3000, and later gestures do nothing until renderAtPageSize
        // resets both sizes.
        if (renderWidth != 4000 && renderHeight != 4000) {
            int[] size = mAnnotationView.getBitmapSizeForPDFRender();
            renderWidth = Math.min(4000, size[0]);
            renderHeight = Math.min(4000, size[1]);
            renderPage(renderWidth, renderHeight, false, false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first valid size triggers a render, and only if the file path has already
        // arrived. Later resizes just record the size for the next render.
        if(width == 0 && height == 0){
            if(w <= 0 || h <= 0){
                return;
            }
            width = w;
            height = h;

            // the w, h is changed, reload the background
            if (!TextUtils.isEmpty(path)) {
                renderAtPageSize();
            } else {
                if (mAnnotationView != null) {
                    mAnnotationView.showBackground((Bitmap) null);
                }
            }
        }else{
            if(w <= 0 || h <= 0){
                return;
            }
            width = w;
            height = h;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "init()");
        // bind data to presenter
        Object tag = super.getTag();
        // The presenter is set to null on detach, so a reattached view gets a new one and
        // downloads again.
        if (pdfPresenter == null) {
            pdfPresenter = new PdfPagePresenterImpl();
        }
        if (tag instanceof BinderPage) {
            pdfPresenter.initialize((BinderPage) tag);
        } else if (tag instanceof BinderFile) {
            pdfPresenter.initialize(((BinderFile) tag).getFirstPage());
        }
        // init view properties.
        pdfPresenter.onViewCreate(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            renderTask.cancel(true);
        } else if (pdfReader != null && !TextUtils.isEmpty(path)) {
            pdfReader.close();
        }

        if (pdfPresenter != null) {
            pdfPresenter.onViewDestroy();
            pdfPresenter.cleanup();
            pdfPresenter = null;
        }

        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void showBackground(String path, int rotation) {
        this.rotation = rotation;
        this.path = path;
        if (!TextUtils.isEmpty(path) && pdfReader != null) {
            pdfReader.open(path);
        }

        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }

        // Renders at once when the view already has a size. Otherwise renderPage returns on the
        // zero size and onSizeChanged renders once a size arrives.
        renderAtPageSize();
    }

    /**
     * Initializes the object, creates pdf render and Presenter.
     */
    protected void init() {
        Log.d(TAG, "init()");
        // The platform reader needs both the constructor flag and API 23 or higher, otherwise
        // Radaee is used. useAndroidRenderer must be set before this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && useAndroidRenderer) {
            pdfReader = new AndroidPdfReader();
        } else {
            pdfReader = new RadaeePdfReader();
        }
        pdfPresenter = new PdfPagePresenterImpl();
    }

    @Override
    protected void onDoubleTapped() {
        renderAtAnnotationSize();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        renderAtAnnotationSize();
    }

    @Override
    public boolean isShowBackground() {
        return false;
    }
}
