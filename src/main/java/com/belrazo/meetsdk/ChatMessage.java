package com.belrazo.meetsdk;

/**
 * One chat message of a session.
 */
public interface ChatMessage {

    /**
     * @return the participant who sent the message
     */
    Participant getSender();

    /**
     * @return the text of the message
     */
    String getMessage();

    /**
     * @return the creation time of the message
     */
    long getCreatedTime();
}
