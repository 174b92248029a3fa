/*
 * Declares the operations on one team, bound by init together with a listener for team and member
 * changes. subscribe and unsubscribe take no callback, so their outcome is not reported. The edits
 * report through Interactor.Callback, and subscribeTeamMembers hands back the current member list.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

/**
 * One team: follow it and its members; rename, delete, add and remove members, set the owner,
 * leave.
 */
public interface TeamProfileInteractor extends Interactor {

    interface OnTeamProfileCallback {
        void onTeamUpdated();

        /**
         * Reports the single new owner, not a batch like the member events.
         */
        void onTeamOwnerChanged(TeamMember owner);

        void onTeamMembersAdded(List<TeamMember> members);

        void onTeamMembersUpdated(List<TeamMember> members);

        void onTeamMembersRemoved(List<TeamMember> members);
    }

    void init(UserTeam team, OnTeamProfileCallback callback);

    void subscribe();

    void unsubscribe();

    void updateTeamName(String newName, Callback<UserTeam> callback);

    void deleteTeam(Callback<UserTeam> callback);

    void addMembers(InviteesVO invitees, Callback<Void> callback);

    void removeMember(TeamMember member, Callback<TeamMember> callback);

    /**
     * Hands back the TeamMember it acted on; removeMember does the same.
     */
    void setAsTeamOwner(TeamMember member, Callback<TeamMember> callback);

    /**
     * Returns Void, unlike the member edits, which hand back a member.
     */
    void leaveTeam(Callback<Void> callback);

    void subscribeTeamMembers(Callback<List<TeamMember>> callback);

    void cleanup();
}
