package com.belrazo.meetsdk.share;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Events of SharingPageFragment, set through setOnSharingUIEventListener. The page, the laser
 * pointer and the video status go to the session; the rest asks the app for UI.
 */
public interface OnSharingViewEventListener {
    void onSetUndoEnabled(boolean enabled);

    void onSetRedoEnabled(boolean enabled);

    void onPageSelected(BinderPage page);

    void onLaserPointerMoved(String pageId, long px, long py);

    void onLaserPointerCleared(String pageId);

    void onPickImage();

    void onEditSignature();

    void onShowSelectContextMenu(RectF rect, ShapeDrawStyle shapeType, boolean isFillColor);

    void onHideSelectContextMenu();

    void onCreateAudioBubble(Object tag);

    void onEditAudioBubble(Object tag);

    void onShowBubblePlayIndicator(boolean show, RectF rect);

    void onShowBubbleText(String text, float x, float y, Integer textColor, float textSize, Integer bkgColor, float borderSize, Typeface typeface);

    void onShowTextStyleSelectView();

    void onHideTextStyleSelectView();

    BinderPage getSharingPage();

    void setVideoStatus(String pageId, int status, long pos);
}
