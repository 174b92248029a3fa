package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.am.svg.SvgElement;

/**
 * The laser and user pointers. The page container shows them; on the annotation layers they
 * draw nothing and leave every touch to the views below.
 */
public class PointerDrawer extends DrawerBase<SvgElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        mTouchResult.mIsDrawRequired = false;
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
