package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * This class used to represent a follower of a {@link BinderFlow}, we can obtain followers via
 * {@link BinderFlow#getFollowers()}
 */
public class BinderFollower extends EntityBase {
    private UserObject actor;
    private BinderFlow flow;

    /**
     * The actor.
     *
     * @return actor object
     */
    public UserObject getActor() {
        // The actor is reused while its id matches the property, rebuilt when the id changes, and
        // set to null when the property is empty.
        String userId = getProperty("actor");
        if (!StringUtils.isEmpty(userId)) {
            if (actor == null || !StringUtils.equals(actor.getId(), userId)) {
                actor = new UserObject(mObjectId, userId);
            }
        } else {
            actor = null;
        }
        return actor;
    }

    /**
     * The flow.
     *
     * @return BinderFlow object
     */
    public BinderFlow getFlow() {
        // Same caching rule as getActor: reused while the id matches, rebuilt on change, null when
        // current_flow is empty.
        String current_flow = getProperty("current_flow");
        if (!StringUtils.isEmpty(current_flow)) {
            if (flow == null || !StringUtils.equals(flow.getId(), current_flow)) {
                flow = new BinderFlow();
                flow.setId(current_flow);
                flow.setObjectId(mObjectId);
            }
        } else {
            flow = null;
        }
        return flow;
    }

    /**
     * The last accessed time.
     */
    public long getAccessTime() {
        return getPropertyLongValue("accessed_time");
    }

    /**
     * Get whether the follower is bookmarked or not.
     */
    public boolean isBookmarked() {
        return getPropertyBoolValue("is_bookmarked");
    }
}
