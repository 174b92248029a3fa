package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageView;

/**
 * A web page: a URL or HTML text, a web e-mail, or a downloaded HTML document.
 */
public interface WebPageView extends PageView {

    void showWebContent(String urlOrPath, boolean isUrl);

    void showWebEmail(String url);

    void showWebDoc(String localPath);
}
