package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageView;

/**
 * A video, audio or note page: its poster, and the requests to play it.
 */
public interface MediaPageView extends PageView {

    void playVideo(String url, String fileName);

    void playAudio(String url);
}
