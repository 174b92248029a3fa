/*
 * Declares the account operations a caller can start: logins by email, social token, user id,
 * access token or client credentials, plus registration, password rule lookup and email
 * verification. Each of these reports its outcome through an Interactor.Callback, where a Void
 * result means onCompleted only signals success; among the methods declared here, isLoggedIn alone
 * answers directly.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.protocol.JsonResponseData;

public interface LoginInteractor extends Interactor {
    void loginWithEmail(String email, String password, Callback<Void> callback);

    void loginWithFacebookToken(String token, Callback<Void> callback);

    void loginWithGoogleToken(String token, Callback<Void> callback);

    void loginWithUserId(String userId, String token, Callback<Void> callback);

    void loginWithAccessToken(String token, Callback<Void> callback);

    void register(String identifier, String firstName, String lastName, String passcode,
                  String timezone, Callback<Void> callback);

    /**
     * LoginInteractorImpl always throws UnsupportedOperationException for this overload.
     */
    void loginWithEmail(String email, String password, String orgName, String orgTitle,
                        Callback<Void> callback);

    void loginWithUniqueId(String clientId, String secret, String uniqueId,
                           Callback<Void> callback);

    void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId,
                        Callback<Void> callback);

    boolean isLoggedIn();

    void getPasswordRule(Callback<JsonResponseData> callback);

    void verifyEmail(String email, Callback<Void> callback);

    void verifyEmailCode(String email, String verificationCode,
                         Callback<Void> callback);

    /**
     * Overload taking a verification code, which the implementation sends only when it is
     * non-empty.
     */
    void register(String email, String verifyCode, String firstName, String lastName,
                  String passcode, String timezone, Callback<Void> callback);

}
