/*
 * Models a transaction made of ordered steps that are assigned to members. Its properties are
 * exposed through EntityBase getters, and JSON-valued ones are decoded with org.json. getSteps
 * fetches step ids with a RETRIEVE_LIST request and sorts the handles by order number with
 * stepComparator. isAssignedToMe walks that sorted list, checking each step's assignee, action
 * logs and status, to decide whether the current user acts at the current order number. The nested
 * Step and ActionLog types are themselves property-backed entities, and getSubmittedAction matches
 * the last action log's clicked button id against the step's action list.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransaction extends EntityBase {
    /**
     * Cached creator handle. It is rebuilt when the "creator" id changes and cleared when that
     * property is empty.
     */
    private BinderMember creator;

    public BinderMember getCreator() {
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                creator = new BinderMember();
                creator.setId(creatorId);
                creator.setObjectId(mObjectId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getTitle() {
        return getProperty("title");
    }

    public String getSubtitle() {
        return getProperty("sub_title");
    }

    public String getCard() {
        return getProperty("card");
    }

    public String getContent() {
        return getProperty("content");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Builds a handle per id in "transaction_references" and keeps only those whose original file
     * is not deleted and that have at least one file.
     */
    public List<BinderReference> getReferences() {
        List<BinderReference> refs = new ArrayList<>();
        ArrayList<String> referenceIds = super.getPropertyStringArrayValue("transaction_references");
        if (referenceIds != null) {
            for (String referenceId : referenceIds) {
                BinderReference reference = new BinderReference();
                reference.setId(referenceId);
                reference.setObjectId(mObjectId);
                List<EntityBase> files = reference.getFiles();
                if (!reference.isOriginalFileDeleted() && files != null && !files.isEmpty())
                    refs.add(reference);
            }
        }
        return refs;
    }

    public long getExpiryDate() {
        return super.getPropertyLongValue("expiration_date");
    }

    /**
     * Never returns null. An empty property, or one that is not valid JSON, gives a new empty
     * JSONObject, so callers can read it with opt* methods directly.
     */
    public JSONObject getDisplayStatus() {
        try {
            String status = super.getProperty("display_status");
            if (!StringUtils.isEmpty(status)) {
                return new JSONObject(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * One Step handle is added per id in the "steps" response list, and the list is then ordered
     * by order number before it is returned.
     */
    public List<Step> getSteps() {
        final List<Step> steps = new ArrayList<>();
        final String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "steps");

        final MxBinderSdk binderSdk = this.mBinderSdk;

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String strCookie) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> list = jsonResponse.getDatas().datasWithKey("steps");
                    if (list != null) {
                        for (JsonResponseData e : list) {
                            String id = e.stringValueWithKey("id");
                            Step step = new Step();
                            step.setId(id);
                            step.setObjectId(mObjectId);
                            steps.add(step);
                        }
                    }
                }
            }
        });

        // Runs right after sendRequest returns, so it orders whatever the listener has added by
        // then. Collections.sort is stable, so steps that share an order number keep their
        // response order.
        Collections.sort(steps, stepComparator);

        return steps;
    }

    /**
     * Uses one rule when the transaction has no card and another when it does. Both need the
     * transaction status to be 10 and rely on getSteps returning steps in ascending order number.
     */
    public boolean isAssignedToMe() {
        String strCard = getCard();
        List<Step> steps = getSteps();
        boolean bDue = getStatus() == 10;
        if (TextUtils.isEmpty(strCard)) {
            if (steps != null) {
                // Integer.MIN_VALUE marks that no current order number has been picked yet.
                int nCurrOrderNumber = Integer.MIN_VALUE;
                for (Step step : steps) {
                    UserObject userObject = step.getAssignee();
                    // A step with no assignee, or one that already has an action log, is skipped
                    // before the order number is read. The current order therefore comes from the
                    // first assigned step that has no log.
                    if (userObject == null) {
                        continue;
                    }
                    boolean bAssignToMe = userObject.isMyself();
                    List<ActionLog> actionLogs = step.getActionLogs();
                    ActionLog actionLog = (actionLogs != null && actionLogs.size() > 0) ? actionLogs.get(0) : null;
                    if (actionLog != null) {
                        continue;
                    }
                    int nOrderNumber = step.getOrderNumber();
                    if (nCurrOrderNumber == Integer.MIN_VALUE) {
                        nCurrOrderNumber = nOrderNumber;
                    }
                    // Example: step at order 1 assigned to someone else with no log, then my step
                    // at order 2 → current is 1 → false. If step 1 already has a log, current
                    // becomes 2 → true when the transaction status is 10.
                    if (bAssignToMe && bDue && nCurrOrderNumber == nOrderNumber) {
                        return true;
                    }
                }
            }
        } else {
            if (steps != null) {
                int nCurrOrderNumber = Integer.MIN_VALUE;
                int nMyOrderNumber = Integer.MIN_VALUE;
                for (Step step : steps) {
                    int nStatus = step.getStatus();
                    if (nStatus == 0 || nStatus == 10) {
                        // The value only changes while it is unset or already equal, so it stays
                        // fixed at the order number of the first step whose status is 0 or 10.
                        if (nCurrOrderNumber == Integer.MIN_VALUE || nCurrOrderNumber == step.getOrderNumber()) {
                            nCurrOrderNumber = step.getOrderNumber();
                        }
                    }

                    UserObject userObject = step.getAssignee();
                    if (userObject == null) {
                        continue;
                    }
                    boolean bAssignToMe = userObject.isMyself();
                    // Remembers the order number of the first step assigned to the current user.
                    // Later steps assigned to the user do not change it.
                    if (bAssignToMe && nMyOrderNumber == Integer.MIN_VALUE) {
                        nMyOrderNumber = step.getOrderNumber();
                    }
                    // This runs after the current order is updated for the same step. Example:
                    // order 1 with status 20 assigned to another, order 2 with status 10 assigned
                    // to me → both values are 2 → true when the transaction status is 10.
                    if (bAssignToMe && bDue && nCurrOrderNumber == nMyOrderNumber) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public String getCallbackUrl() {
        return getProperty("callback_url");
    }

    public long getStepTimeout() {
        // The int property value is widened to long.
        return super.getPropertyIntValue("step_timeout");
    }

    /**
     * Step of a transaction, read from its own properties, which link to an assignee, a JSON list
     * of actions and action log ids.
     */
    public static class Step extends EntityBase {
        private BinderMember assignee;
        /**
         * Parsed form of the "actions" property, filled on the first successful getActions call.
         */
        private JSONArray actions;

        /**
         * An empty "assignee" property leaves the cached member as it was. It is neither cleared
         * nor rebuilt.
         */
        public BinderMember getAssignee() {
            String assigneeId = super.getProperty("assignee");
            if (!StringUtils.isEmpty(assigneeId)) {
                if (assignee == null || !StringUtils.equals(assignee.getId(), assigneeId)) {
                    assignee = new BinderMember();
                    assignee.setId(assigneeId);
                    assignee.setObjectId(mObjectId);
                }
            }
            return assignee;
        }

        public String getActionStyle() {
            return getProperty("action_style");
        }

        /**
         * Parses the property once and reuses the result afterwards. A parse failure leaves the
         * field null, so the next call tries again.
         */
        public JSONArray getActions() {
            if (actions == null) {
                String strActions = super.getProperty("actions");
                if (!StringUtils.isEmpty(strActions)) {
                    try {
                        actions = new JSONArray(strActions);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return actions;
        }

        /**
         * Returns null rather than an empty list when there are no ids. Otherwise it builds new
         * ActionLog handles on each call, in stored order.
         */
        public List<ActionLog> getActionLogs() {
            List<String> actionLogIds = super.getPropertyStringArrayValue("action_logs");
            if (actionLogIds != null && actionLogIds.size() > 0) {
                List<ActionLog> actionLogs = new ArrayList<>();
                for (String actionLogId : actionLogIds) {
                    ActionLog actionLog = new ActionLog();
                    actionLog.setId(actionLogId);
                    actionLog.setObjectId(mObjectId);
                    actionLogs.add(actionLog);
                }
                return actionLogs;
            } else {
                return null;
            }
        }

        public int getOrderNumber() {
            return super.getPropertyIntValue("order_number");
        }

        /**
         * Uses the last action log and returns the action whose "id" equals that log's
         * click_btn_id. It returns null when there are no logs or actions, when nothing matches,
         * or when a JSON error stops the scan.
         */
        public JSONObject getSubmittedAction() {
            List<ActionLog> actionLogs = getActionLogs();
            ActionLog actionLog = (actionLogs != null && actionLogs.size() > 0) ? actionLogs.get(actionLogs.size() - 1) : null;
            if (actionLog != null) {
                JSONArray actions = getActions();
                if (actions != null) {
                    try {
                        for (int i = 0; i < actions.length(); i++) {
                            JSONObject action = actions.getJSONObject(i);
                            if (action != null && StringUtils.equals(actionLog.getClickBtnId(), action.optString("id"))) {
                                return action;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        public int getStatus() {
            return super.getPropertyIntValue("status");
        }
    }

    public static class ActionLog extends EntityBase {
        public String getClickBtnId() {
            return super.getProperty("click_btn_id");
        }

        public long getClickBtnTime() {
            return super.getPropertyLongValue("click_btn_timestamp");
        }
    }

    /**
     * Orders steps by ascending order number and returns 0 for ties.
     */
    private Comparator<Step> stepComparator = new Comparator<Step>() {
        @Override
        public int compare(Step lhs, Step rhs) {
            int nLeftOrder = lhs.getOrderNumber();
            int nRightOrder = rhs.getOrderNumber();
            if (nLeftOrder < nRightOrder) {
                return -1;
            } else if (nLeftOrder > nRightOrder) {
                return 1;
            }
            return 0;
        }
    };
}
