/*
 * Runs server requests about another user's profile and reports results through
 * Interactor.Callback. It can fetch the binders shared with that user, look up whether their email
 * is registered, remove them as a contact, or open a conversation with a given user. init must
 * supply the SDK and the user object before any request, because every request method reads the
 * SDK and all but startConversation read the stored user. Each request gets a fresh random id and
 * its own response listener. Success payloads are turned into entities, and non-success responses
 * reach onError with the server's error code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * The implementation of the Member Profile Interactor.
 */

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private final static String LOG_TAG = "MemberProfileInteractorImpl";

    private MxBinderSdk binderSdk;
    /**
     * The user whose profile is shown. Its user id, email, id and object id feed the different
     * requests.
     */
    protected UserObject mUserObject;

    @Override
    public void init(MxBinderSdk binderSdk, UserObject object) {
        this.binderSdk = binderSdk;
        this.mUserObject = object;
    }

    @Override
    public void cleanup() {

    }


    @Override
    public void fetchSharedBinders(final Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        // The logged-in user's id is the request's object id, while the viewed user is sent as
        // user_id.
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("user_id", mUserObject.getUserId());
        Log.d(LOG_TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                Log.d(LOG_TAG, "fetchSharedBinders(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    // Each board entry becomes a UserBinder holding only its id, with the
                    // logged-in user's id as its object id; no other binder fields are filled
                    // here.
                    List<UserBinder> binderObjects = new ArrayList<UserBinder>();
                    List<JsonResponseData> binderIds = datas.datasWithKey("boards");
                    // When the response has no boards list, neither onCompleted nor onError is
                    // called. An empty boards list does reach onCompleted, with an empty result.
                    if (binderIds != null) {
                        for (JsonResponseData data : binderIds) {
                            String binderId = data.stringValueWithKey("id");
                            // Created as a UserBinder and typed as EntityBase, so the later cast
                            // back to UserBinder always succeeds.
                            EntityBase entity = new UserBinder();
                            entity.setId(binderId);
                            entity.setObjectId(binderSdk.getUserId());
                            binderObjects.add((UserBinder) entity);
                        }

                        if (callback != null) {
                            callback.onCompleted(binderObjects);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void lookupEmailStatus(final Interactor.Callback<Integer> callback) {
        final JsonRequest req = new JsonRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        req.setObjectId(binderSdk.getUserId());
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email",mUserObject.getEmail());
        Log.d(LOG_TAG, "lookupEmailStatus(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                Log.d(LOG_TAG, "lookupEmailStatus(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    // The register status is passed on as the SDK's int accessor returns it; its
                    // values are not mapped here.
                    Integer registerStatus = datas.intValueWithKey("register_status");
                    if (callback != null) {
                        callback.onCompleted(registerStatus);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removeContact(final Interactor.Callback<UserObject> callback) {
        JsonRequest req = new JsonRequest("DELETE_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        // Both ids come from the viewed user object: its object id becomes the request's object
        // id, and its own id (not its user id) becomes contact_id.
        req.setObjectId(mUserObject.getObjectId());
        req.addDataItem("contact_id", mUserObject.getId());
        Log.d(LOG_TAG, "removeContact(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                // Responses not marked done are skipped; only a done response reaches the
                // callback.
                if (response.isRequestDone()) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            // Success reports null rather than the removed user object.
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startConversation(UserObject userObject, final Interactor.Callback<UserBinder> callback) {
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(UUID.randomUUID().toString());
        String email = userObject.getEmail();
        // The email and the user id are each sent as a one-element list, and only when non-empty.
        // A user with neither gives a request with no emails or user_ids.
        if (!StringUtils.isEmpty(email)) {
            List<String> emails = new ArrayList<>();
            emails.add(email);
            req.addDataItem("emails", emails);
        }
        String userId = userObject.getUserId();
        if (!StringUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            req.addDataItem("user_ids", userIds);
        }
        Log.d(LOG_TAG, "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestID) {
                handleConversationResponse(response, callback);
            }
        });
    }

    /**
     * Turns a conversation response into a UserBinder holding the returned id, with the logged-in
     * user's id as object id, or forwards the error code and description to onError.
     */
    private void handleConversationResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            String id = data.stringValueWithKey("id");
            UserBinder binderObject = new UserBinder();
            binderObject.setId(id);
            binderObject.setObjectId(binderSdk.getUserId());
            if (callback != null) {
                callback.onCompleted(binderObject);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
