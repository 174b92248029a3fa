/*
 * Continues deleteCurrentPage after the shared file is gone. It reads the refreshed page list,
 * then either moves sharing to a neighbouring page through SwitchRemainingPageCallback or, with no
 * pages left, stops page sharing and reports success.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

import java.util.List;

class DeleteFilesCallback implements Interactor.Callback<Void> {
    final FilePresentingProviderImpl provider;
    final ApiCallback callback;
    /**
     * Where the deleted file's first page sat in the page list read before the deletion.
     */
    final int indexOf;

    DeleteFilesCallback(FilePresentingProviderImpl provider, ApiCallback callback, int indexOf) {
        this.provider = provider;
        this.callback = callback;
        this.indexOf = indexOf;
    }

    @Override
    public void onCompleted(Void aVoid) {
        // A provider invalidated meanwhile still reports success, since the delete itself already
        // went through.
        if (!provider.componentValid) {
            Log.e(FilePresentingProviderImpl.LOG_TAG, "mSessionInteractor is null after delete page!");
            callback.onCompleted(true);
            return;
        }
        List<?> pages = provider.sessionInteractor.getAllPages();
        Log.d(FilePresentingProviderImpl.LOG_TAG, "deleteFiles, onCompleted, page size = " + pages.size());
        if (pages.size() > 0) {
            EntityBase curPage;
            // Clamp to the last page: with 2 pages left and indexOf 3, the page at index 1 is
            // shown.
            if (pages.size() <= indexOf) {
                curPage = (EntityBase) pages.get(pages.size() - 1);
            } else {
                curPage = (EntityBase) pages.get(indexOf);
            }
            provider.sessionInteractor.switchToPage(curPage.getId(), new SwitchRemainingPageCallback(this));
        } else {
            provider.sessionInteractor.stopPageSharing(null);
            callback.onCompleted(true);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
    }
}
