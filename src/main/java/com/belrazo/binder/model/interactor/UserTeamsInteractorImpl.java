/*
 * Keeps an in-memory map of the current user's teams, built from the SDK's groups list and holding
 * only entries whose UserTeam type is 10. subscribe clears the map, replaces any earlier
 * subscription and sends a subscribing request whose onExecute reply delivers the initial list to
 * the caller, while onResponse replies carry ADD, UPDATE and DELETE changes that are applied to
 * the map and forwarded to the team callback. retrieveTeams fills the same map once, and
 * createTeam adds the new team to it. Phone, user id and keyword lookups scan the members of
 * cached teams while holding the map's lock, and cleanup ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserTeamsInteractorImpl implements UserTeamsInteractor {
    private static final String TAG = "UserTeamsInteractorImpl";
    /**
     * Taken from SdkFactory when the object is built; subscribe and retrieveTeams throw
     * IllegalStateException if it is null.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Serves both as the listener registration key and as the request id of the subscribing
     * request; null means no active subscription.
     */
    private String subscribeId;
    private UserTeamsInteractor.OnUserTeamCallback teamCallback;
    /**
     * Keyed by group id; the lookup methods synchronize on this map while reading it.
     */
    private final Map<String, UserTeam> teams = new HashMap<String, UserTeam>();

    /**
     * Repeated calls do nothing once subscribeId has been cleared.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Merges the returned teams into the map without clearing it, so entries already there stay,
     * then passes the map's values() view, which keeps reflecting later changes to the map. A null
     * response logs and returns without calling the callback.
     */
    private void handleRetrieveTeamsResponse(JsonResponse response, Interactor.Callback<Collection<UserTeam>> callback) {
        Log.i(TAG, "handelRetrieveTeamsResponse(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> jsonGroups = datas.datasWithKey("groups");
                if (jsonGroups != null) {
                    for (JsonResponseData jsonGroup : jsonGroups) {
                        String id = jsonGroup.stringValueWithKey("id");
                        // A UserTeam is built for every group only to read its type; groups of any
                        // other type are not stored.
                        UserTeam team = new UserTeam(binderSdk.getUserId(), id);
                        // Only keep entries of the team type
                        if (team.getType() == 10) {
                            teams.put(id, team);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(teams.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    private void handleTeamsUpdate(JsonResponse response) {
        Log.i(TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }

        // Each list is created on first use; a non-success response is ignored with no callback at
        // all.
        List<UserTeam> addedTeams = null, updatedTeams = null, deletedTeams = null;
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> jsonGroups = datas.datasWithKey("groups");
                if (jsonGroups != null) {
                    for (JsonResponseData jsonGroup : jsonGroups) {
                        String id = jsonGroup.stringValueWithKey("id");
                        String operation =  jsonGroup.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an already cached team reuses that object and still
                            // reports it as added.
                            UserTeam team = teams.get(id);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), id);
                                // Only keep entries of the team type
                                if (team.getType() != 10) {
                                    // Groups of another type are skipped before they reach the map
                                    // or the added list.
                                    continue;
                                }
                                teams.put(id, team);
                            }

                            if (addedTeams == null) {
                                addedTeams = new ArrayList<>();
                            }

                            addedTeams.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            // Only teams already in the map are reported, so an UPDATE for an
                            // unknown id, including a group filtered out by type, is dropped; the
                            // cached object itself is passed on.
                            UserTeam team = teams.get(id);
                            if (team != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }

                                updatedTeams.add(team);
                            }

                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry; ids not in the map produce nothing.
                            UserTeam team = teams.remove(id);
                            if (team != null) {
                                if (deletedTeams == null) {
                                    deletedTeams = new ArrayList<>();
                                }

                                deletedTeams.add(team);
                            }
                        }
                    }

                    // The team callback runs only when a groups list was present, in the order
                    // created, updated, deleted, with empty categories skipped.
                    if (teamCallback != null) {
                        if (addedTeams != null && !addedTeams.isEmpty()) {
                            teamCallback.onTeamsCreated(addedTeams);
                        }

                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            teamCallback.onTeamsUpdated(updatedTeams);
                        }

                        if (deletedTeams != null && !deletedTeams.isEmpty()) {
                            teamCallback.onTeamsDeleted(deletedTeams);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setOnUserTeamCallback(UserTeamsInteractor.OnUserTeamCallback callback) {
        this.teamCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // Any previous subscription is dropped and the map cleared before a new id is made, so old
        // entries and old listeners do not mix with the new list; the listener is registered under
        // that id before the request carrying it is sent.
        unsubscribe();

        teams.clear();
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });

        // The request id equals subscribeId, tying replies to the listener registered above, which
        // routes onExecute replies to the initial-list handler and onResponse replies to the
        // change handler.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(subscribeId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "groups");
        Log.v(TAG, "subscribe(), request={}", request);
        binderSdk.sendLongRequest(request);

    }

    /**
     * One-shot variant with a random request id. It leaves the subscription alone, and its result
     * is merged into the same map.
     */
    @Override
    public void retrieveTeams(final Interactor.Callback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("property", "groups");
        Log.v(TAG, "retrieveTeams(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });
    }

    /**
     * On success the returned team_id is looked up in the map or cached as a new team without the
     * type check used elsewhere. If the response has no data or no id the callback is not called,
     * and failures report error code 0 with a null description.
     */
    @Override
    public void createTeam(String teamName, final Interactor.Callback<UserTeam> callback) {
        JsonRequest request = new JsonRequest("CREATE_TEAM");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("name", teamName);

        Log.v(TAG, "createTeam(), request={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserTeam team = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String id = datas.stringValueWithKey("team_id");
                        if (!StringUtils.isEmpty(id)) {
                            team = teams.get(id);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserId(), id);
                                teams.put(id, team);
                            }

                            if (callback != null) {
                                callback.onCompleted(team);
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(0, null);
                    }
                }
            }
        });
    }

    /**
     * Returns the first member, across all cached teams, whose main, work or extension number
     * matches by PhoneNumberUtils.compare. HashMap order is unspecified, so for a number present
     * in several teams any one of them may supply the result; null or empty input returns null.
     */
    @Override
    public UserObject getContactByPhoneNum(String phoneNum) {
        if (StringUtils.isEmpty(phoneNum)) {
            return null;
        }

        UserObject user = null;
        UserTeam team = null;
        synchronized (teams) {
            if (teams == null) {
                return null;
            }

            Collection<UserTeam> teamList = teams.values();
            if (teamList == null) {
                return null;
            }

            for (UserTeam item : teamList) {
                team = item;

                // Match phone numbers
                List<TeamMember> members = team.getMembers();
                if (members == null) {
                    continue;
                }
                for (TeamMember member : members) {
                    // Fields are tried in the order main, work, extension, and the return ends the
                    // scan at the first hit while the lock is still held.
                    if (PhoneNumberUtils.compare(phoneNum, member.getPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNum, member.getWorkPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNum, member.getExtPhoneNum())) {
                        user = member;
                        return user;
                    }
                }
            }
        }

        return user;
    }

    /**
     * Same scan as the phone lookup but with an exact user id match through StringUtils.equals, so
     * a member with a null id never matches the non-empty input.
     */
    @Override
    public UserObject getContactByUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        UserObject user = null;
        UserTeam team = null;
        synchronized (teams) {
            if (teams == null) {
                return null;
            }

            Collection<UserTeam> teamList = teams.values();
            if (teamList == null) {
                return null;
            }

            for (UserTeam item : teamList) {
                team = item;

                // Match Ids
                List<TeamMember> members = team.getMembers();
                if (members == null) {
                    continue;
                }
                for (TeamMember member : members) {
                    if (StringUtils.equals(member.getUserId(), userId)) {
                        user = member;
                        return user;
                    }
                }
            }
        }

        return user;
    }

    /**
     * Substring search over each member's extension, work and main numbers. A member matching
     * several fields appears once per field, each item flagged with the field that matched, e.g.
     * keyword 555 found in both work and main number gives two items. An empty keyword matches
     * every non-empty number, and the callback runs synchronously while the map's lock is held.
     */
    @Override
    public void search(String keyword, Interactor.Callback<List<UserContactSearchItem>> callback) {
        synchronized (teams) {
            List<UserContactSearchItem> userList = new ArrayList<>();
            if (teams != null) {
                Collection<UserTeam> teamList = teams.values();
                if (teamList != null) {
                    for (UserTeam team : teamList) {
                        List<TeamMember> members = team.getMembers();
                        if (members != null) {
                            for (TeamMember user : members) {
                                String phone = user.getPhoneNum();
                                String extPhone = user.getExtPhoneNum();
                                String workPhone = user.getWorkPhoneNum();

                                // Match phone number format
                                if (!StringUtils.isEmpty(extPhone) && extPhone.indexOf(keyword) != -1) {
                                    UserContactSearchItem contactItem = new UserContactSearchItem(user);
                                    contactItem.setIsExtPhoneNumMatched(true);
                                    userList.add(contactItem);
                                }
                                if (!StringUtils.isEmpty(workPhone) && workPhone.indexOf(keyword) != -1) {
                                    UserContactSearchItem contactItem = new UserContactSearchItem(user);
                                    contactItem.setIsWorkPhoneNumMatched(true);
                                    userList.add(contactItem);
                                }
                                if (!StringUtils.isEmpty(phone) && phone.indexOf(keyword) != -1) {
                                    UserContactSearchItem contactItem = new UserContactSearchItem(user);
                                    contactItem.setIsPhoneNumMatched(true);
                                    userList.add(contactItem);
                                }
                            }
                        }

                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(userList);
            }
        }
    }

    /**
     * Only the subscription ends; the cached teams and the team callback remain.
     */
    @Override
    public void cleanup() {
        unsubscribe();
    }
}
