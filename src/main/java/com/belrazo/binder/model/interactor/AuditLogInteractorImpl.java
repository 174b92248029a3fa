/*
 * Process-wide singleton that subscribes to the current user's audit log through the binder SDK.
 * It turns each pushed audit_log entry into an AuditLogEvent for the callback given to init.
 * subscribe sends SUBSCRIBE_USER_AUDIT_LOG only while no subscribeId is held. cleanup sends
 * UNSUBSCRIBE_USER_AUDIT_LOG under the same id, unregisters the listener and clears the id, so a
 * later subscribe can start again.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AuditLogInteractorImpl implements AuditLogInteractor {
    private static final String logTag = "AuditLogInteractorImpl";
    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully built instance
     * to other threads; the lock is taken only while the instance is still null.
     */
    private static volatile AuditLogInteractorImpl instance;
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Non-empty exactly while a subscription is active; it serves as the request id of both the
     * subscribe and the unsubscribe request.
     */
    private String subscribeId;
    private OnAuditLogCallback callback;
    public static AuditLogInteractorImpl getInstance() {
        if (instance == null) {
            synchronized (AuditLogInteractorImpl.class) {
                if (instance == null) {
                    instance = new AuditLogInteractorImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Non-success responses and replies without an audit_log object produce no event, and the
     * event is not delivered when init has not supplied a callback.
     */
    private void handleAuditLogResponse(JsonResponse jsonResponse) {
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData jsonResponseData = jsonResponse.getDatas();
            if (jsonResponseData != null) {
                JsonResponseData auditLog = jsonResponseData.dataWithKey("audit_log");
                if (auditLog != null) {
                    Map<String, String> extraInfoMap = new HashMap<>();
                    int actionId = auditLog.intValueWithKey("action_id");
                    String binderId = auditLog.stringValueWithKey("board_id");
                    long feedId = auditLog.longValueWithKey("feed_id");

                    JsonResponseData extraInfo = auditLog.dataWithKey("extra_info");
                    if (extraInfo != null) {
                        List<String> keySet = extraInfo.getKeys();
                        if (keySet != null) {
                            for (String key : keySet) {
                                String value = extraInfo.stringValueWithKey(key);
                                // Only non-empty values are copied, so extra_info {"a":"x","b":""}
                                // yields a map that holds just a=x.
                                if (!StringUtils.isEmpty(value)) {
                                    extraInfoMap.put(key, value);
                                }
                            }
                        }
                    }
                    AuditLogEvent event = new AuditLogEvent();
                    event.actionId = actionId;
                    event.binderId = binderId;
                    event.feedId = feedId;
                    event.extraInfo = extraInfoMap;
                    if (callback != null) {
                        callback.onLogEvent(event);
                    }
                }
            }
        }
    }

    @Override
    public void init(OnAuditLogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        // Repeated calls while subscribed do nothing, so no second listener is registered and no
        // second request is sent.
        if (StringUtils.isEmpty(subscribeId)) {
            subscribeId = UUID.randomUUID().toString();
            final JsonRequest req = new JsonRequest("SUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscribeId);
            req.setObjectId(binderSdk.getUserId());

            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse jsonResponse, String s) {

                }

                @Override
                public void onResponse(JsonResponse jsonResponse, String s) {
                    // Only onResponse replies are turned into events; onExecute replies are not
                    // handled here.
                    handleAuditLogResponse(jsonResponse);
                }
            });
            Log.i(logTag, "subscribe: req={}", req);
            binderSdk.sendLongRequest(req);
        }
    }

    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(subscribeId)) {
            Log.i(logTag, "cleanup");
            final JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscribeId);
            req.setObjectId(binderSdk.getUserId());

            // The unsubscribe request is sent with no response listener, and the local listener
            // and id are dropped right away without waiting for a reply.
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }

    }
}
