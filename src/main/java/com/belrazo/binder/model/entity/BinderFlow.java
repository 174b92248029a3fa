package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class used to represent the Binder Flow Object.
 *
 */
public class BinderFlow extends AbsTodo {
    /**
     * Zero means not yet read, so the value is cached only once the property yields a non-zero
     * code.
     */
    private int baseObjectType = 0;


    @Override
    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    /**
     * Get whether this binder flow object has references or not.
     */
    @Override
    public boolean hasReferences() {
        return getPropertyBoolValue("has_references");
    }

    /**
     * Get whether this binder flow object is deleted or not.
     */
    @Override
    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    /**
     * Get the number of replied comment about this binder flow object.
     */
    public int getRepliedCommentCount() {
        return getPropertyIntValue("activity_count");
    }

    /**
     * Get the number of total comment about this binder flow object.
     */
    public int getTotalCommentCount() {
        return getPropertyIntValue("total_comments");
    }

    /**
     * The count of checklist in this binder flow object.
     */
    public int getChecklistCount() {
        return getPropertyIntValue("checklist_count");
    }

    /**
     * This flow is bookmarked or not.
     */
    public boolean isBookmarked() {
        return getPropertyBoolValue("is_bookmarked");
    }

    /**
     * The expired date time stamp of todo.
     */
    @Override
    public long getDueDate() {
        return getPropertyLongValue("due_date");
    }

    /**
     * base object type, cached once it is non-zero
     *
     * <p>
     * 10: binder comment
     * 20: binder page
     * 30: binder position comment
     * 40: binder todo
     * 50: signature file
     * 60: user binder
     * 70: binder file
     * 80: binder transaction
     *
     */
    public int getBaseObjectType() {
        // A flow whose property reads 0 is re-read on every call; once non-zero, later property
        // changes are not seen.
        if (baseObjectType == 0)
            baseObjectType = getPropertyIntValue("base_object_type");
        return baseObjectType;
    }

    /**
     * Get the base object . The base object types are {@link BinderComment},
     * {@link BinderFile}, {@link BinderPage}, {@link BinderPositionComment}, {@link BinderTodo},
     * {@link SignatureFile}, {@link UserBinder} and {@link BinderTransaction}
     */
    public EntityBase getBaseObject() {
        // Returns null when base_object is empty, and also when the type code is none of the eight
        // handled below.
        String baseObjectId = getProperty("base_object");
        if (!StringUtils.isEmpty(baseObjectId)) {
            // Reads through the getter so the cached type is used; this local hides the field of
            // the same name.
            int baseObjectType = getBaseObjectType();
            EntityBase entityObject = null;
            switch (baseObjectType) {
                case 10:
                    entityObject = new BinderComment();
                    ((BinderComment) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 20:
                    entityObject = new BinderPage();
                    ((BinderPage) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 30:
                    entityObject = new BinderPositionComment();
                    ((BinderPositionComment) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 40:
                    entityObject = new BinderTodo();
                    ((BinderTodo) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 50:
                    entityObject = new SignatureFile();
                    ((SignatureFile) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 60:
                    entityObject = new UserBinder();
                    ((UserBinder) entityObject).setId(baseObjectId);
                    // A user binder is keyed by the current user's id, not by this binder's object
                    // id as the other cases are.
                    entityObject.setObjectId(mBinderSdk.getUserId());
                    break;
                case 70:
                    entityObject = new BinderFile();
                    ((BinderFile) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                case 80:
                    entityObject = new BinderTransaction();
                    ((BinderTransaction) entityObject).setId(baseObjectId);
                    entityObject.setObjectId(mObjectId);
                    break;
                // Unknown type codes fall through with entityObject still null.
                default:
                    break;
            }

            return entityObject;
        }
        return null;
    }

    /**
     * The flow's activities.
     */
    public List<BinderFeed> getActivities() {
        // Builds a fresh list of new feed handles on every call; the result is empty, never null,
        // when the property is absent.
        ArrayList<BinderFeed> bindEntity = new ArrayList<>();
        ArrayList<String> lstVals = getPropertyStringArrayValue("activities");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderFeed feed = new BinderFeed();
                feed.setId(val);
                feed.setObjectId(mObjectId);
                bindEntity.add(feed);
            }
        }
        return bindEntity;
    }

    /**
     * The flow's checklist.
     */
    public List<BinderChecklist> getChecklist() {
        // A fresh list on each call, empty when the checklists property is absent.
        ArrayList<BinderChecklist> bindEntity = new ArrayList<>();
        ArrayList<String> lstVals = getPropertyStringArrayValue("checklists");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderChecklist checklist = new BinderChecklist();
                checklist.setId(val);
                checklist.setObjectId(mObjectId);
                bindEntity.add(checklist);
            }
        }
        return bindEntity;
    }

    /**
     * The flow's comments.
     */
    public List<BinderComment> getComments() {
        // A fresh list on each call, empty when the comments property is absent.
        ArrayList<BinderComment> bindEntity = new ArrayList<>();
        ArrayList<String> lstVals = getPropertyStringArrayValue("comments");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderComment comment = new BinderComment();
                comment.setId(val);
                comment.setObjectId(mObjectId);
                bindEntity.add(comment);
            }
        }
        return bindEntity;
    }

    /**
     * Get all the references of this entity whose original file is not deleted and which have
     * files.
     *
     * @return a list of FlowReference
     */
    @Override
    public List<FlowReference> getReferences() {
        // Can hold fewer entries than the references property: a reference is dropped if its
        // original file is deleted or it has no files.
        ArrayList<FlowReference> bindEntity = new ArrayList<>();
        ArrayList<String> lstVals = getPropertyStringArrayValue("references");
        if (lstVals != null) {
            for (String val : lstVals) {
                FlowReference ref = new FlowReference();
                ref.setId(val);
                ref.setObjectId(mObjectId);
                // Each reference's files are looked up in turn, so the cost grows with the number
                // of references.
                List<EntityBase> filesList = ref.getFiles();
                if (!ref.isOriginalFileDeleted() && filesList != null && !filesList.isEmpty()) {
                    bindEntity.add(ref);
                }
            }
        }
        return bindEntity;
    }

    /**
     * The flow's followers.
     */
    public List<BinderFollower> getFollowers() {
        // A fresh list on each call, empty when the followers property is absent.
        ArrayList<BinderFollower> bindEntity = new ArrayList<>();
        ArrayList<String> lstVals = getPropertyStringArrayValue("followers");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderFollower ref = new BinderFollower();
                ref.setId(val);
                ref.setObjectId(mObjectId);
                bindEntity.add(ref);
            }
        }
        return bindEntity;
    }

    /**
     * Returns null when last_checklist is empty, otherwise a new handle on every call.
     */
    public BinderChecklist getLastChecklist() {
        BinderChecklist bindEntity = null;

        String lastCheckList = getProperty("last_checklist");
        if (!StringUtils.isEmpty(lastCheckList)) {
            bindEntity = new BinderChecklist();
            bindEntity.setId(lastCheckList);
            bindEntity.setObjectId(mObjectId);
        }

        return bindEntity;
    }

    public int getTotalCompletedTaskCount() {
        return getPropertyIntValue("total_completed_actions");
    }

    public int getTotalTaskCount() {
        return getPropertyIntValue("total_actions");
    }

    /**
     * The Number of position comments in this Binder Flow.
     */
    public int getTotalPositionCommentCount() {
        return getPropertyIntValue("total_position_comments");
    }

    /**
     * Get the parent binder id of this binder flow.
     */
    @Override
    public String getBinderId() {
        return getProperty("board_id");
    }

    /**
     * A {@link BinderFlow} has no todo item, so this always returns null.
     */
    public BinderTodo getTodo() {
        return null;
    }

    public boolean isPure() {
        // True only for the exact type string below.
        return getType().equals("pure_flow_todo");
    }

    public boolean hasTodoFlag() {
        return getPropertyBoolValue("flow_is_todo");
    }

    /**
     * For a page base object the page's own count is used; every other base type, or none, falls
     * back to total_comments.
     */
    @Override
    public int getCommentCount() {
        // Resolving the base object builds a new entity each call, so this does the full type
        // lookup every time.
        EntityBase baseObject = getBaseObject();
        if (baseObject instanceof BinderPage) {
            return ((BinderPage) baseObject).getCommentCount();
        }
        return getTotalCommentCount();
    }

    /**
     * Keeps the cached feed while its id matches base_object_feed, replaces it when the id
     * changes, and clears it when the property is empty.
     */
    public BinderFeed getOriginalFeed() {
        String original_flow = getProperty("base_object_feed");
        if (!StringUtils.isEmpty(original_flow)) {
            if (mOriginalFeed == null || !StringUtils.equals(original_flow, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(original_flow);
                mOriginalFeed.setObjectId(mObjectId);
            }

        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }
}
