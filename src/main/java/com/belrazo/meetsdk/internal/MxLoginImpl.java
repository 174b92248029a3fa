/*
 * Signs an SDK client in and out through an MxBinderSdk instance by sending JSON LOGIN and LOGOUT
 * requests, and tracks the outcome in a LoginStatus value. Each connect method stores its
 * credentials, registers one user-state listener, and sends LOGOUT. When that logout succeeds or
 * fails, it sends LOGIN, using a token if one is set and the client id, secret and unique id
 * otherwise. The user-state listener keeps the cached user state current, reports connects and
 * disconnects to the registered OnClientEventListener, and moves loginStatus back when a logged-in
 * user drops. disconnect and cleanup reset the state and drop the SDK reference, after which
 * logout does nothing.
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MxLoginImpl {

    private static final String TAG = "MxLoginImpl";

    /**
     * Set to Logining when a LOGIN request is sent and to Logined on a successful response. A
     * failed response or a non-OFFLINE drop from Logined returns it to None.
     */
    public enum LoginStatus{
        None,
        Initialing,
        Logining,
        Logined
    }

    /**
     * onConnected fires on every ONLINE state. onDisconnected fires only when the state leaves
     * ONLINE while loginStatus is Logined.
     */
    public interface OnClientEventListener {
        void onConnected(MxLoginImpl client);

        void onDisconnected(MxLoginImpl client,SessionError error);
    }
    private MxBinderSdk binderSdk;
    private String clientId;
    private String secret;
    private String orgId;
    private String uniqueId;
    /**
     * When non-empty, login takes the token flow. connectWithAccessToken clears uniqueId and
     * connectWithUniqueId clears token.
     */
    private String token;
    /**
     * Holds the last non-null state reported to the listener, and isOnline reads it.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
    private LoginStatus loginStatus = LoginStatus.None;

    private OnClientEventListener clientEventListener;
    /**
     * Created once and kept, so repeated connects do not add duplicate listeners to the SDK.
     */
    private MxBinderSdk.OnUserStateListener userStateListener;

    public MxLoginImpl(MxBinderSdk sdk) {
        binderSdk = sdk;
    }

    /**
     * Only the first call registers a user-state listener; later connect calls reuse it. The
     * callback argument is only logged.
     */
    private void setBinderSdkListener(final ApiCallback<Void> callback) {
        Log.w(TAG, "setBinderSdkListener callback=" + callback);
        if (userStateListener != null)
            return;
        userStateListener = new MxBinderSdk.OnUserStateListener() {
            @Override
            public void onUserStateChanged(MxBinderSdk.UserState state, int arg1) {
                Log.w(TAG, "onUserStateChanged state=" + state);
                // The listener can still fire after cleanup has nulled binderSdk, so the user-id
                // lookup is guarded.
                if (binderSdk != null)
                    Log.i(TAG, "onUserStateChanged state=" + state + " userId=" + binderSdk.getUserId());
                // A null state is ignored, so the cached userState never becomes null.
                if (state == null)
                    return;
                userState = state;
                if (userState == MxBinderSdk.UserState.ONLINE) {
                    if (clientEventListener != null) {
                        clientEventListener.onConnected(MxLoginImpl.this);
                    }
                } else {
                    // Disconnects are reported only for a session that completed LOGIN. For
                    // example, OFFLINE arriving while Logining updates userState but notifies
                    // nobody.
                    if (loginStatus == LoginStatus.Logined) {
                        if (state == MxBinderSdk.UserState.OFFLINE) {
                            if (clientEventListener != null) {
                                clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(272, "User Offline"));
                            }
                            // OFFLINE falls back to Logining, while any other non-ONLINE state,
                            // reported as "User Logout", resets to None.
                            loginStatus = LoginStatus.Logining;
                        } else {
                            if (clientEventListener != null) {
                                clientEventListener.onDisconnected(MxLoginImpl.this, SessionErrorImp.getError(273, "User Logout"));
                            }
                            loginStatus = LoginStatus.None;

                        }
                    }
                }
            }
        };
        binderSdk.addUserStateListener(userStateListener);
    }

    /**
     * A non-empty token wins. Otherwise the stored client id, secret, unique id and optional org
     * id are sent.
     */
    private void login(ApiCallback<Void> callback) {
        if (!TextUtils.isEmpty(token)) {
            loginWithToken(callback);
        } else {
            loginWithUniqueId(callback);
        }
    }

    private void loginWithUniqueId(final ApiCallback<Void> callback) {
        Log.i(TAG, "loginWithUniqueId");
        if (binderSdk != null) {
            // Set before sending so getLoginStatus reflects the in-flight request. The response
            // handler then moves it to Logined or None.
            loginStatus = LoginStatus.Logining;
            JsonRequest request = new JsonRequest("LOGIN");
            // Every request gets a fresh random UUID as its request id.
            String requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
            request.addDataItem("type", "client");
            request.addDataItem("client_id", clientId);
            request.addDataItem("secret", secret);
            request.addDataItem("unique_id", uniqueId);
            // A null or empty orgId omits the field entirely.
            if (!StringUtils.isEmpty(orgId))
                request.addDataItem("org_id", orgId);

            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId1) {
                    Log.w("loginWithOrgId()", "response={}" + response);
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        loginStatus = LoginStatus.Logined;
                        callback.onCompleted(null);
                    } else {
                        loginStatus = LoginStatus.None;
                        // The failure error carries the whole response text with code 257, and the
                        // status returns to None so a later connect starts clean.
                        callback.onFailed(SessionErrorImp.getError(257, response.toString()));
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    private void loginWithToken(final ApiCallback<Void> callback) {
        if (binderSdk != null) {
            loginStatus = LoginStatus.Logining;
            JsonRequest request = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
            request.addDataItem("type", "token");
            request.addDataItem("token", token);
            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId1) {
                    Log.w("loginWithOrgId()", "response={}" + response);
                    if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        loginStatus = LoginStatus.Logined;
                        callback.onCompleted(null);
                    } else {
                        loginStatus = LoginStatus.None;
                        callback.onFailed(SessionErrorImp.getError(257, response.toString()));
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }


    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setOnClientEventListener(OnClientEventListener listener) {
        clientEventListener = listener;
    }

    /**
     * If accessToken is null or empty, login falls through to the unique-id path with whatever
     * client id and secret were stored earlier.
     */
    public void connectWithAccessToken(final String accessToken, final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithAccessToken ");
        uniqueId = null;
        token = accessToken;
        setBinderSdkListener(callback);
        // LOGIN is sent from the LOGOUT callback on both success and failure, so any earlier
        // session is closed first. If binderSdk is null, logout returns without calling back and
        // no login happens.
        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    public void connectWithUniqueId(final String clientId, final String secret, final String orgId, final String uniqueId, final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithUniqueId ");
        // Clearing the token forces login to send client credentials.
        token = null;
        this.clientId = clientId;
        this.secret = secret;
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        setBinderSdkListener(callback);
        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    /**
     * Changes no credentials, so it reconnects with whatever token or unique id an earlier connect
     * left in the fields.
     */
    public void connectWithDomainOnly(final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithDomainOnly ");
        setBinderSdkListener(callback);
        logout(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                login(callback);
            }

            @Override
            public void onFailed(SessionError error) {
                login(callback);
            }
        });
    }

    /**
     * Only registers the user-state listener and sends no requests.
     */
    public void connectWithBinderSdk(Context context, final ApiCallback<Void> callback) {
        Log.i(TAG, "connectWithBinderSdk callback=" + callback);
        setBinderSdkListener(callback);
    }

    /**
     * cleanup runs right after the LOGOUT request is sent, without waiting for the response, so
     * loginStatus and userState are reset whatever the outcome. The callback still receives the
     * result later. With binderSdk already null, the callback is never called.
     */
    public void disconnect(final ApiCallback<Boolean> callback) {
        Log.i(TAG, "disconnect callback=" + callback);
        if (binderSdk != null) {
            logout(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (callback != null)
                        callback.onCompleted(true);
                    Log.w(TAG, "disconnect logout successfully!");
                }

                @Override
                public void onFailed(SessionError error) {
                    if (callback != null)
                        callback.onFailed(error);
                    Log.e(TAG, "disconnect onFailed error=" + error);
                }
            });
            cleanup();
        }
    }

    /**
     * After this, logout returns early and login would throw IllegalStateException if reached,
     * because both depend on binderSdk.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        loginStatus = LoginStatus.None;
        userState = MxBinderSdk.UserState.NONE;
        binderSdk = null;
    }

    public boolean isOnline() {
        if (userState == MxBinderSdk.UserState.ONLINE)
            return true;
        return false;
    }

    public void logout(final ApiCallback<Boolean> callback) {
        // With no SDK the callback is never invoked, so callers that continue from it, such as the
        // connect methods, stop here.
        if (binderSdk == null) {
            Log.w(TAG, "logout mBinderSdk is null");
            return;
        }
        Log.i(TAG, "logout start currentUserId=" + binderSdk.getUserId());
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("LOGOUT");
        request.setRequestId(requestId);

        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.w(TAG, "logout->onReponse response=" + response);
                // Success passes null rather than true, so callers should not read the Boolean.
                // disconnect reports true on its own.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    // Failure uses error code 1 with the response text. With no callback, the
                    // failure is only logged.
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(1, response.toString()));
                    } else {
                        Log.e(TAG, "logout error=" + response);
                    }
                }
            }
        });
    }

}
