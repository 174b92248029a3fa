package com.belrazo.sdk.chat.model;

/**
 * What is about to be sent to a chat (a file, a text or a voice message). A custom content
 * listener sees it before sending; its custom info then goes out with the request.
 */
public interface ChatContent {

    enum ChatContentType {
        File,
        TextMessage,
        VoiceMessage
    }

    ChatContentType getType();

    /**
     * @return true once a custom content listener has approved this content.
     */
    boolean isUpdating();

    /**
     * @return the custom info to send with the content (the file's current one when offered).
     */
    String getOldCustomInfo();
}
