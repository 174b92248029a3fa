package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * The files and pages of a folder or a signature file, with their changes.
 */
public interface PageViewInteractor extends Interactor {

    void init(BinderObject binderObject, BinderFileFolderInteractor.OnBinderFilePageCallback callback);

    /**
     * Follows the files of a folder (null: the binder's top level).
     */
    void subscribePages(BinderFolder folder, Callback<List<EntityBase>> callback);

    /**
     * Lists the pages of a signature file.
     */
    void subscribePages(SignatureFile signatureFile, Callback<List<BinderPage>> callback);

    void createTodo(String todoTitle, List<String> mentionedUserIds, Callback<BinderTodo> callback);

    void setLocalMode(boolean toggle, Callback<Void> callback);

    void cleanup();
}
