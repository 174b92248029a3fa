/*
 * Draws a placeholder box in place of a source element (signature, initials, text or date field)
 * while fields are assigned, previewed or signed. draw picks the look by sign stage. In SIGN it
 * paints a white bordered box with a tinted type icon and the contents as a blue label. In other
 * stages it fills the box with the field colour, adds a dot grid in ASSIGN_FIELD, and shows the
 * signee's picture or initials with a label and resize handle. Sizes come from the screen density
 * times a scale derived from the element height. Colours and the avatar depend on whether the
 * source element's id is active and on the decline state, both read from AnnotationDataMgr.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.core.R;
import com.belrazo.util.BitMapUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SvgSignElement extends SVGTextareaElement {

    /**
     * When false, getHandles returns an empty list, so the box shows and offers no resize handle.
     */
    private boolean resizable = true;

    /**
     * Offsets and the label size are in density-scaled pixels; draw multiplies each one by its
     * height-based scale before use.
     */
    private float startInset;
    private float iconInset;
    private float textInset;
    private float textSizeFactor;

    /**
     * The element this box stands in for: its type picks the icon, and its unique id picks the
     * colours and the signee.
     */
    private SvgElement sourceElement;
    /**
     * Set by SvgSignSignatureElement.moveHandle to its cumulative resize ratio.
     */
    private float resizeScale = 1.0f;

    /**
     * Each paint is created on first use and then reused across draws.
     */
    private Paint whitePaint;
    private Paint borderPaint;
    private Paint tintPaint;
    private Paint labelPaint;

    public SvgSignElement(SvgElement sourceElement) {
        this.sourceElement = sourceElement;
        // With density 2 the insets are 3.84, 8.56 and 10.48 px and the base label size is 6.24,
        // all before the draw scale is applied.
        startInset = AnnotationDataMgr.getInstance().getDensity() * 1.92f;
        iconInset = AnnotationDataMgr.getInstance().getDensity() * 4.28f;
        textInset = AnnotationDataMgr.getInstance().getDensity() * 5.24f;
        textSizeFactor = AnnotationDataMgr.getInstance().getDensity() * 3.12f;
        super.mAutoTruncate = true;
        setVerticalCenter(true);
    }

    /**
     * Builds the flat x,y array for drawPoints: yCount rows of two dots each, rows gridSpace
     * apart, starting 16% of the height below the top and filling 68% of it. Example: density 2,
     * scale 1 and height 60 give gridSpace 1.44, yCount (int)(40.8 / 1.44) = 28, and 112 floats.
     */
    private float[] createGridPoints(float scale) {
        float gridSpace = 0.72f * AnnotationDataMgr.getInstance().getDensity() * scale;
        RectF rect = this.getBounds();
        int yCount = (int) ((double) (rect.bottom - rect.top) * 0.68d / (double) gridSpace);//横线的个数
        float[] points = new float[yCount * 2 * 2];
        for (int j = 0; j < yCount; j++) {
            for (int i = 0; i < 4; i++) {
                // Even slots are x values: i / 2 is integer division, so i = 0 gives the start
                // column and i = 2 the column one gridSpace to its right; the inset is truncated
                // to whole pixels.
                if (i % 2 == 0) {
                    points[j * 2 * 2 + i] = rect.left + i / 2 * gridSpace + (int) (startInset * scale);
                } else
                    points[j * 2 * 2 + i] = rect.top + (j * gridSpace) + (int) ((double) (rect.bottom - rect.top) * 0.320d / 2d);
            }
        }

        return points;
    }

    /**
     * The dots use the assignee's handler colour while the source id is active, and otherwise the
     * handler colour stored for that field id; dot size is 0.96 per unit of scale.
     */
    private Paint createHandlePaint(float scaleHeight) {
        Paint handlerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (isActive(sourceElement.getUniqueId()))
            handlerPaint.setColor(AnnotationDataMgr.getInstance().getAssignee().getSignFieldHandlerColor());
        else
            handlerPaint.setColor(getFieldHandlerColor(sourceElement.getUniqueId()));
        handlerPaint.setStrokeWidth(0.96f * scaleHeight);
        return handlerPaint;
    }


    /**
     * Avatar lookup: the current assignee for an active field, otherwise the signee mapped to this
     * field id, and null if there is none. Anonymous users get an image from an empty source,
     * users with a 2x picture get that picture, and others get an image built from their initials,
     * each sized to 56% of the element height.
     */
    private Bitmap loadAssigneeBitmap(float scale) {
        UserObject assignee = null;
        if (isActive(sourceElement.getUniqueId())) {
            assignee = AnnotationDataMgr.getInstance().getAssignee();
        } else {
            assignee = AnnotationDataMgr.getInstance().getSignee(sourceElement.getUniqueId());
        }
        if (assignee == null)
            return null;

        Bitmap bitmap = null;
        if (assignee.isAnonymousUser()) {
            bitmap = BitMapUtils.getInstance().getBitmap("", getHeight() * 0.56f, scale, true, true);
        } else if (!TextUtils.isEmpty(assignee.getPicture2x())) {
            bitmap = BitMapUtils.getInstance().getBitmap(assignee.getPicture2x(), getHeight() * 0.56f, scale, true, false);
        } else {
            bitmap = BitMapUtils.getInstance().getBitmap(assignee.getInitials(), getHeight() * 0.56f, scale, false, false);
        }
        return bitmap;
    }

    private Paint getWhitePaint() {
        if (whitePaint == null) {
            whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            whitePaint.setAntiAlias(true);
            whitePaint.setStyle(Paint.Style.FILL);
        }
        return whitePaint;
    }

    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor("#1F2126"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Alpha 0x26 (38 of 255) makes the dark border faint; its width is one density unit.
            borderPaint.setAlpha(0x26);
            borderPaint.setStrokeWidth(1 * AnnotationDataMgr.getInstance().getDensity());
        }
        return borderPaint;
    }

    private Paint getTintPaint() {
        if (tintPaint == null) {
            tintPaint = new Paint();
            tintPaint.setAntiAlias(true);
            // SRC_IN keeps each icon's shape but replaces its colours with the blue, so every
            // field icon shows in the same tint.
            PorterDuffColorFilter mColorFilter = new PorterDuffColorFilter(Color.parseColor("#5392FF"), PorterDuff.Mode.SRC_IN);
            tintPaint.setColorFilter(mColorFilter);
        }
        return tintPaint;
    }

    private Paint getLabelPaint(float scale) {
        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setColor(Color.parseColor("#5392FF"));
            labelPaint.setAntiAlias(true);
        }
        // The size is reset on every call because the scale follows the element height, even
        // though the paint object itself is cached.
        labelPaint.setTextSize(textSizeFactor * scale);
        return labelPaint;
    }

    @Override
    protected Paint getStrokePaint() {
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        }
        // Recoloured on every call: blue for an active field and dark otherwise, with the same
        // width in both cases.
        if (isActive(sourceElement.getUniqueId())) {
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        } else {
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3.0f);
            mStrokePaint.setColor(Color.parseColor("#1F2126"));
        }
        return mStrokePaint;
    }

    @Override
    protected Paint getEditPaint() {
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setColor(AnnotationDataMgr.getInstance().getFieldColor());
        }
        if (AnnotationDataMgr.getInstance().isDeclined()) {//decline后field颜色显示为F0F2F5
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            // A result of -1 selects the global field colour instead.
            int ret = getFieldColor(sourceElement.getUniqueId());
            mEditPaint.setColor(ret != -1 ? ret : AnnotationDataMgr.getInstance().getFieldColor());
        }

        return mEditPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        final RectF bounds = getBounds();
        // The AnnotationDataMgr scale cancels out, leaving height / SIGN_HEIGHT: a box twice the
        // base sign height draws its insets and text twice as large.
        final float scale = AnnotationDataMgr.getInstance().getScale() * (height / (SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale()));
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            canvas.drawRoundRect(getBounds(), 9f, 9f, getWhitePaint());
            canvas.drawRoundRect(getBounds(), 9f, 9f, getBorderPaint());
            // Types 60, 70, 90 and 80 map to the signature, initials, text and date icons; any
            // other type leaves id at 0.
            int id = 0;
            if (sourceElement.getElementType() == 60) {
                id = R.drawable.field_signature_two;
            } else if (sourceElement.getElementType() == 70) {
                id = R.drawable.field_initials_two;
            } else if (sourceElement.getElementType() == 90) {
                id = R.drawable.field_text_two;
            } else if (sourceElement.getElementType() == 80) {
                id = R.drawable.field_date_two;
            }
            try {
                Bitmap bitmap;
                // The initials icon is drawn at 30% of the box height, and every other icon at
                // 48%.
                if (sourceElement.getElementType() == 70) {
                    bitmap = BitMapUtils.getInstance().getItemBitMap(id, getHeight() * 0.30f);
                } else {
                    bitmap = BitMapUtils.getInstance().getItemBitMap(id, getHeight() * 0.48f);
                }
                if (bitmap != null) {
                    // The icon sits at the icon inset and is centred vertically. The label starts
                    // after the icon width plus the text inset, and its baseline is shifted by
                    // half of ascent plus descent so the glyphs centre on the middle line.
                    canvas.drawBitmap(bitmap, bounds.left + iconInset * scale, bounds.top + (bounds.bottom - bounds.top - bitmap.getHeight()) / 2f, getTintPaint());
                    canvas.drawText(getContents(), bounds.left + bitmap.getWidth() + textInset * scale, bounds.top + (bounds.bottom - bounds.top) / (float) 2 - (getLabelPaint(scale).ascent() + getLabelPaint(scale).descent()) / (float) 2, getLabelPaint(scale));
                }
            } catch (Exception e) {
                Log.e("SvgSignElement", "bitmap is wrong");
            }

        } else {
            // Every stage other than SIGN fills the box with the edit paint; the dot grid is added
            // only in ASSIGN_FIELD.
            canvas.drawRoundRect(getBounds(), 9f, 9f, getEditPaint());
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                float[] mGridPts = createGridPoints(scale);
                canvas.drawPoints(mGridPts, createHandlePaint(scale));
            }
            Bitmap bitmap = loadAssigneeBitmap(scale);
            // With no avatar, neither the label nor the resize handle is drawn.
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, bounds.left + iconInset * scale, bounds.top + (bounds.bottom - bounds.top - bitmap.getHeight()) / 2f, new Paint());
                Paint paint = new Paint();
                // On a declined document the label is grey instead of white.
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    paint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    paint.setColor(Color.WHITE);
                }
                paint.setAntiAlias(true);
                paint.setTextSize(textSizeFactor * scale);
                canvas.drawText(getContents(), bounds.left + textInset * scale + bitmap.getWidth(), bounds.top + (bounds.bottom - bounds.top) / (float) 2 - (paint.ascent() + paint.descent()) / (float) 2, paint);
                drawSelectPoint(canvas);
            }
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        draw(canvas);
        // In ASSIGN_FIELD a selected box looks the same as an unselected one; other stages add the
        // stroke outline over the same rounded rect.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            return;
        }
        final Paint strokePaint = getStrokePaint();
        canvas.drawRoundRect(getBounds(), 9f, 9f, strokePaint);
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            return;
        }
        List<PointF> pointFs = getHandles();
        if (pointFs != null) {
            for (PointF pt : pointFs) {
                // The handle image is decoded from its file path again for each handle on every
                // draw.
                Bitmap handler = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getResizeHandlerPath());
                canvas.drawBitmap(handler, pt.x - (handler.getWidth() / 2), pt.y - (handler.getHeight() / 2), new Paint());
            }
        }
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> lst = new ArrayList<PointF>();
        if (!resizable) {
            return lst;
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            return lst;
        }
        // A single handle at the top-right corner; there is none while signing or when resizing is
        // turned off.
        lst.add(new PointF(x + width, y));
        return lst;
    }

    @Override
    public void moveHandle(float focusX, float focusY) {
        // The resize depends on which corner the selected handle sits on: that corner follows the
        // focus point and the opposite corner stays fixed. Example: the top-right handle at (x +
        // width, y) dragged by (+10, -5) makes width 10 larger and height 5 larger, and moves y up
        // by 5. The match uses exact float equality, so a handle on no corner changes only its own
        // position.
        if (mSelectedHandle.x == x && mSelectedHandle.y == y) {
            width = width + mSelectedHandle.x - focusX;
            height = height + mSelectedHandle.y - focusY;
            x = focusX;
            y = focusY;
        } else if (mSelectedHandle.x == x && mSelectedHandle.y == y + height) {
            width = width + mSelectedHandle.x - focusX;
            height = height - mSelectedHandle.y + focusY;
            x = focusX;
        } else if (mSelectedHandle.x == x + width && mSelectedHandle.y == y) {
            width = width - mSelectedHandle.x + focusX;
            height = height + mSelectedHandle.y - focusY;
            y = focusY;
        } else if (mSelectedHandle.x == x + width && mSelectedHandle.y == y + height) {
            width = width - mSelectedHandle.x + focusX;
            height = height - mSelectedHandle.y + focusY;
        }

        // The path is rebuilt from the new geometry, and the handle moves to the focus point so
        // the next drag step is measured from here.
        generatePath();
        mSelectedHandle.x = focusX;
        mSelectedHandle.y = focusY;
    }

    @Override
    public void setWidth(float width) {
        super.setWidth(width);
    }

    @Override
    public void setHeight(float height) {
        super.setHeight(height);
    }

    @Override
    public void setContents(String contents) {
        super.setContents(contents);
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public float getResizeScale() {
        return resizeScale;
    }

    public void setResizeScale(float resizeScale) {
        this.resizeScale = resizeScale;
    }

    @Override
    public RectF getBounds() {
        // The path is built lazily if it does not exist yet.
        if (path == null) {
            generatePath();
        }
        final RectF rect = new RectF();
        if (path != null) {
            //aspect ratio
            if (sourceElement.getElementType() == 100
                    && width == height && width != 0 && height != 0) {
                if (sourceElement.getOtherAttributes() != null
                        && sourceElement.getOtherAttributes().containsKey("aspect_ratio")) {
                    width *= Float.parseFloat(sourceElement.getOtherAttributes().get("aspect_ratio"));
                } else {
                    width *= 3;
                }
                path.rewind();
                path.addRect(x, y, x + width, y + height, Path.Direction.CCW);
                setPath(path);
            }
            path.computeBounds(rect, true);
        }
        // With a stroke colour set, the rect grows by the stroke width on every side.
        if (getStrokeColor() != null) {
            rect.inset(-strokeWidth, -strokeWidth);
        }
        return rect;
    }

}
