package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * Presenter of a {@link CorePagerView}: loads the binder and the pages to show, and passes their
 * changes on.
 */
public interface CorePagerPresenter {

    void initialize(CorePagerVO data);

    void cleanup();

    void onViewCreate(CorePagerView view);

    void onViewDestroy();

    /** Lists the pages to show again; the list goes to the callback. */
    void reload(Interactor.Callback<List<EntityBase>> callback);

    /** From now on, reloads do nothing. */
    void disableAutoReload();
}
