/*
 * Represents one participant in a meeting session, answering the Participant interface from
 * properties stored under this roster's ids. Audio state comes from two sources: a VoIP status
 * pushed in through updateAudioComponentStatus, and stored flags. Once pushed, that status
 * overrides the stored muted flag in getVoipStatus and isInVoipChannel, while getCallInStatus
 * relies only on the stored telephony flags. Bit flags in update_types are reduced to a single
 * UpdatedType, and invite responses are mapped to InviteState. The team is cached and rebuilt when
 * its id changes, and equality depends only on the participant id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Session roster instance
 */
public class SessionRoster extends UserObject implements Participant {

    /**
     * Updated type
     */
    public enum UpdatedType {
        None,
        Voip,
        Telephony,
        Video,
        Tag
    }

    /**
     * Invite state
     */
    public static enum InviteState {

        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int state;

        private InviteState(int state) {
            this.state = state;
        }

        /**
         * Maps a stored invite code to its state by scanning every constant; any code without a
         * match, such as 7, falls back to WAIT_FOR_RESPONSE. This overloads the enum's built-in
         * lookup by name.
         */
        public static InviteState valueOf(int state) {
            for (InviteState s : InviteState.values()) {
                if (s.getState() == state) {
                    return s;
                }
            }
            return WAIT_FOR_RESPONSE;
        }

        public int getState() {
            return state;
        }
    }

    private UserTeam team;

    /**
     * Null until updateAudioComponentStatus is called; once set, it takes precedence over the
     * stored VoIP muted flag.
     */
    private VoipStatus voipStatus = null;

    public SessionRoster(MxBinderSdk binderSdk, String objectId, String rosterId) {
        super(binderSdk, objectId, rosterId);
    }

    public static String itemId2ParticipantId(MxBinderSdk binderSdk, String sessionId, String itemId) {
        // Returns null when any argument is null; otherwise reads the id property of the given
        // item within the session.
        if (binderSdk == null || sessionId == null || itemId == null) {

            return null;
        }
        return binderSdk.getPropertyStringValue(sessionId, itemId, "id");
    }

    public static boolean isWebClient(String participantId) {
        // Matches ids that begin with the mxweb prefix; a null id is never a web client.
        return participantId != null && participantId.startsWith("mxweb");
    }

    public boolean isAudioStateChanged() {
        UpdatedType updatedType = getUpdatedType();
        return updatedType == UpdatedType.Voip || updatedType == UpdatedType.Telephony;
    }

    @Override
    public String getParticipantId() {
        return getProperty("id");
    }

    @Override
    public boolean isMyself() {
        return getPropertyBoolValue("is_myself");
    }

    @Override
    public String getOrgId() {
        return getProperty("org_id");
    }

    @Override
    public int getTag() {
        String tag = getProperty("roster_tag");
        int result = 0;
        // A missing or non-numeric roster_tag yields 0, because Integer.valueOf throws
        // NumberFormatException for both null and unparseable text and the catch leaves result
        // unchanged.
        try {
            result = Integer.valueOf(tag);
        } catch (NumberFormatException e) {

        }
        return result;
    }

    @Override
    public boolean isPureCallinUser() {
        return getPropertyBoolValue("is_pure_telephony_roster");
    }

    @Override
    public VoipStatus getVoipStatus() {
        // A pushed status wins; without one, the local user reports None and everyone else reports
        // Mute or Unmute from the stored flag.
        if (voipStatus != null) {
            return voipStatus;
        }
        if (isMyself()) {
            return VoipStatus.None;
        }
        boolean mute = getPropertyBoolValue("is_voip_muted");
        return mute ? VoipStatus.Mute : VoipStatus.Unmute;
    }

    @Override
    public CallInStatus getCallInStatus() {
        // Users outside the telephony channel get None, whatever the mute flag says.
        if (!isInTelephonyChannel()) {
            return CallInStatus.None;
        }

        if (isTelephonyMuted()) {
            return CallInStatus.Mute;
        } else {
            return CallInStatus.Unmute;
        }
    }

    public void updateAudioComponentStatus(VoipStatus voipStatus) {
        this.voipStatus = voipStatus;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + this.voipStatus);
    }

    @Override
    public VideoStatus getVideoStatus() {
        if (isInVideoChannel()) {
            if (isVideoBroadcasting()) {
                return VideoStatus.InCameraOn;
            }
            return VideoStatus.InCameraOff;
        }
        return VideoStatus.NotIn;
    }

    public UpdatedType getUpdatedType() {
        // Only one type is returned even when several bits are set, checked in the order 0x01,
        // 0x02, 0x04, 0x08; e.g. 6 has bits 0x02 and 0x04 and gives Telephony, while 16 sets none
        // of them and gives None.
        int type = getPropertyIntValue("update_types");
        if (type == 0) {
            return UpdatedType.None;
        }

        if ((type & 0x01) == 0x01) {
            return UpdatedType.Voip;
        }

        if ((type & 0x02) == 0x02) {
            return UpdatedType.Telephony;
        }

        if ((type & 0x04) == 0x04) {
            return UpdatedType.Video;
        }
        if ((type & 0x08) == 0x08) {
            return UpdatedType.Tag;
        }
        return UpdatedType.None;
    }

    @Override
    public String toString() {
        // Uses getVoipStatus, so the printed audio status reflects any pushed status.
        return "[RosterId=" + getParticipantId() + ", identityId=" + getIdentifyId()
                + ", email=" + getEmail() + ", isPresenter=" + isPresenter() +
                ", isHost=" + isHost() + ", inviteState=" + getInvitedState() + ", orgId=" + getOrgId()
                + ", ssrc=" + getSsrc() + ",isInVoip=" + isInVoipChannel() + ", audioStatus=" + getVoipStatus()
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so subclass instances never equal a SessionRoster; two rosters
        // match when their participant ids match, including when both ids are null.
        if (o == null || SessionRoster.class != o.getClass()) {
            return false;
        }
        SessionRoster roster = (SessionRoster) o;
        return StringUtils.equals(roster.getParticipantId(), getParticipantId());
    }

    @Override
    public String getIdentifyId() {
        return getProperty("unique_id");
    }

    public boolean isInVoipChannel() {
        // With a pushed status, another participant who is in the telephony channel counts as not
        // in VoIP, and otherwise any status other than None counts as in. Without a pushed status,
        // the stored flag is used for others and the local user is reported as not in VoIP.
        if (voipStatus != null) {
            if (!isMyself() && isInTelephonyChannel()) {
                return false;
            }
            return voipStatus != VoipStatus.None;
        }

        if (!isMyself()) {
            return getPropertyBoolValue("is_in_voip_session");
        }
        return false;
    }

    public String getTimeZone() {
        return getProperty("time_zone");
    }

    public boolean isInTelephonyChannel() {
        return getPropertyBoolValue("is_in_telephony_Session");
    }

    public boolean isTelephonyMuted() {
        return getPropertyBoolValue("is_telephone_muted");
    }

    public boolean isVoipMuted() {
        return getVoipStatus() == VoipStatus.Mute;
    }

    public boolean isInVideoChannel() {
        return getPropertyBoolValue("is_in_video_session");
    }

    public boolean isVideoBroadcasting() {
        return getPropertyBoolValue("is_broadcast");
    }

    /**
     * Check if this roster is online.
     *
     * @return TRUE if the roster is online, otherwise FALSE.
     */
    @Override
    public boolean isOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isPresenter() {
        return getPropertyBoolValue("is_presenter");
    }

    /**
     * Check if this roster is host.
     *
     * @return TRUE if this is host, FALSE means this is just a participant.
     */
    public boolean isHost() {
        return getPropertyBoolValue("is_host");
    }

    public boolean isRosterOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isRosterDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public boolean isTeamRoster() {
        return getPropertyBoolValue("is_team");
    }

    public UserTeam getTeam() {
        // Reuses the cached team while its id matches the stored team property. When the id
        // changes, it builds a new team bound to the current user's object, and when the property
        // is empty it clears the cache.
        String teamId = super.getProperty("team");
        if (TextUtils.isEmpty(teamId)) {
            team = null;
        } else if (team == null || !teamId.equals(team.getId())) {
            team = new UserTeam();

            team.setId(teamId);
            team.setObjectId(mBinderSdk.getUserId());
        }
        return team;
    }

    @Override
    public String getFirstName() {
        return getProperty("first_name");
    }

    @Override
    public String getLastName() {
        return getProperty("last_name");
    }

    /**
     * Full name by CoreStringUtil.getFullName from first name, last name, email and the raw "name"
     * property.
     */
    @Override
    public String getName() {
        return CoreStringUtil.getFullName(getFirstName(), getLastName(), getEmail(), getProperty("name"));
    }

    @Override
    public String getEmail() {
        return getProperty("email");
    }

    public String getAvatar4x() {
        return getProperty("picture4x");
    }

    public String getAvatar2x() {
        return getProperty("picture2x");
    }

    public String getAvatar() {
        return getProperty("picture");
    }

    public InviteState getInvitedState() {
        // Codes with no matching state map to WAIT_FOR_RESPONSE.
        int state = getPropertyIntValue("invite_response");
        return InviteState.valueOf(state);
    }

    public long getParticipantNum() {
        return super.getPropertyLongValue("participant_number");
    }

    public long getSsrc() {
        return getPropertyLongValue("ssrc");
    }

    public Constants.WaitingStatus getWaitingStatus() {
        int status = super.getPropertyIntValue("waiting_room_status");
        return Constants.WaitingStatus.valueOf(status);
    }
}
