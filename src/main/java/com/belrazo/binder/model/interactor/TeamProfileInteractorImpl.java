/*
 * Keeps one team's profile in sync with a remote service through the binder SDK and forwards the
 * changes to one stored callback. init must run first, because every request reads the stored
 * team. subscribe opens a long-lived group subscription whose pushed events become owner-changed
 * or updated notifications. subscribeTeamMembers opens a member-list subscription that first
 * yields the whole list and then add, update and delete deltas. Each subscription is keyed by a
 * random request id held in a field, which unsubscribe, unsubscribeTeamMembers and cleanup use to
 * tear it down; the one-shot operations (rename, delete, member and owner changes, leave) each
 * send one request and report success or the error code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TeamProfileInteractorImpl implements TeamProfileInteractor {
    private static final String LOG_TAG = "TeamProfileInteractorImpl";
    private UserTeam team;
    private OnTeamProfileCallback callback;
    private MxBinderSdk binderSdk;

    /**
     * Shared by the initial list and the delta handler, so both hand out the same TeamMember
     * instance for an id; only DELETE deltas remove entries and nothing here clears it.
     */
    private Map<String, TeamMember> members; // key is the member id
    /**
     * Request id of the active group subscription, also used as its listener key; null or empty
     * means there is no subscription, which makes unsubscribe a no-op.
     */
    private String teamRequestId;
    /**
     * Request id and listener key of the active member-list subscription, or null when there is
     * none.
     */
    private String teamMembersRequestId;

    public TeamProfileInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        members = new HashMap<>();
    }

    /**
     * Each entry in the reply's "event" list is matched by its "name"; names other than the two
     * handled ones are only logged, and nothing is called when callback is unset.
     */
    private void handleTeamUpdate(JsonResponse response) {
        JsonResponseData resp;

        if (response == null) {
            Log.w(LOG_TAG, "handleTeamUpdate(), no response content");
            return;
        }

        resp = response.getDatas();
        List<JsonResponseData> events = resp != null ? resp.datasWithKey("event") : null;
        if (events != null) {
            for (JsonResponseData event : events) {
                String eventName = event.stringValueWithKey("name");
                Log.i(LOG_TAG, "handleTeamUpdate(), eventName={}", eventName);

                if ("GROUP_OWNER_CHANGED".equals(eventName)) {
                    if (callback != null) {
                        // The new owner is not read from the event payload, so the receiver gets
                        // null and must look up the owner itself.
                        callback.onTeamOwnerChanged(null);
                    }
                } else if ("GROUP_UPDATED".equals(eventName)) {
                    if (callback != null) {
                        callback.onTeamUpdated();
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "handleTeamUpdate(), no response data");
        }
    }

    /**
     * Only removes the local listener; unlike unsubscribe, it sends no request to the service.
     * Clearing the id makes a second call a no-op.
     */
    private void unsubscribeTeamMembers() {
        if (!StringUtils.isEmpty(teamMembersRequestId)) {
            binderSdk.unregisterSubscribeListener(teamMembersRequestId);
            teamMembersRequestId = null;
        }
    }

    /**
     * Builds the full member list from the initial member-list reply; the callback parameter is
     * the one passed to subscribeTeamMembers and hides the field. A successful reply with no data
     * or no "group_users" still completes with an empty list, while a null response only logs and
     * calls neither method. Example: cache holds "a" and the reply lists "a","b", so "a" is
     * reused, "b" is created with the team id and cached, and onCompleted gets [a, b].
     */
    private void handleTeamMembersResponse(JsonResponse response, Interactor.Callback<List<TeamMember>> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "handleTeamMemberResponse(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            List<TeamMember> teamMembers = new ArrayList<>();
            JsonResponseData data;
            List<JsonResponseData> groupUsers;

            data = response.getDatas();
            if (data != null) {
                groupUsers = data.datasWithKey("group_users");
                if (groupUsers != null) {
                    for (JsonResponseData groupUser : groupUsers) {
                        String memberId = groupUser.stringValueWithKey("id");
                        // Reusing the cached instance keeps object identity stable across list
                        // loads and later deltas.
                        TeamMember member = members.get(memberId);
                        if (member == null) {
                            member = new TeamMember();
                            member.setId(memberId);
                            member.setObjectId(team.getTeamId());
                            members.put(memberId, member);
                        }
                        teamMembers.add(member);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(teamMembers);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies one pushed batch of member deltas, chosen per entry by its "operation". ADD gets or
     * creates the cached member; UPDATE reports only members already cached; DELETE removes the
     * member from the cache and reports it only if it was there. Each list stays null until its
     * first match, so an empty category fires no callback, and callbacks fire in added, updated,
     * removed order. Example: (x, ADD), (y, UPDATE, not cached), (z, DELETE, cached) yields
     * onTeamMembersAdded([x]) and onTeamMembersRemoved([z]) only. Null, failed or data-less
     * responses are dropped with no callback.
     */
    private void handleTeamMembersUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(LOG_TAG, "handleTeamMemberUpdate(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData data;
            data = response.getDatas();
            if (data != null) {
                List<TeamMember> createdMembers = null;
                List<TeamMember> updatedMembers = null;
                List<TeamMember> deletedMembers = null;

                List<JsonResponseData> groupUsers = data.datasWithKey("group_users");
                if (groupUsers != null) {
                    for (JsonResponseData groupUser : groupUsers) {
                        String memberId = groupUser.stringValueWithKey("id");
                        String operation = groupUser.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            TeamMember member = members.get(memberId);
                            if (member == null) {
                                member = new TeamMember();
                                member.setId(memberId);
                                member.setObjectId(team.getTeamId());
                                members.put(memberId, member);
                            }
                            if (createdMembers == null) {
                                createdMembers = new ArrayList<>();
                            }
                            createdMembers.add(member);
                        } else if ("UPDATE".equals(operation)) {
                            TeamMember member = members.get(memberId);
                            if (member != null) {
                                if (updatedMembers == null) {
                                    updatedMembers = new ArrayList<>();
                                }
                                updatedMembers.add(member);
                            }
                        } else if ("DELETE".equals(operation)) {
                            TeamMember member = members.remove(memberId);
                            if (member != null) {
                                if (deletedMembers == null) {
                                    deletedMembers = new ArrayList<>();
                                }
                                deletedMembers.add(member);
                            }
                        }
                    }
                }

                // callback
                if (callback != null) {
                    if (createdMembers != null && !createdMembers.isEmpty()) {
                        callback.onTeamMembersAdded(createdMembers);
                    }
                    if (updatedMembers != null && !updatedMembers.isEmpty()) {
                        callback.onTeamMembersUpdated(updatedMembers);
                    }
                    if (deletedMembers != null && !deletedMembers.isEmpty()) {
                        callback.onTeamMembersRemoved(deletedMembers);
                    }
                }
            }
        }
    }

    /**
     * Must be called before any other method: every request dereferences team, so a missing init
     * ends in a NullPointerException.
     */
    @Override
    public void init(UserTeam team, OnTeamProfileCallback callback) {
        this.team = team;
        this.callback = callback;
    }

    @Override
    public void subscribe() {
        JsonRequest jsonReq;

        unsubscribe();

        teamRequestId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(teamRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(final JsonResponse jsonResp, String requestId) {
                handleTeamUpdate(jsonResp);
            }

            @Override
            public void onExecute(final JsonResponse jsonResp, String requestId) {
            }
        });

        jsonReq = new JsonRequest("SUBSCRIBE_GROUP");
        jsonReq.setRequestId(teamRequestId);
        jsonReq.setObjectId(team.getTeamId());
        jsonReq.setSubscribe(true);
        Log.i(LOG_TAG, "subscribe(), request={}", jsonReq);
        binderSdk.sendLongRequest(jsonReq);
    }

    @Override
    public void unsubscribe() {
        if (!StringUtils.isEmpty(teamRequestId)) {
            JsonRequest jsonReq;
            jsonReq = new JsonRequest("UNSUBSCRIBE_GROUP");
            jsonReq.setRequestId(teamRequestId);
            jsonReq.setObjectId(team.getTeamId());
            Log.i(LOG_TAG, "unsubscribe(), request={}", jsonReq);
            binderSdk.sendRequest(jsonReq, null);
            binderSdk.unregisterSubscribeListener(teamRequestId);
            teamRequestId = null;
        }
    }

    @Override
    public void updateTeamName(String newName, final Interactor.Callback<UserTeam> callback) {
        if (!StringUtils.isEmpty(newName)) {
            if (StringUtils.equals(newName, team.getName())) {
                Log.w(LOG_TAG, "updateTeamName(), the name is not changed, do nothing");
                if (callback != null) {
                    callback.onCompleted(team);
                }
                return;
            }

            JsonRequest jsonReq;

            jsonReq = new JsonRequest("UPDATE_TEAM");
            jsonReq.setRequestId(UUID.randomUUID().toString());
            jsonReq.setObjectId(team.getTeamId());
            jsonReq.addDataItem("team_id", team.getId());
            jsonReq.addDataItem("name", newName);
            Log.i(LOG_TAG, "updateTeamName(), request={}", jsonReq);
            binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(team);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("name must not be empty");
        }
    }

    @Override
    public void deleteTeam(final Interactor.Callback<UserTeam> callback) {
        JsonRequest jsonReq;

        jsonReq = new JsonRequest("DELETE_TEAM");
        jsonReq.setRequestId(UUID.randomUUID().toString());
        jsonReq.addDataItem("object_id", team.getTeamId());
        Log.i(LOG_TAG, "deleteTeam(), request={}", jsonReq);
        binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(team);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void addMembers(final InviteesVO invitees, final Interactor.Callback<Void> callback) {
        JsonRequest jsonReq;
        List<String> emails;
        List<String> userIds;

        jsonReq = new JsonRequest("GROUP_ADD_MEMBER");
        jsonReq.setRequestId(UUID.randomUUID().toString());
        jsonReq.setObjectId(team.getTeamId());
        emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            jsonReq.addDataItem("emails", emails);
        }
        userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            jsonReq.addDataItem("user_ids", userIds);
        }
        Log.i(LOG_TAG, "addMembers(), request={}", jsonReq);
        binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void removeMember(TeamMember member, final Interactor.Callback<TeamMember> callback) {
        JsonRequest jsonReq;

        if (member == null) {
            Log.w(LOG_TAG, "removeMember(), <member> cannot be null!");
            return;
        }

        jsonReq = new JsonRequest("GROUP_REMOVE_MEMBER");
        jsonReq.setRequestId(UUID.randomUUID().toString());
        jsonReq.setObjectId(team.getTeamId());
        jsonReq.addDataItem("member_id", member.getId());
        Log.i(LOG_TAG, "removeMember(), request={}", jsonReq);
        binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setAsTeamOwner(TeamMember member, final Interactor.Callback<TeamMember> callback) {
        JsonRequest jsonReq;

        jsonReq = new JsonRequest("GROUP_ASSIGN_OWNER");
        jsonReq.setRequestId(UUID.randomUUID().toString());
        jsonReq.setObjectId(team.getTeamId());
        jsonReq.setItemId(member.getId());
        Log.i(LOG_TAG, "setAsTeamOwner(), request={}", jsonReq);
        binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void leaveTeam(final Interactor.Callback<Void> callback) {
        JsonRequest jsonReq;

        jsonReq = new JsonRequest("LEAVE_TEAM");
        jsonReq.setRequestId(UUID.randomUUID().toString());
        jsonReq.addDataItem("object_id", team.getTeamId());
        Log.i(LOG_TAG, "leaveTeam(), request={}", jsonReq);
        binderSdk.sendRequest(jsonReq, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribeTeamMembers(final Interactor.Callback<List<TeamMember>> callback) {
        JsonRequest jsonReq;

        unsubscribeTeamMembers();

        jsonReq = new JsonRequest("RETRIEVE_LIST");
        teamMembersRequestId = UUID.randomUUID().toString();
        jsonReq.setRequestId(teamMembersRequestId);
        jsonReq.setObjectId(team.getTeamId());
        binderSdk.registerSubscribeListener(teamMembersRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamMembersUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleTeamMembersResponse(response, callback);
            }
        });

        // "group_users" is the same key both handlers read from the replies.
        jsonReq.addDataItem("property", "group_users");
        jsonReq.setSubscribe(true);
        binderSdk.sendLongRequest(jsonReq);
    }

    @Override
    public void cleanup() {
        unsubscribe();
        unsubscribeTeamMembers();
    }

}
