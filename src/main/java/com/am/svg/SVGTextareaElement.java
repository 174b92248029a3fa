/*
 * Stores a positioned text box and turns it into an SVG textArea tag and onto an Android canvas.
 * Its style values are font name, weight, style, size, alignment and vertical alignment. setAlign
 * maps the SVG alignment string onto a StaticLayout alignment. initPaint builds the TextPaint from
 * the current style, and draw uses it to lay out the text, optionally truncated or vertically
 * centred, with the outline drawn first and the fill on top. translate and scale move the stored
 * rectangle, rebuild the path and push the new geometry into any attached sign element.
 * TextTagData converts the style to and from an editor-facing form.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Geometry is in page coordinates, and weight is the font size used for both drawing and the SVG
 * font-size.
 */
public class SVGTextareaElement extends SvgElement {
    float x;
    float y;
    float width;
    float height;
    String fontname = null;
    String align = null;
    String fontWeight = null;
    String fontStyle = null;
    float  weight;
    String verticalAlign = null;
    String contents = null;
    protected TextPaint mTextPaint;
    protected Layout.Alignment mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
    protected Paint mStrokePaint;
    protected Paint mEditPaint;
    protected boolean mNeedStroke;
    /**
     * When true, or when mSingleLine is set, draw centres the laid-out text block vertically
     * inside height instead of starting it at y.
     */
    private boolean verticalCenter = false; // single line should also vertical center.
    /**
     * Corner radius used for the grey highlight drawn behind the text while it is selected.
     */
    protected int mBackgroundRound = 20;
    protected boolean mSingleLine = false;
    protected boolean mAutoTruncate = false;
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void copyWithElement(SvgElement element) {
        super.copyWithElement(element);
        SVGTextareaElement svgTextareaElement = (SVGTextareaElement)element;
        this.x = svgTextareaElement.x;
        this.y = svgTextareaElement.y;
        this.width = svgTextareaElement.width;
        this.height = svgTextareaElement.height;
        this.fontname = svgTextareaElement.fontname;
        this.align = svgTextareaElement.align;
        this.fontWeight = svgTextareaElement.fontWeight;
        this.fontStyle = svgTextareaElement.fontStyle;
        this.weight = svgTextareaElement.weight;
        this.contents = svgTextareaElement.contents;
        this.verticalCenter = svgTextareaElement.verticalCenter;
        this.verticalAlign = svgTextareaElement.verticalAlign;
    }

    @Override
    public Type getType() {
        return Type.svgText;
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
    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public String getFontname() {
        return fontname;
    }
    public void setFontname(String fontname) {
        this.fontname = fontname;
    }
    
    public String getAlign() {
        return align;
    }

    /**
     * A null alignment is stored as "start". The "right" and "end" values both map to
     * ALIGN_OPPOSITE. Any unrecognised string leaves mLayoutAlignment at its previous value.
     */
    public void setAlign(String align) {
        this.align = align;

        if (this.align == null) {
            this.align = "start";
        }

        if (this.align == null) {
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        }
        else if (this.align.equals("start")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        }
        else if (this.align.equals("center")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
        }
        else if (this.align.equals("right")) {
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }else if(this.align.equalsIgnoreCase("end")){
            mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    
    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    /**
     * A zero or negative stored size reads as 13.
     */
    public float getWeight() {
        if (weight <= 0f)
            return 13f;
        else
            return weight;
    }

    /**
     * A zero or negative size is stored as 20. autoSizing and scale write the field directly and
     * skip this replacement.
     */
    public void setWeight(float weight) {
        this.weight = weight;
        if (weight <= 0f) {
            this.weight = 20f;
        }
    }
    
    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    private String emptyIfNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Created lazily, so the stroke width is captured from the first call only. Alpha 64 gives a
     * translucent grey fill behind the selected text.
     */
    protected Paint getEditPaint() {
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mEditPaint.setStrokeWidth(getStrokeWidth());
            mEditPaint.setColor(Color.GRAY);
            mEditPaint.setAlpha(64);
        }
        return mEditPaint;
    }
    @Override
    protected Paint getStrokePaint() {
        return mStrokePaint;
    }

    @Override
    public void drawSelected(Canvas canvas) {
        RectF r = this.getBounds();
        canvas.drawRoundRect(r, mBackgroundRound, mBackgroundRound, getEditPaint());
        draw(canvas, true);
    }

    public void drawBackgroundForSelect(Canvas canvas){
        // Rebuilds the path from the current rectangle before reading the bounds, so the highlight
        // matches the latest geometry.
        generatePath();
        RectF r = this.getBounds();
        canvas.drawRoundRect(r, mBackgroundRound, mBackgroundRound, getEditPaint());
    }

    public SvgSignDateElement toSignDate(){
        SvgSignDateElement ret = new SvgSignDateElement();
        ret.copyWithElement(this);
        return ret;
    }
    public SvgSignTextElement toSignText(){
        SvgSignTextElement ret = new SvgSignTextElement();
        ret.copyWithElement(this);
        return ret;
    }

    @Override
    public void generateSvgSignElement() {
        SvgSignElement signElement = new SvgSignElement(this);
        signElement.setVerticalCenter(false);
        signElement.setWeight(weight);
        signElement.setX(this.x);
        signElement.setY(this.y);
        signElement.setWidth(this.width);
        signElement.setHeight(this.height);

        signElement.setAlign("start");
        signElement.generatePath();
        signElement.setFillColor(Color.parseColor("#646466"));
        signElement.setStrokeWidth(0);

        switch (getElementType()) {
            case 80:
                signElement.setContents(AnnotationDataMgr.getInstance().getLabelDate());
                signElement.setVerticalAlign("middle");
                break;
            case 90:
                signElement.setContents(AnnotationDataMgr.getInstance().getLabelText());
                signElement.setVerticalAlign("middle");
                break;
        }
        mSvgSignElement = signElement;
    }

    @Override
    public String svgAttributes() {
        StringBuffer buffer = new StringBuffer();
        // The stroke is written as "none" unless the width is positive and the colour is neither
        // null nor Integer.MIN_VALUE. Stroke opacity is alpha divided by 255, so alpha 128 gives
        // 0.501961. font-size is truncated to an int, so 13.8 is written as 13.
        String strokeColor = "none";
        if(getStrokeWidth() > 0 && getStrokeColor() != null && getStrokeColor() != Integer.MIN_VALUE)
            strokeColor = StyleSheet.color2SVGColor(getStrokeColor());

        buffer.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;"+
                "font-family:%s;font-weight:%s;font-style:%s;font-size:%d;vertical-align:%s;text-align:%s\"",
                StyleSheet.color2SVGColor(getFillColor()), strokeColor, getStrokeWidth() + "px", ((float)getStrokeAlpha() / 255f),
                emptyIfNull(getFontname()), emptyIfNull(getFontWeight()), emptyIfNull(getFontStyle()),
                (int)getWeight(), emptyIfNull(getVerticalAlign()), emptyIfNull(getAlign()))
        );

        return buffer.toString();
    }

    @Override
    public String otherSVGAttributeString() {
        // The removals change otherAttributes itself, so the geometry keys stay gone for later
        // calls. Values are HTML-encoded. The first pair gets a leading space and every pair a
        // trailing one.
        if (otherAttributes == null || otherAttributes.size() == 0)
            return "";

        // position and size are written by tagGenerate itself
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        if (otherAttributes.size() == 0)
            return "";

        boolean first = true;
        StringBuffer buffer = new StringBuffer();
        for (Object item : otherAttributes.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Object key = entry.getKey();
            String value = entry.getValue() == null ? null : TextUtils.htmlEncode((String) entry.getValue());
            if (first) {
                first = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return buffer.toString();
    }

    /**
     * Moves the box without resizing it. Left and top are clamped first, then right and bottom.
     * For a drawable area from 0 to 100 and width 30, x = -5 becomes 0 and x = 90 becomes 70. A
     * box wider than the area ends with its left edge outside, because the right clamp runs last.
     */
    public void adjustSizeToMakeItInScope(){
        RectF drawableRect = AnnotationDataMgr.getInstance().getDrawableRectF();
        if(drawableRect.left > x)
            x = drawableRect.left;

        if(drawableRect.top > y)
            y = drawableRect.top;

        if((x+width) > drawableRect.right)
            x = drawableRect.right-width;

        if((y+height) > drawableRect.bottom)
            y = drawableRect.bottom - height;
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        // Coordinates are truncated to ints, so x = 10.7 is written as 10.
        buffer.append(String.format(Locale.US, "<textArea x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" ",
                (int)x, (int)y, (int)width, (int)height));
        buffer.append(svgAttributes());
        String otherAttributes = otherSVGAttributeString();
        if ( otherAttributes.length() > 0 ) {
            buffer.append(" ");
            buffer.append(otherAttributes);
        }

        buffer.append(">");
        String content = getContents();
        // Text is XML-escaped so characters like < and & cannot break the markup. Empty text
        // yields an empty textArea element.
        if (!TextUtils.isEmpty(content)) {
            String escapeContent = StringEscapeUtils.escapeXml(content);
            buffer.append(escapeContent);
        }
        buffer.append("</textArea>");
        return buffer.toString();
    }

    @Override
    public void generatePath() {
        // Reuses the existing Path object when there is one and clears it with rewind, then adds
        // the rectangle as the element's shape.
        if (path == null)
            path = new Path();
        else
            path.rewind();

        path.addRect(x, y, x + width, y + height, Path.Direction.CCW);
        setPath(path);
    }

    @Override
    public boolean isValid(){
        if(TextUtils.isEmpty(contents))
            return  false;
        return true;
    }

    public boolean isBold() {
        return "Bold".equalsIgnoreCase(fontWeight);
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    @Override
    public void draw(Canvas canvas){
        draw(canvas,false);
    }

    /**
     * initPaint runs before the early returns, so the paint reflects the current style even when
     * nothing is drawn.
     */
    public void draw(Canvas canvas,boolean isForEdit) {
        initPaint();

        if (!canDraw())
            return;

        if (width <= 0)
            return;

        if (TextUtils.isEmpty(contents))
            return;

        if (path == null)
            generatePath();

        if (path.isEmpty())
            return;

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(contents,0,contents.length(),bounds);
        float fullTextWidth = mTextPaint.measureText(contents);
        float start_x = x;
        float start_y = y;
        float layout_width = width;
        // Widening the layout to the measured width plus 5 keeps single-line text from wrapping.
        // In that case the truncation test below is false, because layout_width now exceeds the
        // measured width.
        if(mSingleLine && fullTextWidth > width)
            layout_width = fullTextWidth+5;

        String actualContent = contents;
        // Removes one character at a time and appends "..." until the text fits. With "Hello
        // World" too wide, the tries are "Hello Worl...", then "Hello Wor...", and so on. If every
        // character is removed the result is just "...", even if that is still too wide.
        if(mAutoTruncate && fullTextWidth > layout_width){
            actualContent = contents;
            int endIndex = actualContent.length();
            while (fullTextWidth > layout_width && endIndex > 0){
                endIndex--;
                actualContent = contents.substring(0,endIndex);
                actualContent += "...";

                fullTextWidth = mTextPaint.measureText(actualContent);
            }
        }
        //draw stroke first
        if(mNeedStroke){
            // The outline goes into its own layout with the same width and alignment, so it lines
            // up exactly with the fill drawn afterwards.
            mTextPaint.setStyle(Paint.Style.STROKE);
            mTextPaint.setStrokeWidth(getStrokeWidth() );
            mTextPaint.setColor(getStrokeColor());
            StaticLayout strokeLayout= new StaticLayout(
                    actualContent, mTextPaint, (int) layout_width,
                    mLayoutAlignment, 1, 0, true);

            canvas.save();
            if(verticalCenter || mSingleLine)
                start_y = y+(height - strokeLayout.getHeight()) / 2;
            canvas.translate(start_x, start_y);
            strokeLayout.draw(canvas);
            canvas.restore();
        }

        //draw
        canvas.save();
        // The style and colour must be reset here because the stroke pass left the paint in STROKE
        // mode with the stroke colour.
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(getFillColor());
        StaticLayout staticLayout = new StaticLayout(
                actualContent, mTextPaint, (int) layout_width,
                mLayoutAlignment, 1, 0, true);
        if(verticalCenter || mSingleLine)
            start_y = y+(height - staticLayout.getHeight()) / 2;

        canvas.translate(start_x,start_y);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    protected void initPaint() {
        // The paint is reused across calls, and each call resets every property that draw depends
        // on.
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
        }
        int style = Typeface.NORMAL;
        if (isBold() && isItalic()) {
            style = Typeface.BOLD_ITALIC;
        } else if (isBold()) {
            style = Typeface.BOLD;
        } else if (isItalic()) {
            style = Typeface.ITALIC;
        }

        mNeedStroke = false;
        // Fills with the stroke colour only when no fill colour is set. The getFillColor override
        // in this class returns black instead of null.
        Integer fillColor = getFillColor();
        if(fillColor == null)
            fillColor = getStrokeColor();

        if (fillColor != null) {
            mTextPaint.setColor(fillColor);
        }
        if (getStrokeColor() != null && getStrokeWidth() > 0)
            mNeedStroke = true;

        if (fontname == null || fontname.equals("")) {
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        } else {
            // For a named family, bold and italic are also emulated with fake bold and a -0.25
            // skew, so they show even if the named font has no such style.
            Typeface typeface = Typeface.create(fontname, style);
            mTextPaint.setTypeface(typeface);
            mTextPaint.setFakeBoldText(isBold());
            mTextPaint.setTextSkewX(isItalic() ? -0.25f : 0);
        }
        mTextPaint.setTextSize(this.getWeight());
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Returns the height of the text wrapped at the box width with the current paint and
     * alignment, or 0 when there is no text.
     */
    public int calculateTextHeight() {
        int textHeight = 0;
        if (!TextUtils.isEmpty(contents)) {
            initPaint();

            StaticLayout staticLayout = new StaticLayout(
                    contents, mTextPaint, (int) width,
                    mLayoutAlignment, 1, 0, true);

            textHeight = staticLayout.getHeight();
        }
        return textHeight;
    }

    public void setVerticalCenter(boolean verticalCenter){
        this.verticalCenter = verticalCenter;
    }

    public boolean isVerticalCenter(){
        return verticalCenter;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Text;
    }


    public Typeface getTypeface(){
        // Builds a fresh TextTagData on each call and takes the typeface from it.
        TextTagData data = getTextTagData();
        return data.getTypeface();
    }

    public TextTagData getTextTagData(){
        TextTagData ret = new TextTagData();
        ret.mFontColor = getFillColor();
        ret.mOutlineColor = getStrokeColor();
        ret.mIsFontBold = isBold();
        ret.mIsFontItalic = isItalic();
        ret.mFontName = fontname;
        ret.mFontSize = getWeight();
        // A null alignment is reported as "center" here, while setAlign stores null as "start".
        ret.mAlign = align == null? "center":align;
        ret.mStrokeWidth = getStrokeWidth();
        return ret;
    }

    public void applyTextTagData(TextTagData data){

        // An outline colour of null or Integer.MIN_VALUE clears the stroke colour. Bold is written
        // as lower-case "bold", which isBold still matches because it ignores case.
        setFillColor(data.mFontColor);
        if(data.mOutlineColor != null && data.mOutlineColor != Integer.MIN_VALUE)
            setStrokeColor(data.mOutlineColor);
        else
            setStrokeColor(null);
        setFontWeight(data.mIsFontBold ? "bold":"normal");
        setFontStyle(data.mIsFontItalic ? "italic":"normal");

        // Goes through the setters, so a size of 0 or less becomes 20 and the alignment string is
        // mapped again into mLayoutAlignment.
        setWeight(data.mFontSize);
        setFontname(data.mFontName);
        setAlign(data.mAlign);

        setStrokeWidth(data.mStrokeWidth);
    }

    @Override
    public Integer getFillColor() {
        // Text with no fill colour set reads as black, so callers never get null from this class.
        if(super.getFillColor() == null)
            return Color.BLACK;
        return super.getFillColor();
    }

    @Override
    public void translate(float dx, float dy) {
        // The path is rebuilt and the sign element synced after every move, so hit testing and the
        // companion element follow the text.
        this.x += dx;
        this.y += dy;
        generatePath();
        syncSignElement();
    }

    private void syncSignElement(){
        if(mSvgSignElement != null){
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
            mSvgSignElement.setWeight(weight);
        }
    }
    @Override
    public void scale(float scale) {
        // Example: scale 2 turns an 80 by 20 box at (10, 5) with size 12 into a 160 by 40 box at
        // (20, 10) with size 24.
        super.scale(scale);

        // font size scales along with the geometry
        this.x *= scale;
        this.y *= scale;
        this.width *= scale;
        this.height *= scale;
        this.weight *= scale;
        generatePath();
        syncSignElement();
    }


    public void autoSizing() {
        // Steps the size up from 10 while the text bounds stay more than 5 px inside both width
        // and height. It then keeps the last size that fitted. If 10 through 23 fit and 24 does
        // not, weight becomes 23. If 10 already does not fit, weight becomes 9. The loop always
        // stops, because the text grows with each size.
        if(width <= 0 || height <= 0)
            return;
        if(TextUtils.isEmpty(contents))
            return;

        initPaint();
        int textSize = 10;
        Rect bounds = new Rect();
        do{
            mTextPaint.setTextSize(textSize);
            mTextPaint.getTextBounds(contents, 0,contents.length(), bounds);
            if(bounds.width()<(width-5) && bounds.height()<(height-5)){
                textSize++;
            }else{
                break;
            }
        }while (true);

        weight = textSize-1;
    }
}
