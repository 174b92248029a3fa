/*
 * Element type 80 whose text paint, in the SIGN and SIGN_NOW stages, is built here rather than by
 * the parent. The bold and italic flags pick the typeface style, and the fill colour falls back to
 * the stroke colour. The text size starts at the element height and drops in steps of 2 until the
 * contents fit inside the field width.
 */
package com.am.svg;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * SvgElement Text element
 *
 */
public class SvgSignDateElement extends SvgSignTextElement {
    @Override
    public int getElementType() {
        // Type code 80 is the code that SvgSignElement.draw maps to the date field icon.
        return 80;
    }

    @Override
    public void initPaint() {
        // Only the two signing stages get this sizing; every other stage uses the parent's paint
        // setup unchanged.
        if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN || AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
            if (mTextPaint == null) {
                mTextPaint = new TextPaint();
            }

            int style;
            if (isBold() && isItalic()) {
                style = Typeface.BOLD_ITALIC;
            } else if (isBold()) {
                style = Typeface.BOLD;
            } else if (isItalic()) {
                style = Typeface.ITALIC;
            } else {
                style = Typeface.NORMAL;
            }

            mNeedStroke = false;
            // The fill colour wins and the stroke colour is used only when no fill is set; with
            // neither, the paint keeps the colour it already had.
            Integer color = getFillColor();
            if (color == null) color = getStrokeColor();

            if (color != null) {
                mTextPaint.setColor(color);
            }
            color = getStrokeColor();
            // Stroked text is requested only when a stroke colour exists and its width is
            // positive; mNeedStroke was cleared just above, so a true from an earlier call does
            // not linger.
            if (color != null && (getStrokeWidth() > 0f)) {
                mNeedStroke = true;
            }

            if (fontname != null && !fontname.equals("")) {
                Typeface tf = Typeface.create(fontname, style);
                mTextPaint.setTypeface(tf);
                mTextPaint.setFakeBoldText(isBold());
                // Named fonts also get fake bold and a -0.25 horizontal skew for italic, on top of
                // the style passed to Typeface.create.
                mTextPaint.setTextSkewX(isItalic() ? -0.25f : 0f);
            } else {
                mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            }

            // shrink the text size until the contents fit the field width
            setWeight(getHeight());
            // Example: height 30 and a field 100 wide tries sizes 30, 28, 26 and so on, keeping
            // the first one whose measured width is below 100; that size stays stored in the
            // weight.
            do {
                mTextPaint.setTextSize(getWeight());
                float textWidth = mTextPaint.measureText(contents);
                if (!(textWidth >= width)) {
                    break;
                }
                setWeight(getWeight() - 2);
            } while (true);
            mTextPaint.setAntiAlias(true);
        } else {
            super.initPaint();
        }
    }
}
