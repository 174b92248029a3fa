/*
 * Base text styling for annotation tags: font name, alignment, bold and italic flags, outline and
 * font colors, stroke width and size. getTypeface turns the font fields into an Android Typeface.
 */
package com.belrazo.binder.ui.annotation.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * The text tag data
 */
public class TextTagData {

    public String mFontName;

    public String mAlign;

    public boolean mIsFontBold;

    public boolean mIsFontItalic;

    public Integer mOutlineColor = Color.WHITE;

    public float mStrokeWidth = 5.0f;

    public Integer mFontColor;

    public float mFontSize;

    /**
     * Bold and italic combine into a single style, so setting both gives BOLD_ITALIC. A null or
     * empty font name falls back to the default family in that style.
     */
    public Typeface getTypeface() {
        int typeFaceStyle = Typeface.NORMAL;
        if(mIsFontBold && mIsFontItalic) {
            typeFaceStyle = Typeface.BOLD_ITALIC;
        } else if(mIsFontBold) {
            typeFaceStyle = Typeface.BOLD;
        } else if(mIsFontItalic) {
            typeFaceStyle = Typeface.ITALIC;
        }

        if (!TextUtils.isEmpty(mFontName)) {
            return Typeface.create(mFontName, typeFaceStyle);
        } else {
            return Typeface.create(Typeface.DEFAULT, typeFaceStyle);
        }
    }

    @Override
    public String toString() {
        return "TextTagData{" +
                "mFontName='" + mFontName + '\'' +
                ", mAlign='" + mAlign + '\'' +
                ", mIsFontBold=" + mIsFontBold +
                ", mIsFontItalic=" + mIsFontItalic +
                ", mOutlineColor=" + mOutlineColor +
                ", mFontColor=" + mFontColor +
                ", mFontSize=" + mFontSize +
                '}';
    }
}
