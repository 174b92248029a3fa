package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

import org.json.JSONObject;

/**
 * The interactor object for managing the user profile info.
 */
public interface MyProfileInteractor {

    /**
     * This key string names stored tag data. Changing it changes which tag is matched.
     */
    String UC_TAG_KEY = "MXSoftPhoneRegisteredDeviceIdentifier";

    /**
     * This holder is filled by fetchPersonalRoom. Its fields are public, and any field left unset
     * is null.
     */
    class PersonalRoomData {
        public String binderId;
        public String meetKey;
    }

    /**
     * getDataUpgradeStatus returns one of these values. The last two correspond to onUserUpgrading
     * and onUserUpgradeCompleted.
     */
    enum DataUpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * Several callbacks can be registered at once through addMyProfileCallback and removed through
     * removeMyProfileCallback.
     */
    interface OnMyProfileCallback {
        void onProfileUpdated();
        void onEmailVerified();
        void onUserOrgUpdated();
        void onTagUpdated(MxTag tag);
        void onMeetRoomUpdated(BinderObject meetRoom);
        void onUserUpgrading();
        void onUserUpgradeCompleted();
        void onOrgUpToDate();
    }

    void subscribe();

    void addMyProfileCallback(OnMyProfileCallback callback);

    void removeMyProfileCallback(OnMyProfileCallback callback);

    DataUpgradeStatus getDataUpgradeStatus();

    /**
     * Get current loged in user.
     */
    Me getCurrentUser();

    /**
     * Pair each call with unsubscribeMeetRoom using the same id.
     */
    void subscribeMeetRoom(@NonNull String meetRoomId, Interactor.Callback<BinderObject> callback);

    void unsubscribeMeetRoom(String meetRoomId);

    void checkIsMeetRoom(@NonNull String binderId, Interactor.Callback<BinderObject> callback);

    /**
     * Update user information.
     */
    void updateUserInfo(String firstName, String lastName, String phone, Interactor.Callback<Void> callback);

    /**
     * Update user initials.
     */
    void updateUserInitials(String initials, Interactor.Callback<Void> callback);

    /**
     * Update user job title
     */
    void updateJobTitle(String title, Interactor.Callback<Void> callback);

    /**
     * Update user email.
     */
    void updateUserEmail(@NonNull String primaryEmail, Interactor.Callback<Void> callback);

    /**
     * Update user profile picture.
     */
    void updateUserProfilePicture(String url, String urlRetina, String urlRetina4x, Interactor.Callback<Void> callback);

    void clearUserProfilePicture(Interactor.Callback<Void> callback);

    boolean hasUnreadVoiceMail();

    int getUnreadVoiceMailCount();

    boolean isSipRegistered();

    String getSipRegistrationMessage();

    void resendEmailConfirmation(Interactor.Callback<Void> callback);

    /**
     * Accept Organization invitation
     */
    void acceptOrgInvitation(final String alias, Interactor.Callback<Void> callback);

    /**
     * Decline Organization invitation
     */
    void declineOrgInvitation(final String alias, Interactor.Callback<Void> callback);

    /**
     * Invite Organization Members.
     */
    void inviteOrgMembers(InviteesVO invitees, Interactor.Callback<Void> callback);

    /**
     * Create Organization.
     */
    void createOrg(@NonNull String name, @NonNull String alias, Interactor.Callback<Void> callback);

    /**
     * Logout.
     */
    int logout(Interactor.Callback<Void> callback);

    int logoutWithNotification(Interactor.Callback<Void> callback);

    int getUserLevelType();

    boolean isOrgMember();

    boolean isOrgInvited();

    void sendUCCallFeed(String targetString, String number, String callID, long date, long callTime, int callType, Interactor.Callback<Void> callback);


    String getOrgName();

    String getOrgId();

    String getOrgAlias();

    /**
     * user alias, optional
     */
    String getOrgUserAlias();

    void setOrgUserAlias(@NonNull String alias, Interactor.Callback<Void> callback);

    boolean hasSIPCall();

    boolean isSIPConfigured();

    boolean isSIPVoiceMailConfigured();

    boolean hasDelegate();

    String getSIPConfiguration();

    void fetchPlanPackage(Interactor.Callback<JSONObject> callback);

    void sendBusinessProInfo(Interactor.Callback<Void> callback);

    String getOrgType();

    boolean isOrgOwner();

    /**
     * Check if the current user has signature.
     */
    boolean hasSignature();

    /**
     * Check if the current user has initials.
     */
    boolean hasInitials();

    /**
     * hasInitials and getInitials cover the initials held alongside the text, while this method
     * and getInitialsText cover the text passed to updateUserInitials.
     */
    boolean hasInitialsText();

    /**
     * Get signature.
     */
    String getSignature();

    /**
     * Get initials.
     */
    String getInitials();

    String getInitialsText();

    /**
     * Create signature in my profile.
     */
    @Deprecated
    void createSignature(@NonNull String filepath, Interactor.Callback<Void> callback);

    /**
     * Update signature in my profile.
     */
    @Deprecated
    void updateSignature(@NonNull String filepath, Interactor.Callback<Void> callback);

    /**
     * Delete signature in my profile.
     */
    @Deprecated
    void deleteSignature(Interactor.Callback<Void> callback);

    /**
     * Update signature in my profile.
     *
     * @param filepath   the local path of the signature image.
     * @param callback the callback object.
     */
    void updateUserSignature(@NonNull String filepath, Interactor.Callback<Void> callback);

    /**
     * Counterpart to updateUserSignature, using the same callback shape.
     */
    void clearUserSignature(Interactor.Callback<Void> callback);

    /**
     * Update initials in my profile.
     *
     * @param filepath   the local path of the initials image.
     * @param text       the text of the initial.
     * @param callback the callback object.
     */
    void updateUserInitials(@NonNull String filepath, String text, Interactor.Callback<Void> callback);

    /**
     * Counterpart to the updateUserInitials overload that takes an image path and text.
     */
    void clearUserInitials(Interactor.Callback<Void> callback);

    void downloadUserSignature(EntityBase.OnDownloadListener listener);

    void downloadUserInitials(EntityBase.OnDownloadListener onDownloadListener);

    /**
     * Send the feedback of the given type and message to the server.
     *
     * @param type     The feedback type
     * @param content  The content string
     * @param callback callback object
     */
    void sendFeedback(@NonNull String type, @NonNull String content, Interactor.Callback<Void> callback);

    void createUserTag(String name, String color, Interactor.Callback<Void> callback);

    /**
     * The tag argument is an MxTag such as those returned by getTags.
     */
    void updateUserTag(MxTag tag, String name, Interactor.Callback<Void> callback);

    void deleteUserTag(MxTag tag, Interactor.Callback<Void> callback);

    String getUCDeviceIdentifier();

    List<MxTag> getTags();

    void readAppResource(@NonNull String resource, Interactor.Callback<String> callback);

    void fetchAllBots(Interactor.Callback<List<BizGroupMember>> callback);

    /**
     * The callback comes first here, ahead of routePath, unlike most methods in this interface.
     */
    void createPersonalRoom(Interactor.Callback<String> callback, String routePath);

    UserBinder getPersonalRoom();

    String getPersonalUrl();

    /**
     * order and batch are passed as strings, not numbers.
     */
    void fetchPersonalRoom(String order, String batch, Interactor.Callback<PersonalRoomData> callback);

    void setBinderNotificationLevel(int level, Interactor.Callback<Void> callback);

    void setMeetNotificationLevel(int level, Interactor.Callback<Void> callback);

    void setEmailNotificationEnabled(boolean enabled, Interactor.Callback<Void> callback);

    /**
     * Both passwords must be non-null.
     */
    void changePassword(@NonNull String oldPassword, @NonNull String newPassword, Interactor.Callback<Void> callback);

    /**
     * Release the resources.
     */
    void release();

    String getOriginalPersonalUrl();

    void notifyMeetRoomUpdated(BinderObject binderObject);
}
