/*
 * Declares the user's binder categories. init sets the change listener. subscribeCategories
 * returns the list, and the other methods read or edit one category. Ordering uses anchors: a
 * binder can be placed before another binder, and a category can be moved after another category.
 * Category arguments to retrieve, update and delete are marked @NonNull.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;

import java.util.List;

/**
 * The binder categories of the signed-in user.
 */
public interface UserCategoriesInteractor extends Interactor {

    interface OnUserCategoryCallback {
        void onUserCategoriesCreated(List<UserCategory> categories);

        void onUserCategoriesUpdated(List<UserCategory> categories);

        void onUserCategoriesDeleted(List<UserCategory> categories);
    }

    void init(OnUserCategoryCallback callback);

    void subscribeCategories(Callback<List<UserCategory>> resultCallback);

    /**
     * Lists the binders assigned to the given category.
     */
    void retrieveBinders(@NonNull UserCategory category, Callback<List<UserBinder>> resultCallback);

    void updateCategory(@NonNull UserCategory category, String name, Callback<Void> resultCallback);

    /**
     * Only the name is needed. The new UserCategory comes back through the callback.
     */
    void createCategory(@NonNull String name, Callback<UserCategory> resultCallback);

    void deleteCategory(@NonNull UserCategory category, Callback<Void> resultCallback);

    void assignToCategory(UserBinder binder, UserCategory category, Callback<Void> resultCallback);

    /**
     * Same as the overload above, with an extra insertBeforeBinder giving the binder the assigned
     * one should sit in front of.
     */
    void assignToCategory(UserBinder binder, UserCategory category, UserBinder insertBeforeBinder, Callback<Void> callback);

    /**
     * Positions the category relative to moveAfterCategory, the one it should follow.
     */
    void moveCategory(UserCategory category, UserCategory moveAfterCategory, Callback<Void> resultCallback);

    void cleanup();
}
