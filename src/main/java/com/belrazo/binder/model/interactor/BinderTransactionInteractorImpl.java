/*
 * Tracks one transaction for a caller. init stores the transaction and a listener. subscribeSteps
 * and subscribeReferences each register an SDK subscription under a fresh UUID and send a
 * subscribed RETRIEVE_LIST request for the transaction's steps or references, while submitStep
 * sends a one-shot request. Private handlers sort response entries by their operation field and
 * report them to the stored listener as created, updated and deleted batches. References are
 * cached by id, so the full-list handler and the change handler hand out the same instances; init
 * must run first, since every request and handler reads the stored transaction.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.MxBinderSdk.OnResponseListener;
import com.belrazo.isdk.MxBinderSdk.OnSubscribeListener;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderTransactionInteractorImpl implements BinderTransactionInteractor {
    private static final String LOG_TAG = "BinderTransactionInteractorImpl";

    /**
     * Fetched from SdkFactory when the instance is constructed, and used for every request and
     * listener registration.
     */
    private final MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();

    private BinderTransaction mTrans;
    /**
     * Key of the current steps subscription; null or empty means none is registered, which is how
     * cleanup decides whether to unregister.
     */
    private String mStepSubId;
    /**
     * Key of the current references subscription; unsubscribeReferences and cleanup unregister it
     * only when it is non-empty and then null it.
     */
    private String mReferencesSubId;

    /**
     * Reference cache keyed by reference id. Both reference handlers create entries on demand and
     * reuse them, so an id seen in a full list and later in an UPDATE yields the same object; only
     * a DELETE removes entries, and neither cleanup nor a new subscription clears the map.
     */
    private Map<String, BinderReference> mReferences = new HashMap<>();

    /**
     * May be null; each handler checks it before notifying.
     */
    private OnBinderTransactionCallback mTransactionCallback;

    /**
     * Builds fresh Step objects on every call (steps are not cached), stamped with the
     * transaction's object id. Non-success responses are dropped without notice, and operations
     * other than ADD, UPDATE and DELETE are ignored. The listener hears at most three calls, in
     * the order created, updated, deleted, each skipped when its batch is empty; for example two
     * ADD entries and one DELETE yield onTransStepsCreated with two steps, then
     * onTransStepsDeleted with one.
     */
    private void handleStepsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        ResponseCodeType codeType = response.getCodeType();
        if (codeType == ResponseCodeType.SUCCESS) {
            List<BinderTransaction.Step> created = new ArrayList<>();
            List<BinderTransaction.Step> updated = new ArrayList<>();
            List<BinderTransaction.Step> deleted = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> infos = data.datasWithKey("steps");
                if (infos != null) {
                    for (JsonResponseData info : infos) {
                        String id = info.stringValueWithKey("id");
                        BinderTransaction.Step step = new BinderTransaction.Step();
                        step.setId(id);
                        step.setObjectId(mTrans.getObjectId());

                        String op = info.stringValueWithKey("operation");
                        if ("ADD".equals(op)) {
                            created.add(step);
                        } else if ("UPDATE".equals(op)) {
                            updated.add(step);
                        } else if ("DELETE".equals(op)) {
                            deleted.add(step);
                        }
                    }
                }
            }
            if (mTransactionCallback != null) {
                if (!created.isEmpty()) {
                    mTransactionCallback.onTransStepsCreated(created);
                }
                if (!updated.isEmpty()) {
                    mTransactionCallback.onTransStepsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    mTransactionCallback.onTransStepsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Builds the full reference list for the caller's completion. Every id in the payload ends up
     * in mReferences even when the file filter keeps it out of the returned list, so a later
     * UPDATE for it can still be reported. A null response only logs and leaves the completion
     * uncalled; a non-success code goes to onError with the server's code and description.
     */
    private void handleReferencesResponse(JsonResponse response, Callback<List<BinderReference>> completion) {
        if (response == null) {
            Log.w(LOG_TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        ResponseCodeType codeType = response.getCodeType();
        if (codeType == ResponseCodeType.SUCCESS) {
            List<BinderReference> lst = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> infos = data.datasWithKey("transaction_references");
                if (infos != null) {
                    for (JsonResponseData info : infos) {
                        String id = info.stringValueWithKey("id");
                        BinderReference reference = mReferences.get(id);
                        if (reference == null) {
                            reference = new BinderReference();
                            reference.setId(id);
                            reference.setObjectId(mTrans.getObjectId());
                            mReferences.put(id, reference);
                        }
                        // only references that carry files are reported
                        List files = reference.getFiles();
                        if(files!=null && !files.isEmpty()){
                            lst.add(reference);
                        }
                    }
                }
            }

            if (completion != null) {
                completion.onCompleted(lst);
            }
        } else if (completion != null) {
            completion.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies incremental reference changes against mReferences. ADD reuses a cached instance or
     * creates one and reports it, UPDATE reports only ids already cached and drops unknown ones
     * silently, and DELETE removes the entry and reports it only if it was present. Unlike the
     * full-list handler, created references are reported whether or not they carry files.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        ResponseCodeType codeType = response.getCodeType();
        if (codeType == ResponseCodeType.SUCCESS) {
            List<BinderReference> created = new ArrayList<>();
            List<BinderReference> updated = new ArrayList<>();
            List<BinderReference> deleted = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> infos = data.datasWithKey("transaction_references");
                if (infos != null) {
                    for (JsonResponseData info : infos) {
                        String id = info.stringValueWithKey("id");
                        String op = info.stringValueWithKey("operation");

                        if ("ADD".equals(op)) {
                            BinderReference reference = mReferences.get(id);
                            if (reference == null) {
                                reference = new BinderReference();
                                reference.setId(id);
                                reference.setObjectId(mTrans.getObjectId());
                                mReferences.put(id, reference);
                            }
                            created.add(reference);
                        } else if ("UPDATE".equals(op)) {
                            BinderReference reference = mReferences.get(id);
                            if (reference != null) {
                                updated.add(reference);
                            }
                        } else if ("DELETE".equals(op)) {
                            BinderReference reference = mReferences.remove(id);
                            if (reference != null) {
                                deleted.add(reference);
                            }
                        }
                    }
                }
            }
            if (mTransactionCallback != null) {
                if (!created.isEmpty()) {
                    mTransactionCallback.onAttachmentsCreated(created);
                }
                if (!updated.isEmpty()) {
                    mTransactionCallback.onAttachmentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    mTransactionCallback.onAttachmentsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Nulls the id after unregistering, so a second call does nothing.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(mReferencesSubId)) {
            mBinderSdk.unregisterSubscribeListener(mReferencesSubId);
            mReferencesSubId = null;
        }
    }

    /**
     * Must precede the subscribe and submit calls, which all dereference the stored transaction.
     */
    @Override
    public void init(BinderTransaction trans, OnBinderTransactionCallback callback) {
        mTrans = trans;
        mTransactionCallback = callback;
    }

    /**
     * Drops any earlier steps subscription before registering the new one, so this class keeps one
     * steps listener at a time. The same UUID serves as the listener key and the request id.
     */
    @Override
    public void subscribeSteps() {
        if (!StringUtils.isEmpty(mStepSubId)) {
            mBinderSdk.unregisterSubscribeListener(mStepSubId);
        }
        mStepSubId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mStepSubId, new OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleStepsUpdate(response);
            }

            // Both the initial result and pushed changes feed handleStepsUpdate.
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleStepsUpdate(response);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(mStepSubId);
        req.setItemId(mTrans.getId());
        req.setObjectId(mTrans.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "steps");

        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Releases both subscriptions and nulls their ids, so a repeated call does nothing. The
     * transaction, listener and reference cache stay in place, and a later subscribe reuses them.
     */
    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(mStepSubId)) {
            mBinderSdk.unregisterSubscribeListener(mStepSubId);
            mStepSubId = null;
        }
        if (!StringUtils.isEmpty(mReferencesSubId)) {
            mBinderSdk.unregisterSubscribeListener(mReferencesSubId);
            mReferencesSubId = null;
        }
    }

    /**
     * Unlike subscribeSteps, the two listener methods go to different handlers. onResponse feeds
     * handleReferencesUpdate, which notifies the stored transaction listener, while onExecute
     * feeds handleReferencesResponse, which completes the callback passed here.
     */
    @Override
    public void subscribeReferences(final Callback<List<BinderReference>> callback) {
        unsubscribeReferences();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        mReferencesSubId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mReferencesSubId, new OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleReferencesUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleReferencesResponse(response, callback);
            }
        });

        req.setRequestId(mReferencesSubId);
        req.setObjectId(mTrans.getObjectId());
        req.setItemId(mTrans.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "transaction_references");
        Log.d(LOG_TAG, "subscribeReferences(), req={}", req);
        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Sends a one-shot request naming the step and the pressed button. Success completes with null
     * because no payload is read, and any other code goes to onError. It is not a subscription, so
     * cleanup has nothing to undo for it.
     */
    @Override
    public void submitStep(String stepId, String buttonId, final Callback<Void> completion) {
        JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mTrans.getObjectId());
        req.setItemId(mTrans.getId());
        req.addDataItem("step_id", stepId);
        req.addDataItem("btn_id", buttonId);

        mBinderSdk.sendRequest(req, new OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                ResponseCodeType codeType = response.getCodeType();
                if (codeType == ResponseCodeType.SUCCESS) {
                    if (completion != null) {
                        completion.onCompleted(null);
                    }
                } else {
                    if (completion != null) {
                        completion.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }

        });
    }
}
