/*
 * Declares the user's meets, which are UserBinder objects. The change listener is set with
 * setOnUserMeetCallback, and the subscribeMeets overloads return the current meets. The
 * scheduleMeet overloads build on each other: each adds agenda and autoRecord, then a boardId,
 * then a recurrence rule. updateMeet mirrors the two longest scheduleMeet forms. Accept, decline
 * and delete hand back the meet they acted on.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The user's meets: follow them, schedule, update, delete, accept, decline and invite. Meets are
 * user binders of the current user.
 */
public interface UserMeetsInteractor extends Interactor {

    /**
     * Changes pushed to a subscription made with subscribeMeets.
     */
    interface OnUserMeetCallback {
        /**
         * Receives batches of meet changes. It is registered separately with
         * setOnUserMeetCallback.
         */
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }

    void setOnUserMeetCallback(OnUserMeetCallback userMeetCallback);

    void subscribeMeets(Callback<Collection<UserBinder>> completion);

    /**
     * Limits the subscription to meets between startTime and endTime.
     */
    void subscribeMeets(long startTime, long endTime, Callback<Collection<UserBinder>> callback);

    /**
     * The shortest form: topic and time range only.
     */
    void scheduleMeet(String topic, long startTime, long endTime, Callback<UserBinder> callback);

    void scheduleMeet(String topic, long startTime, long endTime, String agenda, boolean autoRecord,
                      Callback<UserBinder> callback);

    void scheduleMeet(String topic, long startTime, long endTime, String boardId, String agenda,
                      boolean autoRecord, Callback<UserBinder> callback);

    /**
     * Adds rule, a recurrence rule string, to the fields of the form above.
     */
    void scheduleMeet(String topic, long startTime, long endTime, String boardId, String agenda,
                      boolean autoRecord, String rule, Callback<UserBinder> callback);

    void updateMeet(UserBinder meet, String topic, long startTime, long endTime, String agenda,
                    boolean autoRecording, String rrule, Callback<UserBinder> callback);

    /**
     * Like the form above, with a boardId in front of the topic.
     */
    void updateMeet(UserBinder meet, String boardId, String topic, long startTime, long endTime,
                    String agenda, boolean autoRecord, String rrule, Callback<UserBinder> callback);

    void deleteMeet(UserBinder meet, Callback<UserBinder> callback);

    /**
     * Invites the people in an InviteesVO along with a message. Success is reported as Void.
     */
    void inviteToMeet(UserBinder meet, String message, InviteesVO invitees, Callback<Void> callback);

    void acceptMeet(UserBinder meet, Callback<UserBinder> callback);

    void declineMeet(UserBinder meet, Callback<UserBinder> callback);

    void cleanup();

    /**
     * Takes the same time range as the subscribeMeets overload, but returns a collection through
     * the callback without a subscription.
     */
    void retrieveMeetList(long startTime, long endTime, Callback<Collection<UserBinder>> callback);
}
