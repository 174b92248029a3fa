package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * A page's (or a file's first page's) profile: its activities reach the view as they change.
 */
public interface PageProfileContract {

    interface View {
        void notifyActivitiesCreated(List<BinderFeed> feeds);

        void notifyActivitiesUpdated(List<BinderFeed> feeds);

        void notifyActivitiesDeleted(List<BinderFeed> feeds);
    }

    interface Presenter {
        void initialize(EntityBase entity);

        void cleanup();

        void onViewCreate(View view);

        void onViewDestroy();
    }
}
