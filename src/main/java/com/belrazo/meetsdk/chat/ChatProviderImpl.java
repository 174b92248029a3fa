/*
 * Keeps the chat of a live session in step with the server and lets the user send and delete
 * messages. joinChat stores the listener, sets valid and subscribes to the binder's "comments"
 * list. Server pushes then go through handleChatsOperated, which updates messageMap and
 * messageList and tells the listener about added and deleted messages. sendMessage and deleteChat
 * send comment requests against the interactor's binder id. joinChat must come first, because
 * valid stays false until then. cleanup clears the state and unsubscribes, after which most calls
 * fail with the error for code 260.
 */
package com.belrazo.meetsdk.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatProviderImpl implements ChatProvider, MxComponent {
    private final static String TAG = "ChatProviderImpl";
    /**
     * Made once per instance, and used both as the id of the long subscribe request and as the key
     * for registering and later unregistering its listener, so cleanup removes the same listener
     * that subscribeMessages added.
     */
    private String subscribeRequestId;
    private LiveSessionInteractor liveSessionInteractor;
    private MxBinderSdk binderSdk;
    private OnChatEventListener listener;
    private OnChatLeftListener chatLeftListener;
    /**
     * False until joinChat and again after cleanup; pushed data, sendMessage, deleteChat, quitChat
     * and getMessages all check it first.
     */
    private boolean valid;
    /**
     * The map and the list hold the same message objects: the map finds a message by comment id,
     * and the list keeps them ordered by creation time.
     */
    private Map<String, ChatMessage> messageMap = new HashMap<>();
    private List<ChatMessage> messageList = new ArrayList<>();

    /**
     * Orders by creation time, oldest first, without subtraction: times 5 and 9 give -1, equal
     * times give 0 and 9 against 5 gives 1.
     */
    private final Comparator<ChatMessage> messageComparator = (o1, o2) -> o1.getCreatedTime() < o2.getCreatedTime() ? -1 : (o1.getCreatedTime() == o2.getCreatedTime() ? 0 : 1);

    public interface OnChatLeftListener {
        void onChatLeft();
    }

    public ChatProviderImpl(MxBinderSdk binderSdk, LiveSessionInteractor liveSessionInteractor) {
        valid = false;
        Log.w(TAG, "ChatProviderImpl ");
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = liveSessionInteractor;
        subscribeRequestId = UUID.randomUUID().toString();
    }

    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionReconnectingTimeout() {

    }

    /**
     * The listener is registered under the request id before the request goes out, and both its
     * onExecute and onResponse pass successful data to handleChatsOperated, so the first reply and
     * later pushes are handled the same way.
     */
    private void subscribeMessages() {
        this.postLogToServer("subscribeChatMessages");
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(subscribeRequestId);
        req.setObjectId(liveSessionInteractor.getBinderId());
        // Marks the request as a subscription on the "comments" property of the binder.
        req.setSubscribe(true);
        req.addDataItem("property", "comments");
        binderSdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String objectId) {
                if (response.isRequestSuccess()) {
                    handleChatsOperated(response.getDatas());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }

            @Override
            public void onResponse(JsonResponse response, String objectId) {
                if (response.isRequestSuccess()) {
                    handleChatsOperated(response.getDatas());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }
        });
        binderSdk.sendLongRequest(req);
    }

    /**
     * Walks each entry of the "comments" data by its id and operation. For example, entries (a,
     * ADD) and (b, DELETE) with b already known add a to both collections, remove b from both, and
     * then call onReceiveMessages with [a] and onDeleteMessages with [b].
     */
    private void handleChatsOperated(JsonResponseData respData) {
        if (!valid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }
        this.postLogToServer("onChatsOperated respData=" + respData);
        List<JsonResponseData> datas = respData.datasWithKey("comments");
        List<ChatMessage> newHistoryMessages = new ArrayList<>();
        List<ChatMessage> updateHistoryMessages = new ArrayList<>();
        List<ChatMessage> deleteHistoryMessages = new ArrayList<>();
        String binderId = liveSessionInteractor.getBinderId();
        boolean isMessageListChanged = false;
        for (JsonResponseData data : datas) {
            String commentId = data.stringValueWithKey("id");
            String operation = data.stringValueWithKey("operation");
            ChatMessage msg = messageMap.get(commentId);
            // The null check comes first, so an id not seen before becomes a new message whatever
            // its operation, including DELETE or UPDATE.
            if (msg == null || "ADD".equals(operation)) {
                msg = new MxChatMessage(binderSdk, binderId, commentId);
                newHistoryMessages.add(msg);
                messageMap.put(commentId, msg);
                messageList.add(msg);
                isMessageListChanged = true;
            } else if ("DELETE".equals(operation)) {
                ChatMessage oldChat = messageMap.remove(commentId);
                if (oldChat != null) {
                    messageList.remove(oldChat);
                    deleteHistoryMessages.add(oldChat);
                }
            } else if ("UPDATE".equals(operation)) {
                if (messageMap.get(commentId) != null) {
                    updateHistoryMessages.add(msg);
                }
            } else {
                Log.e(TAG, "onChatsOperated Invalid Chat!!!");
            }
        }
        // Only additions can put the list out of order, so removals alone skip the sort.
        if (isMessageListChanged) {
            Collections.sort(messageList, messageComparator);
        }
        // The bookkeeping above runs even without a listener, so getMessages stays current; only
        // the notifications are skipped.
        if (this.listener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }
        if (newHistoryMessages.size() > 0) {
            Collections.sort(newHistoryMessages, messageComparator);
            this.listener.onReceiveMessages(this, newHistoryMessages);
        }

        if (deleteHistoryMessages.size() > 0) {
            this.listener.onDeleteMessages(this, deleteHistoryMessages);
        }
    }


    public void setChatLeftListener(OnChatLeftListener chatLeftListener) {
        this.chatLeftListener = chatLeftListener;
    }

    /**
     * The listener and valid are set before subscribing, because handleChatsOperated drops any
     * data while valid is false. The callback completes right away and does not wait for the
     * subscription's first reply.
     */
    public void joinChat(@NonNull OnChatEventListener chatListener, @Nullable ApiCallback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + chatListener);
        this.postLogToServer("joinChat");
        listener = chatListener;
        valid = true;

        subscribeMessages();

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public boolean isComponentValid() {
        return valid;
    }

    /**
     * Clearing valid first makes any push that arrives late return early. Once the references are
     * set to null, postLogToServer falls back to the local log.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + listener + " mLiveSessionInteractor=" + liveSessionInteractor + " mBinderSdk=" + binderSdk);
        this.postLogToServer("cleanup");
        valid = false;
        listener = null;
        messageMap.clear();
        messageList.clear();
        if (binderSdk != null) {
            binderSdk.unregisterSubscribeListener(subscribeRequestId);
            binderSdk = null;
        }
        liveSessionInteractor = null;
    }

    @Override
    public void postLogToServer(String logString) {
        // The interactor is null after cleanup, so logs written then go to the local log instead
        // of the server.
        if (liveSessionInteractor != null) {
            liveSessionInteractor.postServerLog(TAG, logString);
        } else {
            Log.w(TAG, logString);
        }
    }

    @Override
    public void sendMessage(String msg, @Nullable ApiCallback<Void> callback) {
        this.postLogToServer("sendMessage msg=" + msg + " mComponentValid=" + valid);
        // Fails through the callback with the code 260 error when chat was not joined or was
        // cleaned up. This does not throw.
        if (!valid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }

        JsonRequest createCommentReq = new JsonRequest("CREATE_COMMENT");
        createCommentReq.setRequestId(UUID.randomUUID().toString());
        createCommentReq.setObjectId(liveSessionInteractor.getBinderId());
        createCommentReq.addDataItem("text", msg);
        // The callback finishes only when the server's reply arrives. A failed reply is passed on
        // with the server's code and description, or only logged when there is no callback.
        binderSdk.sendBytesRequest(createCommentReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + jsonResponse);
                    }
                }
            }
        });
    }

    /**
     * Needs the message to be an MxChatMessage, because the cast throws for any other ChatMessage
     * class. Neither messageMap nor messageList is changed here.
     */
    public void deleteChat(@NonNull ChatMessage chat, @Nullable ApiCallback<Boolean> callback) {
        if (!valid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }
        JsonRequest req = new JsonRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(liveSessionInteractor.getBinderId());
        MxChatMessage myChat = (MxChatMessage) chat;
        req.addDataItem("comment_id", myChat.getId());
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                // With no callback, the server's reply is ignored, whether it succeeded or failed.
                if (callback == null) {
                    return;
                }
                if (response.isRequestSuccess()) {
                    callback.onCompleted(true);
                } else {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                }
            }
        });
    }

    @Override
    public void quitChat(@Nullable ApiCallback<Void> callback){
        this.postLogToServer("quitChat");
        if (!valid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(TAG, "quitChat failed because of invalid component");
            return;
        }
        // The left listener fires at most once, because it is cleared after use. Quitting keeps
        // valid and the subscription, which only cleanup removes.
        if(this.chatLeftListener != null) {
            this.chatLeftListener.onChatLeft();
            this.chatLeftListener = null;
        }

        if(callback != null ) {
            callback.onCompleted(null);
        }
    }

    @Override
    public List<ChatMessage> getMessages() {
        if (!valid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList<>();
        }
        // Returns a sorted copy, so changing the result does not alter messageList. An invalid
        // component gives a new empty list.
        List<ChatMessage> messages = new ArrayList<>(messageList);
        Collections.sort(messages, messageComparator);
        return messages;
    }

}
