package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static android.view.MotionEvent.ACTION_UP;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;

/**
 * Text: a tap on a text opens it for editing, a tap elsewhere places a new text there and opens
 * the text editor on it. A tap while the editor is open finishes the text.
 */
public class TextDrawer extends DrawerBase<SVGTextareaElement> {

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = isPointValid(event);
        mTouchResult.mIsDrawRequired = false;
        mTouchResult.mDirtyRect = null;
        if (event.getAction() == ACTION_UP && mTouchResult.mIsHandled) {
            mTouchResult.mIsDrawRequired = true;
            if (mSvgElement != null) {
                mDrawCallback.onDrawFinished();
            } else if (!mSelectCallback.selectElementByXY(event.getX(), event.getY())) {
                SVGTextareaElement element = new SVGTextareaElement();
                initSvgElement(element);
                if (mTextTagData != null) {
                    element.applyTextTagData(mTextTagData);
                }
                element.setX(event.getX());
                element.setY(event.getY());
                element.setWidth(element.getWeight() * 2);
                element.setHeight(element.getWeight() * 1.5f);
                element.generatePath();
                mSvgElement = element;
                mMovableCallback.startEditText(element);
            }
        }
        return mTouchResult;
    }

    @Override
    public void drawSelectedSvgElement(SvgElement element) {
        super.drawSelectedSvgElement(element);
        mMovableCallback.startEditText(mSvgElement);
    }

    @Override
    public void draw(Canvas canvas) {
        // the text editor shows the text while it is open
        if (mMovableCallback == null || !mMovableCallback.isMovableLayerVisible()) {
            super.draw(canvas);
        }
    }
}
