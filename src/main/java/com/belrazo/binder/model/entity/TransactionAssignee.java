/*
 * Represents an assignee of a transaction, exposing its status, update time and actor from stored
 * properties, and parsing the buttons property as a JSON array into Action entries.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAssignee extends EntityBase {
    /**
     * Cached actor, rebuilt when the stored actor id changes and cleared when that id is empty.
     */
    private BinderMember actor;

    public class Action {
        public String text;
        public String payload;
        public String btnType;
        public String uiStyle;
    }

    public Action[] getActions() {
        // Stays null when buttons is null or empty or cannot be parsed as a JSON array.
        Action[] actions = null;
        String buttons = super.getProperty("buttons");
        if (!StringUtils.isEmpty(buttons)) {
            JSONArray jsonItems = null;
            try {
                jsonItems = new JSONArray(buttons);
                final int count = jsonItems.length();
                actions = new Action[count];

                for (int i = 0; i < count; i++) {
                    JSONObject data = jsonItems.getJSONObject(i);

                    Action action = new Action();
                    // optString yields an empty string for a missing key, so absent fields become
                    // empty rather than null.
                    action.text = data.optString("text");
                    action.payload = data.optString("payload");
                    action.btnType = data.optString("btn_type");
                    action.uiStyle = data.optString("ui_style");

                    actions[i] = action;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return actions;
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public BinderMember getActor() {
        String actorId = super.getProperty("actor");
        if (!StringUtils.isEmpty(actorId)) {
            // update cached item if we have a new one
            if (actor == null || !StringUtils.equals(actor.getId(), actorId)) {
                actor = new BinderMember();
                actor.setId(actorId);
                actor.setObjectId(mObjectId);
            }
        } else {
            actor = null;
        }
        return actor;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

}
