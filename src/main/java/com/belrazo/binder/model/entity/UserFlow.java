/*
 * Wraps a user's flow entry and links it to a BinderFlow and an InnerBinder on the board named by
 * user_flow_board. The flow object is rebuilt only when its id changes. The binder id is read once
 * from user_flow_board_id and cached.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * UserFlow represent flow board.
 */
public class UserFlow extends EntityBase {
    private BinderFlow flow;
    private String binderId;

    private String getFlowBoardId() {
        return super.getProperty("user_flow_board");
    }

    public BinderFlow getFlow() {
        String flowId = super.getProperty("user_flow_flow");
        // An empty flow id leaves the held flow untouched, so the last built flow, or null, is
        // returned.
        if (!StringUtils.isEmpty(flowId)) {
            if (flow == null || !StringUtils.equals(flow.getId(), flowId)) {
                flow = new BinderFlow();
                flow.setId(flowId);
                flow.setObjectId(getFlowBoardId());
                // Fills the binderId cache at the moment a new flow is built.
                getBinderId();
            }
        }
        return flow;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getLastFeedUpdatedTime() {
        return super.getPropertyLongValue("timestamp");
    }

    public String getBinderId() {
        // Only null triggers a read, so an empty id stays cached.
        if (binderId == null) {
            binderId = super.getProperty("user_flow_board_id");
        }
        return binderId;
    }

    public InnerBinder getInnerBinder() {
        // Creates a new InnerBinder on every call, bound to user_flow_board rather than to
        // user_flow_board_id.
        InnerBinder innerBinder = new InnerBinder();
        innerBinder.setObjectId(getFlowBoardId());
        return innerBinder;
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }
}
