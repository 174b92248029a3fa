/*
 * Serves organization directory lookups for the organization whose id MyProfileInteractorImpl
 * reports. Group units, member pages and searches are one-shot requests answered through the
 * caller's callback, while public teams are kept current through a subscription. Root units and
 * public teams are cached in maps keyed by id and handed out as live views of those maps; search
 * results and members are built fresh per response. The team subscription routes onExecute
 * responses to a full-list handler that completes the subscriber's callback, and onResponse
 * responses to a change handler that notifies the callback set through setOnPublicTeamCallback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.MxBinderSdk.OnResponseListener;
import com.belrazo.isdk.MxBinderSdk.OnSubscribeListener;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BizGroupInteractorImpl implements BizGroupInteractor {
    private static final String LOG_TAG = "BizGroupInteractorImpl";

    /**
     * Taken from SdkFactory at construction; subscribePublicTeam throws if it is null.
     */
    private MxBinderSdk mBinderSdk = SdkFactory.getBinderSdk();

    /**
     * Holds every root unit ever returned by retrieveRootGroupUnits, keyed by id. Entries are
     * added but never removed, so later calls also report units from earlier responses.
     */
    private Map<String, BizGroupUnit> mUnits = new HashMap<>();
    /**
     * Public teams keyed by id. subscribePublicTeam empties it before subscribing, the change
     * handler adds and removes entries, and completions receive this map's values view.
     */
    private Map<String, UserTeam> mTeams = new HashMap<>();

    /**
     * Null or empty when no team subscription is registered.
     */
    private String mTeamSubscribeId;
    /**
     * Optional receiver of team change batches; checked for null before each use.
     */
    private OnPublicTeamCallback onPublicTeamCallback;

    /**
     * Nulls the id after unregistering, so repeated calls and the call in cleanup do nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(mTeamSubscribeId)) {
            mBinderSdk.unregisterSubscribeListener(mTeamSubscribeId);
            mTeamSubscribeId = null;
        }
    }

    /**
     * Handles full team lists. Each listed id is added to mTeams if it is missing, then the
     * completion gets mTeams.values(). That collection is a view backed by the map, so a caller
     * holding it sees later ADD and DELETE changes. It also holds any cached team that this
     * response did not list.
     */
    private void handleRetrieveTeamsResponse(JsonResponse response, Callback<Collection<UserTeam>> completion) {
        Log.d(LOG_TAG, "handleRetrieveTeamsResponse(), response={}", response);
        if (response.getCodeType() == ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> infos = data.datasWithKey("org_public_teams");
                if (infos != null) {
                    for (JsonResponseData info : infos) {
                        String id = info.stringValueWithKey("id");
                        UserTeam team = mTeams.get(id);
                        if (team == null) {
                            team = new UserTeam();
                            team.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                            team.setId(id);
                            mTeams.put(id, team);
                        }
                    }
                }
            }
            if (completion != null) {
                completion.onCompleted(mTeams.values());
            }
        } else if (completion != null) {
            completion.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies team changes and returns early on a null, non-success or data-less response. Each
     * result list is allocated only when a matching entry appears, so no empty batch is sent. ADD
     * reuses a cached team or creates one with the current org id, UPDATE reports only cached ids,
     * and DELETE removes from mTeams and reports only what was there. Batches go out in the order
     * created, updated, deleted.
     */
    private void handleTeamsUpdate(JsonResponse response) {
        Log.d(LOG_TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }
        if (response.getCodeType() != ResponseCodeType.SUCCESS) {
            return;
        }
        JsonResponseData data = response.getDatas();
        if (data == null) {
            return;
        }
        List<JsonResponseData> infos = data.datasWithKey("org_public_teams");
        if (infos == null) {
            return;
        }

        List<UserTeam> added = null;
        List<UserTeam> updated = null;
        List<UserTeam> deleted = null;
        for (JsonResponseData info : infos) {
            String id = info.stringValueWithKey("id");
            String op = info.stringValueWithKey("operation");
            if ("ADD".equals(op)) {
                UserTeam team = mTeams.get(id);
                if (team == null) {
                    team = new UserTeam(MyProfileInteractorImpl.getInstance().getOrgId(), id);
                    mTeams.put(id, team);
                }
                if (added == null) {
                    added = new ArrayList<>();
                }
                added.add(team);
            } else if ("UPDATE".equals(op)) {
                UserTeam team = mTeams.get(id);
                if (team != null) {
                    if (updated == null) {
                        updated = new ArrayList<>();
                    }
                    updated.add(team);
                }
            } else if ("DELETE".equals(op)) {
                UserTeam team = mTeams.remove(id);
                if (team != null) {
                    if (deleted == null) {
                        deleted = new ArrayList<>();
                    }
                    deleted.add(team);
                }
            }
        }

        if (onPublicTeamCallback != null) {
            if (added != null && !added.isEmpty()) {
                onPublicTeamCallback.onTeamsCreated(added);
            }
            if (updated != null && !updated.isEmpty()) {
                onPublicTeamCallback.onTeamsUpdated(updated);
            }
            if (deleted != null && !deleted.isEmpty()) {
                onPublicTeamCallback.onTeamsDeleted(deleted);
            }
        }

    }

    /**
     * Shared by retrieveGroupMembers and searchGroupMembers. Members are created fresh per
     * response, are not cached, and are each stamped with the current org id. On failure the
     * server's error code and description go to onError.
     */
    private void handleGroupMembersResponse(JsonResponse response, Callback<List<BizGroupMember>> completion) {
        if (response.getCodeType() == ResponseCodeType.SUCCESS) {
            List<BizGroupMember> lst = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> infos = data.datasWithKey("group_users");
                if (infos != null) {
                    for (JsonResponseData info : infos) {
                        String id = info.stringValueWithKey("id");
                        BizGroupMember member = new BizGroupMember();
                        member.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                        member.setId(id);
                        // disabled members are left out
                        if(member.isDisabled()){
                            continue;
                        }
                        lst.add(member);
                    }
                }
            }

            if (completion != null) {
                completion.onCompleted(lst);
            }
        } else if (completion != null) {
            completion.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    @Override
    public void setOnPublicTeamCallback(BizGroupInteractor.OnPublicTeamCallback callback) {
        this.onPublicTeamCallback = callback;
    }

    /**
     * Without a known org id it calls onError(404, "No org id") and sends nothing. On success
     * every listed unit is merged into mUnits, and the completion receives mUnits.values(), a live
     * view that includes units from earlier calls.
     */
    @Override
    public void retrieveRootGroupUnits(Callback<Collection<BizGroupUnit>> completion) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            Log.w(LOG_TAG, "retrieveRootGroupUnits(), no org id!");
            if (completion != null) {
                completion.onError(404, "No org id");
            }
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("property", "org_units");

        Log.d(LOG_TAG, "retrieveRootGroupUnits(), req={}", req);
        mBinderSdk.sendRequest(req, new OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> infos = data.datasWithKey("org_units");
                        if (infos != null) {
                            for (JsonResponseData info : infos) {
                                String id = info.stringValueWithKey("id");
                                BizGroupUnit unit = mUnits.get(id);
                                if (unit == null) {
                                    unit = new BizGroupUnit();
                                    unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    unit.setId(id);
                                    mUnits.put(id, unit);
                                }
                            }
                        }
                    }
                    if (completion != null) {
                        completion.onCompleted(mUnits.values());
                    }
                } else {
                    if (completion != null) {
                        completion.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh team subscription. The previous one is dropped and mTeams emptied first, so
     * the next full list rebuilds the cache from scratch. One UUID names both the listener and the
     * request.
     */
    @Override
    public void subscribePublicTeam(final Callback<Collection<UserTeam>> completion) {
        if (mBinderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        unsubscribe();
        mTeams.clear();

        mTeamSubscribeId = UUID.randomUUID().toString();
        mBinderSdk.registerSubscribeListener(mTeamSubscribeId, new OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleRetrieveTeamsResponse(response, completion);
            }
        });

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(mTeamSubscribeId);
        req.setSubscribe(true);
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("property", "org_public_teams");
        Log.v(LOG_TAG, "subscribePublicTeam(), request={}", req);

        mBinderSdk.sendLongRequest(req);
    }

    /**
     * Lists one page of members directly in the given unit (recursively=false); with a null unit
     * no item id is set. index and count go out unchanged as start and limit, for example index 40
     * and count 20 become start=40, limit=20.
     */
    @Override
    public void retrieveGroupMembers(BizGroupUnit unit, int index, int count, final Callback<List<BizGroupMember>> completion) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            Log.w(LOG_TAG, "retrieveGroupMembers(), no org id!");
            if (completion != null) {
                completion.onError(404, "No org id");
            }
            return;
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (unit != null) {
            req.setItemId(unit.getId());
        }
        req.addDataItem("start", index);
        req.addDataItem("limit", count);
        req.addDataItem("recursively", false);

        Log.d(LOG_TAG, "retrieveGroupMembers(), req={}", req);
        mBinderSdk.sendRequest(req, new OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleGroupMembersResponse(response, completion);
            }
        });
    }

    /**
     * Searches units under the given unit, or with an empty item id when unit is null; a null
     * keyword is sent as an empty string. Results are built fresh and are not merged into mUnits,
     * so they do not appear in later retrieveRootGroupUnits results.
     */
    @Override
    public void searchGroupUnits(BizGroupUnit unit, String keyword, final Callback<List<BizGroupUnit>> completion) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            Log.w(LOG_TAG, "searchGroupUnits(), no org id!");
            if (completion != null) {
                completion.onError(404, "No org id");
            }
            return;
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_UNIT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.setItemId(unit == null ? "" : unit.getId());
        req.addDataItem("keyword", keyword == null ? "" : keyword);

        Log.d(LOG_TAG, "searchGroupUnits(), req={}", req);
        mBinderSdk.sendRequest(req, new OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                if (response.getCodeType() == ResponseCodeType.SUCCESS) {
                    List<BizGroupUnit> lst = new ArrayList<>();
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> infos = data.datasWithKey("org_units");
                        if (infos != null) {
                            for (JsonResponseData info : infos) {
                                String id = info.stringValueWithKey("id");
                                BizGroupUnit unit = new BizGroupUnit();
                                unit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                unit.setId(id);
                                lst.add(unit);
                            }
                        }
                    }

                    if (completion != null) {
                        completion.onCompleted(lst);
                    }
                } else {
                    if (completion != null) {
                        completion.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Paged like retrieveGroupMembers but adds a keyword. For example, a null unit and a null
     * keyword send no item id, keyword "", and recursively=true.
     */
    @Override
    public void searchGroupMembers(BizGroupUnit unit, String keyword, int index, int pageSize, final Callback<List<BizGroupMember>> completion) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        if (StringUtils.isEmpty(orgId)) {
            Log.w(LOG_TAG, "searchGroupMembers(), no org id!");
            if (completion != null) {
                completion.onError(404, "No org id");
            }
            return;
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (unit != null) {
            req.setItemId(unit.getId());
        }
        req.addDataItem("keyword", keyword == null ? "" : keyword);
        req.addDataItem("start", index);
        req.addDataItem("limit", pageSize);
        // search the whole org when no unit is given
        req.addDataItem("recursively", unit == null);

        Log.d(LOG_TAG, "searchGroupMembers(), req={}", req);
        mBinderSdk.sendRequest(req, new OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String reqId) {
                handleGroupMembersResponse(response, completion);
            }
        });
    }

    /**
     * Drops only the team subscription. The unit and team caches and the team callback stay; a
     * later subscribePublicTeam clears and refills mTeams itself.
     */
    @Override
    public void cleanup() {
        unsubscribe();
    }
}
