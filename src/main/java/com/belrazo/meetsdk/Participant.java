package com.belrazo.meetsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * <p>Definition for participant in current session.
 * <p>与会人相关，名词定义解释
 */
public interface Participant {

    /**
     * Video state returned by getVideoStatus. NotIn is the state of a user who has not opened
     * video.
     */
    public static enum VideoStatus {
        /** Indicate the user is already in, but not open the video **/
        NotIn,

        /** Indicate the user is already in, and open the video **/
        InCameraOn,       ///< joined VoIP&&camera on。

        /** Indicate the user's camera is off **/
        InCameraOff       ///< joined VoIP，camera off。
    }

    /**
     * VoIP state returned by getVoipStatus. None means the user has not joined VoIP. Mute and
     * Unmute describe the microphone of a joined user.
     */
    public static enum VoipStatus {
        /** Indicate the user is not in **/
        None,

        /** Indicate the user is already in, and not speak **/
        Mute,

        /** Indicate the user is already in, and is talking **/
        Unmute
    }

    /**
     * Phone dial-in state, kept separate from VoipStatus. None means the user is not connected by
     * call-in. Mute and Unmute mirror the VoIP values.
     */
    public static enum CallInStatus {
        /** Indicate the user is not use callin **/
        None,

        /** Indicate the user is already in, and not speak **/
        Mute,

        /** Indicate the user is already in, and is talking **/
        Unmute
    }

    /**
     * <p>Get the participant id, which is assigned by the server
     * <p>在当前会议session里，与会人的参会ID，唯一
     *
     * @return 与会人的参会ID
     */
    public abstract @NonNull String getParticipantId();

    /**
     * <p>Identify id for the participant. For full member, it is the attendeeId or email; for pure-call-in user, the concatenated string between email of the host and phone number.
     * Should be unique in the whole account.
     *
     * @return 唯一标志与会人字符串，对于完整版与会人，与会人的Email或AttendeeId；纯电话接入用户，由主持人的email和其电话号码组成的字符串
     */
    public abstract @NonNull  String getIdentifyId();

    /**
     * <P>To check whether it is myself.
     * <p>是否本人
     *
     * @return true means myself, otherwise false
     */
    public abstract boolean isMyself();

    /**
     * <p>Get their org id
     * <p>当前与会人的组织ID
     *
     * @return 与会人的组织ID
     */
    public abstract @Nullable String getOrgId();

    /**
     * <p>Get the room number assigned to the participant
     * <p>对当前与会人添加的标记
     *
     * @return 与会人标记
     */
    public abstract int getTag();

    /**
     * <P>To check whether it is pure call-in user.
     * <p>是否为纯电话接入的用户
     *
     * @return true means the user is a pure call-in user, otherwise false
     */
    public abstract boolean isPureCallinUser();

    /**
     * One of the three VideoStatus values.
     */
    public abstract VideoStatus getVideoStatus();

    /**
     * Return the Voip status
     */
    public abstract VoipStatus getVoipStatus();

    /**
     * Reported separately from getVoipStatus, so one user can have both a VoIP state and a call-in
     * state.
     */
    public abstract CallInStatus getCallInStatus();
}
