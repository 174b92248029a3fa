/*
 * Page presenter typed to WebPageView, with no methods of its own.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PagePresenter;

public interface WebPagePresenter extends PagePresenter<WebPageView> {
}
