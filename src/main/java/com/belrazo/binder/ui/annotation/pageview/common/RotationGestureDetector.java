/*
 * Turns two-finger touch streams into rotation steps. onTouchEvent starts tracking when a second
 * finger lands, compares each move with the last reported angle, and calls the listener with the
 * whole-degree change. The listener reads that change back through getAngle. State is kept in
 * active, lastAngle and angle between events.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

/**
 * Follows the angle of the line between the first two fingers and reports each change of it in
 * whole degrees (clockwise positive).
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector detector);
    }

    private final OnRotationGestureListener listener;
    private boolean active;
    private float lastAngle;
    private int angle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    /**
     * The change, in degrees, since the last report.
     */
    public int getAngle() {
        return angle;
    }

    /**
     * atan2 gives -180..180 degrees for the line from pointer 0 to pointer 1. Screen y grows
     * downward, so a clockwise turn raises the angle: pointer 1 to the right of pointer 0 gives 0,
     * and directly below gives 90.
     */
    private static float angleOf(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the landing that makes exactly two pointers sets the baseline; a third
                // finger does not reset it.
                if (event.getPointerCount() == 2) {
                    active = true;
                    lastAngle = angleOf(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    float current = angleOf(event);
                    float delta = current - lastAngle;
                    // Wraps the jump across ±180: going from 179 to -179 is a raw delta of -358,
                    // which becomes 2.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    // lastAngle moves only by the truncated whole degrees, so the fraction carries
                    // over. A delta of 2.7 reports 2 and leaves 0.7 for the next move, and changes
                    // under 1 degree keep building up.
                    if (Math.abs(delta) >= 1) {
                        angle = (int) delta;
                        lastAngle += angle;
                        listener.onRotation(this);
                    }
                }
                break;
            // Any finger lifting ends tracking until a new landing brings the count to exactly two
            // again.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
        return true;
    }
}
