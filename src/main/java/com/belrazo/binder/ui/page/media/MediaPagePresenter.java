/*
 * Binds PagePresenter to MediaPageView, adding an online-play request and a per-page video status
 * and playtime report.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.PagePresenter;

public interface MediaPagePresenter extends PagePresenter<MediaPageView> {

    void playOnline();

    void onVideoStatusUpdate(BinderPage page, int status, long playtime);
}
