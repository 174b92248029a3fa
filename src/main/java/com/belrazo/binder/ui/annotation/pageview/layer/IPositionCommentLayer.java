/*
 * Contract for the layer of position comments: it shows a list of comments, offers a new comment
 * at a point and switches preview mode.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

import java.util.List;

/**
 * The layer that pins position comments on the page.
 */
public interface IPositionCommentLayer {
    void showPositionComments(List<BinderPositionComment> comments);

    void showCreatePositionComment(float x, float y);

    void setPageControl(IPageControl pageControl);

    void setPreviewMode(boolean preview);
}
