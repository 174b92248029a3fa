/*
 * Keeps an in-memory map of the signed-in user's contacts, keyed by contact id, in step with the
 * server through the SDK. subscribe registers a listener under a fresh UUID and sends a subscribed
 * RETRIEVE_LIST long request. The listener's onExecute reply fills the map and completes the
 * caller's callback, and its onResponse pushes apply ADD, UPDATE and DELETE operations and report
 * them through the OnUserContactCallback given to init. retrieveContacts and the two add methods
 * send one-shot requests whose replies merge into the same map. search and the lookup methods read
 * only that map, plus the current user's profile. subscribe and retrieveContacts throw
 * IllegalStateException until init has supplied an SDK.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserContactsInteractorImpl implements UserContactsInteractor {
    private static final String LOG_TAG = "UserContactsInteractorImpl";
    private MxBinderSdk binderSdk;
    private OnUserContactCallback contactCallback;

    /**
     * Contacts held locally, keyed by contact id. List replies, ADD pushes and add-contact replies
     * add entries, and only DELETE pushes remove them, so every callback that mentions an id
     * receives the same UserContact object.
     */
    private final Map<String, UserContact> contacts = new HashMap<String, UserContact>();
    /**
     * Id of the active subscription, used both as the listener key and as the request id. It is
     * null when no subscription is active.
     */
    private String subscribeId;

    /**
     * Drops the active subscription listener, if there is one, and clears the id so that a second
     * call does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Applies a pushed change set to the map, where each entry carries an id and an operation. ADD
     * reuses or creates the contact and always reports it as created. UPDATE reports only ids
     * already in the map. DELETE removes and reports only known ids. Any other operation is
     * ignored. After the loop the batches go out in the fixed order created, updated, deleted, and
     * an empty batch is never delivered.
     */
    private void handleContactsUpdated(JsonResponse datas) {
        if (datas == null) {
            Log.w(LOG_TAG, "handleContactsUpdated(), no response content!!");
            return;
        }

        if (datas.isRequestSuccess()) {
            JsonResponseData ret = datas.getDatas();
            List<JsonResponseData> kvs = ret.datasWithKey("contacts");

            List<UserContact> created = null;
            List<UserContact> updated = null;
            List<UserContact> deleted = null;
            if (kvs != null) {
                for (JsonResponseData data : kvs) {
                    String iid = data.stringValueWithKey("id");
                    String itemKey = data.stringValueWithKey("operation");
                    UserContact entity;
                    // An ADD for an id that is already held still lands in the created batch,
                    // carrying the existing object.
                    if ("ADD".equals(itemKey)) {
                        entity = contacts.get(iid);
                        if (entity == null) {
                            entity = new UserContact();
                            entity.setId(iid);
                            entity.setObjectId(binderSdk.getUserId());
                            contacts.put(iid, entity);
                        }

                        if (created == null) {
                            created = new ArrayList<UserContact>();
                        }
                        created.add(entity);

                    } else if ("UPDATE".equals(itemKey)) {
                        entity = contacts.get(iid);
                        if (entity != null) {
                            if (updated == null) {
                                updated = new ArrayList<UserContact>();
                            }

                            updated.add(entity);
                        }
                    } else if ("DELETE".equals(itemKey)) {
                        // remove returns null for an id that is not held, so a repeated DELETE is
                        // reported at most once.
                        entity = contacts.remove(iid);
                        if (entity != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<UserContact>();
                            }

                            deleted.add(entity);
                        }
                    }
                }

                if (contactCallback != null) {
                    if (created != null && !created.isEmpty()) {
                        contactCallback.onContactsCreated(created);
                    }

                    if (updated != null && !updated.isEmpty()) {
                        contactCallback.onContactsUpdated(updated);
                    }

                    if (deleted != null && !deleted.isEmpty()) {
                        contactCallback.onContactsDeleted(deleted);
                    }
                }
            }
        }
    }

    /**
     * Merges a full list reply into the map without removing anything, so contacts absent from the
     * reply stay cached. The callback then gets all map values, not just those in the reply. On
     * failure the map is left as it was, and the error code and description go to the callback.
     */
    private void handleContactsRetrieved(JsonResponse response, Interactor.Callback<Collection<UserContact>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {

                List<JsonResponseData> kvs = datas.datasWithKey("contacts");
                UserContact entity;
                // A reply with no contacts list loops over an empty list, so the callback still
                // fires with whatever is already cached.
                for (JsonResponseData data : kvs != null ? kvs : new ArrayList<JsonResponseData>()) {
                    String iid = data.stringValueWithKey("id");
                    entity = contacts.get(iid);
                    if (entity == null) {
                        entity = new UserContact(binderSdk.getUserId(), iid);

                        contacts.put(iid, entity);
                    }
                }

            }

            if (callback != null) {
                callback.onCompleted(contacts.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Reads the new contact's id from item_id and returns the cached object for that id, creating
     * and storing one if needed. A later ADD push for the same id then reuses this object.
     */
    private void handleAddContactResponse(JsonResponse response, Interactor.Callback<UserContact> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();

            String contactId = data.stringValueWithKey("item_id");

            UserContact userContact = contacts.get(contactId);
            if (userContact == null) {
                userContact = new UserContact();
                userContact.setObjectId(binderSdk.getUserId());
                userContact.setId(contactId);
                contacts.put(contactId, userContact);
            }

            if (callback != null) {
                callback.onCompleted(userContact);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void init(MxBinderSdk sdk, OnUserContactCallback callback) {
        binderSdk = sdk;
        contactCallback = callback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserContact>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        unsubscribe();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        // The same UUID serves as the listener key and as the request id that is set further down.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse datas, String id) {
                // Pushes that arrive later on the subscription carry change operations.
                handleContactsUpdated(datas);
            }

            @Override
            public void onExecute(JsonResponse response, String id) {
                // The initial list reply; the callback passed to subscribe completes here.
                handleContactsRetrieved(response, callback);
            }
        });

        req.setRequestId(subscribeId);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "contacts");
        req.addOptionItem("is_initall_contact", true);
        req.setSubscribe(true);
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveContacts(final Interactor.Callback<Collection<UserContact>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "contacts");
        req.addOptionItem("is_initall_contact", true);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                handleContactsRetrieved(response, callback);
            }
        });
    }

    @Override
    public void addContact(final UserContactVO contactVO, final Interactor.Callback<UserContact> callback) {

        JsonRequest req = new JsonRequest("ADD_CONTACT");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        if (!StringUtils.isEmpty((contactVO.getEmail()))) {
            req.addDataItem("email", contactVO.getEmail());
        }
        if (!StringUtils.isEmpty(contactVO.getFirstName())) {
            req.addDataItem("first_name", contactVO.getFirstName());
        }
        if (!StringUtils.isEmpty(contactVO.getLastName())) {
            req.addDataItem("last_name", contactVO.getLastName());
        }

        Log.d(LOG_TAG, "addContact(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    @Override
    public void addContactWithUserId(String userId, final Interactor.Callback<UserContact> callback) {
        if (StringUtils.isEmpty(userId)) {
            Log.w(LOG_TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("ADD_CONTACT");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("contact_user_id", userId);

        Log.d(LOG_TAG, "addContactWithUserId(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                handleAddContactResponse(response, callback);
            }
        });
    }

    @Override
    public synchronized void search(String keyword, Interactor.Callback<List<UserContactSearchItem>> callback) {
        List<UserContactSearchItem> ret = new ArrayList<UserContactSearchItem>();
        if (contacts != null) {
            UserContact contact;
            UserContactSearchItem searchItem;
            for (UserObject userObject : contacts.values()) {
                contact = (UserContact)userObject;
                String phoneNum = contact.getPhoneNum();
                String extPhoneNum = contact.getExtPhoneNum();
                String workPhoneNum = contact.getWorkPhoneNum();

                if (!StringUtils.isEmpty(extPhoneNum) && extPhoneNum.indexOf(keyword) != -1) {
                    searchItem = new UserContactSearchItem(contact);
                    searchItem.setIsExtPhoneNumMatched(true);
                    ret.add(searchItem);
                }

                if (!StringUtils.isEmpty(workPhoneNum) && workPhoneNum.indexOf(keyword) != -1) {
                    searchItem = new UserContactSearchItem(contact);
                    searchItem.setIsWorkPhoneNumMatched(true);
                    ret.add(searchItem);
                }

                if (!StringUtils.isEmpty(phoneNum) && phoneNum.indexOf(keyword) != -1) {
                    searchItem = new UserContactSearchItem(contact);
                    searchItem.setIsPhoneNumMatched(true);
                    ret.add(searchItem);
                }
            }
        }
        if (callback != null) {
            callback.onCompleted(ret);
        }
    }

    @Override
    public synchronized UserObject getContactByPhoneNum(String phoneNum) {
        if (StringUtils.isEmpty(phoneNum)) {
            return null;
        }
        UserObject user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (user != null && (PhoneNumberUtils.compare(phoneNum, user.getPhoneNum()) ||
                PhoneNumberUtils.compare(phoneNum, user.getWorkPhoneNum()) ||
                PhoneNumberUtils.compare(phoneNum, user.getExtPhoneNum()))) {
            return user;
        }
        UserContact contact = null;
        synchronized(contacts) {
            if (contacts != null) {
                for (UserContact c : contacts.values()) {
                    if (PhoneNumberUtils.compare(phoneNum, c.getPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNum, c.getWorkPhoneNum()) ||
                            PhoneNumberUtils.compare(phoneNum, c.getExtPhoneNum())) {
                        contact = c;
                        break;
                    }
                }
            }
        }
        return contact;
    }

    @Override
    public UserObject getContactByUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        if (StringUtils.equals(binderSdk.getUserId(), userId)) {
            return MyProfileInteractorImpl.getInstance().getCurrentUser();
        }

        synchronized(contacts) {
            for (UserContact c : contacts.values()) {
                if (StringUtils.equals(c.getUserId(), userId)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
