/*
 * Reads team attributes from EntityBase properties and builds the team's member list by sending a
 * RETRIEVE_LIST request for the group_users property through the binder SDK.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * User Team entity
 */
public class UserTeam extends EntityBase {
    private static final String logTag = "UserTeam";

    public UserTeam() {
        super();
    }

    public UserTeam(String id, String objectId) {
        super(id, objectId);
    }

    public String getTeamId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * The list is created and returned here, but entries are added only inside the response
     * callback. It therefore holds members only after a successful response has been processed. An
     * error response or a missing group_users list leaves it empty.
     */
    public List<TeamMember> getMembers() {
        final List<TeamMember> members = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        // The request is addressed by the team id property, not by the entity object id.
        req.setObjectId(getTeamId());
        req.addDataItem("property", "group_users");
        Log.i(logTag, "getMembers(), request={}", req);
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> dataList = jsonResponse.getDatas().datasWithKey("group_users");

                    if (dataList != null) {
                        for (JsonResponseData data : dataList) {
                            String userId = data.stringValueWithKey("id");
                            // Each member takes its user id from the reply and the team id as its
                            // object id, which ties it back to this team.
                            TeamMember member = new TeamMember();
                            member.setId(userId);
                            member.setObjectId(getTeamId());
                            members.add(member);
                        }
                    }
                }
            }
        });

        return members;
    }

    public int getMemberCount() {
        // The count is stored as a long property and narrowed to int by the cast.
        return (int) super.getPropertyLongValue("members_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public boolean isPublicTeam() {
        return super.getPropertyBoolValue("is_public_team");
    }
}
