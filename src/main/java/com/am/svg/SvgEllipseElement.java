/*
 * Models an SVG ellipse as a center (cx, cy) and two radii (rx, ry), and keeps a cached Android
 * Path of the same oval for drawing. generatePath rebuilds that path from the four fields. draw
 * builds the path lazily on first use, while translate and moveHandle rebuild it after they change
 * the geometry. tagGenerate writes the ellipse tag and appends the style string from
 * svgAttributes. The four corner handles of the bounding box let a drag on one corner resize the
 * ellipse while the opposite corner stays in place.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgEllipseElement extends SvgElement {

    private float cx ;
    private float cy ;
    private float rx ;
    private float ry ;
    /**
     * Copies the shared element state through the superclass first, then the four geometry fields;
     * the cast throws ClassCastException when anElement is not an ellipse.
     */
    public void copyWithElement(SvgElement anElement)
    {
        super.copyWithElement(anElement);
        SvgEllipseElement aEllipsElement = (SvgEllipseElement)anElement;
        this.cx = aEllipsElement.cx;
        this.cy = aEllipsElement.cy;
        this.rx = aEllipsElement.rx;
        this.ry = aEllipsElement.ry;
    }
    public Object clone()throws CloneNotSupportedException {
        return super.clone();
    }
    public float getCx() {
        return cx;
    }

    public void setCx(final float aCx) {
        cx = aCx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(final float aCy) {
        cy = aCy;
    }

    public float getRx() {
        return rx;
    }

    public void setRx(final float aRx) {
        rx = aRx;
    }

    public float getRy() {
        return ry;
    }

    public void setRy(final float aRy) {
        ry = aRy;
    }

    @Override
    public Type getType() {
        return Type.svgEllipse;
    }

    @Override
    public String svgAttributes() {

        StringBuffer sb = new StringBuffer();
        // Colors are written as rgb() triples with their alpha dropped, and a missing color is
        // written as "none".
        String strokeRGB = "none";
        Integer slColor = getStrokeColor();
        if (slColor != null) {
            strokeRGB = String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(slColor),
                    Color.green(slColor),
                    Color.blue(slColor));
        }

        String fillRGB = "none";

        if (getFillColor() != null) {
            fillRGB =  String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(getFillColor()),
                    Color.green(getFillColor()),
                    Color.blue(getFillColor())
            );
        }

        // Stroke opacity is the alpha over 255, so alpha 128 prints 0.501961; the width is
        // truncated to an int (2.7 becomes 2) and the same integer fills stroke-miterlimit; any
        // cap other than ROUND is written as butt, and the join is always round.
        sb.append(String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;" +
                        "stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillRGB,
                strokeRGB,
                (getStrokeAlpha().intValue()*1.0)/255,
                (int)getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round":"butt",
                "round",
                (int)getStrokeWidth()
        ));
        return sb.toString();
    }

    @Override
    public String tagGenerate()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<ellipse ");
        // %.0f rounds to whole units, so a center x of 12.5 is written as 13.
        sb.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        sb.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
        sb.append(svgAttributes());
        sb.append(" />");
        return sb.toString();
    }

    @Override
    public void generatePath() {

        // Reuses an existing Path by rewinding it, which clears its contours but keeps its
        // allocated storage.
        if(null == this.path)
        {
            this.path = new Path();
        }
        else
        {
            this.path.rewind();
        }
        // The oval's box spans the center plus or minus each radius, e.g. cx 50 and rx 20 give
        // left 30 and right 70.
        RectF rect = new RectF() ;
        rect.top = this.getCy() - this.getRy();
        rect.bottom = this.getCy() + this.getRy();
        rect.left = this.getCx() - this.getRx();
        rect.right = this.getCx() + this.getRx();
        this.path.addOval(rect, Path.Direction.CCW);
        setPath(path);
    }

    @Override
    public void draw(final Canvas canvas) {

        if(!canDraw())
        {
            return;
        }

        if(null == this.path)
        {
            generatePath();
        }
        // Fill is painted before stroke so the outline sits on top; either paint may be null and
        // is then skipped.
        Paint fillPaint = createFillPaint();
        if (null != fillPaint)
        {
            canvas.drawPath(path, fillPaint);
        }
        Paint paint =  getStrokePaint();
        if ( null != paint)
        {
            canvas.drawPath(path, paint);
        }
    }
    /**
     * Scales about the origin rather than the center, so the center moves too: cx 10 with scale 2
     * becomes 20.
     */
    @Override
    public void scale(final float aScale) {
        super.scale(aScale);
        this.cx *= aScale;
        this.cy *= aScale;
        this.rx *= aScale;
        this.ry *= aScale;
    }

    /**
     * Moves only the center, leaving the radii unchanged, then rebuilds the path.
     */
    @Override
    public void translate(final float dx, final float dy) {
        cx += dx;
        cy += dy;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // Corners of the bounding box in the order top-left, bottom-left, bottom-right, top-right
        // (y grows downward); moveHandle matches mSelectedHandle against these corners with exact
        // float equality.
        final List<PointF> handles = new ArrayList<PointF>(4);
        handles.add(new PointF(cx - rx, cy - ry));
        handles.add(new PointF(cx - rx, cy + ry));
        handles.add(new PointF(cx + rx, cy + ry));
        handles.add(new PointF(cx + rx, cy - ry));
        return handles;
    }

    @Override
    public void moveHandle(final float x, final float y) {

        final float left = cx - rx;
        final float top = cy - ry;
        final float right = cx + rx;
        final float bottom = cy + ry;

        // The corner opposite to the selected handle stays fixed
        if (mSelectedHandle.x == left && mSelectedHandle.y == top) {
            // Example: with right 70 and bottom 80, dragging the top-left handle to (40, 50) gives
            // cx 55, cy 65, rx 15, ry 15.
            cx = (x + right) / 2f;
            cy = (y + bottom) / 2f;
            rx = Math.abs(x - right) / 2f;
            ry = Math.abs(y - bottom) / 2f;
            // The stored handle is moved to the recomputed corner so the next call still matches a
            // branch; Math.abs keeps the radii positive if the drag crosses the fixed corner.
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy - ry;
        } else if (mSelectedHandle.x == left && mSelectedHandle.y == bottom) {
            cx = (x + right) / 2f;
            cy = (y + top) / 2f;
            rx = Math.abs((x - right) / 2f);
            ry = Math.abs((y - top) / 2f);
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == right && mSelectedHandle.y == bottom) {
            cx = (x + left) / 2f;
            cy = (y + top) / 2f;
            rx = Math.abs((x - left) / 2f);
            ry = Math.abs((y - top) / 2f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == right && mSelectedHandle.y == top) {
            cx = (x + left) / 2f;
            cy = (y + bottom) / 2f;
            rx = Math.abs((x - left) / 2f);
            ry = Math.abs((y - bottom) / 2f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy - ry;
        }
        // When no corner matches, the geometry is unchanged and only the path is rebuilt.
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Ellipse;
    }
}
