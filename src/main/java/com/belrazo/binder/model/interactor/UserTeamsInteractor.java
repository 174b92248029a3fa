/*
 * Declares the signed-in user's teams. The change listener is set with setOnUserTeamCallback.
 * subscribe and retrieveTeams return the teams as a collection. createTeam needs only a name.
 * Contact lookup by phone number or user id is synchronous and returns a UserObject directly,
 * while search is asynchronous.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.UserContactSearchItem;

import java.util.Collection;
import java.util.List;

/**
 * The teams of the signed-in user: follow them, create one, look up and search their members.
 */
public interface UserTeamsInteractor extends Interactor {

    interface OnUserTeamCallback {
        void onTeamsCreated(List<UserTeam> teams);

        void onTeamsUpdated(List<UserTeam> teams);

        void onTeamsDeleted(List<UserTeam> teams);
    }

    void setOnUserTeamCallback(OnUserTeamCallback callback);

    void subscribe(Callback<Collection<UserTeam>> callback);

    void retrieveTeams(Callback<Collection<UserTeam>> callback);

    void createTeam(String teamName, Callback<UserTeam> callback);

    /**
     * Returns directly instead of through a Callback, like getContactByUserId.
     */
    UserObject getContactByPhoneNum(String phoneNum);

    UserObject getContactByUserId(String userId);

    /**
     * Returns UserContactSearchItem results through the callback.
     */
    void search(String keyword, Callback<List<UserContactSearchItem>> callback);

    void cleanup();
}
