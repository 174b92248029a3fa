package com.belrazo.binder.model.interactor;

/**
 * Receives the public view url of a resource, of files and pages, or of a meet's recording.
 */
public interface OnRequestPublicViewUrlCallback {

    void onRequestPublicViewUrlSuccess(String url, String pictureUrl, String downloadUrl);

    void onRequestPublicViewUrlFailed(int errorCode, String message);
}
