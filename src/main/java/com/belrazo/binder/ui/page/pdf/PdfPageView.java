package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PageView;

/**
 * A PDF page: shows the downloaded PDF at the page's rotation.
 */
public interface PdfPageView extends PageView {

    void showBackground(String path, int rotation);
}
