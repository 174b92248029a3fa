/*
 * Presenter for PDF pages. onViewCreate downloads the page's vector file and, when it completes,
 * tells the view to show it with the page's rotation. initialize must come first, or no download
 * starts. onViewDestroy clears the view so later download callbacks do nothing.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

public class PdfPagePresenterImpl implements PdfPagePresenter {
    private BinderPage page;
    private PdfPageView view;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(PdfPageView view) {
        this.view = view;
        this.view.showProgress();
        if(this.page!=null){
            this.page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String id, long downloadedSize, long totalSize) {
                    // Every callback checks the view first, because the download can finish after
                    // onViewDestroy has cleared it.
                    if(PdfPagePresenterImpl.this.view != null){
                        PdfPagePresenterImpl.this.view.setProgress((int)downloadedSize, (int)totalSize);
                    }

                }

                @Override
                public void onComplete(String id, String filePath) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                        // Java's remainder keeps the sign, so 450 becomes 90 while -90 stays -90.
                        int rotationDegree = (int) (page.getRotation() % 360);
                        PdfPagePresenterImpl.this.view.showBackground(filePath, rotationDegree);
                    }
                }

                @Override
                public void onError(String id, int errorCode, String errorMsg) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }
}
