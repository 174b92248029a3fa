/*
 * Represents a straight SVG line from (x1, y1) to (x2, y2) and writes it as a <line> tag with an
 * inline style attribute. It builds a single-segment path that draw strokes with the base class
 * stroke paint. Its two endpoints are exposed as handles, and moveHandle finds which endpoint the
 * selected handle currently sits on and moves that endpoint. Every geometry change rebuilds the
 * path immediately.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgLineElement extends SvgElement {
    private float x1, y1, x2, y2;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement element) {
        // The cast throws ClassCastException for elements that are not lines; base fields are
        // copied before the endpoints.
        super.copyWithElement(element);
        SvgLineElement other = (SvgLineElement) element;
        this.x1 = other.x1;
        this.x2 = other.x2;
        this.y1 = other.y1;
        this.y2 = other.y2;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.svgLine;
    }

    @Override
    public String svgAttributes() {
        StringBuffer sb = new StringBuffer();

        // Colors are written as rgb without alpha, and a null color gives none; stroke-opacity is
        // alpha/255 printed with six decimals, so an alpha of 128 gives 0.501961.
        String strokeColorStr = "none";
        Integer strokeColor = getStrokeColor();
        if (strokeColor != null) {
            int strokeColor_r = Color.red(strokeColor);
            int strokeColor_g = Color.green(strokeColor);
            int strokeColor_b = Color.blue(strokeColor);
            strokeColorStr = String.format(Locale.US, "rgb(%d,%d,%d)", strokeColor_r, strokeColor_g,
                    strokeColor_b);
        }

        String fillColorStr = "none";
        if (getFillColor() != null) {
            int fillColor_r = Color.red(getFillColor());
            int fillColor_g = Color.green(getFillColor());
            int fillColor_b = Color.blue(getFillColor());
            fillColorStr = String.format(Locale.US, "rgb(%d,%d,%d)", fillColor_r, fillColor_g,
                    fillColor_b);
        }

        String format = "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"";
        sb.append(String.format(
                Locale.US,
                format,
                fillColorStr,
                strokeColorStr,
                getStrokeAlpha() * 1.0 / 0xff,
                (int) getStrokeWidth(),
                (getStrokeCap() == Paint.Cap.ROUND) ? "round" : (getStrokeCap() == Paint.Cap.SQUARE) ? "square" : "butt",
                "round",
                (int) getStrokeWidth()));

        return sb.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer sb = new StringBuffer();

        // open tag
        sb.append("<line ");

        // Coordinates are rounded to whole numbers, for example 10.6 is written as 11.
        sb.append(String.format(Locale.US, "x1=\"%.0f\" y1=\"%.0f\" ", x1, y1));
        sb.append(String.format(Locale.US, "x2=\"%.0f\" y2=\"%.0f\" ", x2, y2));

        // svg attributes
        sb.append(svgAttributes());

        // close tag
        sb.append(" />");

        return sb.toString();
    }

    @Override
    public void generatePath() {
        // An existing path is rewound and reused instead of being reallocated.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.moveTo(getX1(), getY1());
        path.lineTo(getX2(), getY2());

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        // Skips drawing when canDraw is false or no stroke paint is available; a missing path is
        // built on first draw.
        if (!canDraw()) {
            return;
        }
        if (path == null) {
            generatePath();
        }
        Paint paint = getStrokePaint();
        if (paint == null) {
            return;
        }

        canvas.drawPath(path, paint);
    }

    @Override
    public void scale(float ratio) {
        // Base scaling runs first, then the endpoints are scaled about the origin.
        super.scale(ratio);
        x1 *= ratio;
        y1 *= ratio;
        x2 *= ratio;
        y2 *= ratio;
        generatePath();
    }

    @Override
    public void translate(float dx, float dy) {
        // Unlike scale, the base class translate is not called.
        x1 += dx;
        y1 += dy;
        x2 += dx;
        y2 += dy;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // Returns new points, start at index 0 and end at index 1, so changing them does not move
        // the line.
        List<PointF> handles = new ArrayList<PointF>();
        handles.add(new PointF(x1, y1));
        handles.add(new PointF(x2, y2));
        return handles;
    }
    @Override
    public void moveHandle(float x, float y) {
        Log.d("SvgLineElement", "currentHandle: " + mSelectedHandle);
        Log.d("SvgLineElement", "current x1 = " + x1 + ", y1 = " + y1 + ", x2 = " + x2 + ", y2 = " + y2);
        Log.d("SvgLineElement", "moveHandle() called with: toX = [" + x + "], toY = [" + y + "]");
       // Matches by exact float equality; on a zero-length line the start point wins, and if
       // neither endpoint matches only the handle moves.
       if (mSelectedHandle.x == x1 && mSelectedHandle.y == y1) {
            x1 = x;
            y1 = y;
        } else if (mSelectedHandle.x == x2 && mSelectedHandle.y == y2) {
            x2 = x;
            y2 = y;
        }
        generatePath();
        // The handle follows the drag so the next call matches the endpoint that was just moved.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + " isHidden: " + isHidden() + " Line: [" + x1 + ", " + y1 + "] -> [" + x2 + ", " + y2 +"]";
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Line;
    }
}
