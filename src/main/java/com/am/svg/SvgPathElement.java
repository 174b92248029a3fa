/*
 * Holds a vector path as an ordered list of segments and turns it into three things: an Android
 * Path for drawing, an SVG path element string for export, and edited geometry from drag, move and
 * scale gestures. The segment list is the source of truth. The cached Path (the inherited path
 * field) is rebuilt from it by generatePath, and draw builds it only when it is still null. Every
 * editing method moves segment coordinates in place, so any caller that changes segments some
 * other way must call generatePath before drawing. Cloning copies each segment so that copies can
 * be edited independently.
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Path element whose geometry is a list of move, line, cubic, quadratic, arc and close segments.
 * Every String.format call in the class passes Locale.US, so numbers always use a dot as the
 * decimal separator whatever the device locale is.
 */
@SuppressLint("DefaultLocale")
public class SvgPathElement extends SvgElement{

    /**
     * Ordered segments; their order defines the drawing order and the SVG path data order. Callers
     * get this live list from getSegments and can add to it or mutate its entries directly.
     */
    protected List<SvgPathSeg> segments;
    /**
     * When true, generatePath closes the last contour after all segments are added, even without
     * an explicit close segment.
     */
    private boolean closed;

    public SvgPathElement () {
        // A copy-on-write list lets code iterate over the segments while another caller appends,
        // because iteration works on a snapshot.
        segments = new CopyOnWriteArrayList<SvgPathSeg>();
        closed = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // super.clone() is shallow, so at this point the copy still shares the segment list and
        // segment objects with the original. Translating the copy would move the original too.
        SvgPathElement clonedObj = (SvgPathElement) super.clone();
        if(clonedObj != null){
            try {
                // Replaces the shared list with freshly built segments. A failure is only printed,
                // and the partly copied clone is still returned.
                clonedObj.copyWithElement(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return clonedObj;

    }

    @Override
    public void copyWithElement(SvgElement mySvgElement){

        super.copyWithElement(mySvgElement);
        // Throws ClassCastException if the source is not a path element. The source must carry the
        // segment fields read below.
        SvgPathElement myElement = (SvgPathElement) mySvgElement;

        // The copied segments go into a plain ArrayList that replaces this element's list, so
        // later changes on either side don't affect the other.
        List<SvgPathSeg> segmentClones = new ArrayList<SvgPathSeg>();
        for (SvgPathSeg seg: myElement.segments){

            SvgPathSeg cloneSeg = null;
            // Each case rebuilds a new segment of the same kind from the source's getters, giving
            // a deep copy of the coordinates, control points and arc parameters.
            switch (seg.getType()) {
                case moveTo:
                    SvgPathSegMoveTo segMoveTo = (SvgPathSegMoveTo) seg;
                    cloneSeg = new SvgPathSegMoveTo(segMoveTo.getX(), segMoveTo.getY());
                    break;
                case lineTo:
                    SvgPathSegLineTo segLineTo = (SvgPathSegLineTo) seg;
                    cloneSeg = new SvgPathSegLineTo(segLineTo.getX(), segLineTo.getY());
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic segCurveToCubic = (SvgPathSegCurveToCubic) seg;
                    cloneSeg = new SvgPathSegCurveToCubic(segCurveToCubic.getX(), segCurveToCubic.getY(),
                            segCurveToCubic.getX1(), segCurveToCubic.getY1(),
                            segCurveToCubic.getX2(), segCurveToCubic.getY2());
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic segCurveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                    cloneSeg = new SvgPathSegCurveToQuadratic(segCurveToQuadratic.getX(), segCurveToQuadratic.getY(),
                            segCurveToQuadratic.getX1(), segCurveToQuadratic.getY1());
                    break;
                case arcTo:
                    SvgPathSegArcTo segArcTo = (SvgPathSegArcTo) seg;
                    cloneSeg = new SvgPathSegArcTo(segArcTo.getX(), segArcTo.getY(), segArcTo.getRx(), segArcTo.getRy(), segArcTo.getXAxisRotation(), segArcTo.isLargeArcFlag(), segArcTo.isSweepFlag());
                    break;
                case close:
                    cloneSeg = new SvgPathSegClose();
                    break;
                // Segment types not listed here produce no copy and are left out of the cloned
                // path.
                default:
                    break;

            }
            if (cloneSeg != null){
                segmentClones.add(cloneSeg);
            }
        }
        segments = segmentClones;

        // Only segments and the closed flag are copied here; everything else comes from
        // super.copyWithElement.
        closed = myElement.closed;
    }


    /**
     * Builds the contents of an SVG "d" attribute by concatenating one command per segment. A
     * segment's own toSvgString wins when it is non-null; otherwise a command is formatted here
     * with coordinates rounded to whole numbers by %.0f. For example, a moveTo at (10.4, 20.6)
     * becomes "M10,21 ". An empty list yields an empty string.
     */
    public static String svgPathToSVGString(List<SvgPathSeg> segments) {
        // StringBuffer is synchronized, but the buffer is local, so only its append-and-toString
        // behaviour matters here.
        StringBuffer pathBuffer = new StringBuffer();
        for (int segIdx = 0; segIdx < segments.size(); segIdx ++){

            SvgPathSeg seg = segments.get(segIdx);
            String sSVGString = seg.toSvgString();
            SvgPathSeg.Type type = seg.getType();
            if (type == SvgPathSeg.Type.moveTo){
                SvgPathSegMoveTo segMoveTo = (SvgPathSegMoveTo) seg;
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    pathBuffer.append(String.format(Locale.US,"M%.0f,%.0f ",segMoveTo.getX(),segMoveTo.getY()));
                }

            }else if (type == SvgPathSeg.Type.lineTo){
                // SVG path data must begin with a moveto, so a path whose first segment draws
                // something is prefixed with "M0,0 ". The same rule repeats for each drawing type
                // below.
                if (segIdx == 0){
                    pathBuffer.append("M0,0 ");
                }
                SvgPathSegLineTo segLineTo = (SvgPathSegLineTo) seg;
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    pathBuffer.append(String.format(Locale.US,"L%.0f,%.0f ",segLineTo.getX(),segLineTo.getY()));
                }

            }else if (type == SvgPathSeg.Type.curveToCubic){
                if (segIdx == 0){
                    pathBuffer.append("M0,0 ");
                }

                SvgPathSegCurveToCubic segCurveToCubic = (SvgPathSegCurveToCubic) seg;
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    // The argument order is the two control points first and then the end point,
                    // which is the operand order of the SVG C command, e.g. "C1,2,3,4,5,6 ".
                    pathBuffer.append(String.format(Locale.US,"C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ",
                            segCurveToCubic.getX1(),segCurveToCubic.getY1(),
                            segCurveToCubic.getX2(),segCurveToCubic.getY2(),
                            segCurveToCubic.getX(),segCurveToCubic.getY()));
                }

            }else if (type == SvgPathSeg.Type.curveToQuadratic){
                if (segIdx == 0){
                    pathBuffer.append("M0,0 ");
                }

                SvgPathSegCurveToQuadratic segCurveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    // The SVG Q command takes the single control point before the end point.
                    pathBuffer.append(String.format(Locale.US,"Q%.0f,%.0f,%.0f,%.0f ",
                            segCurveToQuadratic.getX1(),segCurveToQuadratic.getY1(),
                            segCurveToQuadratic.getX(),segCurveToQuadratic.getY()));
                }

            }else if (type == SvgPathSeg.Type.arcTo){
                if (segIdx == 0){
                    pathBuffer.append("M0,0 ");
                }
                // arcs are written as a straight line to the end point
                SvgPathSegArcTo segArcTo = (SvgPathSegArcTo) seg;
                // Only the end point is used; the radii, rotation and flags of the arc are not
                // written in this fallback.
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    pathBuffer.append(String.format(Locale.US,"L%.0f,%.0f ",
                            segArcTo.getX(),segArcTo.getY()));
                }

            }else if (type == SvgPathSeg.Type.close){
                if (segIdx == 0){
                    // No trailing space before the close command, so a path that starts with close
                    // becomes "M0,0Z".
                    pathBuffer.append("M0,0");
                }
                if (sSVGString != null){
                    pathBuffer.append(sSVGString);
                }else {
                    pathBuffer.append("Z");
                }

            }
        }

        return pathBuffer.toString();
    }


    /**
     * Returns the live list, not a copy. Changes made through it are not drawn until generatePath
     * runs.
     */
    public List<SvgPathSeg> getSegments() {
        return segments;
    }

    /**
     * Replaces the list reference without rebuilding the Path, so the drawn shape keeps the old
     * geometry until generatePath is called.
     */
    public void setSegments(List<SvgPathSeg> segments) {
        this.segments = segments;
    }

    public void addSegment(SvgPathSeg segment){
        segments.add(segment);
    }

    /**
     * Returns null for an empty path rather than throwing.
     */
    public SvgPathSeg getLastSegment(){
        int count = segments.size();
        if (count > 0){
            return segments.get(count-1);
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }


    @Override
    public boolean containsPoint(PointF point) {
        // A null point is treated as a miss.
        if (point == null){
            return false;
        }

        // Both branches test the element's bounding rectangle, so any point inside the box counts
        // as a hit even when it lies away from the drawn line.
        if (path == null){
            return this.getBounds().contains(point.x, point.y);
        }else{
            return this.getBounds().contains(point.x, point.y);
        }
    }

    @Override
    public Type getType() {
        return Type.svgPath;
    }


    /**
     * Builds the inline style attribute. A missing stroke or fill colour is written as "none", and
     * the colour channels drop their alpha. Stroke alpha goes into stroke-opacity instead, scaled
     * from 0–255 to 0–1; an alpha of 128 becomes 128/255 and prints as 0.501961 with %f.
     */
    @Override
    public String svgAttributes() {
        StringBuffer attributesBuff = new StringBuffer();
        String sStokeColor = "none";
        Integer myStrokeColor = this.getStrokeColor();
        if (myStrokeColor != null){
            int r = Color.red(myStrokeColor);
            int g = Color.green(myStrokeColor);
            int b = Color.blue(myStrokeColor);
            sStokeColor = String.format(Locale.US,"rgb(%d,%d,%d)", r,g,b);
        }

        String sFillColor = "none";
        if (this.getFillColor() != null){
            int R = Color.red(this.getFillColor());
            int G = Color.green(this.getFillColor());
            int B = Color.blue(this.getFillColor());
            sFillColor = String.format(Locale.US,"rgb(%d,%d,%d)", R,G,B);
        }

        // fill, stroke, opacity, width, linecap, linejoin and miterlimit
        attributesBuff.append(
                String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                        sFillColor,
                        sStokeColor,
                        this.getStrokeAlpha().intValue() * 1.0 /255.0,
                        (int)this.getStrokeWidth(),
                        (this.getStrokeCap() == Paint.Cap.ROUND) ? "round" : "butt",
                        "round",
                        (int)this.getStrokeWidth()));

        return attributesBuff.toString();
    }

    /**
     * Produces a self-closing path tag, e.g. <path d="M0,0 L10,10 " style="..." />. The d value
     * comes from svgPathToSVGString and the style from svgAttributes.
     */
    @Override
    public String tagGenerate() {
        StringBuffer tagBuffer = new StringBuffer();
        tagBuffer.append("<path ");
        tagBuffer.append("d=\"");
        tagBuffer.append(svgPathToSVGString(segments));
        tagBuffer.append("\" ");
        tagBuffer.append(svgAttributes());

        tagBuffer.append(" />");
        return tagBuffer.toString();
    }

    @Override
    public void generatePath(){
        // Reuses the existing Path object where there is one. rewind clears its contours so the
        // segments below are not added on top of the old shape.
        if (path == null){
            path = new Path();
        }else{
            path.rewind();
        }
        List<SvgPathSeg> mySegments = this.getSegments();
        // The special case matches only a two-segment path of exactly a moveTo followed by a
        // lineTo.
        if (this.getSegments().size() == 2) {
            SvgPathSeg firstSeg = this.getSegments().get(0);
            SvgPathSeg nextSeg = this.getSegments().get(1);

            // a zero-length line gets a one pixel offset so that it stays visible
            if (firstSeg.getType() == SvgPathSeg.Type.moveTo
                    && nextSeg.getType() == SvgPathSeg.Type.lineTo) {
                SvgPathSegMoveTo firstMove = (SvgPathSegMoveTo) firstSeg;
                SvgPathSegLineTo secondMove = (SvgPathSegLineTo) nextSeg;
                // For a tap where both points are (50,50), the path runs from (50,50) to (51,51).
                // This keeps a visible dot instead of a zero-length line that the stroke may not
                // render.
                if (firstMove.getX() == secondMove.getX()
                        && firstMove.getY() == secondMove.getY()) {
                    path.moveTo(firstMove.getX(), firstMove.getY());
                    path.lineTo(secondMove.getX()+1, secondMove.getY()+1);
                    // The Path stored here is the same object that is closed on the next lines, so
                    // closing after setPath still affects what is drawn.
                    this.setPath(path);
                    if (this.isClosed()){
                        path.close();
                    }
                    return ;
                }
            }
        }

        // Translates each segment into the matching Path call in list order. A moveTo starts a new
        // contour, and later drawing calls continue from the last end point.
        for (SvgPathSeg seg: mySegments) {
            SvgPathSeg.Type type = seg.getType();
            if (type == SvgPathSeg.Type.moveTo){
                SvgPathSegMoveTo segMoveTo = (SvgPathSegMoveTo) seg;
                path.moveTo(segMoveTo.getX(), segMoveTo.getY());
            }else if (type == SvgPathSeg.Type.lineTo){
                SvgPathSegLineTo segLineTo = (SvgPathSegLineTo) seg;
                path.lineTo(segLineTo.getX(), segLineTo.getY());
            }else if (type == SvgPathSeg.Type.curveToCubic){
                SvgPathSegCurveToCubic segCurveToCubic = (SvgPathSegCurveToCubic) seg;
                path.cubicTo(segCurveToCubic.getX1(), segCurveToCubic.getY1(),
                        segCurveToCubic.getX2(), segCurveToCubic.getY2(),
                        segCurveToCubic.getX(), segCurveToCubic.getY() );
            }else if (type == SvgPathSeg.Type.curveToQuadratic){
                SvgPathSegCurveToQuadratic segCurveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                path.quadTo(segCurveToQuadratic.getX1(), segCurveToQuadratic.getY1(),
                        segCurveToQuadratic.getX(), segCurveToQuadratic.getY());
            }else if (type == SvgPathSeg.Type.arcTo){
                // arcs are drawn as a straight line to the end point
                SvgPathSegArcTo segArcTo = (SvgPathSegArcTo) seg;
                path.lineTo(segArcTo.getX(), segArcTo.getY());

            }else if (type == SvgPathSeg.Type.close){

                // An explicit close segment ends the current contour at this point, and segments
                // after it start from the contour's first point.
                path.close();
            }
        }
        // The closed flag closes only the final contour, which also happens when no close segment
        // exists in the list.
        if (this.isClosed()){
            path.close();
        }
        this.setPath(path);
    }

    @Override
    public void draw(Canvas canvas){
        // canDraw lets the base class veto drawing; when it returns false neither fill nor stroke
        // is painted.
        if (!this.canDraw()) {
            return;
        }

        // The Path is built lazily on first draw only. Later edits to segments that skip
        // generatePath are not reflected here.
        if (path == null) {
            this.generatePath();
        }

        if (null != path) {

            // Fill is painted before stroke, so the stroke lies on top of the filled area. Either
            // paint may be null, and a null paint skips that pass.
            Paint fillPaint = this.createFillPaint();

            // save/restore wraps the two draws so that any canvas state changed while drawing does
            // not leak to elements drawn later.
            canvas.save();
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }
            Paint strokePaint = getStrokePaint();
            if(strokePaint != null){
                canvas.drawPath(path, strokePaint);
            }

            canvas.restore();
        }
    }

    /**
     * Moves every stored point, including curve control points, by the same (dx, dy) and then
     * rebuilds the Path. For arcs only the end point moves, because radii and flags are not
     * positions. Close segments carry no coordinates and are skipped by default.
     */
    @Override
    public void translate(float dx, float dy) {
        for (SvgPathSeg seg: this.getSegments()) {
            switch (seg.getType()){
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    moveTo.setX(moveTo.getX() + dx);
                    moveTo.setY(moveTo.getY() + dy);
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    lineTo.setX(lineTo.getX() + dx);
                    lineTo.setY(lineTo.getY() + dy);
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                    curveToCubic.setX(curveToCubic.getX() + dx);
                    curveToCubic.setY(curveToCubic.getY() + dy);
                    curveToCubic.setX1(curveToCubic.getX1() + dx);
                    curveToCubic.setY1(curveToCubic.getY1() + dy);
                    curveToCubic.setX2(curveToCubic.getX2() + dx);
                    curveToCubic.setY2(curveToCubic.getY2() + dy);
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                    curveToQuadratic.setX(curveToQuadratic.getX() + dx);
                    curveToQuadratic.setY(curveToQuadratic.getY() + dy);
                    curveToQuadratic.setX1(curveToQuadratic.getX1() + dx);
                    curveToQuadratic.setY1(curveToQuadratic.getY1() + dy);
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    arcTo.setX(arcTo.getX() + dx);
                    arcTo.setY(arcTo.getY() + dy);
                    break;
                default:
                    break;
            }
        }
        this.generatePath();
    }

    /**
     * Scales every point about the origin (0,0), not about the element's bounds. A point at
     * (100,40) with sx 1.5 becomes (150,60), so the shape also shifts unless it sits at the
     * origin. super.scale runs first, and the Path is rebuilt at the end.
     */
    @Override
    public void scale(float sx) {
        super.scale(sx);
        for (SvgPathSeg seg: this.getSegments()) {
            switch (seg.getType()){
                case moveTo:
                    SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                    moveTo.setX(moveTo.getX() * sx);
                    moveTo.setY(moveTo.getY() * sx);
                    break;
                case lineTo:
                    SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                    lineTo.setX(lineTo.getX() * sx);
                    lineTo.setY(lineTo.getY() * sx);
                    break;
                case curveToCubic:
                    SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                    curveToCubic.setX(curveToCubic.getX() * sx);
                    curveToCubic.setY(curveToCubic.getY() * sx);
                    curveToCubic.setX1(curveToCubic.getX1() * sx);
                    curveToCubic.setY1(curveToCubic.getY1() * sx);
                    curveToCubic.setX2(curveToCubic.getX2() * sx);
                    curveToCubic.setY2(curveToCubic.getY2() * sx);
                    break;
                case curveToQuadratic:
                    SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                    curveToQuadratic.setX(curveToQuadratic.getX() * sx);
                    curveToQuadratic.setY(curveToQuadratic.getY() * sx);
                    curveToQuadratic.setX1(curveToQuadratic.getX1() * sx);
                    curveToQuadratic.setY1(curveToQuadratic.getY1() * sx);
                    break;
                case arcTo:
                    SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                    // Only the arc's end point is scaled; its radii keep their values.
                    arcTo.setX(arcTo.getX() * sx);
                    arcTo.setY(arcTo.getY() * sx);
                    break;
                default:
                    break;
            }
        }
        this.generatePath();
    }

    @Override
    public void dragAdjustByOffset(RectF rect, float x, float y, PageSVGElement.DetailTouchPhase phase) {

        // Dragging inside the box moves the whole shape by the full offset.
        if (phase == PageSVGElement.DetailTouchPhase.TouchInsideHandle){
            this.translate(x, y);
        }else if (phase == PageSVGElement.DetailTouchPhase.TouchUpperLeftHandle
                ||phase == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle
                ||phase == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle
                ) {

            // For the middle-left handle the vertical offset is doubled, and for the upper-middle
            // handle the horizontal offset is doubled, before the weights are applied.
            if (phase == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle){
                y *= 2;
            }
            if (phase == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle){
                x *= 2;
            }

            // Stops the drag when shrinking would leave the box 2 units or less wide or high. For
            // example, a width of 10 with x = 9 leaves 1 and returns. An offset that grows the box
            // (x and y both 0 or less) still passes even when the box is already that small.
            if (rect.width() - x <= 2 || rect.height() - y <= 2){
                if (x > 0 || y > 0){
                    return;
                }
            }

                for (SvgPathSeg seg: segments) {
                    switch (seg.getType()){
                        case moveTo:
                            SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                            // The horizontal weight is 1 at rect.left and 0 at rect.right. With
                            // left 0, width 100 and x = 10, a point at 0 moves by +10, one at 50
                            // by +5 and one at 100 stays put. The vertical weight works the same
                            // way from top to bottom.
                            float widthRatioM = (rect.width() - (moveTo.getX() - rect.left)) / rect.width();
                            float heightRatioM = (rect.height() - (moveTo.getY() - rect.top)) / rect.height();
                            moveTo.setX(moveTo.getX() + x * widthRatioM);
                            moveTo.setY(moveTo.getY() + y * heightRatioM);

                            break;
                        case lineTo:
                            SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                            float widthRatioL = (rect.width() - (lineTo.getX() - rect.left)) / rect.width();
                            float heightRatioL = (rect.height() - (lineTo.getY() - rect.top)) / rect.height();
                            lineTo.setX(lineTo.getX() + x * widthRatioL);
                            lineTo.setY(lineTo.getY() + y * heightRatioL);

                            break;
                        case curveToCubic:
                            SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                            float widthRatioC = (rect.width() - (curveToCubic.getX() - rect.left)) / rect.width();
                            float heightRatioC = (rect.height() - (curveToCubic.getY() - rect.top)) / rect.height();
                            curveToCubic.setX(curveToCubic.getX() + x * widthRatioC);
                            curveToCubic.setY(curveToCubic.getY() + y * heightRatioC);

                            // Each cubic control point gets its own weight from its own position,
                            // so the curve's shape stretches along with its end points.
                            float widthRatioC1 = (rect.width() - (curveToCubic.getX1() - rect.left)) / rect.width();
                            float heightRatioC1 = (rect.height() - (curveToCubic.getY1() - rect.top)) / rect.height();
                            curveToCubic.setX1(curveToCubic.getX1() + x * widthRatioC1);
                            curveToCubic.setY1(curveToCubic.getY1() + y * heightRatioC1);

                            float widthRatioC2 = (rect.width() - (curveToCubic.getX2() - rect.left)) / rect.width();
                            float heightRatioC2 = (rect.height() - (curveToCubic.getY2() - rect.top)) / rect.height();
                            curveToCubic.setX2(curveToCubic.getX2() + x * widthRatioC2);
                            curveToCubic.setY2(curveToCubic.getY2() + y * heightRatioC2);

                            break;
                        case curveToQuadratic:

                            SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                            // For a quadratic only the end point is reweighted; the control point
                            // (x1, y1) keeps its position.
                            float widthRatioQ = (rect.width() - (curveToQuadratic.getX() - rect.left)) / rect.width();
                            float heightRatioQ = (rect.height() - (curveToQuadratic.getY() - rect.top)) / rect.height();
                            curveToQuadratic.setX(curveToQuadratic.getX() + x * widthRatioQ);
                            curveToQuadratic.setY(curveToQuadratic.getY() + y * heightRatioQ);

                            break;
                        case arcTo:
                            SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                            // Only the arc's end point is moved. Its radii stay as they are.
                            float widthRatioA = (rect.width() - (arcTo.getX() - rect.left)) / rect.width();
                            float heightRatioA = (rect.height() - (arcTo.getY() - rect.top)) / rect.height();
                            arcTo.setX(arcTo.getX() + x * widthRatioA);
                            arcTo.setY(arcTo.getY() + y * heightRatioA);

                            break;
                        default:
                            break;
                    }
                }
        }else if(  phase == PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle
                || phase == PageSVGElement.DetailTouchPhase.TouchUpperRightHandle
                ){

            // For the middle-right handle the vertical offset is doubled before weighting.
            if (phase == PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle){
                y *= 2;
            }

            // For right-side handles the box shrinks when x is negative, so the 2-unit guard
            // returns for x < 0 or y > 0 once the resulting width or height would be 2 or less.
            if (rect.width() + x <= 2 || rect.height() - y <= 2){
                if (x < 0 || y > 0) {
                    return;
                }
            }

                for (SvgPathSeg seg: segments) {
                    switch (seg.getType()){
                        case moveTo:
                            SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                            // The horizontal weight here is 0 at rect.left and 1 at rect.right, so
                            // the right edge follows the drag and the left edge stays. The
                            // vertical weight still anchors the bottom edge, as for the upper
                            // handles.
                            float widthRatioM = (moveTo.getX() - rect.left) / rect.width();
                            float heightRatioM = (rect.height() - (moveTo.getY() - rect.top)) / rect.height();
                            moveTo.setX(moveTo.getX() + x * widthRatioM);
                            moveTo.setY(moveTo.getY() + y * heightRatioM);

                            break;
                        case lineTo:
                            SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                            float widthRatioL = (lineTo.getX() - rect.left) / rect.width();
                            float heightRatioL = (rect.height() - (lineTo.getY() - rect.top)) / rect.height();
                            lineTo.setX(lineTo.getX() + x * widthRatioL);
                            lineTo.setY(lineTo.getY() + y * heightRatioL);

                            break;
                        case curveToCubic:
                            SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                            float widthRatioC = (curveToCubic.getX() - rect.left) / rect.width();
                            float heightRatioC = (rect.height() - (curveToCubic.getY() - rect.top)) / rect.height();
                            curveToCubic.setX(curveToCubic.getX() + x * widthRatioC);
                            curveToCubic.setY(curveToCubic.getY() + y * heightRatioC);

                            float widthRatioC1 = (curveToCubic.getX1() - rect.left) / rect.width();
                            float heightRatioC1 = (rect.height() - (curveToCubic.getY1() - rect.top)) / rect.height();
                            curveToCubic.setX1(curveToCubic.getX1() + x * widthRatioC1);
                            curveToCubic.setY1(curveToCubic.getY1() + y * heightRatioC1);

                            float widthRatioC2 = (curveToCubic.getX2() - rect.left) / rect.width();
                            float heightRatioC2 = (rect.height() - (curveToCubic.getY2() - rect.top)) / rect.height();
                            curveToCubic.setX2(curveToCubic.getX2() + x * widthRatioC2);
                            curveToCubic.setY2(curveToCubic.getY2() + y * heightRatioC2);

                            break;
                        case curveToQuadratic:
                            SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                            float widthRatioQ = (curveToQuadratic.getX() - rect.left) / rect.width();
                            float heightRatioQ = (rect.height() - (curveToQuadratic.getY() - rect.top)) / rect.height();
                            curveToQuadratic.setX(curveToQuadratic.getX() + x * widthRatioQ);
                            curveToQuadratic.setY(curveToQuadratic.getY() + y * heightRatioQ);

                            break;
                        case arcTo:
                            SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                            float widthRatioA = (arcTo.getX() - rect.left) / rect.width();
                            float heightRatioA = (rect.height() - (arcTo.getY() - rect.top)) / rect.height();
                            arcTo.setX(arcTo.getX() + x * widthRatioA);
                            arcTo.setY(arcTo.getY() + y * heightRatioA);

                            break;
                        default:
                            break;
                    }
                }
        }else if(  phase == PageSVGElement.DetailTouchPhase.TouchLowerLeftHandle
                || phase == PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle
                ){

            // For the lower-middle handle the horizontal offset is doubled before weighting.
            if (PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle == phase){
                x *= 2;
            }

            // A lower-left drag shrinks the box when x is positive or y is negative. The move is
            // refused only when one of those happens and would leave a side of 2 units or less.
            if ((rect.width() - x <= 2 || rect.height() + y <= 2) && (x > 0 || y < 0)){
                return;
            }

            for (SvgPathSeg seg: segments) {
                switch (seg.getType()){
                    case moveTo:
                        SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;

                        // The horizontal weight is 1 at the left edge and 0 at the right. The
                        // vertical weight reduces to (y - top) / height: 0 at the top edge and 1
                        // at the bottom, so the top stays fixed and the bottom follows the drag.
                        float widthRatioM = 1 - (moveTo.getX() - rect.left) / rect.width();
                        float heightRatioM = 1 - (rect.height() - (moveTo.getY() - rect.top)) / rect.height();
                        moveTo.setX(moveTo.getX() + x * widthRatioM);
                        moveTo.setY(moveTo.getY() + y * heightRatioM);

                        break;
                    case lineTo:

                        SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                        float widthRatioL = 1 - (lineTo.getX() - rect.left) / rect.width();
                        float heightRatioL = 1 - (rect.height() - (lineTo.getY() - rect.top)) / rect.height();
                        lineTo.setX(lineTo.getX() + x * widthRatioL);
                        lineTo.setY(lineTo.getY() + y * heightRatioL);

                        break;
                    case curveToCubic:

                        SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                        float widthRatioC = 1 - (curveToCubic.getX() - rect.left) / rect.width();
                        float heightRatioC = 1 - (rect.height() - (curveToCubic.getY() - rect.top)) / rect.height();
                        curveToCubic.setX(curveToCubic.getX() + x * widthRatioC);
                        curveToCubic.setY(curveToCubic.getY() + y * heightRatioC);

                        float widthRatioC1 = 1 - (curveToCubic.getX1() - rect.left) / rect.width();
                        float heightRatioC1 = 1 - (rect.height() - (curveToCubic.getY1() - rect.top)) / rect.height();
                        curveToCubic.setX1(curveToCubic.getX1() + x * widthRatioC1);
                        curveToCubic.setY1(curveToCubic.getY1() + y * heightRatioC1);

                        float widthRatioC2 = 1 - (curveToCubic.getX2() - rect.left) / rect.width();
                        float heightRatioC2 = 1 - (rect.height() - (curveToCubic.getY2() - rect.top)) / rect.height();
                        curveToCubic.setX2(curveToCubic.getX2() + x * widthRatioC2);
                        curveToCubic.setY2(curveToCubic.getY2() + y * heightRatioC2);

                        break;
                    case curveToQuadratic:

                        SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                        float widthRatioQ = 1 - (curveToQuadratic.getX() - rect.left) / rect.width();
                        float heightRatioQ = 1 - (rect.height() - (curveToQuadratic.getY() - rect.top)) / rect.height();
                        curveToQuadratic.setX(curveToQuadratic.getX() + x * widthRatioQ);
                        curveToQuadratic.setY(curveToQuadratic.getY() + y * heightRatioQ);

                        break;
                    case arcTo:

                        SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                        float widthRatioA = 1 - (arcTo.getX() - rect.left) / rect.width();
                        float heightRatioA = 1 - (rect.height() - (arcTo.getY() - rect.top)) / rect.height();
                        arcTo.setX(arcTo.getX() + x * widthRatioA);
                        arcTo.setY(arcTo.getY() + y * heightRatioA);

                        break;
                    default:
                        break;
                }
            }
        }else if (phase == PageSVGElement.DetailTouchPhase.TouchLowerRightHandle){

            if (PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle == phase){
                x *= 2;
            }

            // For the lower-right handle, negative offsets shrink the box, so the move is refused
            // when either side would end at 2 units or less during a shrink.
            if ((rect.width() + x <= 2 || rect.height() + y <= 2) && (x < 0 || y < 0)){
                return;
            }

            for (SvgPathSeg seg: segments) {
                switch (seg.getType()){
                    case moveTo:
                        SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                        // Both weights are measured from the top-left corner, which stays fixed.
                        // With rect (0,0,100,100) and an offset of (20,10), a point at (50,80)
                        // gets weights 0.5 and 0.8 and moves to (60,88).
                        float widthRatioM = (moveTo.getX() - rect.left) / rect.width();
                        float heightRatioM = (moveTo.getY() - rect.top) / rect.height();
                        moveTo.setX(moveTo.getX() + x * widthRatioM);
                        moveTo.setY(moveTo.getY() + y * heightRatioM);

                        break;
                    case lineTo:
                        SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                        float widthRatioL = (lineTo.getX() - rect.left) / rect.width();
                        float heightRatioL = (lineTo.getY() - rect.top) / rect.height();
                        lineTo.setX(lineTo.getX() + x * widthRatioL);
                        lineTo.setY(lineTo.getY() + y * heightRatioL);

                        break;
                    case curveToCubic:
                        SvgPathSegCurveToCubic curveToCubic = (SvgPathSegCurveToCubic) seg;
                        float widthRatioC = (curveToCubic.getX() - rect.left) / rect.width();
                        float heightRatioC = (curveToCubic.getY() - rect.top) / rect.height();
                        curveToCubic.setX(curveToCubic.getX() + x * widthRatioC);
                        curveToCubic.setY(curveToCubic.getY() + y * heightRatioC);

                        float widthRatioC1 = (curveToCubic.getX1() - rect.left) / rect.width();
                        float heightRatioC1 = (curveToCubic.getY1() - rect.top) / rect.height();
                        curveToCubic.setX1(curveToCubic.getX1() + x * widthRatioC1);
                        curveToCubic.setY1(curveToCubic.getY1() + y * heightRatioC1);

                        float widthRatioC2 = (curveToCubic.getX2() - rect.left) / rect.width();
                        float heightRatioC2 = (curveToCubic.getY2() - rect.top) / rect.height();
                        curveToCubic.setX2(curveToCubic.getX2() + x * widthRatioC2);
                        curveToCubic.setY2(curveToCubic.getY2() + y * heightRatioC2);

                        break;
                    case curveToQuadratic:
                        SvgPathSegCurveToQuadratic curveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                        float widthRatioQ = (curveToQuadratic.getX() - rect.left) / rect.width();
                        float heightRatioQ = (curveToQuadratic.getY() - rect.top) / rect.height();
                        curveToQuadratic.setX(curveToQuadratic.getX() + x * widthRatioQ);
                        curveToQuadratic.setY(curveToQuadratic.getY() + y * heightRatioQ);

                        break;
                    case arcTo:
                        SvgPathSegArcTo arcTo = (SvgPathSegArcTo) seg;
                        float widthRatioA = (arcTo.getX() - rect.left) / rect.width();
                        float heightRatioA = (arcTo.getY() - rect.top) / rect.height();
                        arcTo.setX(arcTo.getX() + x * widthRatioA);
                        arcTo.setY(arcTo.getY() + y * heightRatioA);

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void drawSelected(Canvas canvas){
        // When the base class has handles to show, it draws the selection and this method does
        // nothing else.
        if ( getHandles() != null && getHandles().size() != 0){
            super.drawSelected(canvas);
            return;
        }

        // Without handles the selection is a translucent blue halo: alpha 100 of 255, stroked 10
        // units wider than the element's own stroke.
        Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(Color.BLUE);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(this.getStrokeWidth()+10);
        selectPaint.setAlpha(100);

        // Drawn straight from the path field, so path must already exist when this runs. The halo
        // is painted first so the element drawn next sits on top of it.
        canvas.drawPath(path, selectPaint);

        this.draw(canvas);
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        // Path elements report no special shape draw style.
        return ShapeDrawStyle.None;
    }

    /**
     * convert the current svgPathElement to a svgArrowElement
     *
     * @return a new arrow line element copied from this path
     */
    public SvgArrowLineElement toArrow(){
        // The new element takes this path's state through its own copyWithElement. The current
        // element is not changed.
        SvgArrowLineElement result = new SvgArrowLineElement();
        result.copyWithElement(this);
        return result;
    }
}
