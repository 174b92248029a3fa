/*
 * Starts media playback, first in the app's own player activity and otherwise through a system
 * chooser that leaves out the app's own packages. playVideo and playAudio both go through
 * playMedia. It builds the in-app intent and starts it only if something resolves it, else it
 * passes a generic view intent to startExternalChooser.
 */
package com.belrazo.binder.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CoreDeviceUtil {
    private CoreDeviceUtil() {
        //prevent instantiating
    }

    /**
     * Opens a chooser over every app that can handle the intent except packages whose name
     * contains "com.belrazo". Returns false when none remain.
     */
    private static boolean startExternalChooser(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        List<Intent> targetIntents = new ArrayList<>();
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty()) {
            return false;
        }
        for (ResolveInfo info : activities) {
            // Each resolved activity gets its own copy of the intent pinned to its package, so the
            // chooser shows exact targets; entries with an empty package name or the app's own
            // name are skipped.
            Intent clonedIntent = (Intent) intent.clone();
            if (!TextUtils.isEmpty(info.activityInfo.packageName) &&
                    !info.activityInfo.packageName.contains("com.belrazo")) {
                clonedIntent.setPackage(info.activityInfo.packageName);
                targetIntents.add(clonedIntent);
            }
        }
        if (targetIntents.isEmpty()) {
            return false;
        }
        // The first target becomes the chooser's main intent and the rest go in as initial
        // intents; e.g. three resolved apps, one of them the app's own, give one main intent plus
        // one extra. NEW_TASK lets this start from a non-activity context.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[0]));
        context.startActivity(chooser);
        return true;
    }

    public static boolean playVideo(Context context, Uri uri, String extension, boolean autoClose) {
        if (uri == null) {
            return false;
        }
        return playMedia(context, uri, extension, "video/*", autoClose);
    }

    /**
     * True when at least one default-category activity resolves the intent.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        int flags = 0x00010000; // PackageManager.MATCH_DEFAULT_ONLY
        return pm.queryIntentActivities(intent, flags).size() > 0;
    }

    public static boolean playVideo(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return playMedia(context, Uri.parse(uri), null, "video/*", false);
    }

    public static boolean playAudio(Context context, Uri uri) {
        return playMedia(context, uri, null, "audio/*", false);
    }

    private static boolean playMedia(Context context, Uri uri, String extension, String mediaType, boolean autoClose) {
        if (uri == null) {
            return false;
        }
        Intent playerIntent = new Intent("com.belrazo.binder.player.action.VIEW");
        // Pinning the package means only the app's own activities can match, so canHandleIntent
        // then tells whether the in-app player is present.
        playerIntent.setPackage(context.getPackageName());
        playerIntent.putExtra("extension", extension);
        playerIntent.putExtra("auto_close", autoClose);
        // On API 24 and later file-scheme URIs are swapped for content URIs from the app's
        // FileProvider, whose authority is the package name plus a fixed suffix; the fallback
        // intent below also gets the converted URI.
        if (uri.getScheme() != null && uri.getScheme().startsWith("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", new File(uri.getPath()));
            playerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        playerIntent.setDataAndType(uri, mediaType);
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playerIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (canHandleIntent(context, playerIntent)) {
            context.startActivity(playerIntent);
            return true;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The QuickTime type is used when the URI path ends in ".mov" in any case, or the
        // extension argument ends in ".mov"; e.g. a path ending "clip.MOV" gives video/quicktime,
        // while audio never does.
        if ("video/*".equals(mediaType) && (uri.getPath().toLowerCase().endsWith(".mov") || (!StringUtils.isEmpty(extension) && extension.endsWith(".mov")))) {
            intent.setDataAndType(uri, "video/quicktime");
        } else {
            intent.setDataAndType(uri, mediaType);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startExternalChooser(context, intent);
    }
}
