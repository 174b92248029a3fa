/*
 * Holds the capability limits of the signed-in user and of a meeting's owner as two maps from
 * capability name to number, filled from the server through the binder SDK. getInstance lazily
 * creates one shared instance with double-checked locking. fetchUserCap and fetchSessionOwnerCap
 * each send one request and pass the reply, along with the map it should fill, to
 * handleUserCapResponse. getValue reads one of those maps with a fallback, so until a fetch
 * succeeds every key gives the default.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCapInteractorImpl implements UserCapInteractor {

    private static final String TAG = "UserCapInteractorImpl";

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built object.
     */
    private static volatile UserCapInteractor instance = null;

    private MxBinderSdk binderSdk;
    /**
     * Both maps store flags as 1 or 0, so boolean and numeric capabilities share one Long value
     * type.
     */
    private Map<String, Long> userCapValues = new HashMap<String, Long>();
    /**
     * Holds the owner caps of whichever session was fetched last; a later fetch for another
     * session overwrites the same keys.
     */
    private Map<String, Long> sessionOwnerCapValues = new HashMap<String, Long>();

    private UserCapInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    public static UserCapInteractor getInstance() {
        if (instance == null) {
            synchronized (UserCapInteractorImpl.class) {
                if (instance == null) {
                    instance = new UserCapInteractorImpl();
                }
            }
        }

        return instance;
    }

    @Override
    public void fetchUserCap(final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        // Targets the SDK's current user id, not a user stored in this class.
        String userId = binderSdk.getUserId();
        req.setObjectId(userId);
        Log.i(TAG, "fetchUserCap(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserCapResponse(response, userCapValues, callback);
            }
        });
    }

    @Override
    public void fetchSessionOwnerCap(String sessionKey, final Interactor.Callback<Void> callback) {
        // A null or empty key is reported as error 404 at once and no request is sent; this path
        // calls callback directly, so callback must not be null here.
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            callback.onError(404, "sessionKey cannot be empty!");
            return;
        }

        final JsonRequest req = new JsonRequest("GET_MEET_OWNER_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        String userId = binderSdk.getUserId();
        req.setObjectId(userId);
        req.addDataItem("session_key", sessionKey);
        Log.i(TAG, "fetchSessionOwnerCap(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleUserCapResponse(response, sessionOwnerCapValues, callback);
            }
        });

    }

    @Override
    public long getValue(int cap, String key, long defValue) {
        Map<String, Long> valueMap;
        // scope 1 reads the user's own caps, any other the session owner's
        if (cap == 1) {
            valueMap = userCapValues;
        } else {
            valueMap = sessionOwnerCapValues;
        }

        Long value = valueMap.get(key);
        // A missing key returns defValue; for example getValue(1, "user_boards_max", 10) gives 10
        // before fetchUserCap succeeds and the server's value after.
        return value == null ? defValue : value;
    }

    /**
     * Overwrites the listed keys in the given map and leaves any others alone. Success is reported
     * even when the reply has no user_cap object, in which case the map is unchanged; on failure
     * the callback gets the server's error code and description.
     */
    protected void handleUserCapResponse(JsonResponse response, Map<String, Long> map,
            final Interactor.Callback<Void> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();

            if (responseData != null) {
                JsonResponseData data = responseData.dataWithKey("user_cap");
                if (data != null) {
                    map.put("board_history_max",
                            data.longValueWithKey("board_history_max"));
                    // Flags become 1L for true and 0L for false, so callers test getValue against
                    // 0.
                    map.put("allow_meet_voip",
                            data.boolValueWithKey("allow_meet_voip") ? 1L : 0L);
                    map.put("allow_meet_telephony",
                            data.boolValueWithKey("allow_meet_telephony") ? 1L : 0L);
                    map.put("team_members_max",
                            data.longValueWithKey("team_members_max"));
                    map.put("user_boards_max",
                            data.longValueWithKey("user_boards_max"));
                    map.put("board_users_max",
                            data.longValueWithKey("board_users_max"));
                    map.put("board_pages_max",
                            data.longValueWithKey("board_pages_max"));
                    map.put("session_users_max",
                            data.longValueWithKey("session_users_max"));
                    map.put("user_cloud_max",
                            data.longValueWithKey("user_cloud_max"));
                    map.put("monthly_upload_max",
                            data.longValueWithKey("monthly_upload_max"));
                    map.put("monthly_upload_current",
                            data.longValueWithKey("monthly_upload_current"));
                    map.put("monthly_upload_time_left",
                            data.longValueWithKey("monthly_upload_time_left"));
                    map.put("client_max_body_size",
                            data.longValueWithKey("client_max_body_size"));
                    map.put("meet_duration_max",
                            data.longValueWithKey("meet_duration_max"));
                    map.put("allow_meet_recording",
                            data.boolValueWithKey("allow_meet_recording") ? 1L : 0L);
                    map.put("user_agent_max",
                            data.longValueWithKey("user_agent_max"));

                    map.put("require_domain_suffix",
                            data.boolValueWithKey("require_domain_suffix") ? 1L : 0L);

                    map.put("group_boards_max", data.longValueWithKey("group_boards_max"));
                }
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }
}
