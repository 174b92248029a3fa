package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asked before a file, a text or a voice message is sent to a chat; it answers through the
 * handler, at once or later.
 */
public interface OnCustomChatContentListener {
    void onCreateCustomChatContent(ChatContent content, CustomChatContentHandler handler);
}
