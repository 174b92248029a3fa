/*
 * Links a BinderPage to a WebPageView. initialize subscribes a PageProfileInteractor for the page
 * with this object as its callback, and onViewCreate stores the view and loads content chosen by
 * page type. Type 20 downloads the page's vector file, reporting progress, and shows it with
 * showWebDoc; type 60 loads the page URL with showWebContent. A vector update reloads the same
 * way, and every other interactor callback does nothing. onViewDestroy releases the interactor and
 * nulls the view, so later download results are ignored.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

import java.util.List;

public class WebPagePresenterImpl implements WebPagePresenter, PageProfileInteractor.OnBinderPageCallback {
    /**
     * Null before onViewCreate and after onViewDestroy; every use is null-checked for that reason.
     */
    private WebPageView view;
    private PageProfileInteractor interactor;
    private BinderPage binderPage;

    @Override
    public void initialize(BinderPage binderPage) {
        this.binderPage = binderPage;
        // A new interactor is created and subscribed each time, so page changes reach the
        // callbacks below.
        this.interactor = new PageProfileInteractorImpl();
        this.interactor.init(this.binderPage, this);
        this.interactor.subscribe();
    }

    @Override
    public void onViewCreate(WebPageView view) {
        this.view = view;
        // Needs binderPage from initialize; if the view arrives first nothing loads until
        // onPageVectorUpdated.
        loadPageContent();
    }

    @Override
    public void cleanup() {
        // Unlike onViewDestroy, this releases only the interactor and keeps the view reference.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewDestroy() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        this.view = null;
    }

    private void loadPageContent() {
        if (binderPage != null) {
            // Page types other than 20 and 60 show nothing.
            switch (binderPage.getType()) {
                case 20:
                    // document page: download its vector file and show it
                    if (view != null)
                        view.showProgress();
                    // Each download callback checks the view again because the view may be
                    // destroyed while the download is running.
                    binderPage.downloadVectorPath(new EntityBase.OnDownloadListener() {
                        @Override
                        public void onProgressUpdate(String key, long bytes, long totalBytes) {
                            if (view != null)
                                view.setProgress((int) bytes, (int) totalBytes);
                        }

                        @Override
                        public void onError(String key, int errorCode, String message) {
                            // An error only hides the progress indicator; the view is not told the
                            // reason.
                            if (view != null)
                                view.hideProgress();
                        }

                        @Override
                        public void onComplete(String key, String localPath) {
                            if (view != null) {
                                view.hideProgress();
                                view.showWebDoc(localPath);
                            }
                        }
                    });
                    break;
                case 60:
                    // web content page: load its url
                    if (view != null)
                        view.showWebContent(binderPage.getUrl(), true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageUpdated() {
    }

    @Override
    public void onPageVectorUpdated() {
        // Reloads by page type again; for type 20 this downloads and shows the vector file anew.
        loadPageContent();
    }

    @Override
    public void onPageDeleted() {
    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {
    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {
    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {
    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> comments) {
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> comments) {
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> comments) {
    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> activies) {
    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> activies) {
    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> activies) {
    }
}
