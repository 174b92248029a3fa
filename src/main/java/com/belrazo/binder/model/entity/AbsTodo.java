/*
 * Abstract base for to-do entities that reads common fields such as name, note, completion and
 * reminder time from the entity properties. Creation time, due date, references and deletion state
 * are left to subclasses. Creator and assignee come back as lightweight member handles that carry
 * only an id and the owning object id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsTodo extends EntityBase {

    public final static String OLD_TODO = "old_todo";

    public final static String PURE_FLOW_TODO = "pure_flow_todo";

    public final static String FLOW_TODO = "flow_todo";

    public final static String INVALID_TODO = "invalid_todo";

    protected BinderFeed mOriginalFeed;

    private BinderMember   creatorCache;

    private BinderMember   assigneeCache;

    public String getType() {
        return super.getProperty("todo_type");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getNote() {
        return getProperty("note");
    }

    public boolean isMarked() {
        return getPropertyBoolValue("is_marked");
    }

    public abstract List getReferences();

    /**
     * Parses order_number as a double and falls back to 0 when the property is empty or not
     * numeric; for example "2.5" yields 2.5 and "abc" yields 0.
     */
    public double getOrderNumber() {
        String orderNum = super.getProperty("order_number");
        if (TextUtils.isEmpty(orderNum)) {
            return 0;
        } else {
            try {
                return Double.valueOf(orderNum);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * The cached handle is reused while the creator id is unchanged, so repeated calls return the
     * same object. A new id replaces the handle, and an empty id clears it to null.
     */
    public BinderMember getCreator() {
        String creatorId = super.getProperty("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorCache == null || !StringUtils.equals(creatorId, creatorCache.getId())) {
                creatorCache = new BinderMember();
                creatorCache.setId(creatorId);
                creatorCache.setObjectId(mObjectId);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    /**
     * Same caching rule as getCreator, keyed on the assignee property.
     */
    public BinderMember getAssignee() {
        String assigneeId = getProperty("assignee");
        if (!StringUtils.isEmpty(assigneeId)) {
            if (assigneeCache == null || !StringUtils.equals(assigneeCache.getId(), assigneeId)) {
                assigneeCache = new BinderMember();
                assigneeCache.setId(assigneeId);
                assigneeCache.setObjectId(mObjectId);
            }
        } else {
            assigneeCache = null;
        }
        return assigneeCache;
    }

    public long getReminderTime() {
        return getPropertyLongValue("my_reminder_time");
    }

    public abstract long getCreatedTime();

    public boolean isCompleted() {
        return getPropertyBoolValue("is_completed");
    }

    public abstract long getDueDate();

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public abstract String getBinderId();

    public abstract boolean isDeleted();

    public abstract boolean hasReferences();

    public abstract int getCommentCount();
}
