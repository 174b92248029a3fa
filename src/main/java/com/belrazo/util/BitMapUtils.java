package com.belrazo.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * Small bitmaps drawn inside sign fields: a person's round avatar (picture, initials, or the
 * anonymous figure) and item icons from the drawables.
 */
public class BitMapUtils {
    private static final BitMapUtils instance = new BitMapUtils();

    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * A round avatar size × size pixels. With isPicture, source is the path of the person's
     * picture, cropped to the circle (an unreadable file gives null); otherwise source is the
     * initials, drawn white on grey. isAnonymous draws a plain grey head-and-shoulders figure.
     * The white ring around it is scale pixels wide.
     */
    public Bitmap getBitmap(String source, float size, float scale, boolean isPicture, boolean isAnonymous) {
        int px = Math.max(1, Math.round(size));
        Bitmap result = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = px / 2f;
        if (isAnonymous) {
            paint.setColor(Color.parseColor("#BCC2CC"));
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius, radius * 0.75f, radius * 0.35f, paint);
            canvas.drawCircle(radius, radius * 1.85f, radius * 0.7f, paint);
        } else if (isPicture) {
            Bitmap picture = BitmapFactory.decodeFile(source);
            if (picture == null) {
                return null;
            }
            BitmapShader shader = new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            float pictureScale = px / (float) Math.min(picture.getWidth(), picture.getHeight());
            matrix.setScale(pictureScale, pictureScale);
            matrix.postTranslate((px - picture.getWidth() * pictureScale) / 2f, (px - picture.getHeight() * pictureScale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setShader(null);
        } else {
            paint.setColor(Color.parseColor("#8A8A8F"));
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 0.9f);
            paint.setTextAlign(Paint.Align.CENTER);
            String initials = source == null ? "" : source;
            canvas.drawText(initials, radius, radius - (paint.ascent() + paint.descent()) / 2, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(scale);
        canvas.drawCircle(radius, radius, radius - scale / 2, paint);
        return result;
    }

    /**
     * The drawable resId, read from the resources the annotation view registered, scaled to
     * size pixels high with its aspect kept; null when it cannot be read.
     */
    public Bitmap getItemBitMap(int resId, float size) {
        Resources resources = AnnotationDataMgr.getInstance().getResources();
        Bitmap bitmap = resources == null ? null : BitmapFactory.decodeResource(resources, resId);
        if (bitmap == null) {
            return null;
        }
        int height = Math.max(1, Math.round(size));
        int width = Math.max(1, Math.round(bitmap.getWidth() * size / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
