/*
 * Tracks who enters and leaves a meeting, and whether it has ended, through a long-lived
 * subscription keyed by the binder's session key. Each pushed response becomes calls on the
 * callback. init must run before subscribe, because subscribe reads the binder and the listener
 * reads the callback. The request id made in subscribe is shared state: unsubscribe uses it to
 * send the matching unsubscribe request and to drop the listener. cleanup only delegates to
 * unsubscribe, so calling it without a prior subscribe sends nothing.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 *  MeetStatusInteractorImpl
 * <pre>
 *     MeetStatusInteractor impl
 * </pre>
 */
public class MeetStatusInteractorImpl implements MeetStatusInteractor {

    private final static String LOG_TAG = "MeetStatusInteractorImpl";

    private MxBinderSdk binderSdk;

    private OnMeetStatusCallback callback;

    private UserBinder binder;

    /**
     * Id of the active subscription. It is null before subscribe and after unsubscribe, and that
     * is how unsubscribe knows whether there is anything to tear down.
     */
    private String subscribeRequestId;

    public MeetStatusInteractorImpl() {
        // The SDK comes from the shared factory rather than from init, so it is set before init
        // supplies the binder and callback.
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(UserBinder binder, OnMeetStatusCallback callback) {
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // Each call stores a new random id in the field and replaces any earlier one; unsubscribe
        // acts on whichever id was stored last.
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribeRequestId);
        req.addDataItem("meet_key", binder.getSessionKey());
        Log.i(LOG_TAG, "subscribe(), req={}", req);

        // The listener is registered under the request id before the long request is sent, so
        // responses for that id have a listener waiting for them.
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestID) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Non-success responses are dropped without any callback; only success payloads
                // are parsed.
                if(response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    if(datas != null) {
                        // Each roster entry carries an id and an operation. For example, operation
                        // ADD calls onUserRosterEnter and DELETE calls onUserRosterLeft, while any
                        // other value calls nothing.
                        List<JsonResponseData> rosters = datas.datasWithKey("rosters");
                        if (rosters != null) {
                            for (JsonResponseData data : rosters) {
                                String rosterId = data.stringValueWithKey("id");
                                String opearation = data.stringValueWithKey("operation");
                                // A roster object is built for every entry, whatever its
                                // operation, from the SDK, the binder id and the roster id.
                                SessionRoster binderRoster = new SessionRoster(binderSdk, binder.getBinderId(), rosterId);
                                //do callback
                                if ("ADD".equals(opearation)) {
                                    if (callback != null) {
                                        callback.onUserRosterEnter(binderRoster);
                                    }
                                } else if ("DELETE".equals(opearation)) {
                                    if (callback != null) {
                                        callback.onUserRosterLeft(binderRoster);
                                    }
                                }
                            }
                        }
                        // Events are read from the same payload apart from the rosters, so one
                        // response can fire both kinds of callback, with roster callbacks first.
                        List<JsonResponseData> events = datas.datasWithKey("event");
                        if(events != null) {
                            for (JsonResponseData data : events) {
                                String eventName = data.stringValueWithKey("name");
                                // Event names other than these three are ignored.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onUserNotJoin();
                                    }
                                } else if("MEET_ENDED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onMeetEnded();
                                    }
                                } else if("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onUserDeclined();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Sent only after the listener is in place; results arrive through that listener rather
        // than through a per-request callback.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Guarded on the stored id, so calling this twice, or before subscribe, sends nothing.
        if(!StringUtils.isEmpty(subscribeRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            // The unsubscribe request carries the same request id and meet key as the subscribe
            // request.
            req.setRequestId(subscribeRequestId);
            req.addDataItem("meet_key", binder.getSessionKey());
            // No response listener is passed, so the outcome of the unsubscribe request is not
            // observed.
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            // Clearing the id makes later unsubscribe or cleanup calls do nothing until subscribe
            // runs again.
            subscribeRequestId = null;
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

}
