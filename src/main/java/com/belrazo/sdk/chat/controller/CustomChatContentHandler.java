package com.belrazo.sdk.chat.controller;

/**
 * The answer of an {@link OnCustomChatContentListener}: approve (with the custom info to send) or
 * decline the content.
 */
public interface CustomChatContentHandler {
    void handle(boolean result, String customInfo);
}
