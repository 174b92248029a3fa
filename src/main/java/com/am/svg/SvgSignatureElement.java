/*
 * Draws a signature image from a local file, rotated about its centre, with frames that depend on
 * the AnnotationDataMgr sign stage. On each draw it resolves localLink from a page element's
 * resource path for href when needed, and decodes the bitmap anew. It then draws any selection
 * fill and border, an optional done border, and the SIGN_NOW dot column, with the image last, and
 * recycles the bitmap. resetSize fits the box to the image's aspect ratio.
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

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.List;

public class SvgSignatureElement extends SvgImageElement {

    /**
     * Built once by updateCenterPt and reused for the done border.
     */
    private Paint mDoneBorderPaint;
    /**
     * The done border is drawn only while this is true; it is protected, so subclasses and the
     * package can set it.
     */
    protected boolean mDrawDoneBorder = false;

    /**
     * Returns the cached done-border paint with a stroke of 2 * density * 0.5.
     */
    private Paint updateCenterPt() {
        if (mDoneBorderPaint == null) {
            mDoneBorderPaint = new Paint();
            mDoneBorderPaint.setAntiAlias(true);
            mDoneBorderPaint.setStyle(Paint.Style.STROKE);
            mDoneBorderPaint.setStrokeWidth(2 * AnnotationDataMgr.getInstance().getDensity() * 0.5f);
            mDoneBorderPaint.setColor(Color.parseColor("#40AD75"));
        }
        return mDoneBorderPaint;
    }

    /**
     * Example: a 100px tall rect gives Y = 80 and len = 5, so 20 floats, with rows 15px apart
     * starting 20px below the top; rects under 35px tall give an empty array.
     */
    private float[] buildDotPoints(RectF rectF, float scale) {
        float dis = 15;
        float Y = (int)(rectF.bottom - rectF.top - 4 * 5);
        float X = 10;
        int len = (int)Y / (int)dis;
        float[] pt = new float[len * 4];
        for (int i = 0; i < len; i++){
            for (int j = 0; j < 4; j++){
                int index = j%2;
                if (index == 0){
                    pt[i*4 + j] = (int)(X * scale) + j/2 * dis + rectF.left;
                }else{
                    pt[i*4 + j] = rectF.top + i * dis + 5 * 4;
                }
            }
        }
        return pt;
    }

    private Paint createDotPaint(float scale) {
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(Color.parseColor("#E1E5EB"));
        mPaint.setStrokeWidth(5 * 2);
        return mPaint;
    }


    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Signature;
    }

    @Override
    protected Paint getOutboxPaint() {
        // The outer box uses the same paint as the background.
        return getBackgroundPaint();
    }

    @Override
    public int getElementType() {
        return 30;
    }

    /**
     * 适配虚线框
     */
    public void resetSize() {
        // inJustDecodeBounds reads only the image size into outWidth and outHeight, without
        // decoding pixels.
        final BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getLocalLink(), ops);

        final int h = ops.outHeight; // 原始图片的高,宽度
        final int w = ops.outWidth;


        final float rw = getWidth();
        final float rh = getHeight();

        float newH = rh;
        float newW = rw;

        // The longer side of the box is kept. A 200 x 100 box with a 400 x 300 image keeps the
        // width 200 and sets the height to 150.
        if (rw > rh) {
            newH = newW * ((float) h / w);
        } else {
            newW = newH * ((float) w / h);
        }

        setWidth(newW);
        setHeight(newH);
    }

    /**
     * 画签名图片
     *
     * @param canvas 画布
     * @param selected 是否被选中
     * @param paint 画笔
     */
    @Override
    public void draw(Canvas canvas, boolean selected, Paint paint) {
        if (canvas == null)
            return;

        // The path comes from this element's page element first, then from the parent's.
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null)
                localLink = getPageElement().getResourcePath(href);
            else if (getParent() != null && getParent().getPageElement() != null)
                localLink = getParent().getPageElement().getResourcePath(href);
        }

        if (!fileIsExists(localLink) && !fileIsExists(localLink)) {
            return;
        }

        // Paired with restore below so the translate and rotate do not leak into later drawing.
        canvas.save();

        Bitmap bitmap = null;
        if (localLink != null) {
            bitmap = BitmapFactory.decodeFile(localLink);
        }

        if (bitmap != null) {
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect target;
            // The target box is set relative to the centre point because the canvas is moved to
            // that point next; mKeepRatio switches to the mActual* geometry.
            if (mKeepRatio == true) {
                target = new Rect((int)(mActualX - getCenterPt().x), (int)(mActualY - getCenterPt().y),
                        (int)mActualWidth + (int)(mActualX - getCenterPt().x), (int)mActualHeight + (int)(mActualY - getCenterPt().y));
            } else {
                target = new Rect((int)(x - getCenterPt().x), (int)(y - getCenterPt().y), (int)getWidth() + (int)(x - getCenterPt().x), (int)getHeight() + (int)(y - getCenterPt().y));
            }

            canvas.translate(getCenterPt().x, getCenterPt().y);
            canvas.rotate(getRotation());

            // In SIGN_NOW the frame reaches 50px left, unscaled, to hold the dot column.
            final RectF select = new RectF(target.left - 50, target.top - 5, target.right + 5, target.bottom + 5);
            // Selection fills the frame with the given paint, then strokes a border only when
            // mDrawBorder is set.
            if (selected == true) {
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                    canvas.drawRect(select.left,
                            select.top,
                            select.right,
                            select.bottom,
                            paint);
                } else {
                    canvas.drawRect(target.left - 5,
                            target.top - 5,
                            target.right + 5,
                            target.bottom + 5,
                            paint);
                }
                if (getStrokePaint() != null && mDrawBorder)
                    if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                        canvas.drawRoundRect(select, 3, 3, getStrokePaint());
                    } else {
                        canvas.drawRoundRect(new RectF(target.left - 5,
                                target.top - 5,
                                target.right + 5,
                                target.bottom + 5), 3, 3, getStrokePaint());
                    }
            }
            if (updateCenterPt() != null && mDrawDoneBorder == true) {
                if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                    canvas.drawRoundRect(select, 3, 3, updateCenterPt());
                } else {
                    canvas.drawRoundRect(new RectF(target), 3, 3, updateCenterPt());
                }
            }
            // The dots show in SIGN_NOW whether or not the image is selected, and come before the
            // bitmap so the image covers them.
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                canvas.drawPoints(buildDotPoints(select, AnnotationDataMgr.getInstance().getScale()), createDotPaint(AnnotationDataMgr.getInstance().getScale()));
            }
            // The image is drawn last, over the fill, and recycled at once because each draw
            // decodes a fresh copy.
            canvas.drawBitmap(bitmap, src, target, mPaint);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        canvas.restore();
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // No handles appear in PREVIEW_SIGN; each handle point gets the resize bitmap centred on
        // it.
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
