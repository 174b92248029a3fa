/*
 * Runs global searches over binders, contacts, teams and business contacts. Binder search sends a
 * SEARCH_BOARD request and turns the returned ids into UserBinder entities kept in binderCache, so
 * repeated searches hand back the same instance for each id. Contact and team search fetch the
 * full list through the interactors built in the constructor, then keep the entries whose fields
 * contain the key, ignoring case. Business contact search hands the key and callback to a new
 * BizGroupInteractorImpl. Each search reports back only through the callback it was given.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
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

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {

    private final static String TAG = "GlobalSearchInteractorImpl";

    private MxBinderSdk binderSdk;

    private UserContactsInteractor contactsInteractor;
    private UserTeamsInteractor teamsInteractor;

    /**
     * Keyed by binder id. Entries are added and never removed in this class, so one UserBinder per
     * id is shared across all searches made by this instance.
     */
    private Map<String, UserBinder> binderCache;

    public GlobalSearchInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        binderCache = new HashMap<>();
        initInteractors();
    }

    /**
     * Runs from the constructor, so both interactors exist before any searchContacts or
     * searchTeams call uses them.
     */
    private void initInteractors() {
        // Contacts
        contactsInteractor = new UserContactsInteractorImpl();
        contactsInteractor.init(SdkFactory.getBinderSdk(), null);
        // The subscription callbacks only log. Search results reach callers through the callback
        // passed to each retrieve call instead.
        contactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
            @Override
            public void onCompleted(Collection<UserContact> result) {
                Log.i(TAG, "retrieveContacts(), completed.");
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "retrieveContacts(), errorCode={}, message={}", errorCode, error);
            }
        });

        // Teams
        teamsInteractor = new UserTeamsInteractorImpl();
        teamsInteractor.subscribe(new Interactor.Callback<Collection<UserTeam>>() {
            @Override
            public void onCompleted(Collection<UserTeam> result) {
                Log.i(TAG, "retrieveTeams: completed");
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "retrieveTeams(), errorCode={}, message={}", errorCode, error);
            }
        });
    }

    /**
     * On success, the result always goes to onCompleted, even when it is empty. Any other response
     * code is passed to onError with the server's error code and description.
     */
    private void handleBindersResponse(JsonResponse info, Callback<List<UserBinder>> callback) {
        if (info.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            // Create binder entities
            List<UserBinder> entities = new ArrayList<>();
            JsonResponseData datas = info.getDatas();
            List<JsonResponseData> binders;
            // A response with no data or no boards list still completes, with an empty list.
            if (datas != null && (binders = datas.datasWithKey("boards")) != null) {
                for (JsonResponseData binder : binders) {
                    String id = binder.stringValueWithKey("id");
                    // An existing cached entity is reused, so its state from earlier searches is
                    // kept. Only new ids create an entity, owned by the current user id.
                    UserBinder entity = binderCache.get(id);
                    if (entity == null) {
                        entity = new UserBinder();
                        entity.setId(id);
                        entity.setObjectId(binderSdk.getUserId());
                        binderCache.put(id, entity);
                    }
                    entities.add(entity);
                }
            }
            if (callback != null)
                callback.onCompleted(entities);

        } else if (callback != null) {
            callback.onError(info.getErrorCode(), info.getErrorDescription());
        }
    }

    /**
     * Returns false when either string is null or empty, so an empty key matches nothing. Example:
     * src "Anna Lee" and key "LEE" become "anna lee" and "lee"; indexOf returns 5, so the result
     * is true.
     */
    private boolean containsIgnoreCase(String src, String key) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(key)) {
            return false;
        }
        String caseSrc = src.toLowerCase();
        String caseKey = key.toLowerCase();
        return caseSrc.indexOf(caseKey) != -1;
    }

    @Override
    public void searchBinders(final String key, boolean searchInOldBoards, final Callback<List<UserBinder>> callback) {
        // Uses the default page, which starts at index 0 and holds at most 100 results.
        searchBinders(key, 0, 100, searchInOldBoards, callback);
    }

    @Override
    public void searchBinders(final String key, int fromIndex, int size, boolean searchInOldBoards, final Callback<List<UserBinder>> callback) {
        // Each request gets a new random id and is addressed to the current user, carrying the
        // keyword, paging values and the old_boards flag.
        final JsonRequest request = new JsonRequest("SEARCH_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserId());
        request.addDataItem("keyword", key);
        request.addDataItem("from_index", fromIndex);
        request.addDataItem("size", size);
        request.addDataItem("old_boards", searchInOldBoards);

        Log.i(TAG, "searchBinders(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse info, String requestId) {
                handleBindersResponse(info, callback);
            }
        });
    }

    @Override
    public void searchContacts(final String key, final Callback<List<UserContact>> callback) {
        contactsInteractor.retrieveContacts(new Callback<Collection<UserContact>>(){
            @Override
            public void onCompleted(Collection<UserContact> contacts) {
                List<UserContact> entities = new ArrayList<>();

                // filter matched contacts
                if (contacts != null) {
                    // Fields are tested in order: last name, first name, full name, email,
                    // department, division, phone. The first match adds the contact and continues
                    // to the next one, so a contact matching several fields is added only once.
                    for (UserContact contact : contacts) {
                        // last name
                        if (containsIgnoreCase(contact.getLastName(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // first name
                        if (containsIgnoreCase(contact.getFirstName(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // full name
                        if (containsIgnoreCase(contact.getName(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // email
                        if (containsIgnoreCase(contact.getEmail(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // department
                        if (containsIgnoreCase(contact.getDepartment(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // division
                        if (containsIgnoreCase(contact.getDivision(), key)) {
                            entities.add(contact);
                            continue;
                        }
                        // phone
                        if (containsIgnoreCase(contact.getPhoneNum(), key)) {
                            entities.add(contact);
                            continue;
                        }
                    }
                }
                // Call the callback
                if (callback != null) {
                    callback.onCompleted(entities);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (callback != null) {
                    // A retrieval failure is forwarded unchanged, and no partial list is
                    // delivered.
                    callback.onError(errorCode, error);
                }
            }
        });
    }

    @Override
    public void searchTeams(final String key, final Callback<List<UserTeam>> callback) {
        teamsInteractor.retrieveTeams(new Callback<Collection<UserTeam>>(){
            @Override
            public void onCompleted(Collection<UserTeam> teams) {
                List<UserTeam> entities = new ArrayList<>();

                // filter matched team
                if (teams != null) {
                    for (UserTeam team : teams) {
                        // Only teams of type 10 are matched, by name. Type 1 and every other type
                        // are left out whatever their name is.
                        switch (team.getType()) {
                            case 1:
                                // Nothing to do
                                break;
                            case 10:
                                if (containsIgnoreCase(team.getName(), key)) {
                                    entities.add(team);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Call the callback
                if (callback != null) {
                    callback.onCompleted(entities);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                if (callback != null) {
                    callback.onError(errorCode, error);
                }
            }
        });
    }

    @Override
    public void searchBusinessContacts(final String key, final Callback<List<BizGroupMember>> callback) {
        // A new interactor is built on each call. The caller's callback is passed straight
        // through, so the results and errors come from searchGroupMembers, with 0 and 200 as its
        // numeric arguments.
        BizGroupInteractor groupInteractor = new BizGroupInteractorImpl();
        groupInteractor.subscribePublicTeam(null);
        groupInteractor.searchGroupMembers(null, key, 0, 200, callback);
    }
}
