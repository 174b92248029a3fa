/*
 * Describes one file, given either as a content Uri or as a filesystem path, together with its
 * display name and byte size. Both constructors are private, so instances come from the two
 * factories. fromUri asks the content resolver for the name and size, while fromPath takes the
 * name from the path and measures the file on disk. isValid tells callers whether either source
 * was set.
 */
package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Data model which holds the file information
 */
public class FileInfo {
    private String path;

    private Uri uri;

    private String name;

    private long size;

    private FileInfo(Uri uri) {
        this.uri = uri;
    }

    private FileInfo(String path) {
        this.path = path;
    }

    /**
     * Returns an instance even when context or uri is null; in that case only the uri is set, name
     * stays null and size stays 0.
     */
    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo info = new FileInfo(uri);

        if (context != null && uri != null) {
            Cursor cursor = null;
            try {
                // Queries the provider's openable columns; the finally block closes the cursor on
                // every path, including when parsing the size throws.
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    info.setName(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!cursor.isNull(sizeIndex)) {
                        // SIZE is read as a string and parsed; when the provider reports it as
                        // null, size is left at 0.
                        info.setSize(Long.valueOf(cursor.getString(sizeIndex)));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return info;
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo(path);
        if (!TextUtils.isEmpty(path)) {
            // The name is the last path segment, so "/a/b.pdf" yields "b.pdf" even when no such
            // file exists, in which case size stays 0.
            info.setName(FilenameUtils.getName(path));
            File file = new File(path);
            if (file.exists()) {
                info.setSize(FileUtils.sizeOf(file));
            }
        }

        return info;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * True when a non-empty path or a non-null uri is present; name and size play no part.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(path) || uri != null;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "uri=" + uri +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }
}
