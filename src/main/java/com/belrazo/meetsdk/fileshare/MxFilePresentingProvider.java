/*
 * Declares what a file-presenting provider offers beyond FilePresentingProvider. init and cleanup
 * bound its lifetime. A family of share methods each start sharing a different kind of source and
 * report through an ApiCallback. Hooks cover the hosting SharingPageFragment being created and
 * destroyed. Two listener types carry events out, one for presenting having stopped and one for
 * annotation UI requests, while the laser pointer notify methods feed remote pointer activity in.
 */
package com.belrazo.meetsdk.fileshare;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.util.List;
import java.util.Map;

public interface MxFilePresentingProvider extends FilePresentingProvider {
    interface OnLifecycleEventListener {
        void onFilePresentingStopped();
    }

    /**
     * Requests to the host to show or hide UI; every method except onSharingPageSwitched passes
     * the provider that raised it.
     */
    public interface OnInternalFilePresentingEventListener {
        void onPickImage(FilePresentingProvider provider);

        void onEditSignature(FilePresentingProvider provider);

        void onShowSelectContextMenu(FilePresentingProvider provider, RectF frame, ShapeDrawStyle shapeStyle, boolean isFillColor);

        void onHideSelectContextMenu(FilePresentingProvider provider);

        void onCreateAudioBubble(FilePresentingProvider provider, Object tag);

        void onEditAudioBubble(FilePresentingProvider provider, Object tag);

        void onShowBubblePlayIndicator(FilePresentingProvider provider, boolean show, RectF frame);

        /**
         * Carries the text plus its style; color and fillColor are boxed Integer values, so they
         * may be null.
         */
        void onShowBubbleText(FilePresentingProvider provider, String text, float x, float y, Integer color, float size, Integer fillColor, float lineWidth, Typeface font);

        void onShowTextStyleSelectView(FilePresentingProvider provider);

        void onHideTextStyleSelectView(FilePresentingProvider provider);

        void onSharingPageSwitched();
    }

    void init();

    void cleanup();

    void endShare(ApiCallback<Void> callback);

    void setOnIFilePresentingEventListener(OnInternalFilePresentingEventListener listener);

    void shareExistedFile(ApiCallback<Void> callback);

    void shareAgentFiles(XeAgent agent, Entry file, ApiCallback<Void> callback);

    void shareWhiteBoard(long length, long rev, String id, ApiCallback<Void> callback);

    void shareBinderFiles(String binderId, List<BinderFile> files, ApiCallback<Void> callback);

    void shareWebNote(String url, String name, ApiCallback<Void> callback);

    void shareUrlFile(String url, String name, ApiCallback<Void> callback);

    void shareVideoFile(String url, String name, ApiCallback<Void> callback);

    void shareVideoFile(Uri uri, String name, ApiCallback<Void> callback);

    /**
     * Takes coordinates as long values and zoom as a String, with extra string key/value pairs in
     * params.
     */
    void shareGeoLocation(String title, String name, long latitude, long longtitude, String zoom, Map<String, String> params, ApiCallback<Void> callback);

    /**
     * start share with the specified page
     */
    void startShareWithPage(BinderPage page, ApiCallback<Void> callback);

    ViewGroup getPresentingView();

    void onSharingFragmentCreated(SharingPageFragment fragment);

    void onSharingFragmentDestroyed(SharingPageFragment fragment);

    void onPresenterChanged();

    void setLifecycleListener(OnLifecycleEventListener listener);

    /**
     * Unlike the share methods, reports a Boolean result through its callback.
     */
    void deleteCurrentPage(ApiCallback<Boolean> callback);

    boolean isSharingStarted();

    void notifyLaserPointerCleared(String userId);

    /**
     * Delivers the pointer position as long x and y for the user given by userId.
     */
    void notifyLaserPointerMoved(String userId, long x, long y);
}
