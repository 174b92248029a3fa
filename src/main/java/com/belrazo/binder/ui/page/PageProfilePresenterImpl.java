package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * The page presenter for a {@link PageProfileContract.View}: it subscribes to the page (a file
 * through its first page) as {@link PagePresenterImpl} does, also follows the page's activities,
 * and forwards their changes to the view.
 */
public class PageProfilePresenterImpl extends PagePresenterImpl implements PageProfileContract.Presenter {

    private PageProfileContract.View view;

    @Override
    public void initialize(EntityBase entity) {
        BinderPage page = null;
        if (entity instanceof BinderPage) {
            page = (BinderPage) entity;
        } else if (entity instanceof BinderFile) {
            page = ((BinderFile) entity).getFirstPage();
        }
        if (page != null) {
            initialize(page);
            interactor.subscribeActivities(false, null);
        }
    }

    @Override
    public void onViewCreate(PageProfileContract.View view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> createdFeeds) {
        if (view != null) {
            view.notifyActivitiesCreated(createdFeeds);
        }
    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> updatedFeeds) {
        if (view != null) {
            view.notifyActivitiesUpdated(updatedFeeds);
        }
    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> deletedFeeds) {
        if (view != null) {
            view.notifyActivitiesDeleted(deletedFeeds);
        }
    }
}
