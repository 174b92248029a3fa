package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;

/**
 * The contacts of the signed-in user: follow them, add by e-mail/name or by user id, search
 * their phone numbers and look one up by phone number or user id.
 */
public interface UserContactsInteractor extends Interactor {

    /**
     * Pushed changes to the contacts arrive in batches, one list per kind of change.
     */
    interface OnUserContactCallback {
        void onContactsCreated(List<UserContact> contacts);

        void onContactsUpdated(List<UserContact> contacts);

        void onContactsDeleted(List<UserContact> contacts);
    }

    void init(MxBinderSdk sdk, OnUserContactCallback callback);

    void subscribe(Callback<Collection<UserContact>> callback);

    void retrieveContacts(Callback<Collection<UserContact>> callback);

    void addContact(UserContactVO contactVO, Callback<UserContact> callback);

    void addContactWithUserId(String userId, Callback<UserContact> callback);

    void search(String keyword, Callback<List<UserContactSearchItem>> callback);

    UserObject getContactByPhoneNum(String phoneNum);

    UserObject getContactByUserId(String userId);

    void cleanup();
}
