/*
 * An EditText that draws its text twice: first as a stroke in the outline colour, then as a fill
 * in the font colour.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class OutlinedEditText extends EditText {

    /**
     * A null value or Integer.MIN_VALUE means no outline is drawn.
     */
    private Integer outlineColor;

    private Integer fontColor;
    /**
     * The outline is 5 px wide unless setStrokeWidth changes it; a value of 0 or less turns the
     * outline off.
     */
    private float strokeWidth = 5;

    public OutlinedEditText(Context context, AttributeSet paramAttristributeSet) {
        super(context, paramAttristributeSet);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public OutlinedEditText(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        if (outlineColor != null && outlineColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        // The font colour defaults to black on the first draw and is kept in the field from then
        // on.
        if (fontColor == null) {
            fontColor = Color.BLACK;
        }
        setTextColor(fontColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
