/*
 * Draws and resizes a one-line text field for signing, and its look depends on the sign stage held
 * by the AnnotationDataMgr singleton. In ASSIGN_FIELD it hands drawing, bounds, handles and moves
 * to mSvgSignElement, which generateSvgSignElement builds lazily on first use. It does the same in
 * PREVIEW_SIGN or SIGN while the contents are empty or the text "null"; otherwise the inherited
 * textarea draws the text. SIGN_NOW adds a rounded frame widened to the left with a column of
 * dots, and SIGN shows the frame only to the field's own signee. moveHandle resizes through one
 * handle, keeping the aspect ratio and the drawable area.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;

import java.util.ArrayList;
import java.util.List;

public class SvgSignTextElement extends SVGTextareaElement {
    /**
     * Static and public, so every instance shares it, and a change also affects fields already
     * created; getStrokePaint copies it into the selection frame paint on each call.
     */
    @ColorInt
    public static int mSelectedStrokeColor = Color.parseColor("#5392FF");
    /**
     * Built once by syncSignElement and then reused, so its stroke width keeps the density seen on
     * first use.
     */
    private Paint mBorderPaint;

    /**
     * Defaults for every sign field: background corner radius 5, single-line text, vertically
     * centred, sans-serif font.
     */
    public SvgSignTextElement() {
        mBackgroundRound = 5;
        mSingleLine = true;
        setVerticalAlign("middle");
        setFontname("sans-serif");
    }

    /**
     * Returns the cached frame paint, whose stroke width is 2 * density * 0.5, so a density of 3
     * gives a 3px stroke.
     */
    private Paint syncSignElement() {
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(2 * AnnotationDataMgr.getInstance().getDensity() * 0.5f);
            mBorderPaint.setColor(Color.parseColor("#40AD75"));
        }
        return mBorderPaint;
    }

    /**
     * 构建占位元素虚线框
     */
    private float[] buildDotPoints(RectF rectF) {
        float dis = 15;
        float Y = (int)(rectF.bottom - rectF.top - 2 * 5);
        float X = 10;
        // Example: a 100px tall rect gives Y = 90 and len = 6, so 24 floats. Rows start at i = 0.
        // Each row is two points 15px apart at y = top + i * 15 + 10. Rects under 25px tall give
        // an empty array.
        int len = (int)Y / (int)dis;
        float[] pt = new float[len * 4];
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < 4; j++) {
                int index = j % 2;
                if (index == 0) {
                    // j / 2 is 0 for j = 0 and 1 for j = 2, so each row's two x values are left +
                    // (int)(10 * scale) and that plus 15; scale moves the inset, not the spacing.
                    pt[i * 4 + j] = (int)(X * AnnotationDataMgr.getInstance().getScale()) + j / 2 * dis + rectF.left;
                } else {
                    // The y values ignore scale: rows start 10px below the top and step 15px.
                    pt[i * 4 + j] = rectF.top + i * dis + 5 * 2;
                }
            }
        }
        return pt;
    }

    /**
     * The colour is set only in SIGN_NOW, so other stages keep the default Paint colour; the 10px
     * stroke sets the size of each point drawn by drawPoints.
     */
    private Paint createDotPaint() {
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            mPaint.setColor(Color.parseColor("#E1E5EB"));
        }
        mPaint.setStrokeWidth(5 * 2);
        return mPaint;
    }

    /**
     * True only in the SIGN stage, and only when the signee mapped to this element's unique id and
     * the current signee are both non-null and equal; any null gives false.
     */
    private boolean isCurrentSigneeTurn() {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            UserObject thisSignee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            UserObject currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();

            if (thisSignee != null && currentSignee != null && thisSignee.equals(currentSignee)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // The plain draw is the unselected case, so the stage frames below apply.
        draw(canvas, false);
    }

    /**
     * 占位元素绘制
     * @param canvas 画布
     * @param selected 是否选中
     */
    @Override
    public void draw(Canvas canvas, boolean selected) {
        // While delegating, this element draws nothing itself; the delegate is created here on
        // first need.
        if(shouldDelegateToSignElement()) {
            if(mSvgSignElement == null) {
                generateSvgSignElement();
            }
            // In SIGN, a placeholder belonging to another signee is not drawn at all.
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                if (!isCurrentSigneeTurn())
                    return;
            }
            mSvgSignElement.draw(canvas);
        } else {
            // The frame is skipped when selected because drawSelected draws its own frame first
            // and then calls this with selected true.
            if (!selected) {
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                    final float scale = AnnotationDataMgr.getInstance().getScale();
                    // Example: with scale 2 the frame starts 50px left of the bounds and 5px out
                    // on the other sides; the left margin holds the dot column.
                    final RectF rectF = new RectF(getBounds().left - (25 * scale), getBounds().top - 5, getBounds().right + 5, getBounds().bottom + 5);
                    canvas.drawRoundRect(rectF, 9, 9, syncSignElement());
                    canvas.drawPoints(buildDotPoints(rectF), createDotPaint());
                } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                    if (isCurrentSigneeTurn()) {
                        canvas.drawRoundRect(getBounds(), 9, 9, syncSignElement());
                    }
                }
            }
            // The text goes on last, over any frame or dots.
            super.draw(canvas, selected);
        }
    }

    /**
     * 画选中状态框
     * @param canvas 画布
     */
    @Override
    public void drawSelected(Canvas canvas) {
        // Selection follows the same delegation rule as draw, so the delegate draws its own
        // selection.
        if(shouldDelegateToSignElement()) {
            if(mSvgSignElement == null) {
                generateSvgSignElement();
            }
            mSvgSignElement.drawSelected(canvas);
        } else {
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                final float scale = AnnotationDataMgr.getInstance().getScale();
                final RectF rectF = new RectF(getBounds().left - (25 * scale),
                        getBounds().top - 5,
                        getBounds().right + 5,
                        getBounds().bottom + 5);
                // Uses the selection paint from getStrokePaint instead of the frame paint used
                // when unselected.
                canvas.drawRoundRect(rectF, 9, 9, getStrokePaint());
                canvas.drawPoints(buildDotPoints(rectF), createDotPaint());
                // Resize handles appear only in SIGN_NOW; other stages get a frame that is simply
                // 5px larger on each side.
                drawSelectPoint(canvas);
            } else {
                final RectF rectF = new RectF(getBounds().left - 5,
                        getBounds().top - 5,
                        getBounds().right + 5,
                        getBounds().bottom + 5);
                canvas.drawRoundRect(rectF, 9, 9, getStrokePaint());
            }
            // Draws the content with selected true, so draw adds no second frame.
            draw(canvas, true);
        }
    }

    @Override
    public RectF getBounds() {
        // Before the delegate exists, the bounds come from the superclass even while delegation is
        // due.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getBounds();
        }
        return super.getBounds();
    }

    @Override
    public void translate(float x, float y) {
        // The test uses this element's own position and size shifted by the offset; if the result
        // would leave the drawable area the move is dropped for both elements, and a null area
        // means no limit.
        RectF rc = new RectF(this.x + x, this.y + y, this.x + this.width + x, this.y + this.height + y);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null &&
                !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rc)) {
            return;
        }

        // The delegate moves by the same offset so both stay aligned.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.translate(x, y);
        }
        super.translate(x, y);
    }

    @Override
    public void translate(float x, float y, boolean bReset) {
        if (bReset) {
            // The shift goes through the checked translate above, while the other branch skips the
            // drawable-area test.
            translate(x, y);
        } else {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(x, y);
            }
            super.translate(x, y);
        }
    }

    /**
     * By precedence, ASSIGN_FIELD always delegates, PREVIEW_SIGN and SIGN delegate only while the
     * contents are empty or "null", and SIGN_NOW or any other stage never does.
     */
    protected boolean shouldDelegateToSignElement() {
        return AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD
                || (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN
                || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN)
                && (TextUtils.isEmpty(getContents()) || getContents().equals("null"));
    }

    @Override
    public int getElementType() {
        return 90;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    @Override
    public boolean isLocalSigned() {
        // Any non-empty contents count as signed here, including the text "null", which
        // shouldDelegateToSignElement treats as empty.
        return !TextUtils.isEmpty(contents);
    }

    /**
     * initPaint runs first so mTextPaint exists. The width only grows, to the text width plus 17:
     * text of 120px in a 100px field gives 137, and generatePath rebuilds the outline.
     */
    public void adjustSize() {
        initPaint();
        float width = mTextPaint.measureText(this.getContents()) + 17;
        if (width > this.getWidth()) {
            this.setWidth(width);
        } else {
            this.setWidth(getWidth());
        }
        generatePath();
    }

    /**
     * 初始化外边框画笔
     * @return 外边框画笔
     */
    @Override
    protected Paint getStrokePaint() {
        // The paint is created once, but width and colour are set again on each call.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(mSelectedStrokeColor);
        }

        if (this.isActive(getUniqueId())) {
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(mSelectedStrokeColor);
        } else {
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(mSelectedStrokeColor);
        }
        return mStrokePaint;
    }

    /**
     * The handle sits at (x + width, y) and the bottom edge y + height stays fixed; x never
     * changes here.
     */
    @Override
    public void moveHandle(float x, float y) {
        final float oldY = this.y;
        float aspectRatio = this.width / this.height;
        float rB = this.y + this.height;
        float rW = this.width - mSelectedHandle.x + x;
        // y + height stays fixed, so dragging the handle upward makes the element taller.
        float rH = this.height + mSelectedHandle.y - y;
        // The minimum size is the SignDrawer sign size times the current scale.
        float w = SignDrawer.SIGN_WIDTH * AnnotationDataMgr.getInstance().getScale();
        float h = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();
        // This only places the handle; the final width is derived from the height further down.
        if (rW < w) {
            mSelectedHandle.x = this.x + w;
        } else {
            mSelectedHandle.x = x;
        }

        // A height below the minimum is clamped, and y moves so that the bottom edge rB stays put.
        if (rH < h) {
            rH = h;
            this.y = rB - h;
            mSelectedHandle.y = this.y;
        } else {
            this.y = y;
            mSelectedHandle.y = y;
        }

        // The width follows the height through the old ratio. Example: 200 x 100 dragged up 20px
        // gives a height of 120 and a width of 240.
        rW = rH * aspectRatio;
        RectF rect = new RectF(this.x, this.y, this.x + rW, this.y + rH);
        // If the result leaves the drawable area, the handle and y are restored and width and height keep
        // their old values.
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null &&
                !AnnotationDataMgr.getInstance().getDrawableRectF().contains(rect)) {
            mSelectedHandle.x = this.x + this.width;
            this.y = oldY;
            mSelectedHandle.y = oldY;
        } else {
            float neww = rW;
            float newh = rH;
            // The weight scales with the width change, 240 / 200 = 1.2 in the example above.
            float scale = neww / this.width;
            float newWeight = getWeight() * scale;
            setWeight(newWeight);

            this.width = neww;
            this.height = newh;
            mSelectedHandle.x = this.x + neww;
            generatePath();

            // The delegate takes the new geometry so both elements keep the same box.
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.setX(this.x);
                mSvgSignElement.setY(this.y);
                mSvgSignElement.setWidth(this.width);
                mSvgSignElement.setHeight(this.height);
                mSvgSignElement.generatePath();
            }
        }
    }

    @Override
    public List<PointF> getHandles() {
        // While delegating, the delegate's handles are used even in SIGN.
        if(shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }

        List<PointF> list = new ArrayList<PointF>();
        // No handles in SIGN, so the field cannot be resized while it is being signed.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            return list;
        }
        // This is the single handle, at (x + width, y), that moveHandle drags.
        PointF bottomRight = new PointF(this.x + this.width, this.y);
        list.add(bottomRight);
        return list;
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // No handles appear in PREVIEW_SIGN. Each handle point gets the resize bitmap read from
        // getResizeHandlerPath, centred on the point.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            return;
        }
        final List<PointF> pts = getHandles();
        if (pts != null) {
            for (PointF point : pts) {
                final Bitmap handler = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getResizeHandlerPath());
                canvas.drawBitmap(handler, point.x - handler.getWidth() / 2, point.y - handler.getHeight() / 2, new Paint());
            }
        }
    }
}
