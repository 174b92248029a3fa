package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.page.PageView;

import java.util.List;

/**
 * An image or whiteboard page: its background, annotation elements and position comments.
 */
public interface ImagePageView extends PageView {

    void showWhiteBoardBackground();

    void showBackground(String path, int rotation, boolean isGif, boolean isOriginal);

    void showElements(List<BinderPageElement> elements);

    void addElements(List<BinderPageElement> elements);

    void updateElements(List<BinderPageElement> elements);

    void deleteElements(List<BinderPageElement> elements);

    /** Links an element's local id to the id the server gave it. */
    void idMap(String oldId, String newId);

    void showPlayButton(boolean show);

    void loadResourceForElement(String elementId);

    void showNetworkError();

    void showGenericError();

    boolean isNetworkAvailable();

    void showPositionComments(List<BinderPositionComment> positionComments);

    void hiddenNewPositionCommets();

    void checkSigneeHasElement(BinderPageElement element);
}
