/*
 * Page presenter typed to PdfPageView; it adds no methods of its own.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PagePresenter;

public interface PdfPagePresenter extends PagePresenter<PdfPageView> {
}
