/*
 * Routes touch input to a stack of layers. Every constructor calls initDetectors, so the three
 * detectors exist before any event arrives. handleTouchEvent feeds the pinch and rotation
 * detectors, and detectGeneralGesture feeds the scroll and tap detector. Each detector's listener
 * walks mLayers in list order. currentScale is carried between scale callbacks, so a pinch works
 * as one accumulated value rather than a series of independent steps.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.layer.IBackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page shown as a stack of layers. Touch events come in through handleTouchEvent; pinch,
 * rotation, scroll, double tap and single tap gestures are handed to the layers in the order of
 * mLayers, and the first layer that handles a gesture keeps it. In edit mode the subclass also
 * passes the raw events to its drawing layer.
 */
public class PageViewBase extends FrameLayout {
    /**
     * Protected so subclasses can set it. This class only reads it in isEditMode.
     */
    protected boolean mEditMode = false;
    /**
     * List order is priority: earlier layers get first claim on scroll, tap, scale and rotate. If
     * the list is empty, scroll and tap return false.
     */
    protected List<ILayer> mLayers = new ArrayList<>();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private RotationGestureDetector rotationDetector;
    /**
     * The absolute scale during a pinch. It is seeded at the start of the pinch and multiplied by
     * each step's factor.
     */
    private float currentScale = 1f;

    public PageViewBase(Context context) {
        super(context);
        // Every constructor ends here, so no detector field is null by the time touch events
        // arrive.
        initDetectors(context);
    }

    public PageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public PageViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDetectors(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDetectors(context);
    }

    private void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Starts at 1 when no IBackgroundLayer exists. If several exist, the last one in
                // the list wins.
                currentScale = 1f;
                for (ILayer layer : mLayers) {
                    if (layer instanceof IBackgroundLayer) {
                        currentScale = ((IBackgroundLayer) layer).getScale();
                    }
                    // Called on every layer, not only the first, so all layers see the start of
                    // the pinch.
                    layer.onScaleBegin();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float delta = detector.getScaleFactor();
                // Worked example: a background layer at 2.0 with a factor of 1.1 gives 2.2, and a
                // next factor of 0.9 gives 1.98. Layers get this absolute value plus the per-step
                // delta.
                currentScale *= delta;
                for (ILayer layer : mLayers) {
                    // Stops at the first layer that accepts, so later layers don't scale on this
                    // step.
                    if (layer.scaleTo(currentScale, detector.getFocusX(), detector.getFocusY(), delta)) {
                        break;
                    }
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Every layer is told the pinch ended, matching onScaleBegin.
                for (ILayer layer : mLayers) {
                    layer.onScaleEnd();
                }
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                for (ILayer layer : mLayers) {
                    // GestureDetector's distances are the previous position minus the current one,
                    // so negating them gives movement in the finger's direction. For example, a
                    // finger moving right by 10 px gives a distanceX of -10 and scrollBy(10, …).
                    if (layer.scrollBy(-distanceX, -distanceY)) {
                        return true;
                    }
                }
                // No layer took the scroll, so the detector reports the event as unhandled.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (ILayer layer : mLayers) {
                    if (layer.doubleTap(e.getX(), e.getY())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (ILayer layer : mLayers) {
                    if (layer.onSingleTapConfirmed(e.getX(), e.getY())) {
                        return true;
                    }
                }
                return false;
            }
        });
        rotationDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
            @Override
            public void onRotation(RotationGestureDetector detector) {
                for (ILayer layer : mLayers) {
                    // Passes the detector's angle to the first layer that accepts a rotation.
                    if (layer.rotate(detector.getAngle())) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Feeds the pinch and rotation detectors. Returns true.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a rotation can be recognized together.
        // Returning true claims the whole gesture stream regardless.
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Feeds the scroll and tap detector; skipped while a pinch is in progress.
     */
    protected boolean detectGeneralGesture(MotionEvent event) {
        // While a pinch is in progress the scroll and tap detector is not fed at all, so
        // two-finger movement is not read as a scroll.
        if (scaleDetector.isInProgress()) {
            return false;
        }
        // The result comes from the gesture listener: true only when a layer handled the scroll or
        // tap.
        return gestureDetector.onTouchEvent(event);
    }

    public boolean isEditMode() {
        return mEditMode;
    }
}
