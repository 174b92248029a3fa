/*
 * Represents an SVG image as a box (x, y, width, height) rotated about its center point, with an
 * href and a resolved local file path. It writes itself as an <image> tag, builds a hit-test path,
 * and draws the decoded bitmap rotated about that center. Geometry changes must run updateCenterPt
 * before generatePath, because draw pivots on centerPt and, when mKeepRatio is set, uses the
 * mActual* box that generatePath computes. The plain setters store only their field, so the center
 * and path are not recomputed. The element can be converted into signature-type elements, and it
 * keeps an attached sign label element (mSvgSignElement) aligned with its box.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SvgImageElement extends SvgElement {
    @ColorInt
    public static int mSelectedStrokeColor = Color.parseColor("#5392FF");
    /**
     * Pivot for both the transform written by tagGenerate and the rotation applied in draw; only
     * updateCenterPt, setCenterPt and copyWithElement change it.
     */
    private PointF   centerPt        = new PointF();
    protected float  x;
    protected float  y;
    protected float  width;
    protected float  height;
    private int      rotation;
    protected String href;
    /**
     * Path of the file on the device that href names; filled by either loadResources method or
     * lazily in draw.
     */
    protected String localLink;

    /**
     * Kept between draws only while getCacheLargeResourceForRedraw is true; otherwise each draw
     * decodes the file and recycles the bitmap afterwards.
     */
    protected Bitmap cachedBitmap = null;
    protected Paint  mPaint;
    /**
     * When true, generatePath fits the bitmap's aspect ratio inside the box and draw uses the
     * mActual* box instead of x, y, width, height.
     */
    protected boolean mKeepRatio = false;
    /**
     * Box computed by generatePath; finalTheSize copies these values into x, y, width and height.
     */
    protected float mActualX;
    protected float mActualY;
    protected float mActualWidth;
    protected float mActualHeight;

    protected Paint mStrokePaint;
    /**
     * Adds a rounded stroke border in selected drawing, but only when getStrokePaint also returns
     * a paint.
     */
    protected boolean       mDrawBorder   = false;

    public SvgImageElement() {
        super();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the text after the last dot, for example "a.png" gives "png"; null, empty, no dot or
     * a trailing dot ("a.") all give "".
     */
    public static String getExtensionName(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf('.');
            if (dot > -1 && (dot < (fileName.length() - 1))) {
                return fileName.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Center of the unrotated box, for example x=10, width=40 gives 30.
     */
    private void updateCenterPt() {
        centerPt.x = x + width / 2;
        centerPt.y = y + height / 2;
    }

    /**
     * Gives the sign label the same box as this element; does nothing when no label exists.
     */
    private void syncSignElement(){
        if(mSvgSignElement != null) {
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
        }
    }

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        // Throws ClassCastException if the element is not an SvgImageElement; the center is copied
        // into a new PointF so the two elements do not share it, and the cached bitmap and paints
        // are not copied.
        SvgImageElement other = (SvgImageElement) element;
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
        this.rotation = other.rotation;
        this.centerPt = new PointF(other.centerPt.x, other.centerPt.y);
        this.href = other.href;
        this.localLink = other.localLink;
        this.mKeepRatio = other.mKeepRatio;
    }

    @Override
    public Type getType() {
        return Type.svgImage;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    public void setCenterPt(PointF centerPt) {
        this.centerPt = centerPt;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public boolean hasResource() {

        return true;
    }

    @Override
    public boolean getResources(ArrayList<String> hrefs, ArrayList<String> links) {
        // Returns false when an argument, href or localLink is null; otherwise returns true, but
        // appends only when the file exists, so the two lists stay index-aligned.
        if (hrefs == null || links == null || this.localLink == null || this.href == null) {
            return false;
        }

        File linkFile = new File(this.localLink);
        if (linkFile.exists()) {
            hrefs.add(this.href);
            links.add(this.localLink);
        }
        return true;
    }

    @Override
    public boolean loadResources(BinderPageElement circlePage) {
        if (this.href == null || circlePage == null) {
            return false;
        }

        // Returns true only when the page gives a non-empty path.
        this.localLink = circlePage.getResourcePath(this.href);
        return !TextUtils.isEmpty(localLink);
    }

    @Override
    public void translate(float dx, float dy) {
        // The center is refreshed before the path so draw pivots on the moved box, and the sign
        // label is then moved along with it.
        x += dx;
        y += dy;
        updateCenterPt();
        generatePath();
        syncSignElement();
    }

    @Override
    public String otherSVGAttributeString() {
        // Attributes that tagGenerate writes itself are removed from the map so they are not
        // emitted twice; the removal is permanent.
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        otherAttributes.remove("preserveAspectRatio");
        otherAttributes.remove("transform");
        otherAttributes.remove("xlink:href");
        if (otherAttributes.size() == 0) {
            return "";
        }
        // Output has a leading space before the first pair and a trailing space after each pair,
        // for example {fill-rule: evenodd} gives ' fill-rule="evenodd" '; values are HTML-encoded,
        // and a null value is printed as null by String.format.
        Boolean bFirst = true;
        StringBuffer svgAttrs = new StringBuffer();
        Iterator<Map.Entry<String, String>> it = otherAttributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            Object key = pairs.getKey();
            String value = pairs.getValue() == null ? null : TextUtils.htmlEncode(pairs.getValue());
            if (bFirst) {
                bFirst = false;
                svgAttrs.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                svgAttrs.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }

        }
        return svgAttrs.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer svg = new StringBuffer();

        // Coordinates are truncated to int (10.7 becomes 10), preserveAspectRatio is always none,
        // and the rotation pivots on centerPt.
        svg.append(String.format(
                Locale.US,
                "<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                (int) x, (int) y, (int) width, (int) height, rotation, (int) centerPt.x,
                (int) centerPt.y));

        svg.append(svgAttributes());

        // The href is HTML-encoded, and a null href is written as an empty value.
        svg.append("xlink:href=\"" + (this.href == null ? "" : TextUtils.htmlEncode(this.href)) + "\"");

        String otherAttrs = otherSVGAttributeString();
        if (otherAttrs.length() > 0) {
            svg.append(" ").append(otherAttrs);
        }

        // close tag
        svg.append("/>");

        return svg.toString();
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // Rotating around the origin moves the rectangle, so only the size of its rotated bounds
        // is kept and it is re-centered on the original center; for example, a 100x50 box rotated
        // 90 degrees gives 50x100 bounds with the same center.
        RectF rect = new RectF(x, y, x + width, y + height);
        PointF pt = new PointF(rect.centerX(), rect.centerY());
        Matrix m = new Matrix();
        m.postRotate(getRotation());
        m.mapRect(rect);

        float new_w = rect.width(), new_h = rect.height();
        rect.left = pt.x - new_w / 2;
        rect.right = rect.left + new_w;
        rect.top = pt.y - new_h / 2;
        rect.bottom = rect.top + new_h;

        path.addRect(rect, Path.Direction.CCW);

        mActualX = this.x;
        mActualY = this.y;
        mActualWidth = new_w;
        mActualHeight = new_h;
        // Uses the cached bitmap when it is alive, otherwise decodes localLink; when no bitmap is
        // obtained the fitting below is skipped.
        Bitmap bitmap = this.cachedBitmap != null && !this.cachedBitmap.isRecycled() ? this.cachedBitmap : BitmapFactory.decodeFile(localLink);

        if (bitmap != null) {
            if (mKeepRatio) {
                // Scales by the smaller ratio so the bitmap fits both ways: with 200x100 bounds
                // and a 400x100 bitmap, ratioW is 0.5 and ratioH is 1, giving a 200x50 box
                // anchored at x, y.
                float ratioW = new_w /(float) bitmap.getWidth();
                float ratioH = new_h / (float) bitmap.getHeight();
                float ratio = ratioW > ratioH ? ratioH : ratioW;
                mActualWidth = bitmap.getWidth() * ratio;
                mActualHeight = bitmap.getHeight() * ratio;
                mActualX = this.x;
                mActualY = this.y;
            }
        }
        setPath(path);
    }

    @SuppressLint("NewApi")
    public boolean fileIsExists(String filePath) {
        // Null or empty paths count as missing.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return new File(filePath).exists();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false, null);
    }

    protected void draw(Canvas canvas, boolean selected, Paint paint) {
        if (canvas == null) {
            return;
        }

        // Looks the path up through this element's page element first, then through the parent's
        // page element.
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }

        // Stops without drawing when no file exists even after the lookup.
        if (!fileIsExists(localLink)) {
            if (!fileIsExists(this.localLink)) {
                return;
            }
        }

        // Paired with restore below to undo the translate and rotate applied to the shared canvas.
        canvas.save();

        if (localLink != null) {
            Bitmap bitmap = this.cachedBitmap != null && !this.cachedBitmap.isRecycled() ?  this.cachedBitmap : BitmapFactory.decodeFile(localLink);
            if (bitmap != null) {
                RectF rtF = new RectF();
                Rect srcRct = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect _rct;
                if(mKeepRatio){
                    // The canvas is moved to the center before drawing, so the destination rect is
                    // relative to the center; for example, x=10, y=20, width 40, height 30 gives
                    // center (30,35) and rect (-20,-15,20,15).
                    _rct = new Rect((int) (mActualX - getCenterPt().x), (int) (mActualY - getCenterPt().y),
                            (int) (mActualWidth) + (int) (mActualX - getCenterPt().x), (int) (mActualHeight) + (int) (mActualY - getCenterPt().y));
                } else{
                    _rct = new Rect((int) (x - getCenterPt().x), (int) (y - getCenterPt().y),
                            (int) (getWidth()) + (int) (x - getCenterPt().x), (int) (getHeight()) + (int) (y - getCenterPt().y));
                }


                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());

                //draws the select rect
                if (selected) {
                    // The selection rect extends 5 pixels beyond the image on each side and is
                    // drawn first so the bitmap lands on top of it.
                    canvas.drawRect(_rct.left - 5, _rct.top - 5, _rct.right + 5, _rct.bottom + 5,
                            paint);
                    if(this.getStrokePaint() != null && mDrawBorder) {
                        rtF.set(_rct);
                        canvas.drawRoundRect(rtF, 3f, 3f, this.getStrokePaint());
                    }
                }
                //draw the bitmap
                canvas.drawBitmap(bitmap, srcRct, _rct, mPaint);

                // Only while caching is on does the decoded bitmap become the cache; any bitmap
                // that is not the cache is recycled right after drawing.
                if( getCacheLargeResourceForRedraw()){
                    if(this.cachedBitmap != bitmap){
                        this.cachedBitmap = bitmap;
                    }
                }
                //recycle bitmap
                if (this.cachedBitmap != bitmap && bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

        }

        canvas.restore();

    }

    @Override
    public void setCacheLargeResourceForRedraw(boolean cache) {
        super.setCacheLargeResourceForRedraw(cache);
        // Turning caching off recycles and drops the cache so the next draw decodes the file
        // again.
        if (!cache && this.cachedBitmap != null) {
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }
    }

    @Override
    public void scale(float ratio) {
        // Scales about the origin; the label is scaled too, then syncSignElement overwrites its
        // box with this one.
        x *= ratio;
        y *= ratio;
        width *= ratio;
        height *= ratio;
        updateCenterPt();
        generatePath();
        if (mSvgSignElement != null) {
            mSvgSignElement.scale(ratio);
        }
        syncSignElement();
    }

    @Override
    public void scaleWithFixedCenter(float ratio) {
        // Shifts the corner by half the growth so the center stays fixed: x=10, width=40, ratio 2
        // gives x=-10, width 80, center still 30.
        x -= (ratio - 1) * width / 2;
        y -= (ratio - 1) * height / 2;
        width *= ratio;
        height *= ratio;
        updateCenterPt();
        generatePath();
        if (mSvgSignElement != null) {
            mSvgSignElement.scale(ratio);
        }
        syncSignElement();
    }

    @Override
    public void rotate(int rotation) {
        // Subtracts the given angle, for example rotation 30 and rotate(10) gives 20; the sign
        // label is not synced here.
        this.rotation -= rotation;
        updateCenterPt();
        generatePath();
    }

    @Override
    protected Paint getStrokePaint() {
        // Returns null unless a sign stage is active; the paint is created once and reused, and
        // both branches below set the same width (density times 3) and color.
        if (AnnotationDataMgr.getInstance().getSignStage() != AnnotationDataMgr.SignStage.NONE) {
            if (mStrokePaint == null) {
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                mStrokePaint.setStyle(Paint.Style.STROKE);
                mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3);
                mStrokePaint.setColor(mSelectedStrokeColor);
            }
            if(isActive(getUniqueId())) {
                mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3);
                mStrokePaint.setColor(mSelectedStrokeColor);
            }else{
                mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 3);
                mStrokePaint.setColor(mSelectedStrokeColor);
            }
            return mStrokePaint;
        } else {
            return null;
        }
    }

    public void drawSelected(Canvas canvas, Paint paint) {
        draw(canvas, true, paint);
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // Uses the base class outline paint for the selection rect.
        draw(canvas, true, getOutboxPaint());
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Image;
    }

    @Override
    public void loadResources(Interactor.Callback<Void> callback) {
        // When mModelCallback is null nothing happens and the callback is never called.
        if (mModelCallback != null) {
            mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String path) {
                    SvgImageElement.this.localLink = path;
                    callback.onCompleted(null);
                }


                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On error, falls back to the temporary SVG directory plus href if that file
                    // exists; either way the callback completes with null rather than reporting
                    // the error.
                    if (!TextUtils.isEmpty(AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath())) {
                        String localPath =  AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath() + SvgImageElement.this.href;
                        File tmpSvg = new File(localPath);

                        if (tmpSvg.exists()) {
                            SvgImageElement.this.localLink = localPath;
                        }
                    }
                    callback.onCompleted(null);
                }
            });
        }
    }

    public SvgSignatureElement toSignature(){
        SvgSignatureElement signatureElement = new SvgSignatureElement();
        // The new element copies this element's fields through its own copyWithElement.
        signatureElement.copyWithElement(this);

        return signatureElement;
    }
    public SvgSignSignatureElement toSignSignature(){
        SvgSignSignatureElement signatureElement = new SvgSignSignatureElement();
        signatureElement.copyWithElement(this);
        // Sign variants also build the label that shows over the box.
        signatureElement.generateSvgSignElement();

        return signatureElement;
    }
    public SvgSignInitialsElement toSignInitials(){
        SvgSignInitialsElement signatureElement = new SvgSignInitialsElement();
        signatureElement.copyWithElement(this);
        signatureElement.generateSvgSignElement();

        return signatureElement;
    }

    public SvgSignCheckboxElement toSignCheckbox(){
        SvgSignCheckboxElement signatureElement = new SvgSignCheckboxElement();
        signatureElement.copyWithElement(this);
        // Checked unless the attribute is exactly "0", so a missing attribute counts as checked.
        boolean checked = !"0".equals(otherAttributes.get("sign-checkbox-value"));
        signatureElement.setChecked(checked);
        signatureElement.generateSvgSignElement();

        return signatureElement;
    }

    @Override
    public void generateSvgSignElement() {
        // The label covers the same box as this element, is centered, uses a gray fill with no
        // stroke, and is sized from the label font size setting.
        SvgSignElement svgSignElement =  new SvgSignElement(this);
        svgSignElement.setX(x);
        svgSignElement.setY(y);
        svgSignElement.setWidth(width);
        svgSignElement.setHeight(height);
        svgSignElement.setAlign("center");
        svgSignElement.generatePath();
        svgSignElement.setFillColor(Color.parseColor("#646466"));
        svgSignElement.setStrokeWidth(0);
        svgSignElement.setWeight(AnnotationDataMgr.getInstance().getLabelFontSize());

        // element types: 60 signature, 70 initials, 100 checkbox
        switch (getElementType()){
            case 60:
                svgSignElement.setContents(AnnotationDataMgr.getInstance().getLabelSignature());
                break;
            case 70:
                svgSignElement.setContents(AnnotationDataMgr.getInstance().getLabelInitials());
                break;
            case 100:
                svgSignElement.setContents(AnnotationDataMgr.getInstance().getLabelCheckbox());
                break;
        }

        mSvgSignElement = svgSignElement;
    }

    public void finalTheSize(){
        // Adopts the box computed by the last generatePath and rebuilds the path; the center point
        // is not recomputed here.
        x = mActualX;
        y = mActualY;
        width = mActualWidth;
        height = mActualHeight;
        generatePath();
    }

    public void adjustSizeToMakeItInScope(){
        RectF scope = AnnotationDataMgr.getInstance().getDrawableRectF();
        // Left and top are clamped first, then right and bottom, so a box larger than the scope
        // ends up aligned to its right or bottom edge: with scope 0 to 100, x=-5 and width 120, x
        // becomes 0 and then -20.
        if(scope.left > x){
            x = scope.left;
        }
        if(scope.top > y){
            y = scope.top;
        }
        if(x + width > scope.right){
            x = scope.right - width;
        }
        if(y + height > scope.bottom){
            y = scope.bottom - height;
        }
        updateCenterPt();
        generatePath();
        syncSignElement();
    }

}
