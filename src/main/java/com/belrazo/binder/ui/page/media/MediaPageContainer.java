/*
 * Page view for audio and video pages. On attach it takes its page from the view tag and hands it
 * to a presenter, which downloads and shows a background image with progress. Play-button taps and
 * matching video status updates are forwarded to that presenter. Playback is not done here:
 * playVideo and playAudio only post events on the shared core bus for other listeners. The
 * presenter is created once in init and is initialized only when the tag yields a page.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MediaPageContainer extends PageContainer implements MediaPageView, View.OnClickListener {

    private BackgroundLayer backgroundLayer;
    private ActionLayer     actionLayer;
    private ImageButton     playButton;

    private MediaPagePresenter presenter;

    public MediaPageContainer(Context context) {
        super(context);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A BinderPage tag is used directly, and a BinderFile tag contributes its first page. A
        // file with no pages leaves mPage as it was. onViewCreate runs either way, and
        // MediaPagePresenterImpl throws IllegalStateException if it never received a page.
        Object tag = super.getTag();
        if(tag instanceof BinderPage){
            mPage = (BinderPage)tag;
            presenter.initialize(mPage);
        }else if(tag instanceof BinderFile){
            BinderFile file = (BinderFile)tag;
            BinderPage page = file.getFirstPage();
            if(page!=null){
                mPage = page;
                presenter.initialize(mPage);
            }
        }
        presenter.onViewCreate(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play) {
            if (presenter != null) {
                presenter.playOnline();
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }

    @Override
    public void showBackground(String path) {
        Log.d("MediaPageContainer", "showBackground(), path={}", path);
        if (backgroundLayer != null) {
            backgroundLayer.setImageURI(Uri.parse(path));
        }
    }

    @Override
    public void showProgress() {
        if(actionLayer != null){
            actionLayer.showProgress();
        }

    }

    @Override
    public void hideProgress() {
        if(actionLayer != null){
            actionLayer.hideProgress();
        }

    }

    @Override
    public void setProgress(int downloadedSize, int totalSize) {
        if(actionLayer != null){
            actionLayer.setProgress(downloadedSize,totalSize);
        }
    }

    @Override
    public void playVideo(String url,String fileName) {
        // The video event carries a map with "url" and "fileName" keys under code 502. Audio below
        // sends the bare URL string under code 503, so receivers must read the payload by code.
        Map params = new HashMap();
        params.put("url",url);
        params.put("fileName",fileName);
        CoreEvent event = CoreEvent.obtain(this, 502, params);
        CoreBusProvider.getInstance().post(event);
    }

    @Override
    public void playAudio(String url) {
        CoreEvent event = CoreEvent.obtain(this, 503, url);
        CoreBusProvider.getInstance().post(event);
    }

    protected void init() {
        // These lookups run in every constructor, so the layout must already contain these ids
        // when the constructor body runs. A missing btn_play makes setOnClickListener throw
        // NullPointerException.
        backgroundLayer = (BackgroundLayer) super.findViewById(R.id.background);
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        presenter = new MediaPagePresenterImpl();
    }

    @Override
    public void onVideoStatusUpdate(BinderPage page, int type, long millivide) {
        if(page == null || mPage == null)
            return;

        // Only updates for this page, matched by identity or by equal id, reach the presenter.
        // Both pages must be non-null.
        if (page == mPage || TextUtils.equals(page.getId(), mPage.getId())) {
            if (presenter != null) {
                presenter.onVideoStatusUpdate(page, type, millivide);
            }
        }
    }
}
