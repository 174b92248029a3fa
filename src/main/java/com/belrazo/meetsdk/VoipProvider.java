package com.belrazo.meetsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * <p>This is the interface for user to handle VoIP related things in current session.
 * User could get the instance of this interface from
 * {@link MxSession#joinAudioWithVoip(boolean, OnVoipEventListener, ApiCallback)}.
 * <p>User should call {@link #quitVoip(ApiCallback)} to quit Voip audio, then he/she wouldn't hear others
 * and other people won't hear him/her talking.
 */
public interface VoipProvider {

    /**
     * Quality for the user's VoIP
     */
    public static enum VoipQuality {

        /**
         * Indicate the voip quality is good
         */
        Good(0),

        /**
         * Indicate the voip quality is Medium
         */
        Medium(1),

        /**
         * Indicate the voip quality is weak
         */
        Weak(2),

        /**
         * Indicate the voip quality is bad
         */
        Bad(3);

        /**
         * Set by the constructor and independent of declaration order, so valueOf(int) keeps
         * matching getValue if the constants are reordered.
         */
        private int value;

        private VoipQuality(int value) {
            this.value = value;
        }

        /**
         * Get VoipQuality enum item with int value
         * @param value it is the same value with getValue
         * @return Voip quality for the int value, return Good if there is no enum
         * with the same value found
         */
        public static VoipQuality valueOf(int value) {
            // Linear search over the four constants. For example, valueOf(2) returns Weak.
            for (VoipQuality quality : values())
            {
                if (quality.getValue() == value)
                    return quality;
            }

            // Any unmatched number, such as -1 or 7, maps to Good rather than throwing or
            // returning null. The generated valueOf(String), by contrast, throws for unknown
            // names.
            return Good;
        }

        /**
         * Get the int value for the current VoipQuality object
         * @return the value for VoipQuality object
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * One entry of the list passed to onVoipQualityUpdated. Nested in an interface, the class is
     * implicitly public and static. Its fields are public and mutable.
     */
    class VoipQualityData {
        public Participant participant;
        public VoipQuality quality;
    }

    /**
     * Listener for all lifecycle events of VoIP component.
     * The lifecycle of VoIP component should look like this:
     * mute/unmute all the VoIP states, pure call-in user's moving into silent/VoIP mode,
     * joining VoIP
     * -> joining VoIP
     * -> {@link OnVoipEventListener#onVoipConnecting(VoipProvider)}
     * -> {@link OnVoipEventListener#onActiveSpeakers(VoipProvider, List)} every five seconds
     * -> {@link OnVoipEventListener#onVoipConnected(VoipProvider)}
     * If there is no audio connected if this is a 3-party call and nobody in VoIP yet
     * -> {@link OnVoipEventListener#onVoipDisconnected(VoipProvider, SessionError)}
     * <p>After {@link OnVoipEventListener#onVoipConnected(VoipProvider)}
     * and during current VoIP states life cycle,
     * SDK could also get events about Voip states update(participants VoIP states could be changed at any time),
     * these events will be like after the VoIP component is started after other participants:
     * - VoIP muted/unmuted state update
     * - VoIP state joined/exited
     * - Pure call-in user's moving into/moving out of silent mode
     * And during current VoIP lifecycle, Server will update if There is someone in Voip or
     * silent mode list regularly to prevent some participants' exiting VoIP session is failed.
     *
     */
    public static interface OnVoipEventListener {

        /**
         * Called when a user starts to join VoIP
         * 与会人接入VoIP中
         *
         * @param voip associated VoIP instance
         */
        public void onVoipConnecting(VoipProvider voip);

        /**
         * Called when the participant has successfully joined VoIP
         * 与会人和VoIP成功接入
         *
         * @param voip associated VoIP instance
         */
        public void onVoipConnected(VoipProvider voip);

        /**
         * Called when myself has exited VoIP temporarily or permanently, be careful, no matter myself,
         * other user in VoIP will hear nothing about myself.
         * Could be called by VoIP disconnect abnormally or actively quit VoIP
         * 与会人与Voip断开接入
         *
         * @param voip associated VoIP instance
         * @param error null if I quit actively, other errors if the VoIP connection is not broke up abnormal
         */
        public void onVoipDisconnected(VoipProvider voip, @Nullable SessionError error);

        /**
         * Called when the things related to VoIP qualities are updated.
         * The VoIP data would be updated every five seconds. If there is no quality data is updated during five seconds,
         * SDK would notice the server to make the server open the blue light again
         *
         * @param voip associated VoIP instance
         * @param authData quality data for every participants joined VoIP at this time
         */
        public void onVoipQualityUpdated(VoipProvider voip, @NonNull List<VoipQualityData> authData);

        /**
         * Called when the active speakers are updated
         *
         * @param voip associated VoIP instance
         * @param speakers active speakers updated
         */
        public void onActiveSpeakers(VoipProvider voip, @NonNull List<Participant> speakers);
    }

    /**
     * Quit the affiliated VoIP session
     * 退出Voip模块
     *
     * @param callback callback for this operation
     */
    public void quitVoip(@Nullable ApiCallback<Void> callback);

    /**
     * Set mute for the VoIP self, no matter in VoIP or silent mode
     * 关闭自己麦克风声音
     *
     * @param callback callback for this operation
     */
    public void muteSelf(@Nullable ApiCallback<Void> callback);

    /**
     * Set unmute state for myself
     * 开启自己麦克风声音
     *
     * @param callback callback for this operation
     */
    public void unmuteSelf(@Nullable ApiCallback<Void> callback);

    /**
     * Get the VoIP state for current user
     * 返回当前用户加入Voip模块时设置时添加的状态
     *
     * @return true if mute, false if not
     */
    public boolean isMuted();
}
