package com.belrazo.meetsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The chat component of a session, see {@link MxSession#joinChat(OnChatEventListener, ApiCallback)}.
 */
public interface ChatProvider {

    /**
     * Events of the chat component.
     */
    interface OnChatEventListener {

        /**
         * Called with the messages that arrived, oldest first.
         */
        void onReceiveMessages(ChatProvider provider, List<ChatMessage> messages);

        /**
         * Called with the messages that were deleted.
         */
        void onDeleteMessages(ChatProvider provider, List<ChatMessage> messages);
    }

    /**
     * Sends a text message to the session.
     */
    void sendMessage(String msg, @Nullable ApiCallback<Void> callback);

    /**
     * Leaves the chat component.
     */
    void quitChat(@Nullable ApiCallback<Void> callback);

    /**
     * @return the messages received so far, oldest first
     */
    @NonNull List<ChatMessage> getMessages();
}
