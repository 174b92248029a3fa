/*
 * Checks CoreFileUtil's copy and file-type helpers inside the Robolectric application's storage.
 * Copying by path keeps the source name in the destination folder. Copying a content Uri reads
 * through the content resolver, whose shadow has a stream registered for that Uri. The icon lookup
 * maps an extension, in either case, to a drawable, with a large variant and a default.
 */
package com.belrazo.binder.model.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.belrazo.core.R;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreFileUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesAFileAndAContentUriIntoAFolder() throws Exception {
        // The test never creates the upload folder before copying into it.
        File dest = new File(app.getCacheDir(), "upload");
        File src = new File(app.getFilesDir(), "report.pdf");
        FileUtils.writeByteArrayToFile(src, new byte[] {'%', 'P', 'D', 'F'});

        File copy = CoreFileUtil.copyFileToDirectory(src.getPath(), dest.getPath());
        assertEquals(new File(dest, "report.pdf"), copy);
        assertArrayEquals(FileUtils.readFileToByteArray(src), FileUtils.readFileToByteArray(copy));

        Uri uri = Uri.parse("content://org.example.media/video/7");
        // The shadow resolver serves these three bytes for the Uri; only the copy's folder and
        // bytes are checked, not its name.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {9, 8, 7}));
        File fromUri = CoreFileUtil.copyFileToDirectory(app, uri, dest.getPath());
        assertEquals(dest, fromUri.getParentFile());
        assertArrayEquals(new byte[] {9, 8, 7}, FileUtils.readFileToByteArray(fromUri));
    }

    @Test
    public void tellsAFilesTypeIconFromItsExtension() {
        // Upper-case "PDF" still maps to the pdf icon, and the resource must load as a drawable.
        int pdf = CoreFileUtil.getFileTypeIcon(null, "PDF", false);
        assertEquals(R.drawable.file_type_pdf, pdf);
        assertNotNull(app.getDrawable(pdf));
        // "mov" maps to the mp4 icon, and true selects the large variant.
        assertEquals(R.drawable.file_type_mp4_large, CoreFileUtil.getFileTypeIcon(null, "mov", true));
        // An unknown extension falls back to the default icon.
        assertEquals(R.drawable.file_type_default, CoreFileUtil.getFileTypeIcon(null, "xyz", false));
        assertEquals("report", CoreFileUtil.getFileNameNoExtend("report.pdf"));
    }
}
