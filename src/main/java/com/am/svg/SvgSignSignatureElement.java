/*
 * A signature field (type 60) that switches between two drawings. While fields are assigned, or
 * while previewing or signing before a signature image is set (an empty or "null" href), it
 * forwards drawing, bounds, handles and moves to a companion SvgSignElement. Otherwise it uses the
 * inherited signature drawing. In the SIGN stage the companion is drawn only when this field's
 * signee is the current signee. Resizing keeps the aspect ratio, enforces the minimum sign size
 * and stays inside the drawable area, then copies the new box and the cumulative ratio onto the
 * companion.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SvgElement Freehand element
 *
 */
public class SvgSignSignatureElement extends SvgSignatureElement {
    private final static String TAG = SvgSignSignatureElement.class.getSimpleName();

    /**
     * Product of each resize step's width ratio; it is passed to the companion as its resize
     * scale.
     */
    private float resizeRatio = 1f;

    public SvgSignSignatureElement() {
        super();
        // The aspect ratio is kept from construction on, and copyWithElement sets it again after
        // copying.
        mKeepRatio = true;
    }

    @Override
    public int getElementType() {
        return 60;
    }

    @Override
    public void copyWithElement(SvgElement e) {
        super.copyWithElement(e);
        this.mKeepRatio = true;
        // The companion is cloned rather than shared, so moving or resizing the copy leaves the
        // original's box alone; a failed clone is logged and copying goes on.
        if (e.mSvgSignElement != null) {
            try {
                this.mSvgSignElement = (SvgSignElement) e.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e1) {
                Log.e(TAG, "Error when clone element", e1);
            }
        }
    }

    @Override
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Paint.Style.FILL);
        }
        // White for an active field that is signed locally and grey for an inactive field; an
        // active unsigned field keeps whatever colour the paint already had.
        if (isActive(getUniqueId()) && isLocalSigned()) {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        } else if (!isActive(getUniqueId())) {
            mOutboxPaint.setColor(Color.parseColor("#969699"));
        }
        return mOutboxPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        // The companion is created the first time it is needed.
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                if (updateCenterPt()) { //当前用户，可以进行电子签
                    mSvgSignElement.draw(canvas);
                }
            } else {
                mSvgSignElement.draw(canvas);
            }
        } else {
            // The done border is turned on only for the current signee's field in SIGN and always
            // in SIGN_NOW; other stages leave the flag as it is.
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                if (updateCenterPt()) { //当前用户，可以进行电子签
                    mDrawDoneBorder = true;
                }
            } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                mDrawDoneBorder = true;
            }
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            // This relies on draw having created the companion first, because it is not created on
            // demand here.
            mSvgSignElement.drawSelected(canvas);
        } else {
            mDrawBorder = true;
            super.drawSelected(canvas);
            drawSelectPoint(canvas);
        }
    }

    @Override
    public RectF getBounds() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getBounds();
        } else {
            // The element's own bounds use the actual size, not width and height.
            return new RectF(x, y, x + mActualWidth, y + mActualHeight);
        }
    }

    /**
     * Moves no point: returns true only in the SIGN stage, when this field's signee exists and
     * equals the current signee.
     */
    private boolean updateCenterPt() {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            UserObject assignee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject currentAssignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            if (assignee != null && currentAssignee != null && assignee.equals(currentAssignee)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void translate(float tx, float ty) {
        // The move is refused if the moved width-by-height box would leave the drawable rect, and
        // any move is allowed when there is no drawable rect. The companion moves first so both
        // boxes stay aligned.
        RectF rect = new RectF(x + tx, y + ty, x + width + tx, y + height + ty);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rect))
            return;
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.translate(tx, ty);
        }
        super.translate(tx, ty);

    }

    @Override
    public void translate(float tx, float ty, boolean max) {
        // When max is true the drawable-area check applies; when false, both boxes move without
        // it.
        if (max) {
            translate(tx, ty);
        } else {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(tx, ty);
            }
            super.translate(tx, ty);
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }
        List<PointF> lst = new ArrayList<PointF>();
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            return lst;
        }
        // One handle at the top-right corner of the actual box.
        lst.add(new PointF(mActualX + mActualWidth, mActualY));
        return lst;
    }

    @Override
    public void moveHandle(float focusX, float focusY) {
        // Dragging the top-right handle keeps the bottom edge (lastY) fixed while the height
        // follows the vertical drag. Example: an actual box of 200x50 with the handle dragged up
        // by 10 gets height 60 and width 60 * 4 = 240.
        float anchorY = y;
        float prevWidth = mActualWidth, prevHeight = mActualHeight, prevRatio = prevWidth / prevHeight;
        float lastY = y + prevHeight;
        float experWidth, experHeight;
        experWidth = prevWidth - mSelectedHandle.x + focusX;
        experHeight = prevHeight + mSelectedHandle.y - focusY;

        float minWidth = AnnotationDataMgr.getInstance().getScale() * SignDrawer.SIGN_WIDTH;
        float minHeight = AnnotationDataMgr.getInstance().getScale() * SignDrawer.SIGN_HEIGHT;

        // A width below the minimum only pins the handle's x, because the final width is
        // recomputed from the height anyway.
        if (experWidth < minWidth) {
            mSelectedHandle.x = x + minWidth;
        } else {
            mSelectedHandle.x = focusX;
        }
        // A height below the minimum is raised to it, and the top moves so the bottom edge stays
        // in place.
        if (experHeight < minHeight) {
            y = lastY - minHeight;
            mSelectedHandle.y = y;
            experHeight = minHeight;
        } else {
            y = focusY;
            mSelectedHandle.y = focusY;
        }
        // the width always follows the height to keep the aspect ratio
        experWidth = experHeight * prevRatio;
        RectF rect = new RectF(x, y, x + experWidth, y + experHeight);
        // If the new box would leave the drawable rect, the handle and the top are put back and
        // nothing is resized.
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rect)) {
            mSelectedHandle.x = x + mActualWidth;
            y = anchorY;
            mSelectedHandle.y = anchorY;
            return;
        }
        // The ratio is multiplied before mActualWidth is overwritten; for example, a change from
        // 200 to 240 multiplies it by 1.2.
        resizeRatio *= (experWidth / mActualWidth);
        mActualWidth = experWidth;
        mActualHeight = experHeight;

        width = mActualWidth;
        height = mActualHeight;

        mSelectedHandle.x = x + mActualWidth;
        generatePath();
        // The companion gets the same box and cumulative ratio, so both drawings match after the
        // resize.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
            mSvgSignElement.setResizeScale(resizeRatio);
            mSvgSignElement.generatePath();
        }
    }

    protected boolean shouldDelegateToSignElement() {
        // Always delegate in ASSIGN_FIELD; in PREVIEW_SIGN and SIGN, delegate only while href is
        // empty or the text "null".
        return AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD ||
                ((AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN)
                        && (TextUtils.isEmpty(getHref()) || getHref().equals("null")));
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public boolean isLocalSigned() {
        // Counts as signed locally when href holds anything other than empty or the text "null",
        // the exact opposite of the href test in shouldDelegateToSignElement.
        return !android.text.TextUtils.isEmpty(getHref()) && !getHref().equals("null");
    }
}
