/*
 * Groups child elements and applies one rotation and one uniform scale to them, both about the
 * center of the children's combined bounds. Drawing saves the canvas, applies that transform
 * through applayDrawMatrix, draws each child with its hidden flag temporarily cleared, then
 * restores the canvas. tagGenerate writes a g tag whose transform attribute encodes the same
 * rotation and scale about that center, followed by every child's tag. tagGenerate and getBounds
 * both recompute centerPt from the children's union, while translate shifts it along with every
 * child. Resource and audio queries walk the children.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SvgGroupElement extends SvgElement {

    /**
     * Rotation in degrees, applied clockwise on the y-down canvas and written as an SVG rotate
     * angle.
     */
    private float rotation = 0.f;
    protected PointF centerPt = new PointF();
    /**
     * Uniform scale factor; 1 leaves the children at their own size.
     */
    private float scale = 1.f;

    private View view = null;

    public void copyWithElement(SvgElement anElement)
    {
        // Null or non-group sources are ignored. centerPt is copied into a new PointF so the two
        // groups do not share one point, while view is shared by reference.
        if (null == anElement || ! (anElement instanceof SvgGroupElement))
        {
            return;
        }
        super.copyWithElement(anElement);
        SvgGroupElement aGroupElement = (SvgGroupElement)anElement;
        this.rotation = aGroupElement.rotation;
        this.centerPt = new PointF(aGroupElement.centerPt.x, aGroupElement.centerPt.y);
        this.scale = aGroupElement.scale;
        this.view = aGroupElement.view;
    }

    public Type getType() {
        return Type.svgGroup;
    }

    public void setRotation(float aRotation){
        this.rotation = aRotation;
    }

    public float getRotation()
    {
        return this.rotation;
    }

    public void setCenterPt(PointF aPoint)
    {
        // Stores the caller's point object itself, so getBounds later overwrites that same
        // object's coordinates.
        this.centerPt = aPoint;
    }

    public PointF getCenterPt()
    {
        return this.centerPt;
    }

    public void setScale(float aScale)
    {
        this.scale = aScale;
    }

    public float getScale()
    {
        return this.scale;
    }

    public RectF originalRectBeforeTranslate()
    {
        // RectF.union ignores empty rectangles and replaces an empty receiver outright, so the
        // starting (0,0,0,0) does not pull the union toward the origin. With no usable children,
        // the result stays (0,0,0,0).
        RectF aRect = new RectF();
        List<SvgElement>childElements = getChildrens();
        for(SvgElement element: childElements) {
            try {
                // Audio children are left out of the union, and any child whose getBounds throws
                // is skipped.
                if (element instanceof SvgAudioElement)
                {
                    continue;
                }
                aRect.union(element.getBounds());
            }
            catch (Exception ex)
            {
                continue;
            }
        }
        return aRect;
    }

    public Bitmap generateImageWithNoRotation() {
        return null;
    }

    public void translate(final float dx, final float dy) {
        // The center is replaced with a new point rather than mutated, then each child is shifted
        // by the same delta.
        this.centerPt = new PointF(this.centerPt.x + dx, this.centerPt.y + dy);

        List<SvgElement> childElements = getChildrens();
        for(SvgElement element : childElements)
        {
            element.translate(dx,dy);
        }
    }

    protected void applayDrawMatrix(Canvas canvas) {

        // The canvas calls pre-concatenate, so a child point is moved to put the center at the
        // origin, rotated, scaled, then moved back. Example: center (100, 50), scale 2, no
        // rotation maps (110, 50) to (120, 50).
        RectF aRect = originalRectBeforeTranslate();
        PointF aPoint = new PointF(aRect.centerX(), aRect.centerY());

        canvas.translate(aPoint.x, aPoint.y);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        canvas.translate(-aPoint.x, -aPoint.y);
    }

    public RectF getBoundingRect() {
        return getBounds();
    }

    public boolean hasResource()
    {
        ArrayList<String> srcs = new ArrayList<String>();
        ArrayList<String> dests = new ArrayList<String>();
        // Reports true when any child contributed a source, which getResources only allows for
        // children that also report a destination.
        this.getResources(srcs,dests);
        if (srcs.size() > 0)
        {
            return true;
        }
        return false;
    }
    public boolean getResources(ArrayList<String> srcs, ArrayList<String> dests) {
        // Returns false for null lists or no children. Otherwise each child's sources and
        // destinations are appended together, but only when that child reports at least one
        // destination. The result is true when dests is non-empty, which includes entries the
        // caller passed in.
        if ( null == srcs || null ==dests)
        {
            return false;
        }
        List<SvgElement> childElements = getChildrens();
        if (null == childElements || childElements.size() == 0)
        {
            return false;
        }
        Iterator<SvgElement> it = childElements.iterator();
        while(it.hasNext())
        {
            SvgElement element = it.next();
            ArrayList<String> aSrcs = new ArrayList<String>();
            ArrayList<String> aDests = new ArrayList<String>();
            element.getResources(aSrcs,aDests);
            if (aDests.size() > 0)
            {
                srcs.addAll(aSrcs);
                dests.addAll(aDests);
            }
        }
        if (dests.size() > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public String otherSVGAttributeString()
    {
        // The transform entry is removed from the stored map itself, not just from the output.
        // Values are HTML-escaped, a null value prints as "null", and only the first pair gets a
        // leading space.
        if (null == this.otherAttributes ||  this.otherAttributes.size() == 0)
        {
            return "";
        }
        // The transform attribute is generated separately in tagGenerate
        this.otherAttributes.remove("transform");
        if (this.otherAttributes.size() == 0)
        {
            return "";
        }
        Boolean isFirst = true;
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : this.otherAttributes.entrySet())
        {
            Object key = entry.getKey();
            String val = entry.getValue() == null ? null : TextUtils.htmlEncode(entry.getValue());
            if (isFirst)
            {
                isFirst = false;
                sb.append(String.format(Locale.US, " %s=\"%s\" ",key, val));
                continue;
            }
            sb.append(String.format(Locale.US, "%s=\"%s\" ",key, val));
        }
        return sb.toString();
    }

    @Override
    public String tagGenerate()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<g ");
        String others = otherSVGAttributeString();
        if(others.length() > 0)
        {
            sb.append(others);
        }
        // The center is recomputed from the children's union before writing, so tagGenerate also
        // updates the stored centerPt.
        RectF aRect = originalRectBeforeTranslate();
        this.setCenterPt(new PointF(aRect.centerX(), aRect.centerY()));

        // SVG applies these right to left: scale, then translate by c(1-s), then rotate about c.
        // This scales about the center. Example: center (100, 50) and scale 2 give translate(-100,
        // -50), mapping (110, 50) to (120, 50), the same as the canvas transform.
        sb.append(String.format(Locale.US, " transform=\"" +
                "rotate(%.3f, %.3f, %.3f) "+
                "translate(%.3f, %.3f) "+
                "scale(%.3f)" +
                "\"",
                this.getRotation(),
                this.getCenterPt().x,
                this.getCenterPt().y,
                this.getCenterPt().x*(1.0 - this.getScale()),
                this.getCenterPt().y*(1.0 - this.getScale()),
                this.getScale()));
        if (getId() != null && getId().length() > 0) {
            sb.append(" id=\"");
            sb.append(getId());
            sb.append("\" ");
        }
        sb.append(">");


        // Child tags are concatenated in list order, and null or empty tags are skipped.
        List<SvgElement> childrens = this.getChildrens();
        if (null != childrens && childrens.size() > 0)
        {
            Iterator<SvgElement> it = childrens.iterator();
            while (it.hasNext())
            {
                SvgElement childElement = it.next();
                String childTag = childElement.tagGenerate();
                if (null != childTag && childTag.length() !=0 )
                {
                    sb.append(childTag);
                }
            }

        }
        sb.append(" </g>");
        return sb.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    protected void draw(Canvas canvas, boolean useSelectedImageDraw) {

        // save and restore bracket the group transform so it does not leak into later drawing on
        // the same canvas.
        if (!canDraw()) {
            return;
        }
        canvas.save();
        applayDrawMatrix(canvas);

        List<SvgElement> childrenElement = getChildrens();

        Iterator<SvgElement> elementIterator = childrenElement.iterator();
        while (elementIterator.hasNext())
        {
            SvgElement element = elementIterator.next();
            // Hidden is forced off while drawing so hidden children still render inside the group,
            // then each child's own flag is put back.
            boolean oldHidden = element.isHidden();
            element.setHidden(false);
            // In selected mode, image children are cast to SvgImageElement and drawn with
            // drawSelected and their background paint.
            if (element.getShapeDrawStyle() == ShapeDrawStyle.Image && useSelectedImageDraw)
            {
                SvgImageElement imgElement = (SvgImageElement) element;
                imgElement.drawSelected(canvas, element.getBackgroundPaint());
            }
            else
            {
                element.draw(canvas);
            }
            element.setHidden(oldHidden);
        }
        canvas.restore();
    }
    /**
     * Stops at the first direct SvgAudioElement child; nested groups are not searched.
     */
    public Boolean hasAudioObject() {

        List<SvgElement> childrenElement = getChildrens();
        Iterator<SvgElement> elementIterator = childrenElement.iterator();
        while (elementIterator.hasNext())
        {
            SvgElement element = elementIterator.next();
            if (element instanceof SvgAudioElement)
            {
                return true;
            }
        }

        return false;
    }

    public void startAnimation() {
    }

    public void stopAnimation() {

    }

    @Override
    public RectF getBounds() {

        // Only the width and height of the mapped rectangle are kept, so the matrix's translation
        // has no effect on the result. The box is recentered on the union center, which is also
        // written into centerPt. Example: a 100x50 union centered at (100, 50) with rotation 90
        // and scale 2 maps to 100x200, giving bounds (50, -50, 150, 150).
        RectF aRect =  originalRectBeforeTranslate();

        RectF canvasTransFormRect = new RectF();

        Matrix canvasTransformMatrix = new Matrix();
        canvasTransformMatrix.postRotate(this.rotation);

        this.centerPt.x = aRect.centerX();
        this.centerPt.y = aRect.centerY();

        canvasTransformMatrix.postTranslate(this.centerPt.x, this.centerPt.y);
        canvasTransformMatrix.postScale(scale,scale);

        canvasTransformMatrix.mapRect(canvasTransFormRect, aRect);

        float widthHalf = canvasTransFormRect.width()/2;
        float heightHalf = canvasTransFormRect.height()/2;

        RectF boundRect = new RectF(centerPt.x - widthHalf, centerPt.y-heightHalf, centerPt.x + widthHalf, centerPt.y + heightHalf);
        return boundRect;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    public SvgAudioBubbleElement toAudioBubble()
    {
        // Builds a new bubble element and fills it from this group through the bubble's
        // copyWithElement.
        SvgAudioBubbleElement aBubble = new SvgAudioBubbleElement();
        aBubble.copyWithElement(this);
        return aBubble;
    }
}
