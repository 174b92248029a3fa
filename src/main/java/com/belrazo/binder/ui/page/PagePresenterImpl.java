/*
 * Manages one BinderPage subscription by creating a PageProfileInteractor on initialize,
 * registering itself as the interactor's callback and subscribing, then releasing the interactor
 * on cleanup. The view hooks and every element, page, comment, position comment and activity
 * callback have empty bodies here, so the class only manages the interactor's lifecycle unless a
 * subclass overrides them.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

import java.util.List;

public class PagePresenterImpl implements PagePresenter<PageView>, PageProfileInteractor.OnBinderPageCallback {

    /**
     * Null until initialize and again after cleanup; protected so subclasses can reach it.
     */
    protected PageProfileInteractor interactor;


    public PagePresenterImpl() {
        // The SDK accessor is called here and its return value is not kept.
        SdkFactory.getBinderSdk();
    }

    @Override
    public void initialize(BinderPage page) {
        interactor = new PageProfileInteractorImpl();
        // init hands over the page and this presenter as callback before subscribe starts the
        // subscription.
        interactor.init(page, this);
        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        // Does nothing if initialize never ran or cleanup already ran; calling initialize again
        // creates a fresh interactor.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(PageView view) {

    }

    @Override
    public void onViewDestroy() {

    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> createdPageElements) {

    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> updatedPageElements) {

    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> deletedPageElements) {

    }

    @Override
    public void onPageUpdated() {

    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> createdComments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> updatedComments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> deletedComments) {

    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> createdComments) {

    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> updatedComments) {

    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> deletedComments) {

    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> createdFeeds) {

    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> updatedFeeds) {

    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> deletedFeeds) {

    }

}
