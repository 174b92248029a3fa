/*
 * Helpers for copying files into place and for choosing a file-type icon. Extensions come from a
 * file's resources, or from a signature file's own extension. They are matched case-insensitively
 * against fixed lists, and when nothing matches, the first page's type decides. IOExceptions
 * during copies are logged rather than thrown, so callers get a File that may be missing or
 * incomplete.
 */
package com.belrazo.binder.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CoreFileUtil {

    private final static String TAG = CoreFileUtil.class.getSimpleName();

    private CoreFileUtil() {
    }

    /*
     * Copy a file to a destination directory
     */
    public static File copyFileToDirectory(String src, String destDir) {

        // The copy keeps the source file name; when the target resolves to the source path it
        // returns at once, since FileUtils.copyFile rejects a source equal to its destination.
        File srcFile = new File(src);
        File file = new File(destDir, srcFile.getName());

        // Skip the copy if the destination file has the same path as the source
        if (srcFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            return file;
        }

        try {
            FileUtils.copyFile(srcFile, file);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }
        // Returned even after an IOException, so the file may not exist or may hold a partial
        // copy.
        return file;
    }

    /*
     * Copy a file from Uri to a destination directory
     */
    public static File copyFileToDirectory(Context context, Uri uri, String destDir) {
        // The target gets a random UUID name ending ".mp4" whatever the content; if the URI can't
        // be opened or read, the error is logged and the same File is returned, possibly absent or
        // partial.
        ContentResolver resolver = context.getContentResolver();
        // target file with a random name
        File file = new File(destDir, UUID.randomUUID().toString() + ".mp4");
        try {
            InputStream inputStream = resolver.openInputStream(uri);
            FileUtils.copyInputStreamToFile(inputStream, file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }
        return file;
    }

    /**
     * Same stream copy as above but into a caller-chosen file with nothing returned, so callers
     * must inspect destFile to detect failure.
     */
    public static void copyFile(Context context, Uri srcUri, File destFile) {
        ContentResolver resolver = context.getContentResolver();
        try {
            InputStream inputStream = resolver.openInputStream(srcUri);
            FileUtils.copyInputStreamToFile(inputStream, destFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);
        }
    }

    /**
     * Uses the extension of the original resource's original name, and if that is empty, the
     * subtype of the content type. For example name "report" with type "application/pdf" gives
     * "pdf"; a type without a slash leaves the empty result. Null file or resource gives null.
     */
    public static String getFileExtension(BinderFile binderFile) {
        String extension = null;
        if (binderFile != null) {
            BinderResource resource = binderFile.getOriginalResource();
            if (resource != null) {
                extension = FilenameUtils.getExtension(resource.getOriginalName());
                if (TextUtils.isEmpty(extension)) {
                    String contentType = resource.getContentType();
                    if (!TextUtils.isEmpty(contentType) && contentType.indexOf('/') != -1) {
                        extension = contentType.substring(contentType.indexOf('/') + 1);
                    }
                }
            }
        }
        return extension;
    }

    /**
     * Prefers the resource's current name and falls back to its original name; e.g. name "scan"
     * with original name "scan.png" gives "png". A null resource gives null.
     */
    public static String getFileExtension(BinderResource resource) {
        String extension = null;
        if (resource != null) {
            extension = FilenameUtils.getExtension(resource.getName());
            if (TextUtils.isEmpty(extension)) {
                extension = FilenameUtils.getExtension(resource.getOriginalName());
            }
        }
        return extension;
    }

    public static String getSignFileExtension(SignatureFile binderFile) {
        String extension = null;
        if (binderFile != null) {
            // Signature files take their extension from BinderFile.getExtension() instead of from
            // a resource name.
            extension = ((BinderFile) binderFile).getExtension();
        }
        return extension;
    }


    @DrawableRes
    public static int getFileTypeIcon(BinderFile file, boolean isLarge) {
        if (file == null) {
            return isLarge ? R.drawable.file_type_default_large : R.drawable.file_type_default;
        }

        // Checked before any extension, so a file that hasPassword() flags shows the protected
        // icon whatever its type.
        if (hasPassword(file)) {
            return isLarge ? R.drawable.file_type_protected_pdf_large : R.drawable.file_type_protected_pdf;
        }

        String extension;
        if (file instanceof SignatureFile) {
            extension = getSignFileExtension((SignatureFile) file);

        } else {
            extension = getFileExtension(file);
        }

        // The first page goes along so its type can choose an icon when the extension matches no
        // list.
        return getFileTypeIcon(file.getFirstPage(), extension, isLarge);
    }


    public static int getFileTypeIcon(BinderPage page, String extension, boolean isLarge) {
        // Default icon, kept when neither the extension nor the page type matches. A null
        // extension fails every case-insensitive comparison and goes straight to the page-type
        // branch.
        int iconid = isLarge ? R.drawable.file_type_default_large : R.drawable.file_type_default;
        if ("docx".equalsIgnoreCase(extension)
                || "doc".equalsIgnoreCase(extension)
                || "pages".equalsIgnoreCase(extension)
                || "txt".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_text_large : R.drawable.file_type_text;

        } else if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_image_large : R.drawable.file_type_image;

        } else if ("wav".equalsIgnoreCase(extension)
                || "mp3".equalsIgnoreCase(extension)
                || "wma".equalsIgnoreCase(extension)
                || "ra".equalsIgnoreCase(extension)
                || "midi".equalsIgnoreCase(extension)
                || "ogg".equalsIgnoreCase(extension)
                || "ape".equalsIgnoreCase(extension)
                || "flac".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;

        } else if ("mpg".equalsIgnoreCase(extension)
                || "mpeg".equalsIgnoreCase(extension)
                || "avi".equalsIgnoreCase(extension)
                || "mov".equalsIgnoreCase(extension)
                || "asf".equalsIgnoreCase(extension)
                || "wmv".equalsIgnoreCase(extension)
                || "navi".equalsIgnoreCase(extension)
                || "3gp".equalsIgnoreCase(extension)
                || "ram".equalsIgnoreCase(extension)
                || "mkv".equalsIgnoreCase(extension)
                || "flv".equalsIgnoreCase(extension)
                || "f4v".equalsIgnoreCase(extension)
                || "rmvb".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)
                || "m4v".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;

        } else if ("pdf".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_pdf_large : R.drawable.file_type_pdf;

        } else if ("png".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_image_large : R.drawable.file_type_image;

        } else if ("pptx".equalsIgnoreCase(extension)
                || "ppt".equalsIgnoreCase(extension)
                || "key".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_ppt_large : R.drawable.file_type_ppt;

        } else if ("xlsx".equalsIgnoreCase(extension)
                || "xls".equalsIgnoreCase(extension)
                || "numbers".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_xls_large : R.drawable.file_type_xls;

        } else if ("rar".equalsIgnoreCase(extension)
                || "zip".equalsIgnoreCase(extension)
                || "7z".equalsIgnoreCase(extension)
                || "gz".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_zip_large : R.drawable.file_type_zip;

        } else if ("vcf".equalsIgnoreCase(extension)) {
            iconid = isLarge ? R.drawable.file_type_contact_large : R.drawable.file_type_contact;

        } else if ("eml".equalsIgnoreCase(extension)) {
            // The eml and html icons come in one size and ignore isLarge.
            iconid = R.drawable.file_type_eml;

        } else if ("html".equalsIgnoreCase(extension)) {
            iconid = R.drawable.file_type_html;

        } else {
            // Reached only for unmatched extensions; each listed page type value maps to an icon,
            // and other values or a null page keep the default. For example extension "abc" with
            // page type 20 gives the note icon, while page type 50 keeps the default.
            if (page != null) {
                int pageType = page.getType();

                if (pageType == 0) {
                    iconid = isLarge ? R.drawable.file_type_whiteboard_large : R.drawable.file_type_whiteboard;

                } else if (pageType == 10) {
                    iconid = isLarge ? R.drawable.file_type_image_large : R.drawable.file_type_image;

                } else if (pageType == 20) {
                    iconid = isLarge ? R.drawable.file_type_note_large : R.drawable.file_type_note;

                } else if (pageType == 30) {
                    iconid = isLarge ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;

                } else if (pageType == 40) {
                    iconid = isLarge ? R.drawable.file_type_mp3_large : R.drawable.file_type_mp3;

                } else if (pageType == 60) {
                    iconid = isLarge ? R.drawable.file_type_url_large : R.drawable.file_type_url;

                } else if (pageType == 70) {
                    iconid = isLarge ? R.drawable.file_type_mp4_large : R.drawable.file_type_mp4;
                }
            }
        }

        return iconid;
    }

    public static String getFileNameNoExtend(String fileName) {
        String name = fileName;

        // Names ending in digits are returned unchanged, so "backup.001" and "draft2" keep their
        // full text; otherwise everything from the last dot is cut, so "a.b.txt" gives "a.b" and
        // ".profile" gives an empty string. A name with no dot, or null, is returned as given.
        if (fileName != null && !Pattern.compile("\\d+$").matcher(fileName).find()) {
            if (fileName != null && fileName.length() > 0) {
                int dot = fileName.lastIndexOf('.');
                if (dot > -1 && (dot < fileName.length())) {
                    name = fileName.substring(0, dot);
                }
            }
        }

        return name;
    }

    public static boolean hasPassword(BinderFile file) {
        if (file == null) {
            return false;
        }
        // Only a convert status of 80 counts; any other status, or a null file, gives false.
        return file.getServerConvertStatus() == 80;
    }
}
