/*
 * Models one drawable SVG element on an annotation page: its id, a parsed style sheet, stroke and
 * fill settings, a cached bounding rectangle, an optional path and an optional list of child
 * elements. Colours resolve by taking an explicit setter value first and falling back to the
 * parsed style string. Bounds come from the path, growing by the stroke width, and feed hit
 * testing, redraw rectangles and the drawable-area check. Recursive helpers walk the children to
 * spread the model callback and cache flag, load resources, deep-copy on clone and find click
 * attributes. Sign-field helpers read a shared annotation data manager to pick colours and decide
 * whether a field is active in the current signing stage.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract public class SvgElement extends PageSVGElement implements Serializable {
    private static String TAG = "SvgElement";

    /**
     * Passed down to every child element, recursively, by setModelCallback.
     */
    protected ModelCallback mModelCallback;

    /**
     * Holds the key/value pairs of an inline SVG style attribute; its constructor is private, so
     * instances come from setStyle.
     */
    public static class StyleSheet implements Serializable {
        HashMap<String, String> attributes = new HashMap<>();

        /**
         * A null style leaves the map empty, so every lookup returns null.
         */
        private StyleSheet(String strStyle) {
            if (strStyle == null) {
                return;
            }
            // style is a semicolon separated list of key-value pairs
            String[] keyValueStrings = strStyle.split(";");

            for (String keyValueString : keyValueStrings) {
                String[] keyAndValue;

                // Each segment is tried as "key:value" first and then as "key=value"; a segment
                // with no separator or with several, such as "a:b:c", is dropped. "fill:#fff;
                // stroke = red" yields fill -> "#fff" and stroke -> "red".
                keyAndValue = keyValueString.split(":");
                if (keyAndValue.length == 2) {
                    attributes.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                } else {
                    keyAndValue = keyValueString.split("=");
                    if (keyAndValue.length == 2) {
                        attributes.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                    }
                }
            }
        }

        /**
         * Values parsed from hex or rgb() carry no alpha byte, so a zero top byte is turned into
         * fully opaque; a value that already has a top byte is kept as is.
         */
        private Integer withOpaqueAlpha(int color) {
            if ((color & 0xFF000000) == 0) {
                color |= 0xFF000000;
            }

            return color;
        }

        /**
         * Writes only the RGB channels, so alpha is lost; a null colour becomes black.
         */
        public static String color2SVGColor(Integer color) {
            if (color == null) {
                return "rgb(0,0,0)";
            }

            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }

        public String getStyle(String key) {
            return attributes.get(key);
        }

        /**
         * Only "#" hex, "rgb(" and "rgba(" forms are understood; any other text, such as a colour
         * name, or a value that fails to parse returns null.
         */
        public Integer getColor(String key) {
            String colorString = attributes.get(key);

            if (colorString == null) {
                return null;
            }

            Integer color = null;

            if (colorString.startsWith("#")) {
                try {
                    String hex = colorString.substring(1);
                    // Three-digit shorthand doubles each digit, so "abc" becomes "aabbcc".
                    if (hex.length() == 3) {
                        hex = hex.replaceAll("(.)", "$1$1");
                    }
                    // "#FF0000" parses to 0x00FF0000 and then gets an opaque top byte, giving
                    // 0xFFFF0000.
                    color = withOpaqueAlpha(Integer.parseInt(hex, 16));
                } catch (NumberFormatException ignored) {
                }
            } else if (colorString.startsWith("rgb(")) {
                // "rgb(255,255,255)"

                colorString = colorString.substring(4);
                // Spaces, tabs, newlines and the closing bracket are removed so "rgb( 10, 20 ,30
                // )" splits into exactly three numbers.
                colorString = colorString.replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");

                String[] rgbComps = colorString.split(",");

                if (rgbComps.length == 3) {
                    try {
                        int red = Integer.parseInt(rgbComps[0], 10);
                        int green = Integer.parseInt(rgbComps[1], 10);
                        int blue = Integer.parseInt(rgbComps[2], 10);

                        // Components are shifted into place without range checks, so each is
                        // expected to lie in 0 to 255.
                        color = withOpaqueAlpha((red << 16) | (green << 8) | blue);
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (colorString.startsWith("rgba(")) {
                // "rgba(255,255,255,255)"

                colorString = colorString.substring(5);
                colorString = colorString.replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");

                String[] rgbaComps = colorString.split(",");

                if (rgbaComps.length == 4) {
                    try {
                        int red = Integer.parseInt(rgbaComps[0], 10);
                        int green = Integer.parseInt(rgbaComps[1], 10);
                        int blue = Integer.parseInt(rgbaComps[2], 10);
                        int alpha = Integer.parseInt(rgbaComps[3], 10);

                        // Alpha is read as an integer in 0 to 255 and is not passed through
                        // withOpaqueAlpha, so an explicit alpha of 0 stays fully transparent.
                        color = (alpha << 24) | (red << 16) | (green << 8) | blue;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            return color;
        }
    }

    private String elementId;

    private String uniqueId;

    private StyleSheet styleSheet;

    private RectF boundingRect;

    private Integer strokeColor;

    /**
     * Applied after the colour in getStrokePaint, so it replaces whatever alpha the stroke colour
     * carries.
     */
    private Integer strokeAlpha = 255;

    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /**
     * Also used by getBounds to widen the bounds when a stroke colour exists.
     */
    protected float strokeWidth = 2;

    private Integer fillColor;

    protected float scaleFactor = 1;    // used to calculate handle size

    protected Path path = null;

    private boolean deleted = false;

    protected Map<String, String> otherAttributes = null;

    /**
     * Used to inherit the unique id and the cache flag from ancestors.
     */
    private SvgGroupElement parent = null;

    /**
     * Set on this element and its children together; the getter also looks at ancestors.
     */
    private Boolean cacheLargeResourceForRedraw = false;

    /**
     * Null means no children; every recursive helper checks for null before iterating.
     */
    private List<SvgElement> childrens = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a field-by-field copy, and copyWithElement then replaces children and
        // the attribute map with new objects.
        SvgElement pe = (SvgElement) super.clone();
        if (pe != null) {
            pe.copyWithElement(this);
        }
        return pe;
    }

    public SvgElement cloneElement() {
        try {
            return (SvgElement) this.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
        }
        return null;
    }

    /**
     * styleSheet, boundingRect and path are assigned by reference, so after this call both
     * elements share those objects.
     */
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        elementId = element.elementId;
        uniqueId = element.uniqueId;
        styleSheet = element.styleSheet;
        boundingRect = element.boundingRect;
        strokeColor = element.strokeColor;
        strokeAlpha = element.strokeAlpha;
        strokeCap = element.strokeCap;
        strokeWidth = element.strokeWidth;
        fillColor = element.fillColor;
        path = element.path;
        deleted = element.deleted;

        // Children are cloned one by one, so the copy gets its own subtree instead of sharing
        // child objects.
        if (element.childrens != null) {
            this.childrens = new ArrayList<>();
            for (SvgElement childElement : element.childrens) {
                SvgElement nSvgElement = childElement.cloneElement();
                // Each cloned child is re-parented to this copy; the cast means an element with
                // children must be an SvgGroupElement.
                nSvgElement.setParent((SvgGroupElement) this);
                this.childrens.add(nSvgElement);
            }
        }

        // A new map is made so that attribute edits on the copy do not reach the source.
        if (element.otherAttributes != null)
            this.otherAttributes = new HashMap<>(element.otherAttributes);
        else
            this.otherAttributes = null;
        this.cacheLargeResourceForRedraw = element.cacheLargeResourceForRedraw;

        // If cloning the sign element fails, the error is only logged and the field keeps its
        // earlier value.
        if (element.mSvgSignElement != null) {
            try {
                this.mSvgSignElement = (SvgSignElement) element.mSvgSignElement.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    public void setParent(SvgGroupElement parent) {
        this.parent = parent;
    }

    public SvgGroupElement getParent() {
        return this.parent;
    }

    /**
     * Pushes the flag down the whole subtree, so a later setting on a child can differ from its
     * parent.
     */
    public void setCacheLargeResourceForRedraw(boolean enable) {
        this.cacheLargeResourceForRedraw = enable;
        if (this.getChildrens() != null) {
            for (SvgElement child : childrens) {
                child.setCacheLargeResourceForRedraw(enable);
            }
        }
    }

    /**
     * True when this element or any ancestor has the flag set, found by walking up the parent
     * chain.
     */
    public Boolean getCacheLargeResourceForRedraw() {
        if (this.getParent() != null)
            return (this.cacheLargeResourceForRedraw
                    || this.getParent().getCacheLargeResourceForRedraw());
        else
            return this.cacheLargeResourceForRedraw;
    }

    public void setChildens(ArrayList<SvgElement> childl) {
        this.childrens = childl;
    }

    public List<SvgElement> getChildrens() {
        return this.childrens;
    }

    public void setOtherAttributes(Map<String, String> otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    public Map<String, String> getOtherAttributes() {
        return this.otherAttributes;
    }

    public String getId() {
        return elementId;
    }

    public void setId(String mElementId) {
        this.elementId = mElementId;
    }

    public StyleSheet getStyles() {
        return styleSheet;
    }

    /**
     * A value given through setFillColor wins; otherwise the style sheet's "fill" is used, and
     * null means no fill is painted.
     */
    public Integer getFillColor() {
        if (fillColor != null) {
            return fillColor;
        }
        if (styleSheet != null) {
            return styleSheet.getColor("fill");
        }
        return null;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * A value given through setStrokeColor wins; otherwise the style sheet's "stroke" is used, and
     * null means no stroke is painted and no stroke padding is added to the bounds.
     */
    public Integer getStrokeColor() {
        if (strokeColor != null) {
            return strokeColor;
        }
        if (styleSheet != null) {
            return styleSheet.getColor("stroke");
        }
        return null;
    }

    public void setStrokeColor(Integer color) {
        strokeColor = color;
    }

    public Integer getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(Integer strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public void setStrokeCap(Paint.Cap cap) {
        strokeCap = cap;
    }

    public void setStyle(String styleStr) {
        styleSheet = new StyleSheet(styleStr);
    }

    /**
     * Returns a copy, so callers cannot change the stored rectangle.
     */
    public RectF getBoundingRect() {
        return new RectF(boundingRect);
    }

    public void setBoundingRect(RectF boundingRect) {
        this.boundingRect = boundingRect;
    }

    /**
     * The stored rectangle is taken from getBounds and so includes stroke padding; a null path
     * empties the existing rectangle in place rather than dropping it.
     */
    public void setPath(Path path) {
        this.path = path;

        if (this.path != null) {
            if (boundingRect == null) {
                boundingRect = new RectF();
            }
            boundingRect.set(getBounds());
        } else if (boundingRect != null) {
            boundingRect.setEmpty();
        }
    }

    public Path getPath() {
        return path;
    }

    public enum Type {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio,
    }

    /**
     * This base implementation reports svgPath.
     */
    public Type getType() {
        return Type.svgPath;
    }

    abstract public ShapeDrawStyle getShapeDrawStyle();

    public boolean deleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String otherSVGAttributeString() {
        return "";
    }

    @Override
    public String svgAttributes() {
        return "";
    }

    @Override
    public String tagGenerate() {
        return "";
    }

    private int loadedChildCount = 0;

    /**
     * Resource loading happens here only when a child list exists.
     */
    @Override
    public void setPageElement(BinderPageElement pageElement) {
        super.setPageElement(pageElement);
        if (this.childrens != null) {
            loadResources(pageElement);
        }
    }

    /**
     * Every child is asked to load, with no early exit, and the result is true if any child asked
     * for a redraw; with no children it is false.
     */
    @Override
    public boolean loadResources(BinderPageElement pageElement) {
        if (childrens != null && childrens.size() > 0) {
            boolean requestRedraw = false;
            for (SvgElement element : childrens) {
                if (element.loadResources(pageElement)) {
                    requestRedraw = true;
                }
            }
            return requestRedraw;
        }
        return false;
    }

    /**
     * Returns null when no fill colour resolves, so callers can skip the fill pass.
     */
    Paint createFillPaint() {
        Integer color = getFillColor();
        if (color != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            return paint;
        }

        return null;
    }

    /**
     * Returns null when no stroke colour resolves; width, alpha and cap come from this element's
     * fields.
     */
    Paint getStrokePaint() {
        Integer strokeColor = getStrokeColor();

        if (strokeColor != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(strokeAlpha);
            paint.setStrokeCap(strokeCap);

            return paint;
        }

        return null;
    }

    /**
     * Called once parsing is done so that a path is built from the parsed attributes.
     */
    public void finishParser() {
        generatePath();
    }

    public void generatePath() {
    }

    /**
     * A missing path triggers generatePath, which does nothing in this class; without a path the
     * result is an empty rectangle at the origin.
     */
    @Override
    public RectF getBounds() {
        if (path == null) {
            generatePath();
        }

        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }

        if (getStrokeColor() != null) {
            // Grows by the full stroke width on every side: path bounds (10,10,50,30) with width 2
            // become (8,8,52,32).
            bounds.inset(-strokeWidth, -strokeWidth);
        }

        return bounds;
    }

    public Rect getBoundsForRedraw() {
        Rect rect = new Rect();
        // roundOut moves outward to whole pixels, so (8.5,8,52.2,32) becomes (8,8,53,32).
        getBounds().roundOut(rect);

        // pad by the handle radius so the selection handles are redrawn too
        int radius = Math.round(mSelectOuterCircleR * scaleFactor) + 1;

        // With scaleFactor 1 the radius is round(16)+1 = 17, so (8,8,53,32) becomes (-9,-9,70,49).
        rect.left -= radius;
        rect.top -= radius;
        rect.right += radius;
        rect.bottom += radius;

        return rect;
    }

    /**
     * scaleFactor is replaced while strokeWidth is multiplied, so calls compound on the width:
     * scale(2) twice takes width 2 to 8 while scaleFactor stays 2.
     */
    public void scale(float scaleFactor) {
        this.scaleFactor = scaleFactor;

        strokeWidth *= scaleFactor;
    }

    public void scaleWithFixedCenter(float newScale) {
    }

    public void rotate(int degree) {
    }

    @Override
    public void translate(float dx, float dy) {
    }

    public void translate(float x, float y, boolean propagation) {
        translate(x, y);
    }

    /**
     * Moves first, then moves back by the same amount if the new bounds leave the drawable area,
     * so the element either moves fully or not at all.
     */
    public void translateWithLimit(float x, float y) {
        translate(x, y);
        if (!isInCanvas()) {
            translate(-x, -y);
        }
    }

    @Override
    public void dragAdjustByOffset(RectF allowedDragArea, float dx, float dy, PageSVGElement.DetailTouchPhase phase) {
    }

    /**
     * Hidden or deleted elements are skipped when drawing.
     */
    public boolean canDraw() {
        if (isHidden() || deleted) {
            return false;
        }

        return true;
    }

    public void draw(Canvas canvas) {
    }

    /**
     * Carries one tap through onEvent: the element first asked is stored in sourceSvg and the one
     * whose attribute matched in handledSvg.
     */
    public static class SVGEvent {
        public enum SVGEventType {
            SVG_EVENT_TYPE_TAP,
        }

        public SVGEventType eventType;

        public boolean handled;

        public SvgElement sourceSvg;
        public SvgElement handledSvg;

        public View view;

        public PointF location;
        public String svgIdentify;

        /**
         * Returns a tap event with nothing handled and no view, source or identifier; location is
         * left unset.
         */
        public static SVGEvent event() {
            SVGEvent svgEvent = new SVGEvent();

            svgEvent.eventType = SVGEventType.SVG_EVENT_TYPE_TAP;
            svgEvent.handled = false;
            svgEvent.sourceSvg = null;
            svgEvent.handledSvg = null;
            svgEvent.view = null;
            svgEvent.svgIdentify = null;

            return svgEvent;
        }
    }

    void handleClick(String privateAttName, View view) {
    }

    /**
     * Builds the value "<svgIdentify>.click" and looks for an attribute whose value equals it
     * ignoring case; the key of that attribute is passed to handleClick. With svgIdentify "btn",
     * an entry "action" = "BTN.CLICK" leads to handleClick("action", view).
     */
    public boolean onEvent(SVGEvent event) {
        if (event == null || event.svgIdentify == null) return false;
        event.sourceSvg = this;

        String onClickAttribute = String.format(Locale.US, "%s.click", event.svgIdentify);
        boolean findOnclickAtt = false;
        if (otherAttributes != null && otherAttributes.size() > 0) {
            String findOtherAtt = null;
            for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                if (value.equalsIgnoreCase(onClickAttribute)) {
                    findOtherAtt = key;
                    break;
                }
            }

            // A match on this element wins, and children are not searched.
            if (findOtherAtt != null) {
                findOnclickAtt = true;
                event.handledSvg = this;
                handleClick(findOtherAtt, event.view);
                return findOnclickAtt;
            }
        }

        if (childrens == null) {
            return findOnclickAtt;
        }

        // Only direct children are searched, and the search stops at the first child that matches.
        for (SvgElement svgElement : childrens) {
            Map<String, String> childAttributes = svgElement.getOtherAttributes();
            if (childAttributes == null) {
                continue;
            }
            String findOtherAtt = null;
            for (Map.Entry<String, String> entry : childAttributes.entrySet()) {
                String key = entry.getKey(), value = entry.getValue();
                if (value.equalsIgnoreCase(onClickAttribute)) {
                    findOtherAtt = key;
                    break;
                }
            }

            if (findOtherAtt != null) {
                findOnclickAtt = true;
                event.handledSvg = svgElement;
                svgElement.handleClick(findOtherAtt, event.view);
                break;
            }
        }

        return findOnclickAtt;
    }

    /**
     * Static, so the handle radius is shared by all elements; it sets both handle drawing and
     * redraw padding.
     */
    protected static int mSelectOuterCircleR = 16;

    private static int selectStrokeWidth = 2;

    private static int selectCenterRadius = 10;

    /**
     * Tests against the stroke-padded bounding rectangle, not the path's shape.
     */
    public boolean testPointInPath(float x, float y) {
        return getBounds().contains(x, y);
    }

    protected PointF mSelectedHandle;

    private float distance(PointF p1, PointF p2) {
        return (float) (Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)));
    }

    /**
     * Records the first handle close enough in mSelectedHandle; a miss leaves the last recorded
     * handle in place. This class has no handles, so here it is always false.
     */
    public boolean testPointInHandles(PointF point) {
        List<PointF> handles = getHandles();
        if (handles != null) {
            for (PointF p : handles) {
                // The hit radius is twice the handle radius, 32 units, and unlike drawing it is
                // not multiplied by scaleFactor.
                if (distance(point, p) <= mSelectOuterCircleR * 2) {
                    mSelectedHandle = p;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles are drawn after the element so they appear on top of it.
     */
    public void drawSelected(Canvas canvas) {
        draw(canvas);

        drawSelectPoint(canvas);
    }

    private Paint handlePaint = new Paint();

    public List<PointF> getHandles() {
        return null;
    }

    /**
     * Each handle is three circles at scaleFactor 1: a blue ring of radius 16 and stroke 2, a
     * white disc of radius 14 inside it, and a blue dot of radius 10.
     */
    protected void drawSelectPoint(Canvas canvas) {
        List<PointF> points = getHandles();
        if (points != null) {
            for (PointF point : points) {
                handlePaint.setAntiAlias(true);
                handlePaint.setAlpha(200);
                handlePaint.setStyle(Paint.Style.STROKE);
                handlePaint.setColor(Color.BLUE);
                handlePaint.setStrokeWidth(selectStrokeWidth * scaleFactor);
                canvas.drawCircle(point.x, point.y, mSelectOuterCircleR * scaleFactor, handlePaint);

                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.WHITE);
                canvas.drawCircle(point.x, point.y,
                        (mSelectOuterCircleR - selectStrokeWidth) * scaleFactor, handlePaint);

                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.BLUE);
                canvas.drawCircle(point.x, point.y, selectCenterRadius * scaleFactor, handlePaint);
            }
        }
    }

    public void moveHandle(float dx, float dy) {
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getType();
    }

    public boolean isValid() {
        return true;
    }

    protected Paint mOutboxPaint;

    /**
     * Created on first use and then reused, so changes made to the paint by callers persist.
     */
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.CYAN);
        }
        return mOutboxPaint;
    }

    protected Paint mBackgroundPaint;

    /**
     * Created on first use and then reused; alpha 127 gives a half-transparent grey.
     */
    protected Paint getBackgroundPaint() {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(Color.GRAY);
            mBackgroundPaint.setAlpha(127);
        }
        return mBackgroundPaint;
    }

    /**
     * Sets the callback on the whole subtree so every child reports to the same model.
     */
    public void setModelCallback(ModelCallback callback) {
        this.mModelCallback = callback;
        if (this.childrens != null) {
            for (SvgElement element : childrens) {
                element.setModelCallback(callback);
            }
        }
    }

    /**
     * Completion fires once every child has reported completion; with no children it fires at
     * once. A child error is logged and counted as finished.
     */
    public void loadResources(Interactor.Callback<Void> callback) {
        if (childrens != null && childrens.size() > 0) {
            // Reset on each call so a repeated load counts from zero; the counter belongs to this
            // element and is shared by all the child callbacks of one call.
            loadedChildCount = 0;
            for (SvgElement element : childrens) {
                element.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void param) {
                        loadedChildCount++;
                        // Compares against the list size at the time each child reports, so
                        // completion depends on the children still being present.
                        if (loadedChildCount == childrens.size()) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.d(TAG, "onError() called with: errorCode = [" + errCode + "], message = [" + errMsg + "]");
                        loadedChildCount++;
                        if (loadedChildCount == childrens.size()) {
                            callback.onCompleted(null);
                        }
                    }
                });
            }
        } else {
            callback.onCompleted(null);
        }
    }

    public void setUniqueId(String id) {
        uniqueId = id;
    }

    /**
     * An element without its own id takes the nearest ancestor's id, so children of a group can
     * report the group's id.
     */
    public String getUniqueId() {
        if (uniqueId == null && getParent() != null) {
            return getParent().getUniqueId();
        }
        return uniqueId;
    }

    public int getElementType() {
        return 0;
    }

    public void setSignStatus(int signStatus) {
        this.mSignStatus = signStatus;
    }

    public int getSignStatus() {
        return mSignStatus;
    }

    /**
     * -1 means no sign status, and drawSignedFieldBackground then draws nothing.
     */
    protected int mSignStatus = -1;

    /**
     * Uses the stroke-padded bounds, so a stroke near the edge can put the element outside.
     */
    public boolean isInCanvas() {
        return isRectFInCanvas(getBounds());
    }

    protected Paint mSignPaint = new Paint();

    /**
     * Status -1 draws nothing.
     * Status 1 has frame width 0 and so gets no border. Any other value fills with colour 0, which
     * is fully transparent, and draws a 1px frame in colour 0.
     */
    public void drawSignedFieldBackground(Canvas canvas, Rect bounds) {
        if (getSignStatus() == -1)
            return;

        // These values stay for a status outside the three known constants.
        int frameWidth = 1, backgroundColor = 0, frameColor = 0;
        switch (getSignStatus()) {
            case SignStatus.COMPLETED: {
                backgroundColor = Color.parseColor("#FFF8E6");
                frameColor = Color.parseColor("#FFC107");
                frameWidth = 2;
            }
            break;
            case SignStatus.PENDING: {
                backgroundColor = Color.parseColor("#FFC107");
                frameWidth = 0;
            }
            break;
            case SignStatus.INVALID: {
                backgroundColor = Color.parseColor("#F0F0F5");
                frameWidth = 1;
                frameColor = Color.parseColor("#C8C8CC");
            }
            break;
        }

        // The fill is drawn before the frame, so the border sits on top; the shared paint is left
        // in its last state.
        mSignPaint.setStyle(Paint.Style.FILL);
        mSignPaint.setColor(backgroundColor);
        canvas.drawRect(bounds, mSignPaint);
        if (frameWidth != 0) {
            mSignPaint.setStyle(Paint.Style.STROKE);
            mSignPaint.setColor(frameColor);
            mSignPaint.setStrokeWidth(frameWidth);

            canvas.drawRect(bounds, mSignPaint);
        }
    }

    /**
     * Identity is the unique id, including one inherited from a parent, so two children without
     * their own id under the same group compare equal.
     */
    @Override
    public boolean equals(Object element) {
        if (!(element instanceof SvgElement)) return false;
        // An element with no unique id is never equal to anything, not even itself.
        if (this.getUniqueId() == null) return false;
        return (element != null && this.getUniqueId().equals(((SvgElement) element).getUniqueId()));
    }

    public SvgSignElement getSvgSignElement() {
        return mSvgSignElement;
    }

    protected SvgSignElement mSvgSignElement;

    public void generateSvgSignElement() {
    }

    public boolean isLocalSigned() {
        return false;
    }

    protected String mPlaceHolder, mPlaceHolderFontSize;

    /**
     * The values drawSignedFieldBackground switches on; mSignStatus can also hold -1.
     */
    public interface SignStatus {
        int INVALID = 0;
        int PENDING = 1;
        int COMPLETED = 2;
    }

    /**
     * The answer depends on the sign stage held by the shared data manager; in any stage not
     * tested here the field counts as active.
     */
    protected boolean isActive(String signPosId) {
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
            UserObject assignee = AnnotationDataMgr.getInstance().getAssignee();
            UserObject signee = AnnotationDataMgr.getInstance().getSignee(signPosId);
            // While assigning, a field with no signee is open to anyone, and an assigned one only
            // to the current assignee.
            if (signee == null) {
                return true;
            } else if (assignee != null) {
                return assignee.equals(signee);
            }
            return false;
        } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.PREVIEW_SIGN) {
            return false;
        } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
            // While signing, a field is active only when its signee equals the current signee; a
            // missing signee on either side makes it inactive.
            UserObject currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            UserObject signee = AnnotationDataMgr.getInstance().getSignee(signPosId);
            if (currentSignee == null || signee == null || !currentSignee.equals(signee)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 when the field has no signee.
     */
    protected int getFieldColor(String signePosId) {
        UserObject signee = AnnotationDataMgr.getInstance().getSignee(signePosId);
        if (signee != null) {
            return signee.getSignFieldColor();
        }
        return -1;
    }

    /**
     * A field with no signee gets a fixed fallback colour.
     */
    protected int getFieldHandlerColor(String signeePosId) {
        UserObject signee = AnnotationDataMgr.getInstance().getSignee(signeePosId);
        if (signee != null) {
            return signee.getSignFieldHandlerColor();
        }
        return Color.parseColor("#F0F0F5");

    }

    /**
     * When no drawable rectangle is known every rectangle counts as inside; otherwise the drawable
     * rectangle must fully contain it.
     */
    protected boolean isRectFInCanvas(RectF boundsF) {
        return !(AnnotationDataMgr.getInstance().getDrawableRectF() != null &&
                !AnnotationDataMgr.getInstance().getDrawableRectF().contains(boundsF));
    }

}
