package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One cubic Bezier piece of a handwritten stroke, from p0 to p3 with control points p1 and p2.
 * It is drawn with a width that changes smoothly from the start width to the end width, as a
 * pen does when it speeds up or slows down.
 */
public class SignatureBezier {
    private final MXSignaturePoint startPoint;
    private final MXSignaturePoint control1;
    private final MXSignaturePoint control2;
    private final MXSignaturePoint endPoint;
    private Integer color;

    public SignatureBezier(MXSignaturePoint p0, MXSignaturePoint p1, MXSignaturePoint p2, MXSignaturePoint p3) {
        startPoint = p0;
        control1 = p1;
        control2 = p2;
        endPoint = p3;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * An estimate of the curve's length, from ten straight pieces.
     */
    public float length() {
        float length = 0;
        float px = startPoint.x, py = startPoint.y;
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            float x = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            float y = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            length += (float) Math.hypot(x - px, y - py);
            px = x;
            py = y;
        }
        return length;
    }

    private static float point(float t, float start, float c1, float c2, float end) {
        float u = 1 - t;
        return u * u * u * start + 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t * end;
    }

    /**
     * Draws the curve as a run of short round-capped lines, one per pixel of length (at least
     * one), each as wide as its place between startWidth and endWidth.
     */
    public void draw(Canvas canvas, Paint paint, float startWidth, float endWidth) {
        int oldColor = paint.getColor();
        float oldWidth = paint.getStrokeWidth();
        if (color != null) {
            paint.setColor(color);
        }
        int steps = Math.max(1, (int) Math.ceil(length()));
        float px = startPoint.x, py = startPoint.y;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float x = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            float y = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            paint.setStrokeWidth(startWidth + (endWidth - startWidth) * t);
            canvas.drawLine(px, py, x, y, paint);
            px = x;
            py = y;
        }
        paint.setColor(oldColor);
        paint.setStrokeWidth(oldWidth);
    }

    /**
     * A touch point of a stroke, with the time it was made and whether it begins or ends the
     * stroke.
     */
    public static class MXSignaturePoint {
        public float x;
        public float y;
        public long time;
        private boolean beginPoint;
        private boolean endPoint;

        public MXSignaturePoint(float x, float y, long time, boolean beginPoint, boolean endPoint) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.beginPoint = beginPoint;
            this.endPoint = endPoint;
        }

        public boolean isBeginPoint() {
            return beginPoint;
        }

        public boolean isEndPoint() {
            return endPoint;
        }

        public void setEndPoint() {
            endPoint = true;
        }

        /**
         * Pixels per millisecond from start to this point; the time is taken as at least 1 ms.
         */
        public float velocityFrom(MXSignaturePoint start) {
            float distance = (float) Math.hypot(x - start.x, y - start.y);
            return distance / Math.max(1, time - start.time);
        }
    }
}
