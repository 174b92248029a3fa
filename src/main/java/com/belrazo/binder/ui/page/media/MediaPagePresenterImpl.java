/*
 * Presenter for media pages. It downloads and caches the page's background file path, drives the
 * view's progress and background, and turns play requests and video status updates into view calls
 * or bus events. initialize must run before onViewCreate, which otherwise throws
 * IllegalStateException. initialize registers on the core bus and cleanup unregisters.
 * onViewDestroy clears the view, and download callbacks check for that before touching it.
 */
package com.belrazo.binder.ui.page.media;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;

import org.apache.commons.lang3.StringUtils;

public class MediaPagePresenterImpl implements MediaPagePresenter {
    private BinderPage page;
    private MediaPageView   view;
    private String          backgroundPath;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        CoreBusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(MediaPageView view) {
        if (this.page != null) {
            this.view = view;
            // Until one download has completed, every onViewCreate starts a new download. After
            // that, the cached path is shown at once.
            if (StringUtils.isEmpty(backgroundPath)) {
                this.view.showProgress();
                this.page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onProgressUpdate(String id, long downloadedSize, long totalSize) {
                        if (MediaPagePresenterImpl.this.view != null) {
                            MediaPagePresenterImpl.this.view.setProgress((int) downloadedSize, (int) totalSize);
                        }
                    }

                    @Override
                    public void onComplete(String id, String filePath) {
                        // Cached even when the view is already gone, so a later onViewCreate shows
                        // it without downloading again.
                        backgroundPath = filePath;
                        if(MediaPagePresenterImpl.this.view!=null){
                            MediaPagePresenterImpl.this.view.hideProgress();
                            MediaPagePresenterImpl.this.view.showBackground(filePath);
                        }
                    }

                    @Override
                    public void onError(String id, int errorCode, String errorMsg) {
                        if(MediaPagePresenterImpl.this.view!=null){
                            MediaPagePresenterImpl.this.view.hideProgress();
                        }
                    }
                });
            }else{
                this.view.showBackground(backgroundPath);
            }
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        CoreBusProvider.getInstance().unregister(this);
    }

    @Override
    public void playOnline() {
        if(this.page!=null){
            String pageUrl = page.getVectorUrl();
            int type = page.getType();
            // 40 is played as audio, 30 and 70 as video
            if (type == 40) {
                view.playAudio(pageUrl);
            } else if (type == 30
                    || type == 70) {
                view.playVideo(pageUrl, page.getVectorName());
            }
        }

    }

    private boolean playbackStarted = false;
    @Override
    public void onVideoStatusUpdate(BinderPage page, int type, long millivide) {
        // filter
        if(page == null || this.page == null)
            return;

        // filter
        if(page == this.page
                || TextUtils.equals(page.getId(), this.page.getId())){

            // The first type-10 update after creation, or after a type-0 update, starts playback
            // through playOnline and is not posted. Repeated type-10 updates and all other types
            // are posted as code 505, with the position boxed as a Long source. For example, the
            // sequence 10, 10, 0, 10 calls playOnline on the first and fourth and posts the second
            // and third.
            if(type == 10){
                if(!playbackStarted){
                    playbackStarted = true;
                    playOnline();
                    return;
                }
            }else if(type == 0){
                playbackStarted = false;
            }

            CoreEvent event = CoreEvent.obtain(Long.valueOf(millivide),
                    505,
                    type,
                    0);
            CoreBusProvider.getInstance().post(event);
        }
    }
}
