package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Follows the join status of a meet: who entered or left, not joined, ended, declined.
 */
public interface MeetStatusInteractor extends Interactor {

    interface OnMeetStatusCallback {
        void onUserRosterEnter(SessionRoster roster);

        void onUserRosterLeft(SessionRoster roster);

        void onUserNotJoin();

        void onMeetEnded();

        void onUserDeclined();
    }

    void init(UserBinder binder, OnMeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    void cleanup();
}
