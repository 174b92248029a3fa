package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is an interface which used as to represent the Binder
 * Object(Binder/user-binder/team-binder).
 *
 */
public class BinderObject extends EntityBase {

    /**
     * Per-instance caches for related entities. Each getter compares the cached id with the
     * current property value and replaces the object when they differ.
     */
    private BinderFeed lastFeed;
    private BinderMember owner;
    private BinderMember myselfInTeam;
    private BinderMember myselfInBinder;
    private UserBinder userBinder;

    /**
     * Linear id match that getMembers uses to skip user ids already gathered. A null or empty list
     * returns null.
     */
    private BinderMember findMember(List<BinderMember> members, String userId) {
        if (members != null && !members.isEmpty()) {
            for (BinderMember member : members) {
                if (StringUtils.equals(member.getId(), userId)) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Both time getters return a fixed 0 without reading any property.
     */
    public long getUpdatedTime() {
        return 0;
    }

    public long getCreatedTime() {
        return 0;
    }

    /**
     * Get the last feed of this binder.
     */
    public BinderFeed getLastFeed() {
        String feed = getProperty("last_feed");
        if (!StringUtils.isEmpty(feed)) {
            if (lastFeed == null || !StringUtils.equals(feed, lastFeed.getId())) {
                lastFeed = new BinderFeed();
                lastFeed.setId(feed);
                lastFeed.setObjectId(mObjectId);
            }
        } else {
            // With no last_feed the result is a fresh empty BinderFeed, never null, and the cache
            // is replaced on each such call; getMyselfInTeam returns null in the same case.
            lastFeed = new BinderFeed();
        }

        return lastFeed;
    }

    /**
     * Get the owner of this binder.
     */
    public BinderMember getOwner() {
        String ownerId = getProperty("owner");
        if (!StringUtils.isEmpty(ownerId)) {
            if (owner == null || !StringUtils.equals(ownerId, owner.getId())) {
                owner = new BinderMember();
                owner.setId(ownerId);
                owner.setObjectId(mObjectId);
            }
        } else {
            // Same non-null fallback as getLastFeed: returns an empty owner rather than null.
            owner = new BinderMember();
        }
        return owner;
    }

    /**
     * Get all the members of this binder, leaving out bot users if {@code excludeBots} is true.
     *
     * @return a list of BinderMember
     */
    public List<BinderMember> getMembers(final boolean excludeBots) {
        // Each call starts a new list, so unlike BinderFolder there is no cache shared across
        // calls.
        final ArrayList<BinderMember> members = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "users");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    List<JsonResponseData> users = datas.datasWithKey("users");
                    if (users != null) {
                        for (JsonResponseData usrObj : users) {
                            String strUserId = usrObj.stringValueWithKey("id");
                            // Example: users listed as u1, u2, u1 yield u1 and u2 once each.
                            if (findMember(members, strUserId) == null) {
                                BinderMember user = new BinderMember();
                                user.setId(strUserId);
                                user.setObjectId(mObjectId);
                                // Members whose login type is 100, the value BinderMember.isBot
                                // tests, are dropped only when excludeBots is true.
                                if (excludeBots) {
                                    if (user.getLoginType() == 100) {
                                        continue;
                                    }
                                }
                                members.add(user);
                            }
                        }
                    }
                }
            }
        });
        return members;
    }

    /**
     * The default keeps bot members.
     */
    public List<BinderMember> getMembers() {
        return getMembers(false);
    }

    public boolean isConversation() {
        return getPropertyBoolValue("isconversation");
    }

    /**
     * Get whether this binder is direct chat type.
     */
    public boolean isDirectChat() {
        // Example: a conversation with members_count 2 is a direct chat, one with 3 is not, and a
        // binder that is not a conversation never is.
        return isConversation() && getMemberCount() == 2;
    }

    public boolean isCall() {
        return getPropertyBoolValue("iscall");
    }

    /**
     * Get the revision of this binder object.
     */
    public long getRevision() {
        return getPropertyLongValue("revision");
    }

    /**
     * Get the myself object(group) of this binder.
     *
     * @return the myself object in team if this binder object belongs to team.
     */
    public BinderMember getMyselfInTeam() {
        String entityId = getProperty("self_member");
        if (!StringUtils.isEmpty(entityId)) {
            if (myselfInTeam == null || !StringUtils.equals(entityId, myselfInTeam.getId())) {
                myselfInTeam = new BinderMember();
                myselfInTeam.setId(entityId);
                myselfInTeam.setObjectId(mObjectId);
            }
        } else {
            // An empty self_member clears the cache and returns null, so callers must handle null
            // here, unlike with getOwner.
            myselfInTeam = null;
        }
        return myselfInTeam;
    }

    /**
     * Get the myself object(board_user) of this binder.
     *
     * @return the myself object in binder
     */
    public BinderMember getMyselfInBinder() {
        String entityId = getProperty("self_board_user");
        if (!StringUtils.isEmpty(entityId)) {
            if (myselfInBinder == null || !StringUtils.equals(entityId, myselfInBinder.getId())) {
                myselfInBinder = new BinderMember();
                myselfInBinder.setId(entityId);
                myselfInBinder.setObjectId(mObjectId);
            }
        } else {
            // Same null-on-empty rule, applied to self_board_user.
            myselfInBinder = null;
        }
        return myselfInBinder;
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public String getEmailAddress() {
        return getProperty("email_address");
    }

    public String getDescription() {
        return getProperty("description");
    }

    public int getAccessType() {
        return getPropertyIntValue("access_type");
    }

    public int getMemberCount() {
        // The value is read as a long and narrowed to int by the cast.
        return (int) getPropertyLongValue("members_count");
    }

    public boolean canWrite() {
        // True for access_type 200 and 300, which BinderMember treats as editor and owner, and for
        // any higher value; 100 or 0 give false.
        return getAccessType() >= 200;
    }

    /**
     * Get the number of todo item are assigned to me in this binder.
     */
    public int getAssignedToMeTodoCount() {
        return (int) getPropertyLongValue("assign_to_me_todo_count");
    }


    /**
     * Get the todo list which are assigned to me in the binder.
     *
     * @return a list of BinderTodo
     */
    public List<AbsTodo> getMyTodoList() {
        ArrayList<AbsTodo> bindEntity = new ArrayList<>();
        List<String> lstVals = getPropertyStringArrayValue("assign_to_me_todo");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderTodo todo = new BinderTodo();
                todo.setId(val);
                todo.setObjectId(mObjectId);
                bindEntity.add(todo);
            }
        }
        return bindEntity;

    }

    /**
     * Get the todo list which are created by me in the binder.
     *
     * @return a list of BinderTodo
     */
    public List<AbsTodo> getCreateByMeTodoList() {
        // Same construction as getMyTodoList, but reads created_by_me_todo.
        ArrayList<AbsTodo> bindEntity = new ArrayList<>();
        List<String> lstVals = getPropertyStringArrayValue("created_by_me_todo");
        if (lstVals != null) {
            for (String val : lstVals) {
                BinderTodo todo = new BinderTodo();
                todo.setId(val);
                todo.setObjectId(mObjectId);
                bindEntity.add(todo);
            }
        }
        return bindEntity;
    }

    /**
     * Get mybinder object of the binder.
     */
    public UserBinder getUserBinder() {
        String userBinderId = getProperty("user_board");
        if (!StringUtils.isEmpty(userBinderId)) {
            if (userBinder == null || !StringUtils.equals(userBinderId, userBinder.getId())) {
                userBinder = new UserBinder();
                userBinder.setId(userBinderId);
                // The user binder is scoped to the current user's id from the SDK. A missing
                // user_board gives an empty UserBinder, not null.
                userBinder.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            userBinder = new UserBinder();
        }
        return userBinder;
    }

    /**
     * Get the name of this binder object.
     */
    public String getName() {
        return getProperty("name");
    }

    /**
     * Get all the tags of this binder object.
     *
     * @return a list of BinderTag
     */
    public List<BinderTag> getTags() {
        // Unlike getMembers, tags are not deduplicated, and the listener also checks for null
        // datas and uses isRequestSuccess.
        final ArrayList<BinderTag> tags = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "tags");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> lstTags = datas.datasWithKey("tags");
                        if (lstTags != null) {
                            for (JsonResponseData valueObj : lstTags) {
                                BinderTag bindEnt = new BinderTag();
                                bindEnt.setId(valueObj.stringValueWithKey("id"));
                                bindEnt.setObjectId(mObjectId);
                                tags.add(bindEnt);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Get the number of pending invites of this binder.
     */
    public int getPendingInvitesCount() {
        // The pending invite count is read from pending_delegate_feed_count and narrowed from
        // long.
        return (int) getPropertyLongValue("pending_delegate_feed_count");
    }


    /**
     * Get the total amount of  storage space used by the files in this binder.
     */
    public long getUsedTotalSize() {
        return getPropertyLongValue("total_size");
    }

    public boolean isAnonymousBinder() {
        return getPropertyBoolValue("is_anonymous_board");
    }

    public boolean isPersonalRoom() {
        return getPropertyBoolValue("is_personal_room");
    }

    /**
     * isMemberApproveEnabled and isOwnerDelegateEnable read the same property, so they always
     * return the same value.
     */
    public boolean isMemberApproveEnabled() {
        return getPropertyBoolValue("is_owner_delegate_enabled");
    }

    public boolean isMeetLocked(){
        return  getPropertyBoolValue("is_locked");
    }

    public boolean isOwnerDelegateEnable() {
        return getPropertyBoolValue("is_owner_delegate_enabled");
    }
}
