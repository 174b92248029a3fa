/*
 * Draws a round pin as a fixed-size view. onMeasure always asks for 40 dp square, and onDraw
 * scales the filled circle, its white ring and the number from half the view's width.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

/**
 * The pin of a position comment: a 40 dp round marker with the comment's number on the page, or
 * a plain marker for a comment being placed.
 */
public class PositionView extends View {
    private final int position;
    private final boolean showPosition;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PositionView(Context context, int position) {
        this(context, position, true);
    }

    public PositionView(Context context, int position, boolean showPosition) {
        super(context);
        this.position = position;
        this.showPosition = showPosition;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so the view is 40 dp square whatever the parent offers,
        // e.g. 80 px at density 2.
        int size = GraphicsUtil.dip2px(getContext(), 40);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        // One fill colour marks a numbered pin, the other a plain one.
        paint.setColor(showPosition ? Color.parseColor("#5392FF") : Color.parseColor("#FFC107"));
        // The radius is 0.8 of half the width, so the ring stays inside the view: at 80 px the
        // half width is 40, the circle 32 and the stroke 4, reaching 34.
        canvas.drawCircle(radius, radius, radius * 0.8f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.1f);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius * 0.8f, paint);
        if (showPosition) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(radius * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Moving the baseline by half of ascent plus descent centres the digits vertically on
            // the circle's middle.
            canvas.drawText(String.valueOf(position), radius, radius - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
