package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.List;

/**
 * File, folder, page and signature-file operations on one binder. It extends Interactor, which is
 * where the shared Callback type comes from.
 */
public interface BinderFileFolderInteractor extends Interactor {

    /**
     * The callback api to receive binder folders' changes.
     */
    interface OnBinderFileFolderCallback extends OnBinderFilePageCallback {
        /**
         * This callback extends OnBinderFilePageCallback, so an implementation must handle every
         * file and page event as well as these folder events.
         */
        void onBinderFoldersCreated(List<BinderFolder> folders);

        void onBinderFoldersUpdated(List<BinderFolder> folders);

        void onBinderFoldersDeleted(List<BinderFolder> delete);
    }

    /**
     * Signature-file changes use their own callback, which is passed to init as a separate
     * argument.
     */
    interface OnSignatureFileCallback {
        void onSignatureFilesCreated(List<SignatureFile> files);

        void onSignatureFilesUpdated(List<SignatureFile> files);

        void onSignatureFilesDeleted(List<SignatureFile> delete);
    }

    /**
     * The callback api to receive binder pages' changes.
     */
    interface OnBinderFilePageCallback {
        void onBinderFilesCreated(List<BinderFile> files);

        void onBinderFilesUpdated(List<BinderFile> files);

        void onBinderFilesDeleted(List<BinderFile> delete);

        /**
         * Reports only the folder whose file order changed, not the new order.
         */
        void onBinderFileOrderUpdated(BinderFolder folder);

        void onBinderPagesCreated(List<BinderPage> pages);

        void onBinderPagesUpdated(List<BinderPage> pages);

        void onBinderPagesDeleted(List<BinderPage> delete);

        /**
         * Takes no argument, so the listener learns only that the page order changed.
         */
        void onBinderPageOrderUpdated();
    }

    /**
     * initialize with the current binder.
     *
     * @param binder     the current binder.
     * @param callback   the binder model event callback.
     */
    void init(BinderObject binder, OnBinderFileFolderCallback callback, OnSignatureFileCallback signatureCallback);

    /**
     * The feeds interactor declares the same setter with the same listener type.
     */
    void setCustomChatContentListener(OnCustomChatContentListener listener);

    /**
     * The folder here is not marked NonNull, unlike the folder in renameFolder and deleteFolder.
     */
    void subscribeSubFolders(BinderFolder binderFolder, Interactor.Callback<List<BinderFolder>> callback);

    void subscribeSubFiles(BinderFolder binderFolder, Interactor.Callback<List<BinderFile>> callback);

    /**
     * Takes no folder argument, unlike the file and folder subscriptions.
     */
    void subscribeSignatureFiles(Interactor.Callback<List<SignatureFile>> callback);

    /**
     * Create a folder
     * @param name     folder name.
     * @param target   target folder. (Can be null)
     * @param callback the callback.
     */
    void createFolder(String name, BinderFolder target, Interactor.Callback<BinderFolder> callback);

    /**
     * Rename folder.
     * @param folder   target folder.
     * @param name     the new name.
     * @param callback the callback.
     */
    void renameFolder(@NonNull BinderFolder folder, String name, Interactor.Callback<Void> callback);

    /**
     * Delete folders.
     * @param folder   the current folder.
     * @param delete   the delete flag.
     * @param callback the callback.
     */
    void deleteFolder(@NonNull BinderFolder folder, boolean delete, Interactor.Callback<Void> callback);

    /**
     * Copy these files to somewhere.
     *
     * @param files        the copy from files.
     * @param targetBinder the binder to put it.
     * @param targetFolder the folder to put it.
     * @param callback the callback.
     */
    void copyFiles(@NonNull List<BinderFile> files, UserBinder targetBinder, BinderFolder targetFolder, Interactor.Callback<List<BinderFile>> callback);

    /**
     * Same as the four-argument copy with an added keepOrder flag. Only the overloads that also
     * take chatContents have a notify flag.
     */
    void copyFiles(@NonNull List<BinderFile> files, UserBinder targetBinder, BinderFolder targetFolder, boolean keepOrder, Interactor.Callback<List<BinderFile>> callback);

    /**
     * Adds a notify flag and a list of chat contents on top of keepOrder. The callback receives
     * the copied files.
     */
    void copyFiles(@NonNull List<BinderFile> files, UserBinder targetBinder, BinderFolder targetFolder, boolean keepOrder, boolean notify, List<ChatContent> chatContents, Interactor.Callback<List<BinderFile>> callback);

    /**
     * Targets the binder by id rather than by UserBinder. Unlike the copyFiles overload that also
     * takes an id, it has a notify flag and returns the copied files.
     */
    void copyFilesWithBinderId(@NonNull List<BinderFile> files, String targetBinderId, BinderFolder targetFolder, boolean notify, List<ChatContent> chatContents, Interactor.Callback<List<BinderFile>> callback);

    /**
     * Here the target id is marked NonNull and the callback is Void, so the copied files are not
     * handed back.
     */
    void copyFiles(@NonNull List<BinderFile> files, @NonNull String targetBinderId, BinderFolder targetFolder, List<ChatContent> chatContents, Interactor.Callback<Void> callback);

    /**
     * Both the file and the new name are marked NonNull.
     */
    void renameFile(@NonNull BinderFile file, @NonNull String name, Interactor.Callback<Void> callback);

    /**
     * Delete these files.
     * @param files    the target files.
     * @param callback the callback.
     */
    void deleteFiles(@NonNull List<BinderFile> files, Interactor.Callback<Void> callback);

    /**
     * cancel uploading current selected file.
     */
    void cancelUploadingFile(@NonNull BinderFile file, Interactor.Callback<Void> callback);

    /**
     * Only the files and the target binder are marked NonNull, so the target folder may be passed
     * as null.
     */
    void moveFiles(@NonNull List<BinderFile> files, BinderFolder target, @NonNull UserBinder targetBinder, Interactor.Callback<Void> callback);

    /**
     * Same as the overload above, except the target binder is given by id.
     */
    void moveFiles(@NonNull List<BinderFile> files, BinderFolder target, @NonNull String targetBinderId, Interactor.Callback<Void> callback);

    /**
     * Both arguments are files. Here the target is a file, not a folder as in moveFiles.
     */
    void moveFile(BinderFile source, BinderFile target, Interactor.Callback<Void> callback);

    /**
     * Request a public view URL for a folder.
     * @param folder the target binder folder.
     */
    void requestPublicViewUrl(@NonNull BinderFolder folder, OnRequestPublicViewUrlCallback callback);

    /**
     * Request a public view URL for a bundle of folder.
     * @param folders the target binder folders.
     */
    void requestPublicViewUrl(@NonNull List<BinderFolder> folders, OnRequestPublicViewUrlCallback callback);

    /**
     * Request a public view URL for a file.
     * @param file the target binder file.
     */
    void requestPublicViewUrl(@NonNull BinderFile file, OnRequestPublicViewUrlCallback callback);


    /**
     * Unlike the other requestPublicViewUrl overloads, files and pages are not marked NonNull
     * here.
     */
    void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, OnRequestPublicViewUrlCallback callback);

    /**
     * Send public view URLs for resources.
     * @param to      list of email address.
     * @param message the text message.
     */
    void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files, List<BinderPage> pages, List<String> to, String message, Interactor.Callback<Void> callback);

    /**
     * Rotate file. If the binder file is multi page file, will rotate the file thumb bitmapa only
     * , or will rotate the file content page by page.
     *
     * @param file
     * @param angle
     */
    void rotateFile(@NonNull BinderFile file, long angle);

    /**
     * Rotate page.
     *
     * @param page
     * @param angle
     */
    void rotatePage(@NonNull BinderPage page, long angle);

    /**
     * Applies one angle to every page in the list. Like rotateFile and rotatePage it has no
     * callback, so neither success nor failure is reported to the caller.
     */
    void rotatePages(@NonNull List<BinderPage> pages, long angle);


    /**
     * clean up.
     */
    void cleanup();
}
