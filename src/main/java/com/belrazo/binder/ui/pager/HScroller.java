/*
 * Horizontal scroll view that decides for each touch whether to take it from its children. A
 * listener can veto scrolling, an active pinch and a recognised tap both leave the event with the
 * children, and only otherwise does HorizontalScrollView's own intercept logic run.
 * IllegalArgumentException from the superclass touch handling is caught in both touch methods. On
 * each size change the first child is laid out to exactly the new viewport size.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.util.Log;

public class HScroller extends HorizontalScrollView {
    private static final String TAG = HScroller.class.getSimpleName();

    private ScaleGestureDetector scaleGestureDetector;
    protected GestureDetector mGestureDetector;
    private OnHScrollListener scrollListener;

    public HScroller(Context context) {
        super(context);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleGestureDetector(context);
    }

    public HScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleGestureDetector(context);
    }

    public void setOnHScrollListener(OnHScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Every constructor calls this, and onInterceptTouchEvent dereferences both detectors, so a
     * subclass overriding it must still create them. The GestureDetector gets a null handler and
     * ignoreMultitouch set to true.
     */
    protected void initScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    /**
     * Returns null when there are no children; the cast throws ClassCastException if the first
     * child is not a ViewGroup.
     */
    protected ViewGroup getFirstChid() {
        if (getChildCount() == 0)
            return null;
        return (ViewGroup)getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Captured before the superclass sees the event so the log line can show the action value
        // from before and after the call.
        int oldAction = ev.getAction();
        if (this.scrollListener != null) {
            // A false from canScroll makes this view never intercept, so the children get the
            // whole gesture.
            if (!this.scrollListener.canScroll(this))
                return false;
        }
        // ScaleGestureListener accepts every scale start, so during a two-finger pinch
        // isInProgress stays true and every event of the pinch is left to the children.
        if (this.scaleGestureDetector.onTouchEvent(ev) && this.scaleGestureDetector.isInProgress()) {
            return false;
        }

        // GestureListener returns true for single tap up and double tap, so on those events this
        // returns false and the tap reaches the child instead of being read as the start of a
        // scroll.
        if(mGestureDetector.onTouchEvent(ev)) {
        	return false;
        }
        
        boolean bRet = false;

        try {
            // If the superclass throws IllegalArgumentException, bRet stays false and the event is
            // not intercepted.
            bRet = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {

        }
        Log.d(TAG, "MXHScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
        return bRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false when the superclass throws IllegalArgumentException, reporting the event
        // as not consumed.
        try {
            int oldAction = ev.getAction();
            boolean bRet = super.onTouchEvent(ev);
            Log.d(TAG, "MXHScrollView", "ScrollView onTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
            return bRet;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "MXHScrollView", "e=" + e.getMessage());
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "HScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());
        if (getChildCount() > 0) {
            ViewGroup vg = (ViewGroup) getChildAt(0);
            int vg_w = vg.getWidth();
            int vg_h = vg.getHeight();
        }

        ViewGroup firstView = getFirstChid();
        if (null != firstView) {
            // Sets the first child's bounds to (0, 0, w, h); for example a resize to 1080x600
            // makes the child 1080x600 until the next layout pass, whatever width it was measured
            // with.
            firstView.layout(0, 0, w, h);
        }

    }

    public interface OnHScrollListener {
        public boolean canScroll(HScroller view);
    }

    /**
     * Returning true from onScaleBegin is what lets isInProgress become true in
     * onInterceptTouchEvent.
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
