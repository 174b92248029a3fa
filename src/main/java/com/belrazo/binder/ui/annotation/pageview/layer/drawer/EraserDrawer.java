/*
 * Eraser drawer: for each touch on a point that isPointValid accepts, it asks the select callback
 * to erase what lies under the finger. It never requests a redraw itself.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.am.svg.SvgElement;

/**
 * The eraser removes every element the finger passes over. It draws nothing itself.
 */
public class EraserDrawer extends DrawerBase<SvgElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mDirtyRect = null;
        // A point that isPointValid rejects is reported as not handled and erases nothing.
        mTouchResult.mIsHandled = isPointValid(event);
        // Erasing on down and on every move makes a drag erase along its path; lifting the finger
        // erases nothing.
        if (mTouchResult.mIsHandled
                && (event.getAction() == ACTION_DOWN || event.getAction() == ACTION_MOVE)) {
            mSelectCallback.eraseElementByXY(event.getX(), event.getY());
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
