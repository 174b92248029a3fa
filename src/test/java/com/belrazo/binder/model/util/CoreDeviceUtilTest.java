/*
 * Checks how CoreDeviceUtil hands local media files to players under Robolectric. Before each test
 * a FileProvider is registered with the shadow package manager so that file Uris can become
 * content Uris. Each test then declares fake player activities with intent filters and reads back
 * the intents the application started. The video goes to the app's own player action, while the
 * audio, which that player does not accept, goes out through a chooser.
 */
package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.belrazo.core.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CoreDeviceUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app declares the FileProvider that local files are played through (authority
     * "&lt;package&gt;.mxfileprovider", paths from the library's res/xml/mx_file_paths.xml).
     */
    @Before
    public void declareFileProvider() {
        // FileProvider reads its path configuration from the FILE_PROVIDER_PATHS meta-data, and
        // this registration is the provider the file Uris are resolved against.
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".mxfileprovider";
        info.name = FileProvider.class.getName();
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.mx_file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * Writes three bytes to a named file in the cache directory and returns its file Uri; the
     * tests check only the resulting Uri and name, not the bytes.
     */
    private Uri newFile(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return Uri.fromFile(file);
    }

    /**
     * Declares an activity named pkg + ".Player" that accepts the action for the MIME type; the
     * default category is required for an implicit activity intent to match.
     */
    private void addPlayer(String pkg, String action, String type) throws Exception {
        ComponentName player = new ComponentName(pkg, pkg + ".Player");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(player, filter);
    }

    @Test
    public void playsAVideoInTheAppsOwnPlayerAndAnAudioFileThroughAnotherApp() throws Exception {
        addPlayer(app.getPackageName(), "com.belrazo.binder.player.action.VIEW", "video/*");
        addPlayer("org.example.music", Intent.ACTION_VIEW, "audio/*");

        // The file Uri comes out as a content Uri under the app's provider authority, ".mov"
        // travels as the extension extra, and the true argument appears as the auto_close extra.
        assertTrue(CoreDeviceUtil.playVideo(app, newFile("clip.mov"), ".mov", true));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belrazo.binder.player.action.VIEW", started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals(app.getPackageName() + ".mxfileprovider", started.getData().getAuthority());
        assertEquals("video/*", started.getType());
        assertEquals(".mov", started.getStringExtra("extension"));
        assertTrue(started.getBooleanExtra("auto_close", false));

        // The app's player takes no audio: a chooser over the other apps opens.
        assertTrue(CoreDeviceUtil.playAudio(app, newFile("voice.mp3")));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real target travels inside the chooser as EXTRA_INTENT and is aimed at the other
        // package.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("org.example.music", target.getPackage());
        assertEquals("audio/*", target.getType());
        // Only the end of the audio target's path is checked.
        assertTrue(target.getData().getPath().endsWith("voice.mp3"));
    }
}
