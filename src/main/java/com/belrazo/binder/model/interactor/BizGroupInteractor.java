/*
 * Declares the org directory operations. Each read or search is asynchronous and reports through
 * Interactor.Callback. Public-team changes go to a separate listener set with
 * setOnPublicTeamCallback, in created, updated and deleted batches. subscribePublicTeam's
 * completion hands back a collection of teams, while the listener gets List batches.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

/**
 * The directory of the signed-in user's org: its units, public teams and members.
 */
public interface BizGroupInteractor extends Interactor {

    interface OnPublicTeamCallback {
        void onTeamsCreated(List<UserTeam> teams);

        void onTeamsUpdated(List<UserTeam> teams);

        void onTeamsDeleted(List<UserTeam> teams);
    }

    void setOnPublicTeamCallback(OnPublicTeamCallback callback);

    void retrieveRootGroupUnits(Callback<Collection<BizGroupUnit>> completion);

    void subscribePublicTeam(Callback<Collection<UserTeam>> completion);

    /**
     * index and count select one page of a unit's members; searchGroupMembers pages the same way
     * with index and pageSize.
     */
    void retrieveGroupMembers(BizGroupUnit unit, int index, int count, Callback<List<BizGroupMember>> completion);

    /**
     * Searches by keyword within the given unit and returns the matching units rather than
     * members.
     */
    void searchGroupUnits(BizGroupUnit unit, String keyword, Callback<List<BizGroupUnit>> completion);

    void searchGroupMembers(BizGroupUnit unit, String keyword, int index, int pageSize, Callback<List<BizGroupMember>> completion);

    void cleanup();
}
