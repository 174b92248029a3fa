/*
 * Declares the requests an annotation page view can make of its host. These cover showing and
 * hiding the selection context menu, text-style picker and action panel; enabling undo and redo;
 * starting image, signature and initials editing; audio and text bubbles; remote laser pointers;
 * and error reporting. It also asks for values such as branding color, meeting state and
 * attachment-view mode. As an interface it fixes no call order, so each implementation decides how
 * a request reaches the screen.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Date;

public interface IPageControl {
    void showSelectContextMenu(RectF rectF, ShapeDrawStyle selectedDrawStyle, boolean showSetting);

    void hideSelectContextMenu();

    /**
     * Undo and redo availability are reported by separate calls, so the host can enable either
     * button without touching the other.
     */
    void setUndoEnabled(boolean b);

    void setRedoEnabled(boolean b);

    void pickImage();

    void setShapeDrawTool(ShapeDrawStyle selectedDrawStyle);

    void showStrokeSettingButton(Integer strokeColor, float strokeWidth);

    void editSignature();

    String getSignaturePath();

    String getInitialsPath();

    void editInitials();

    void createAudioBubble(BubbleTagData data);

    void editAudioBubble(BubbleTagData data);

    /**
     * The same method both shows and hides the indicator; bubbleRectF tells where the bubble
     * currently sits.
     */
    void showBubblePlayIndicator(boolean show, RectF bubbleRectF);

    void showBubbleText(String text, float topMargin, float leftMargin, Integer textColor, float textSize,
                        Integer backgroundColor, float rotateDegree, Typeface typeface);

    void showTextStyleSelectView(TextTagData data, float left, float top);

    void hideTextStyleSelectView();

    /**
     * Laser pointer positions are keyed by user id, so several pointers can be tracked together;
     * onLaserPointerCleared takes the same id to pick which one to clear.
     */
    void onLaserPointerMoved(String userId, long x, long y);

    void onLaserPointerCleared(String userId);

    void showActionPanel();

    void hideActionPanel();

    void updateSigner();

    void showActionBarRightButton(boolean b);

    RectF adjustRectF(RectF rect);
    void showNetworkError();
    void showGenericError();
    String formatDate(Date date);
    boolean isAllElementSigned(String pageId);
    void showPositionComment(BinderPositionComment position);
    void addPositionComment(float pixelX, float pixelY);
    void onEnterPassword(BinderFile binderFile);
    int getBrandingColor();
    void onDownloadRequested(String url, String contentDisposition, String mimetype, long contentLength,
                             String cookiestr, String useragent);
    boolean isMeetInProgress();
    void notifyPageSetInvalid();
    boolean isAttachmentViewMode();
    void checkSigneeHasElement(BinderPageElement element);
    void getSelectElement(SvgElement pathElement);
}
