/*
 * Holds an axis-aligned rectangle with optional rounded corners and turns it into two outputs. One
 * is an SVG rect tag with an inline style built from the inherited stroke and fill settings. The
 * other is an Android Path used for on-screen drawing. Both outputs clamp the corner radius the
 * same way, from rx alone. translate and moveHandle rebuild the path at once, while draw builds it
 * only when none exists yet, and the editing handles are the four corners.
 */
package com.am.svg;

import android.annotation.SuppressLint;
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

@SuppressLint("DefaultLocale")
public class SvgRectElement extends SvgElement{
    private float rectX;
    private float rectY;
    private float rectWidth;
    private float rectHeight;
    private float cornerRadiusX;        //Radius of rounded corners
    private float cornerRadiusY;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        // The cast is unchecked, so any other element type throws ClassCastException here; the
        // base class has already copied the shared fields.
        SvgRectElement re = (SvgRectElement) o;
        this.rectX = re.rectX;
        this.rectY = re.rectY;
        this.rectWidth = re.rectWidth;
        this.rectHeight = re.rectHeight;
        this.cornerRadiusX = re.cornerRadiusX;
        this.cornerRadiusY = re.cornerRadiusY;
    }

    public float getX() {
        return rectX;
    }

    public void setX(float rectX) {
        this.rectX = rectX;
    }

    public float getY() {
        return rectY;
    }

    public void setY(float rectY) {
        this.rectY = rectY;
    }

    public float getWidth() {
        return rectWidth;
    }

    public void setWidth(float rectWidth) {
        this.rectWidth = rectWidth;
    }

    public float getHeight() {
        return rectHeight;
    }

    public void setHeight(float rectHeight) {
        this.rectHeight = rectHeight;
    }

    public float getRx() {
        return cornerRadiusX;
    }

    public void setRx(float cornerRadiusX) {
        this.cornerRadiusX = cornerRadiusX;
    }

    public float getRy() {
        return cornerRadiusY;
    }

    public void setRy(float cornerRadiusY) {
        this.cornerRadiusY = cornerRadiusY;
    }

    @Override
    public Type getType(){
        return Type.svgRect;
    }

    @Override
    public String svgAttributes() {
        StringBuffer sb = new StringBuffer();

        // Colors become rgb() triples with the alpha channel dropped, and a null color is written
        // as none; stroke transparency is carried separately as stroke-opacity.
        String strokestyle = "none";
        if (getStrokeColor()!=null){
            int red = Color.red(getStrokeColor());
            int greed = Color.green(getStrokeColor());
            int blue = Color.blue(getStrokeColor());
            strokestyle =String.format(Locale.US,"rgb(%d,%d,%d)",red,greed,blue);

        }

        String fillstyle = "none";
        if (getFillColor()!=null){
            int red = Color.red(getFillColor());
            int greed = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillstyle =String.format(Locale.US,"rgb(%d,%d,%d)",red,greed,blue);
        }

        // Opacity is alpha/255 printed with %f, so alpha 128 gives 0.501961; Locale.US keeps a dot
        // as the decimal separator. Width and miter limit are both the stroke width truncated to
        // an int, the line join is always round, and any cap other than ROUND is written as butt.
        String fmt="style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"";
        sb.append(String.format(Locale.US,fmt,
                (fillstyle),
                (strokestyle),
                (getStrokeAlpha()*1.0)/255,
                (int)getStrokeWidth(),
                getStrokeCap()==Paint.Cap.ROUND ?"round":"butt",
                "round",
                (int)getStrokeWidth()));


        return sb.toString();
    }

    /**
     * Builds the SVG rect tag for this element.
     */
    @Override
    public String tagGenerate(){
        RectF rect = new RectF();
        rect.top=getY();
        rect.bottom=getY()+getHeight();
        rect.left=getX();
        rect.right=getX()+getWidth();
        // The radius is capped at half the shorter side minus one and floored at zero. Width 100,
        // height 40 and rx 30 give min(30, 19) = 19, while a height of 1 gives -0.5 and so 0; the
        // clamped rx fills both rx and ry.
        float rectMin = Math.min(rect.height(),rect.width());
        float rx = getRx();
        rx=Math.min(getRx(),rectMin/2-1);
        if (rx<=0) rx=0;
        String res;
        // The branch is chosen from the raw radii, not the clamped value, so a nonzero rx or ry
        // always writes both radius attributes, possibly as 0.
        if (cornerRadiusX==0 && cornerRadiusY==0){
            res = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int)rectX,(int)rectY,(int)rectWidth,(int)rectHeight,svgAttributes());
        }else {
            //<rect x="50" y="20" rx="20" ry="20" width="150" height="150"/>
            res = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int)rectX,(int)rectY,(int)rx,(int)rx,(int)rectWidth,(int)rectHeight,svgAttributes());
        }

        return res;
    }

    @Override
    public void generatePath() {
        // The existing Path is reused and cleared with rewind rather than replaced on each
        // rebuild.
        if (this.path==null){
            this.path=new Path();
        }else {
            this.path.rewind();
        }
        RectF rect = new RectF();
        rect.top=getY();
        rect.bottom=getY()+getHeight();
        rect.left=getX();
        rect.right=getX()+getWidth();
        float rectMin = Math.min(rect.height(),rect.width());
        float rx = getRx();
        rx=Math.min(getRx(),rectMin/2-1);
        if (rx<=0) rx=0;
        // This is the same clamp as in tagGenerate, so the drawn corners match the exported tag.
        this.path.addRoundRect(rect,rx,rx, Path.Direction.CW);

        setPath(this.path);
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is built lazily on first draw. The fill, when there is one, goes under the
        // stroke.
        if (!canDraw()) return;
        if (path==null){
            generatePath();
        }
        Paint fillPaint = createFillPaint();
        if (fillPaint!=null){
            canvas.drawPath(path,fillPaint);
        }
        if (getStrokePaint()!=null){
            canvas.drawPath(path,getStrokePaint());
        }
    }

    @Override
    public void scale(float normal) {
        // Position, size and both radii scale by one factor, so a factor of 2 turns a 10x5
        // rectangle at (1,1) into 20x10 at (2,2).
        super.scale(normal);
        rectX*=normal;
        rectY*=normal;
        cornerRadiusX*=normal;
        cornerRadiusY*=normal;
        rectWidth*=normal;
        rectHeight*=normal;
    }

    @Override
    public void translate(float dx, float dy) {
        rectX+=dx;
        rectY+=dy;
        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // The order is top-left, bottom-left, top-right, bottom-right, and moveHandle recognises
        // the dragged corner by comparing mSelectedHandle with these same expressions.
        List<PointF> handles = new ArrayList<>();
        handles.add(new PointF(rectX, rectY));
        handles.add(new PointF(rectX, rectY + rectHeight));
        handles.add(new PointF(rectX + rectWidth, rectY));
        handles.add(new PointF(rectX + rectWidth, rectY + rectHeight));
        return handles;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The corner is matched by exact float equality. If none matches, the size is left alone,
        // but the path is still rebuilt and the handle still moves to (x, y).
        if(mSelectedHandle.x == rectX && mSelectedHandle.y == rectY){//left-top
            // The left and top edges follow the pointer while the right and bottom stay put: x 10
            // with width 50, dragged to x 4, gives width 56 and rectX 4.
            rectWidth += mSelectedHandle.x - x;
            rectHeight += mSelectedHandle.y - y;
            rectX = x;
            rectY = y;
        } else if(mSelectedHandle.x == rectX && mSelectedHandle.y == rectY + rectHeight){//left-bottom
            rectWidth += mSelectedHandle.x - x;
            rectHeight = rectHeight - mSelectedHandle.y + y;
            rectX = x;
        } else if(mSelectedHandle.x == rectX + rectWidth && mSelectedHandle.y == rectY){//right-top
            rectWidth = rectWidth - mSelectedHandle.x + x;
            rectHeight += mSelectedHandle.y - y;
            rectY = y;
        } else if(mSelectedHandle.x == rectX + rectWidth && mSelectedHandle.y == rectY + rectHeight){//right-bottom
            rectWidth = rectWidth - mSelectedHandle.x + x;
            rectHeight = rectHeight - mSelectedHandle.y + y;
        }

        generatePath();

        // Recording the new point keeps the handle equal to the moved corner, so the next drag
        // event matches the same branch.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Rect;
    }
}
