/*
 * Carries out login, registration and email verification by building a JsonRequest with a command
 * name, a fresh random request id and data items, sending it through the MxBinderSdk obtained from
 * SdkFactory, and turning the JsonResponse given to the listener into the caller's callback:
 * onCompleted on SUCCESS, otherwise onError with the response's error code and description. Most
 * methods check the SDK first and throw IllegalStateException at once when it is null.
 * loginWithUniqueId delegates to loginWithOrgId, and the five-argument loginWithEmail always
 * throws. No login state is kept here; isLoggedIn asks the SDK.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class LoginInteractorImpl implements LoginInteractor {
    private static final String TAG = "LoginInteractorImpl";
    /**
     * Fetched once when the object is built and never reassigned in this class, so every null
     * check below sees the same instance; a null SDK makes each guarded method throw.
     */
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Email and password login as a LOGIN request with type "email". The callback may be null, in
     * which case the outcome is only logged.
     */
    @Override
    public void loginWithEmail(String email, String password, Callback<Void> callback) {
        if (sdk != null) {
            // Each call builds a new request object, so requests never share data items.
            final JsonRequest req = new JsonRequest("LOGIN");
            // Each call gets its own random UUID as request id, and the listener receives it back
            // as requestId.
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "email");
            req.addDataItem("email", email);
            req.addDataItem("password", password);

            // The outcome reaches the caller only through this listener, never as a return value
            // or an exception from this method.
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithEmail(), response={}", response);
                    // Only the SUCCESS code type counts; any other code type goes to onError with
                    // the server's error code and description. On success, Void callbacks always
                    // receive null.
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
        } else {
            // Thrown before any request is built, so callers must handle this case apart from
            // server errors, which arrive through onError.
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Token login with type "facebook"; response handling matches loginWithEmail.
     */
    @Override
    public void loginWithFacebookToken(String token, Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "facebook");
            req.addDataItem("token", token);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Token login with type "google_v3"; response handling matches loginWithEmail.
     */
    @Override
    public void loginWithGoogleToken(String token, Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "google_v3");
            req.addDataItem("token", token);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Logs in with a user id plus a token under type "user_id", so both items travel in one LOGIN
     * request.
     */
    @Override
    public void loginWithUserId(String userId, String token, Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "user_id");
            req.addDataItem("user_id", userId);
            req.addDataItem("token", token);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithUserId(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Access token login under type "token"; only the token is sent.
     */
    @Override
    public void loginWithAccessToken(String token, Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "token");
            req.addDataItem("token", token);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithAccessToken(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Registration without a verification code: the email, names, passcode and timezone all go out
     * in one REGISTER request.
     */
    @Override
    public void register(String email, String firstName, String lastName, String passcode,
                         String timezone, Callback<Void> callback) {
        if (sdk != null) {
            // Same REGISTER command as the verification-code overload, which differs only by its
            // optional verification_code item.
            final JsonRequest req = new JsonRequest("REGISTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("email", email);
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", passcode);
            req.addDataItem("timezone", timezone);
            // The passcode is left out of this debug line while the other fields are logged.
            Log.d(TAG, "register(), email={}, fn={}, ln={}, tz={}", email, firstName, lastName,
                    timezone);

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithFacebookToken(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Always throws UnsupportedOperationException before touching the SDK, so the callback is
     * never invoked.
     */
    @Override
    public void loginWithEmail(String email, String password, String orgName, String orgTitle,
                               Callback<Void> callback) {
        throw new UnsupportedOperationException("The login model is deprecated!");
    }

    /**
     * Passing a null org id makes loginWithOrgId leave out org_id, since StringUtils.isEmpty is
     * true for null.
     */
    @Override
    public void loginWithUniqueId(String clientId, String secret, String uniqueId,
                                  Callback<Void> callback) {
        loginWithOrgId(clientId, secret, null, uniqueId, callback);
    }

    /**
     * Client credential login under type "client": the client id, secret and unique id are always
     * sent, and the org id only when present.
     */
    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId,
                               Callback<Void> callback) {
        Log.d(TAG, "loginWithOrgId() called ");
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOGIN");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("type", "client");
            req.addDataItem("client_id", clientId);
            req.addDataItem("secret", secret);
            req.addDataItem("unique_id", uniqueId);
            // StringUtils.isEmpty is true for both null and an empty string, so either one leaves
            // org_id out of the request.
            if (!StringUtils.isEmpty(orgId)) {
                req.addDataItem("org_id", orgId);
            }

            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithOrgId(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Answers at once from the SDK's own state without sending a request; with a null SDK it
     * throws instead of returning false.
     */
    @Override
    public boolean isLoggedIn() {
        if (sdk != null) {
            return sdk.isLoggedIn();
        }
        throw new IllegalStateException("SDK cannot be null");
    }

    /**
     * Fetches the server's password rule and hands the callback only the "rule" child of the
     * response data.
     */
    @Override
    public void getPasswordRule(final Callback<JsonResponseData> callback) {
        // Unlike the other requests, no data items are added; the command name alone selects what
        // the server returns.
        final JsonRequest req = new JsonRequest("GET_PASSWORD_RULE");
        req.setRequestId(UUID.randomUUID().toString());
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "getPasswordRule(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    // onCompleted runs only when the successful response carries data.
                    if (data != null) {
                        // The variable is replaced by its "rule" child, so callers see the rule
                        // object itself rather than the whole payload.
                        data = data.dataWithKey("rule");

                        if (callback != null) {
                            callback.onCompleted(data);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends a VERIFY_EMAIL request for the address. Both outcomes call the callback directly, so
     * unlike in the login methods it must be non-null here.
     */
    @Override
    public void verifyEmail(@NonNull String email, final Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        // The address is sent as given; nothing here checks its format.
        req.addDataItem("email", email);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "verifyEmail(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Submits the code the user received for that email as VERIFY_EMAIL_CODE; as in verifyEmail,
     * the callback must be non-null.
     */
    @Override
    public void verifyEmailCode(@NonNull String email, @NonNull String verificationCode,
                                final Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("email", email);
        req.addDataItem("verification_code", verificationCode);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "verifyEmailCode(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Registration that can carry a verification code; with an empty code it sends the same items
     * as the other register overload.
     */
    @Override
    public void register(String email, String verifyCode, String firstName, String lastName,
                         String passcode, String timezone, Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("REGISTER");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("email", email);
            // The code is added only when it is non-empty, so either null or "" leaves
            // verification_code out entirely.
            if (!StringUtils.isEmpty(verifyCode)) {
                req.addDataItem("verification_code", verifyCode);
            }
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", passcode);
            req.addDataItem("timezone", timezone);

            // The verification code is masked so it does not end up in the log
            Log.d(TAG, "register(), email={},verifyCode={}, fn={}, ln={}, tz={}", email,
                    StringUtils.isEmpty(verifyCode) ? verifyCode : "***",
                    firstName, lastName, timezone);

            // Same SUCCESS-or-error mapping as the login methods; a null callback means the
            // outcome is only logged.
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "loginWithEmail(), response={}", response);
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
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }
}
