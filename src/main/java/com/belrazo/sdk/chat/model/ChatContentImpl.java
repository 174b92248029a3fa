package com.belrazo.sdk.chat.model;

/**
 * Plain holder for {@link ChatContent}; the interactors fill it and clone it before asking a
 * custom content listener.
 */
public class ChatContentImpl implements ChatContent, Cloneable {

    private ChatContentType type;
    private boolean updating;
    private String oldCustomInfo;

    @Override
    public ChatContentType getType() {
        return type;
    }

    public void setType(ChatContentType type) {
        this.type = type;
    }

    @Override
    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public String getOldCustomInfo() {
        return oldCustomInfo;
    }

    public void setOldCustomInfo(String oldCustomInfo) {
        this.oldCustomInfo = oldCustomInfo;
    }

    @Override
    public ChatContent clone() throws CloneNotSupportedException {
        return (ChatContent) super.clone();
    }
}
