package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import java.util.ArrayList;

/**
 * Audio bubbles: a tap on a bubble selects it; a tap on an empty spot asks the page control for
 * a new bubble there. The saved bubble (its picture, text and voice) arrives through
 * updateBubble. A bubble being edited can be moved by dragging it.
 */
public class AudioBubbleDrawer extends SimpleShapeDrawerBase<SvgAudioBubbleElement> {
    private PointF mTapPoint = new PointF();

    @Override
    protected void onTap(float x, float y) {
        if (!mSelectCallback.selectElementByXY(x, y)) {
            mTapPoint.set(x, y);
            mPageControl.createAudioBubble(new BubbleTagData(true));
        }
    }

    /**
     * Creates the bubble at the tapped point, or updates the one being edited in place.
     *
     * @param imagePath the bubble's picture, width × height pixels
     */
    public void updateBubble(BubbleTagData tagData, String imagePath, int width, int height) {
        if (tagData.mId == null) {
            tagData.genNewID();
        }
        PointF center = mTapPoint;
        if (mSvgElement == null) {
            SvgAudioBubbleElement bubble = new SvgAudioBubbleElement();
            bubble.setChildens(new ArrayList<SvgElement>());
            initSvgElement(bubble);
            mSvgElement = bubble;
        } else {
            RectF bounds = mSvgElement.getBounds();
            center = new PointF(bounds.centerX(), bounds.centerY());
        }
        mSvgElement.setId(tagData.mId);
        mSvgElement.updateImagePath(imagePath, center, width, height);
        if (tagData.mTextString != null) {
            mSvgElement.updateTextString(tagData, center, width, height);
        }
        mSvgElement.updateAudioPath(tagData.mVoicePath);
        drawRequired();
    }

    @Override
    public boolean isSupportStokeSetting() {
        return false;
    }
}
