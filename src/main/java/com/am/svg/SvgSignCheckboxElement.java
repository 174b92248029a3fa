/*
 * Draws and edits a checkbox-style signing field whose picture is an image file chosen by its
 * checked state. draw, translate and getHandles branch on the sign stage read from the
 * AnnotationDataMgr singleton. While fields are assigned, or in preview while unchecked, work goes
 * to the nested mSvgSignElement; otherwise the image is decoded and drawn here with stage-specific
 * frames. setChecked keeps the checked flag, image link, href and saved checkbox attribute in
 * step. The two-argument translate and moveHandle drop any result that would leave the drawable
 * area set on the manager.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class SvgSignCheckboxElement extends SvgImageElement {

    /**
     * Key under which setChecked stores "1" or "0" in otherAttributes.
     */
    public static final String ATTR_CHECK = "sign-checkbox-value";
    private boolean checked;

    private float[] createSignPoints(RectF rectF) {
        // Row count is (int)(height - 10) / 15, with four floats (two points) per row. For
        // example, height 70 gives 4 rows and 16 floats, with rows 0..3 at top+10, top+25, top+40 and
        // top+55, each at left+(int)(10*scale) and 15 further right. Below 25 units tall no point
        // is filled.
        float[] points = new float[(int) (rectF.bottom - rectF.top - 10) / 15 * 4];
        // Each row is stored as x, y, x, y, so row j fills indices 4j to 4j+3.
        for (int j = 0; j < (int) (rectF.bottom - rectF.top - 10) / 15; j++) {
            for (int i = 0; i < 4; i++) {
                if (i % 2 == 0) {
                    points[j * 2 * 2 + i] = i / 2 * 15 + rectF.left + (int) (10 * AnnotationDataMgr.getInstance().getScale());
                } else {
                    points[j * 2 * 2 + i] = j * 15 + rectF.top + 10;
                }
            }
        }
        return points;
    }

    private Paint getSignPointPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // SIGN_NOW uses a fixed light grey. Other stages use the assignee's handler color when the
        // field is active and the field's own handler color otherwise.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            paint.setColor(Color.parseColor("#E1E5EB"));
        } else {
            if (isActive(getUniqueId())) {
                paint.setColor(AnnotationDataMgr.getInstance().getAssignee().getSignFieldHandlerColor());
            } else {
                paint.setColor(getFieldHandlerColor(getUniqueId()));
            }
        }
        // Points are drawn at this stroke width, so each one is a 10-pixel mark rather than a
        // single pixel.
        paint.setStrokeWidth(10);
        return paint;
    }

    private Paint borderPaint;

    private Paint getCheckedBorderPaint() {
        // The paint is created once and reused, and the density is read only on first use.
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
            borderPaint.setColor(Color.parseColor("#40AD75"));
        }
        return borderPaint;
    }

    @Override
    public int getElementType() {
        return 100;
    }

    private boolean isCurrentSigneeTurn() {
        // Only the SIGN stage can return true, and only when this field's signee and the current
        // signee are both non-null and equal.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            UserObject ownSignee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            if (ownSignee != null && currentSignee != null && ownSignee.equals(currentSignee)) {
                return true;
            }
        }
        return false;
    }

    private Paint shadowPaint;

    private Paint getShadowPaint() {
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            shadowPaint.setColor(Color.parseColor("#1F2126"));
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.STROKE);
            // Alpha is set after the color because setColor replaces the alpha too; 0x26 is about
            // 15% opacity.
            shadowPaint.setAlpha(0x26);
            shadowPaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
        }
        return shadowPaint;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setCacheLargeResourceForRedraw(false);
        // href keeps only the file name of the chosen path, while the full path stays in the local
        // link.
        String link = checked ? AnnotationDataMgr.getInstance().getCheckCheckedPath() :
                AnnotationDataMgr.getInstance().getCheckEmptyPath();
        setLocalLink(link);
        setHref(FilenameUtils.getName(link));
        setCacheLargeResourceForRedraw(true);

        // otherAttributes is created on demand, so a checkbox that never had attributes can still
        // record its state.
        if(otherAttributes == null) {
            otherAttributes = new HashMap<>();
        }
        otherAttributes.put(ATTR_CHECK, checked ? "1" : "0");
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.WHITE);
        }
        // The paint is built once, but its color is set again on every call from the active and
        // signed state.
        if (isActive(getUniqueId()) && !isLocalSigned()) {
            mOutboxPaint.setColor(Color.WHITE);
        } else {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        }
        return mOutboxPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        // Assignment, and preview of an unchecked box, draw the nested sign element, creating it
        // on first use. The two signing stages go through drawSelected with mDrawBorder cleared,
        // so the protected draw shows the green or shadow frame instead of the stroke frame. Every
        // other stage uses the plain image draw.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD ||
                (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN && !isChecked())) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            mSvgSignElement.draw(canvas);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN ||
                AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            mDrawBorder = false;
            super.drawSelected(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // Setting the flag before routing makes the protected draw take the stroke-frame branch in
        // the signing stages.
        mDrawBorder = true;
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD ||
                (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN && !isChecked())) {
            this.draw(canvas);
        } else {
            super.drawSelected(canvas);
        }
    }

    @Override
    protected void draw(Canvas canvas, boolean drawBorder, Paint paint) {
        if (canvas == null) return;
        // During SIGN, unchecked boxes that belong to another signee are not drawn at all.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            if(!isCurrentSigneeTurn() && !isChecked()) {
                return;
            }
        }

        // A missing or stale local path is rebuilt from href through this element's page element,
        // or through its parent's when it has none. If neither exists, localLink is unchanged and
        // the file check below ends the draw.
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }
        if (!fileIsExists(localLink) && !fileIsExists(localLink)) {
            return;
        }

        float detsity = AnnotationDataMgr.getInstance().getDensity();

        // The save is matched by the restore at the end and undoes the translate and rotate below;
        // the early returns all come before it, so every save is balanced.
        canvas.save();
        float mScale = AnnotationDataMgr.getInstance().getScale();
        if (localLink != null) {
            Bitmap mBitmap = null;
            // A live cached bitmap is reused; otherwise the file is decoded on every draw.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                mBitmap = cachedBitmap;
            } else {
                mBitmap = BitmapFactory.decodeFile(localLink);
            }

            if (mBitmap != null) {
                Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap
                        .getHeight());
                Rect dst;
                // dst is placed relative to getCenterPt() because the canvas is moved to that
                // point before rotating, so rotation pivots there. With x 100, width 40 and a
                // center x of 120, the rectangle spans -20 to 20. mKeepRatio switches to the
                // mActual position and size.
                if (mKeepRatio) {
                    dst = new Rect((int) (mActualX - getCenterPt().x),
                            (int) (mActualY - getCenterPt().y),
                            (int) mActualWidth + (int) (mActualX - getCenterPt().x),
                            (int) mActualHeight + (int) (mActualY - getCenterPt().y));
                } else {
                    dst = new Rect((int) (x - getCenterPt().x),
                            (int) (y - getCenterPt().y),
                            (int) getWidth() + (int) (x - getCenterPt().x),
                            (int) getHeight() + (int) (y - getCenterPt().y));
                }
                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());
                if (drawBorder) {
                    // The selection frame sits 5 density units outside the image on every side.
                    RectF selectRact = new RectF(dst.left - detsity * 5, dst.top - detsity * 5,
                            dst.right + detsity * 5, dst.bottom + detsity * 5);

                    canvas.drawRect(selectRact.left, selectRact.top, selectRact.right, selectRact.bottom, paint);

                    if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                        // SIGN_NOW uses a wider frame scaled by the page scale: 30 units on the
                        // left, 25 on the right and 8 above and below. The sign points are always
                        // scattered inside it.
                        RectF rectF = new RectF(dst.left - mScale * 30, dst.top - mScale * 8, dst.right + mScale * 25, dst.bottom + mScale * 8);
                        // With a stroke paint and mDrawBorder set, the stroke frame and resize
                        // image are drawn; otherwise a green frame appears only when the box is
                        // checked.
                        if (getStrokePaint() != null && mDrawBorder) {
                            canvas.drawRoundRect(rectF, 9, 9, getStrokePaint());
                            drawSelectPoint(canvas, rectF);
                        } else {
                            if (isChecked()) {
                                canvas.drawRoundRect(rectF, 9, 9, getCheckedBorderPaint());
                            }
                        }
                        canvas.drawPoints(createSignPoints(rectF), this.getSignPointPaint());
                    } else {
                        if (getStrokePaint() != null && mDrawBorder) {
                            canvas.drawRoundRect(selectRact, 9, 9, getStrokePaint());
                        } else {
                            // Outside SIGN_NOW the green frame also needs the current signee's
                            // turn. Every other unselected case gets the faint shadow frame.
                            if (isChecked() && isCurrentSigneeTurn()) {
                                canvas.drawRoundRect(selectRact, 9, 9, getCheckedBorderPaint());
                            } else {
                                canvas.drawRoundRect(selectRact, 9, 9, getShadowPaint());
                            }
                        }
                    }
                }
                canvas.drawBitmap(mBitmap, src,
                        dst, mPaint);

                // The decoded bitmap replaces the cache only while caching is on; a bitmap taken
                // from the cache is already equal and is left as is.
                if (getCacheLargeResourceForRedraw() && cachedBitmap!=mBitmap) {
                    cachedBitmap = mBitmap;
                }

                // A freshly decoded bitmap that is not kept as cache is released right away
                if (cachedBitmap != mBitmap && mBitmap != null && !mBitmap.isRecycled())
                    mBitmap.recycle();
            }
        }
        canvas.restore();
    }

    @Override
    public boolean isLocalSigned() {
        return checked;
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        // Copying through setChecked, rather than the field, also updates the image link, href and
        // saved attribute to match the source. A source that is not a checkbox leaves checked
        // untouched.
        if (o instanceof SvgSignCheckboxElement) {
            SvgSignCheckboxElement el = (SvgSignCheckboxElement)o;
            this.setChecked(el.checked);
        }
    }

    @Override
    protected Paint getStrokePaint() {
        Paint p = super.getStrokePaint();
        return p;
    }

    @Override
    public void translate(float dx, float dy) {
        // The bounds check uses the nominal width and height moved by the offset. If a drawable
        // area is set and does not fully contain them, the whole move, including the nested
        // element's, is dropped.
        RectF signElementRect = new RectF(x+dx, y+dy, x+width+dx, y+height+dy);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(signElementRect)){
            return;
        }
        if (shouldDelegateToSignElement() && mSvgSignElement !=null){
            mSvgSignElement.translate(dx, dy);

        }

        super.translate(dx, dy);
    }

    @Override
    public void translate(float dx, float dy, boolean delete) {
        // With delete true the bounded translate above is used; otherwise the move is applied with
        // no drawable-area check.
        if (delete) {
            this.translate(dx, dy);
        } else {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(dx, dy);

            }
            super.translate(dx, dy);
        }
    }

    protected boolean shouldDelegateToSignElement() {
        return AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD || (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN && !isChecked());
    }

    /**
     * Resizes the element as a square, no smaller than the sign height limit.
     */
    @Override
    public void moveHandle(float newx, float newy){
        // The minimum side is SIGN_HEIGHT times the page scale.
        float limitHeight = SignDrawer.SIGN_HEIGHT*AnnotationDataMgr.getInstance().getScale();
        float top = this.y;
        float bottom = top+mActualHeight;
        // temp, the width implied by the horizontal drag, only decides where the handle's x goes.
        // The square's side comes from temp1, the height implied by the vertical drag, so the
        // bottom edge stays where it was.
        float temp =this.mActualWidth-mSelectedHandle.x+newx;
        float temp1 = mActualHeight+mSelectedHandle.y-newy;
        // For example, y 100 with actual height 60, dragged from 100 up to 90, gives temp1 70 and
        // y 90. With a limit of 80 instead, the top snaps to 160 - 80 = 80 and the side becomes
        // 80.
        if (temp<limitHeight){
            mSelectedHandle.x=(this.x+limitHeight);
        }else {
            mSelectedHandle.x=(newx);
        }
        if (temp1<limitHeight){
            this.y=(bottom-limitHeight);
            mSelectedHandle.y=(this.y);
            temp1=limitHeight;
        }else {
            this.y=(newy);
            mSelectedHandle.y=(this.y);
        }
        RectF rectF = new RectF(this.x, this.y, this.x+temp1, this.y+temp1);
        // If the square would leave the drawable area, y and the handle return to the old
        // top-right corner and no size changes.
        if(AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rectF)){
            mSelectedHandle.x=(this.x+this.mActualWidth);
            this.y = top;
            mSelectedHandle.y=this.y;
            return;
        }
        // Both the actual and nominal sizes take the same side, which keeps the field square. The
        // nested sign element is then given the same box and rebuilt.
        mActualWidth=temp1;
        mActualHeight=temp1;

        width=temp1;
        height=temp1;
        mSelectedHandle.x=(this.x+width);
        generatePath();
        if (shouldDelegateToSignElement() && mSvgSignElement !=null){
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
            mSvgSignElement.generatePath();
        }
    }

    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }
        List<PointF> handles = new ArrayList<>();

        // No handles are offered in the SIGN stage.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            return handles;
        }

        // The single handle sits 30 page-scale units right of the right edge, level with the top.
        handles.add(new PointF(x + width + 30 * AnnotationDataMgr.getInstance().getScale(), y));
        return handles;
    }

    protected void drawSelectPoint(Canvas canvas, RectF selectRect) {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            return;
        }

        // For each handle, the resize image is decoded from file and drawn centered on the frame's
        // top-right corner; the handle's own coordinates are not used for placement.
        List<PointF> hs = getHandles();
        if (hs != null) {
            for (PointF h : hs) {
                Bitmap resizeHandler = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getResizeHandlerPath());
                canvas.drawBitmap(resizeHandler, selectRect.right - resizeHandler.getWidth() / 2, selectRect.top - resizeHandler.getHeight() / 2, new Paint());
            }
        }
    }
}
