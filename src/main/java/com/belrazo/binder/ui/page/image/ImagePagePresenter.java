/*
 * Presenter contract for image pages: page lifecycle plus annotation model callbacks, a context,
 * and requests to download the background and original image.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PagePresenter;

/**
 * This class represents a Image Page Presenter
 */
public interface ImagePagePresenter extends PagePresenter<ImagePageView>, ModelCallback {

    void setContext(Context context);

    void downloadBackgroundPath();

    void downloadOriginalPath();
}
