/*
 * Turns the server reply to the end-or-leave request for a ghost session into a call on the
 * original Interactor callback. A pending reply counts as success. Success passes null, and any
 * other outcome passes the response's error code and description.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

class GhostSessionLeaveResponseListener implements MxBinderSdk.OnResponseListener {
    final GhostSessionLeaveCallback leaveCallback;

    GhostSessionLeaveResponseListener(GhostSessionLeaveCallback leaveCallback) {
        this.leaveCallback = leaveCallback;
    }

    @Override
    public void onResponse(JsonResponse response, String id) {
        if (response.isRequestSuccess() || response.isRequestPending()) {
            leaveCallback.callback.onCompleted(null);
        } else {
            leaveCallback.callback.onError(response.getErrorCode(),
                    response.getErrorDescription());
        }
    }
}
