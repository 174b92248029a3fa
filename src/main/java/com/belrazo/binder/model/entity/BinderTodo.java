/*
 * Reads a to-do item's fields from stored properties to fill the AbsTodo contract, and gathers its
 * references, comments and original feed as light handles built from ids. References come from an
 * id array property and are kept only while they still have files. Comments are fetched with a
 * RETRIEVE_LIST request whose listener fills the list that is returned. The original-feed handle
 * is cached and rebuilt only when its id property changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderTodo extends AbsTodo {
    @Override
    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getActivityCount() {
        // The stored long is narrowed to int by the cast, and getCommentCount below does the same.
        return (int) super.getPropertyLongValue("activity_count");
    }

    @Override
    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    @Override
    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public boolean isServerTodo()
    {
        return super.getPropertyBoolValue("is_server_todo");
    }

    @Override
    public List<BinderReference> getReferences() {
        List<BinderReference> refs = new ArrayList<>();
        ArrayList<String> referenceIds = super.getPropertyStringArrayValue("todo_references");
        if (referenceIds != null) {
            for (String referenceId : referenceIds) {
                BinderReference reference = new BinderReference();
                reference.setId(referenceId);
                reference.setObjectId(mObjectId);
                List<EntityBase> files = reference.getFiles();
                // Drops references whose original file is deleted or that report no files. For
                // example, ids [a, b] where b has an empty file list yield only a.
                if(!reference.isOriginalFileDeleted() && files != null && !files.isEmpty())
                    refs.add(reference);
            }
        }
        return refs;
    }

    /**
     * Anything super.equals accepts matches first. After that, any two BinderTodo objects with the
     * same getSequence value are equal, whatever their ids.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }

        if (o instanceof BinderTodo) {
            BinderTodo other = (BinderTodo) o;
            return this.getSequence() == other.getSequence();
        }

        return false;
    }

    public List<BinderComment> getComments(){
        final List<BinderComment> comments = new ArrayList<>();
        final String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(this.mObjectId);
        req.setItemId(this.mId);
        req.addDataItem("property", "todo_comments");

        final MxBinderSdk binderSdk = this.mBinderSdk;
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String strCookie) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS){
                    JsonResponseData data = jsonResponse.getDatas();
                    // Unlike the sibling list fetchers, this one also guards against a response
                    // with no data object.
                    if(data != null) {
                        List<JsonResponseData> list = data.datasWithKey("todo_comments");
                        if(list != null) {
                            for (JsonResponseData e : list) {
                                String id = e.stringValueWithKey("id");
                                BinderComment comment = new BinderComment();
                                comment.setId(id);
                                comment.setObjectId(mObjectId);
                                comments.add(comment);
                            }
                        }
                    }
                }
            }
        });
        return comments;
    }

    /**
     * Caches the feed handle in mOriginalFeed and rebuilds it only when "base_object_feed" names a
     * different id. An empty property clears the cache and returns null.
     */
    public BinderFeed getOriginalFeed()
    {
        String strOriginalFeedId = super.getProperty("base_object_feed");
        if(!StringUtils.isEmpty(strOriginalFeedId)) {
            if(mOriginalFeed == null || !StringUtils.equals(strOriginalFeedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(strOriginalFeedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }
}
