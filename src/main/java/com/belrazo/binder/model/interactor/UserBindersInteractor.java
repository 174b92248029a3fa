/*
 * Declares the contract for loading, subscribing to and changing a user's binders and an
 * organisation's public binders. Results come back asynchronously through Interactor's Callback,
 * while pushed changes go to the listener set with setOnUserBinderCallback or
 * setOnOrgPublicBinderCallback.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

public interface UserBindersInteractor extends Interactor {

    /**
     * Gets pushed changes to the user's binder collection in three batches (created, updated and
     * deleted), once registered with setOnUserBinderCallback.
     */
    interface OnUserBinderCallback {
        void onUserBindersCreated(List<UserBinder> binders);
        void onUserBindersUpdated(List<UserBinder> binders);
        void onUserBindersDeleted(List<UserBinder> binders);
    }

    /**
     * Result of checkIfExistExternalMembers: a boolean outcome passed together with an InviteesVO.
     */
    interface OnRestrictCallback {
        void onCompleted(boolean hasExternalMembers, InviteesVO invitees);
    }

    /**
     * Gets the organisation's public binders as a collection after they change, once registered
     * with setOnOrgPublicBinderCallback.
     */
    interface OnOrgPublicBinderCallback {
        void onUpdated(Collection<OrgPublicBinder> binders);
    }

    void setOnUserBinderCallback(OnUserBinderCallback callback);

    void subscribe(boolean subscribeTeams, Callback<Collection<UserBinder>> callback);

    /**
     * Same as the two-flag-less overload above, plus an includeMeets flag.
     */
    void subscribe(boolean subscribeTeams, boolean includeMeets, Callback<Collection<UserBinder>> callback);

    void unsubscribe();

    void retrieveBinders(boolean filterMeet, Callback<Collection<UserBinder>> callback);

    void retrieveSimilarBinders(InviteesVO invitees, Callback<List<UserBinder>> callback);

    void queryBinder(@NonNull String binderId, final Callback<UserBinder> callback);

    void queryMeet(@NonNull String meetId, final Callback<UserBinder> callback);

    void createBinder(String name, Callback<UserBinder> callback);

    void createBinder(String name, boolean createGroup, Callback<UserBinder> callback);

    /**
     * Deprecated; the overload below takes an extra sendMessage flag.
     */
    @Deprecated
    void startConversation(final InviteesVO invitees, Callback<UserBinder> callback);

    void startConversation(final InviteesVO invitees, boolean sendMessage, Callback<UserBinder> callback);

    void retrieveConversations(final InviteesVO invitees, final Callback<List<UserBinder>> callback);

    void cleanup();

    void markBinderAsFavorite(UserBinder binder, boolean favorite, Callback<Void> callback);

    void markBinderAsRead(UserBinder binder, Callback<Void> callback);

    void mute(UserBinder binder, boolean mute, Callback<Void> callback);

    void acceptBinder(UserBinder binder, Callback<Void> callback);

    void declineBinder(UserBinder binder, Callback<Void> callback);

    void deleteBinder(UserBinder binder, Callback<Void> callback);

    void duplicateBinder(@NonNull UserBinder binder, @NonNull String name, Callback<UserBinder> callback);

    /**
     * role, subject, isMeet and leaveBinder are passed through with the invitees for the given
     * binder; completion carries no value.
     */
    void inviteMembers(@NonNull UserBinder binder, @NonNull InviteesVO invitees, int role, String subject, boolean isMeet, boolean leaveBinder, Callback<Void> callback);

    void checkIfExistExternalMembers(final InviteesVO invitees, OnRestrictCallback callback);

    void fetchUserBinder(@NonNull String binderId, Callback<UserBinder> callback);

    void setNotificationLevel(UserBinder binder, int level, Callback<Void> callback);

    void setOnOrgPublicBinderCallback(OnOrgPublicBinderCallback channelCallback);

    void subscribeOrgPublicBinders(@NonNull String orgId, Callback<Collection<OrgPublicBinder>> callback);

    /**
     * Counterpart of subscribeOrgPublicBinders.
     */
    void unsubscribeOrgPublicBinders();

    void followOrgPublicBinder(@NonNull String binderId, @NonNull OrgPublicBinder channel, Callback<Void> callback);

    void unfollowOrgPublicBinder(@NonNull OrgPublicBinder channel, Callback<Void> callback);

}
