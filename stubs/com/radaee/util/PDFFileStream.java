package com.radaee.util;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Radaee PDF engine's file stream (com.radaee.util.PDFFileStream), a native
 * library that cannot be had: it opens the file read-only for {@link com.radaee.pdf.Document},
 * which hands the rendering on to Android's PdfRenderer.
 */
public class PDFFileStream {

    private ParcelFileDescriptor descriptor;

    public boolean open(String path) {
        close();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The open file, or null. */
    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    public void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }
}
