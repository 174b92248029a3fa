/*
 * Adapts a chat comment stored in an object to the meet SDK ChatMessage interface. Text and
 * creation time are SDK property reads. getSender sends a GET_COMMENT_ROSTER request and records
 * the resulting SessionRoster in the sender field.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.Participant;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxChatMessage extends EntityBase implements ChatMessage {
    private Participant sender;

    public MxChatMessage(MxBinderSdk binderSdk, String objectId, String messageId) {
        super(binderSdk, objectId, messageId);
    }

    @Override
    public Participant getSender() {
        JsonRequest request = new JsonRequest("GET_COMMENT_ROSTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mObjectId);
        // The comment is named by a data item, not by the request's item id.
        request.addDataItem("comment_id", mId);
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failed request resets the sender to null.
                if(response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    String id = data.stringValueWithKey("roster_id");
                    // The cast holds because this listener is the only place sender is set, and it
                    // only ever assigns a SessionRoster; a new roster is built only when the id
                    // changes.
                    if (sender == null || !StringUtils.equals(((SessionRoster)sender).getId(), id)) {
                        sender = new SessionRoster(mBinderSdk, mObjectId, id);
                    }
                } else {
                    sender = null;
                }
            }

        });
        // Returns whatever the field holds once sendRequest has returned, since the field is only
        // assigned inside the listener.
        return sender;
    }

    @Override
    public String getMessage() {
        // Without an SDK this returns an empty string, where getProperty would return null.
        if(mBinderSdk == null)
            return "";
        return getProperty("text");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }
}
