/*
 * A custom view records finger strokes as chains of cubic Bezier curves, painted into an offscreen
 * bitmap with a line width that depends on drawing speed. Touch callbacks feed points to addPoint,
 * which filters repeats and calls drawCurrentCurve. Each curve uses four points and then moves on
 * three, so neighbouring curves share an end point. onTouchEnd pads a stroke to 3n+1 points, marks
 * its end and moves it into allPoints. redrawAll and initWithPoints replay such lists, splitting
 * strokes on the end flag. save writes the bitmap to PNG and passes it to the SignatureModel built
 * in init, which must run first.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View implements ISignatureView {
    private int strokeColor = Color.BLACK;
    private float strokeWidth;

    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;

    private ArrayList<SignatureBezier.MXSignaturePoint> allPoints = new ArrayList<SignatureBezier.MXSignaturePoint>();
    private ArrayList<SignatureBezier.MXSignaturePoint> strokePoints = new ArrayList<SignatureBezier.MXSignaturePoint>();

    private float previousWidth;
    private float currentWidth;
    private float lastX;
    private float lastY;

    private int pointIndex = 0;

    private SignatureModel model;
    private String signatureDir;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeWidth = 15;
        currentWidth = clampWidth(strokeWidth);
        previousWidth = (strokeWidth / 5.0f);
        setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        lastY = Float.NaN;
        lastX = Float.NaN;

        strokeWidth = 5;

    }

    /**
     * Crops nothing: the rect is the whole view. It is null when no stroke has been finished,
     * which makes getSignatureBitmap return null.
     */
    private RectF getValidRect() {
        if (allPoints.size() == 0) {
            return null;
        }

        RectF rect = new RectF();
        rect.set(0, 0, getWidth(), getHeight());
        return rect;
    }

    /**
     * The snapshot is needed because clear() empties allPoints. clear() also returns early while
     * no canvas exists, so allPoints is emptied again here before the replay refills it stroke by
     * stroke.
     */
    private void redrawAll() {
        ArrayList<SignatureBezier.MXSignaturePoint> points = new ArrayList<SignatureBezier.MXSignaturePoint>();
        points.addAll(allPoints);
        clear();
        allPoints.clear();
        for (SignatureBezier.MXSignaturePoint p : points) {
            boolean end = p.isEndPoint();
            addPoint(p);
            // stroke is over, save current stroke points to allPoints
            if (end) {
                allPoints.addAll(strokePoints);
                strokePoints.clear();
                pointIndex = 0;
            }
        }
    }

    /**
     * Draws the next curve of the current stroke.
     */
    private void drawCurrentCurve() {
        SignatureBezier.MXSignaturePoint p0, p1, p2, p3;
        // A curve needs four unused points counted from pointIndex.
        if (strokePoints.size() >= 4 && (pointIndex + 4) <= strokePoints.size()) {
            p0 = strokePoints.get(pointIndex + 0);
            p1 = strokePoints.get(pointIndex + 1);
            p2 = strokePoints.get(pointIndex + 2);
            p3 = strokePoints.get(pointIndex + 3);

            SignatureBezier bezier = new SignatureBezier(p0, p1, p2, p3);
            bezier.setColor(strokeColor);

            // The new speed is averaged with the last one, held in previousWidth, to smooth jumps.
            // With strokeWidth 5, a blended speed of 2 gives width 2.5, and a speed of 0.1 gives
            // 50, which is clamped to 20.
            float velocity = 0.5f * p3.velocityFrom(p0) + 0.5f * previousWidth;
            float nextWidth = clampWidth(strokeWidth / velocity);
            drawBezier(bezier, currentWidth, nextWidth);
            invalidate();
            currentWidth = nextWidth;
            previousWidth = velocity;

            // Moving on by 3, not 4, makes the next curve start at this curve's last point.
            pointIndex += 3;
        } else if (strokePoints.size() > 0) {
            // Not enough points for a full curve yet, draw at the first point
            p0 = strokePoints.get(0);
            p3 = strokePoints.get(0);

            // Runs whenever fewer than four unused points remain. It draws a degenerate curve at
            // the stroke's first point and does not update currentWidth.
            SignatureBezier bezier = new SignatureBezier(p0, p0, p3, p3);
            float nextWidth = clampWidth(strokeWidth / p3.velocityFrom(p0));
            drawBezier(bezier, currentWidth, nextWidth);
            invalidate();
        }
    }

    /**
     * draw signature line
     */
    private void drawBezier(SignatureBezier curve, float startWidth, float endWidth) {
        // Nothing is drawn before layout gives the view a size. The bitmap is created once, at the
        // size of the first draw, and is not resized later.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            canvas = new Canvas(bitmap);
        }
        curve.draw(canvas, paint, startWidth, endWidth);
    }

    private void addPoint(SignatureBezier.MXSignaturePoint pnt) {
        if (strokePoints.size() > 0) {
            SignatureBezier.MXSignaturePoint last = strokePoints.get(strokePoints.size() - 1);
            // skip points at the same position or with the same time stamp as the last one
            if (last.x != pnt.x || last.y != pnt.y) {
                if (last.time != pnt.time) {
                    strokePoints.add(pnt);
                }
            }
        } else {
            strokePoints.add(pnt);
        }

        drawCurrentCurve();
    }

    /**
     * Keeps every curve width within 1 to 20 pixels.
     */
    private float clampWidth(float width) {
        if (width > 20f) {
            width = 20f;
        }

        if (width < 1f) {
            width = 1f;
        }

        return width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * The color reaches each curve through bezier.setColor, so a replay is needed to repaint
     * existing strokes.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        redrawAll();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        redrawAll();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public ArrayList<SignatureBezier.MXSignaturePoint> getAllPoints() {
        return allPoints;
    }

    /**
     * Points after the last end-flagged point stay in strokePoints as an open stroke.
     */
    public void initWithPoints(ArrayList<SignatureBezier.MXSignaturePoint> points) {
        for (SignatureBezier.MXSignaturePoint p : points) {
            boolean end = p.isEndPoint();
            addPoint(p);
            // stroke is over, save current stroke points to allPoints
            if (end) {
                allPoints.addAll(strokePoints);
                strokePoints.clear();
                pointIndex = 0;
            }
        }
    }

    /**
     * Before the first draw, this does nothing at all, not even emptying the lists. pointIndex is
     * not reset here.
     */
    public void clear() {
        if (canvas == null) {
            return;
        }
        allPoints.clear();
        strokePoints.clear();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the bitmap makes the next onDraw rebuild it from allPoints through redrawAll.
        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
            canvas = null;
        }
        super.onDetachedFromWindow();
    }

    public Bitmap getSignatureBitmap() {
        if (bitmap != null) {
            RectF valid = getValidRect();
            if (valid == null || valid.isEmpty()) {
                return null;
            }
            // Since the rect covers the whole view, this copies the full bitmap.
            Bitmap b = Bitmap.createBitmap(bitmap, (int) valid.left, (int) valid.top, (int) valid.width(), (int) valid.height());
            return b;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If we have bitmap, draw it
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (allPoints.size() > 0) { // No bitmap yet, redraw the signature from the stored points
            redrawAll();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Height is capped at half the width. With width 800, a given height of 600 becomes 400,
        // while 300 stays 300. The measure modes are ignored.
        int calculatedHeight = (int) (width * 0.5f);
        if (calculatedHeight < height) {
            height = calculatedHeight;
        }

        setMeasuredDimension(width, height);
    }

    public boolean onTouchBegin(MotionEvent eventX) {
        Log.d("MXSignatureView", "onTouchBegin totalPoints=" + strokePoints.size());
        lastX = eventX.getX();
        lastY = eventX.getY();
        addPoint(new SignatureBezier.MXSignaturePoint(lastX, lastY, eventX.getEventTime(), true, false));
        // Stops parents such as scroll containers from taking over the gesture mid-stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;

    }

    public boolean onTouchMove(MotionEvent eventX) {
        drawCurrentCurve();
        // Add historical points, then the current one
        for (int i = 0; i < eventX.getHistorySize(); i++) {
            addPoint(new SignatureBezier.MXSignaturePoint(eventX.getHistoricalX(i),
                    eventX.getHistoricalY(i), eventX.getHistoricalEventTime(i), false, false));
        }
        addPoint(new SignatureBezier.MXSignaturePoint(eventX.getX(), eventX.getY(), eventX.getEventTime(), false, false));

        return true;
    }

    public boolean onTouchEnd(MotionEvent eventX) {
        int totalPoints = strokePoints.size();
        // Rounds the count up to the form 3n+1, so the stroke ends exactly on a curve boundary. 7
        // points give base 2 and need nothing. 6 points give base 1, 6 > 4 raises it to 2, so 7
        // are expected and 1 is missing.
        int baseCount = (totalPoints - 1) / 3;
        int missPoints = 0;
        if (totalPoints > (baseCount * 3 + 1)) {
            baseCount++;
        }
        int expectedPoints = baseCount * 3 + 1;

        // a single point is padded to a full curve
        if (totalPoints == 1) {
            // Without this, one point would count as complete (base 0, expected 1). Padding to 4
            // lets it be drawn as a curve.
            expectedPoints = 4;
        }

        missPoints = expectedPoints - strokePoints.size();

        Log.d("MXSignatureView", "onTouchEnd totalPoints=" + totalPoints + " missPoints=" + missPoints + " expectedPoints=" + expectedPoints);

        if (missPoints == 0) {
            strokePoints.get(totalPoints - 1).setEndPoint();
        } else {
            for (int i = 0; i < missPoints; i++) {
                // The offsets of i+1 pixels and milliseconds make each padding point differ in
                // position and time, so addPoint keeps it. Only the last one carries the end flag.
                addPoint(new SignatureBezier.MXSignaturePoint(
                        eventX.getX() + (float) i + 1.0f,
                        eventX.getY() + (float) i + 1.0f,
                        eventX.getEventTime() + i + 1L, false, (i == (missPoints - 1))
                ));
            }
        }

        lastY = 0.0f;
        lastX = 0.0f;
        allPoints.addAll(strokePoints);
        strokePoints.clear();
        pointIndex = 0;
        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }

    @Override
    public boolean save() {
        // Returns false only when there are no finished strokes. A missing bitmap or a failed
        // write still returns true.
        if (allPoints.size() == 0) {
            return false;
        }
        Bitmap bitmap = getSignatureBitmap();
        if (bitmap != null) {
            // To save signature image file
            String filepath = signatureDir + String.valueOf(System.currentTimeMillis()) + ".png";
            File saveFile = new File(filepath);
            try {
                if (!saveFile.exists()) {
                    saveFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The cropped copy is no longer needed once compressed, so its pixel memory is freed
            // at once.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // Copy the image to the model's signature image file
            model.saveSignatureImage(filepath);
        }
        return true;
    }

    @Override
    public void init(String dir, String id, boolean initials) {
        this.signatureDir = dir;
        // Building the model loads its data file. Only a stored nonzero width is applied here,
        // which triggers a redraw.
        model = new SignatureModel(dir, id, initials);
        if (model.getStrokeWidth() != 0) {
            setStrokeWidth(model.getStrokeWidth());
        }
    }

    /**
     * Each call makes a new copy of the image under a fresh random name.
     */
    public String getSignatureImageFile() {
        return model.getCloneSignatureFile();
    }
}
