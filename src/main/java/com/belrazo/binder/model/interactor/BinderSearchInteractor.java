package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Searches a binder's feeds, pages, files and todos for a keyword.
 */
public interface BinderSearchInteractor extends Interactor {

    interface OnSearchCallback {
        void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files,
                                    List<BinderTodo> todos, String keyword);

        void onSearchRequestFailed(int errorCode, String message);
    }

    /**
     * Searches a UserBinder or a BinderObject, first page (100 results).
     */
    <T extends EntityBase> void search(String keyword, T obj, OnSearchCallback callback);

    <T extends EntityBase> void search(String keyword, T obj, int fromIndex, int size, OnSearchCallback callback);
}
