/*
 * Renders PDF pages to bitmaps with the Radaee library. open first closes whatever is open, then
 * reads the file through a PDFFileStream. It returns 0 on success, -1 when the stream fails, or
 * the library's own error code. getBitmap returns null until open succeeds. The last bitmap is
 * kept so close can recycle it along with the document and stream.
 */
package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;

import com.belrazo.util.Log;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

/**
 * An implementation of PdfReader interface using the Radaee Pdf SDK.
 */
public class RadaeePdfReader implements PdfReader {

    private static final String TAG = "RadaeePdfReader";

    private Document document;
    private PDFFileStream fileStream;
    private Bitmap bitmap;

    @Override
    public Bitmap getBitmap(int pn, int width, int height) {
        if (document == null)
            return null;
        Log.d(TAG, "getBitmap()");
        Page page = document.GetPage(pn);
        // The scale comes from page 0's size, fitting it inside width by height with its aspect
        // ratio kept.
        float pdfWidth = document.GetPageWidth(0);
        float pdfHeight = document.GetPageHeight(0);
        float widthScale = width / pdfWidth ;
        float heightScale = height / pdfHeight ;
        float scale = widthScale > heightScale ? heightScale : widthScale;
        int rectWidth = (int) (pdfWidth * scale);
        int rectHeight = (int) (pdfHeight * scale);
        // Scaling y by -scale and shifting by the scaled height flips the vertical axis. PDF
        // coordinates that grow upward become bitmap rows that grow downward.
        Matrix matrix = new Matrix(scale, -scale, 0, pdfHeight * scale);
        bitmap = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        page.RenderToBmp(bitmap, matrix);
        page.Close();
        matrix.Destroy();
        return bitmap;
    }

    @Override
    public int open(String path) {
        Log.d(TAG, "open(), path={}", path);
        close();
        document = new Document();
        fileStream = new PDFFileStream();
        if (!fileStream.open(path)) {
            document = null;
            return -1;
        }
        int error_code;
        error_code = document.OpenStream(fileStream, null);
        // A non-zero code from the library is returned as is, after the document is closed and
        // cleared.
        if (error_code != 0) {
            document.Close();
            document = null;
            return error_code;
        }
        return 0;
    }

    @Override
    public void close() {
        Log.d(TAG, "close()");
        if (document != null) {
            document.Close();
            document = null;
        }
        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
