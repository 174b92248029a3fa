package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of one page shown in a view of type V: bound to its page first, then to its view.
 */
public interface PagePresenter<V> {

    void initialize(BinderPage page);

    void cleanup();

    void onViewCreate(V view);

    void onViewDestroy();
}
