/*
 * Renders PDF pages to bitmaps with the platform PdfRenderer, which exists from Lollipop on. open
 * replaces any renderer already held and returns 0 or -1, and getBitmap returns null until a file
 * is open. The last bitmap produced is kept so close can recycle it, which leaves that bitmap
 * unusable for callers afterward.
 */
package com.belrazo.binder.ui.page.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;

import java.io.File;

/**
 * An implementation of PdfReader interface using the Android Pdf SDK.
 */
public class AndroidPdfReader implements PdfReader {
    private static final String TAG = "AndroidPdfReader";

    private PdfRenderer renderer;
    private PdfRenderer.Page page;
    private Bitmap bitmap;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Bitmap getBitmap(int pn, int width, int height) {
        if(renderer==null) {
            Log.w(TAG, "getBitmap: mPdfRenderer is null!");
            return null;
        }

        Log.d(TAG, "android sdk getBitmap");
        page = renderer.openPage(pn);
        float pdfWidth = page.getWidth();
        float pdfHeight = page.getHeight();
        // The smaller scale fits the page inside width by height with its aspect ratio kept. For
        // example, a 612x792 page into 1080x1920 gives scales 1.76 and 2.42, so 1.76 is used and
        // the bitmap is 1080x1397.
        float widthScale = width / pdfWidth ;
        float heightScale = height / pdfHeight ;
        float scale = widthScale > heightScale ? heightScale : widthScale;
        float rectWidth = pdfWidth * scale;
        float rectHeight = pdfHeight * scale;
        bitmap = Bitmap.createBitmap((int) rectWidth, (int) rectHeight, Bitmap.Config.ARGB_8888);
        // Filled white first so areas the page does not draw come out white rather than
        // transparent.
        bitmap.eraseColor(0xffffffff);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        return bitmap;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int open(String path) {
        Log.i(TAG, "android sdk open(), path={}", path);
        try {
            File file = new File(path);
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (Exception e) {
                // PdfRenderer takes the descriptor only once constructed, so on failure it is
                // closed here. The rethrown exception reaches the outer catch, which returns -1.
                descriptor.close();
                throw e;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void close() {
        Log.d(TAG, "android sdk close()");
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
