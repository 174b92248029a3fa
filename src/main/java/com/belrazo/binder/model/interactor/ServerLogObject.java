package com.belrazo.binder.model.interactor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a live session's server log (POST_LOG): who wrote it and what.
 */
class ServerLogObject {
    private final String tag;
    private final String message;

    ServerLogObject(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    /**
     * The line as JSON text, e.g. {"tag":"MxSessionCoreImpl","message":"joinChat","time":...}.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("message", message);
            json.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            return tag + ": " + message;
        }
        return json.toString();
    }
}
