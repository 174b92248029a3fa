/*
 * Vertical scroll view that never intercepts touches: children always see events first. After a
 * dispatch reports the event as handled, it is fed to this view's own onTouchEvent as well, unless
 * the listener vetoes scrolling, a pinch is in progress or a tap is recognised. Both detectors are
 * fed in checkTouchAllowed, which runs from the intercept step and again after dispatch. As in
 * HScroller, each size change lays the first child out to the full new size.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belrazo.util.Log;

public class VScroller extends ScrollView {
    private static final String TAG = VScroller.class.getSimpleName();

    private ScaleGestureDetector scaleGestureDetector;
    protected GestureDetector mGestureDetector;
    private OnVScrollListener scrollListener;

    public VScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public VScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    public void setOnVScrollListener(OnVScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Called from all three constructors; checkTouchAllowed dereferences both detectors, so they
     * must exist before the first touch.
     */
    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    /**
     * Returns false when the listener vetoes, a pinch is in progress, or the gesture detector
     * reports a single tap up or double tap; for example the ACTION_UP ending a tap returns false,
     * so that event is not replayed into onTouchEvent. Calling it also advances both detectors'
     * state, even when the result is ignored.
     */
    private boolean checkTouchAllowed(MotionEvent ev) {
        if (this.scrollListener != null) {
            if (!this.scrollListener.canScroll(this))
                return false;
        }
        if (this.scaleGestureDetector.onTouchEvent(ev) && this.scaleGestureDetector.isInProgress()) {
            return false;
        }
        if (mGestureDetector.onTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    protected ViewGroup getFirstChid() {
        if (getChildCount() == 0)
            return null;
        return (ViewGroup)getChildAt(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the superclass leaves bRet false, so the event counts
        // as not consumed.
        boolean bRet = false;
        try {
            bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {

        }
        Log.d(TAG, "MXScrollView", "ScrollView onTouchEvent bRet=" + bRet);
        return bRet;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Result ignored; the call feeds this event to both detectors.
        checkTouchAllowed(ev);
        // The superclass call updates ScrollView's own drag tracking, but its answer is only
        // logged: returning false keeps every event going to the children.
        boolean bRet = super.onInterceptTouchEvent(ev);
        Log.d(TAG, "MXScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction());
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bRet = super.dispatchTouchEvent(ev);
        Log.d(TAG, "MXScrollView", "ScrollView dispatchTouchEvent bRet=" + bRet + " ev=" + ev.getAction());
        // Runs only when dispatch returned true; if no view in the tree consumed the event,
        // nothing more happens here.
        if (bRet && checkTouchAllowed(ev)) {
            onTouchEvent(ev);
        }
        return bRet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "VScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());
        Log.d(TAG, "VScrollView", "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":" + oldh);

        ViewGroup firstView = getFirstChid();
        if (null != firstView) {
            // Forces the first child to the new width and height at position (0, 0), replacing its
            // measured size until the next layout pass.
            firstView.layout(0, 0, w, h);
        }
    }

    public interface OnVScrollListener {
        public boolean canScroll(VScroller view);
    }

    /**
     * Accepting every scale start keeps isInProgress true for the whole pinch, which
     * checkTouchAllowed relies on.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "", "VScrollView onSingleTapUp");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "", "VScrollView onDoubleTap");
            return true;
        }
    }
}
