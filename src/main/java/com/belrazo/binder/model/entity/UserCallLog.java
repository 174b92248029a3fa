/*
 * Exposes a call log entry's fields from the property store and caches the call id and meet id
 * once they have been read. Equality and hashing rest on the call id alone. isSame instead
 * compares the call's type, client types and peer, and ignores the id.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class UserCallLog extends EntityBase {
    private String callId;
    private String meetId;

    public String getCallId() {
        // Cached only once non-empty, so a null or empty property is read again on every call.
        if (StringUtils.isEmpty(callId)) {
            callId = super.getProperty("call_id");
        }
        return callId;
    }

    public boolean isCallCompleted() {
        int status = getCallStatus();
        // Completed means one of five status codes: 200, 210, 220, 230 or 240. For example, 220
        // counts as completed, while 205 or 300 does not.
        return status == 200
                || status == 210
                || status == 220
                || status == 230
                || status == 240;
    }

    public int getCallType() {
        return super.getPropertyIntValue("type");
    }

    public int getCallStatus() {
        return super.getPropertyIntValue("status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("end_time");
    }

    public long getCallCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getCallUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public String getMeetId() {
        if (StringUtils.isEmpty(meetId)) {
            // The meet id is read from session_key and cached under the same non-empty rule as the
            // call id.
            meetId = super.getProperty("session_key");
        }
        return meetId;
    }

    public int getClientType() {
        return super.getPropertyIntValue("client_type");
    }

    public String getSipCallId() {
        return super.getProperty("sip_call_id");
    }

    public String getPeerUserId() {
        return super.getProperty("peer_user_id");
    }

    public String getPeerFirstName() {
        return super.getProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getProperty("peer_sip_address");
    }

    public int getPeerClientType() {
        return super.getPropertyIntValue("peer_client_type");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a UserCallLog.
        if (o == null || UserCallLog.class != o.getClass()) return false;

        UserCallLog that = (UserCallLog) o;

        // Two logs whose call ids are both null compare equal, and hashCode gives 0 for them,
        // which keeps equals and hashCode consistent.
        return StringUtils.equals(getCallId(), that.getCallId());
    }

    @Override
    public int hashCode() {
        String id = getCallId();
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserCallLog{");
        sb.append("sequence='").append(getSequence()).append('\'');
        sb.append(", meetId='").append(getMeetId()).append('\'');
        // The status is printed under the label callState.
        sb.append(", callState='").append(getCallStatus()).append('\'');
        sb.append(", callType='").append(getCallType()).append('\'');
        sb.append(", clientType='").append(getClientType()).append('\'');
        sb.append(", peerClientType='").append(getPeerClientType()).append('\'');
        sb.append(", peerUserId='").append(getPeerUserId()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public boolean isSame(UserCallLog call) {
        if (this == call) return true;
        if (call == null || UserCallLog.class != call.getClass()) return false;
        // Unlike equals, this ignores call id and status: two separate calls to the same peer with
        // the same type and client types count as the same.
        return (getCallType() == call.getCallType())
                && (getClientType() == call.getClientType())
                && (getPeerClientType() == call.getPeerClientType())
                && (StringUtils.equals(getPeerUserId(), call.getPeerUserId()));
    }
}
