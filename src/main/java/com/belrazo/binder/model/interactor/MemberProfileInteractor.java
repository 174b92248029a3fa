package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;

import java.util.List;

/**
 * Operations on one member (a contact or any other user) seen from the signed-in user.
 */
public interface MemberProfileInteractor extends Interactor {

    void init(MxBinderSdk binderSdk, UserObject object);

    void cleanup();

    void fetchSharedBinders(Callback<List<UserBinder>> callback);

    void lookupEmailStatus(Callback<Integer> callback);

    void removeContact(Callback<UserObject> callback);

    void startConversation(UserObject userObject, Callback<UserBinder> callback);
}
