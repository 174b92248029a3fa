/*
 * Checks that FileInfo describes a file both from a path and from a content Uri. The path case
 * reads the name and length of a real file. The Uri case goes through the test provider below,
 * registered under an authority, whose query answers with the display-name and size columns that
 * the assertions expect FileInfo to report.
 */
package com.belrazo.binder.model.vo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    /** A document provider that knows one file: "notes.txt", 42 bytes. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers every query with one row in the OpenableColumns layout, whatever the Uri,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"notes.txt", 42L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        /**
         * This and the remaining overrides are required by ContentProvider but do nothing here.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void describesAFileByPathAndByUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "photo.jpg");
        // 1234 zero bytes give the path case a known length.
        FileUtils.writeByteArrayToFile(file, new byte[1234]);

        FileInfo byPath = FileInfo.fromPath(file.getPath());
        assertEquals("photo.jpg", byPath.getName());
        assertEquals(1234, byPath.getSize());

        // Creates and registers the provider under this authority so the resolver routes the Uri
        // below to it.
        Robolectric.setupContentProvider(Documents.class, "org.example.docs");
        Uri uri = Uri.parse("content://org.example.docs/document/1");
        FileInfo byUri = FileInfo.fromUri(app, uri);
        assertEquals(uri, byUri.getUri());
        assertEquals("notes.txt", byUri.getName());
        // The size 42 comes from the provider's row, not from any file.
        assertEquals(42, byUri.getSize());
    }
}
