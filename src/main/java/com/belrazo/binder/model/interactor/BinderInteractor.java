package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

public interface BinderInteractor extends Interactor {

    /**
     * the opr attribute used to delete others' msgs.
     */
    int BOARD_DELETE_OTHERS_MSG = 0x01;
    /**
     * the opr attribute used to delete others' comments.
     */
    int BOARD_DELETE_OTHERS_COMMENT = 0x02;
    /**
     * the opr attribute used to delete others' uploaded files.
     */
    int BOARD_DELETE_OTHERS_FILE = 0x04;
    /**
     * the opr attribute used to delete others' annotations.
     */
    int BOARD_DELETE_OTHERS_ANNOTATION = 0x08;
    /**
     * the opr attribute used to catch up new members' histories.
     */
    int BOARD_HISTORY_FROM_JOIN = 0x010;
    /**
     * the opr attribute used to invite new members.
     */
    int BOARD_INVITE_BOARD_MEMBER = 0x20;
    /**
     * the opr attribute used to share content.
     */
    int BOARD_SHARE_CONTENT = 0x040;
    /**
     * the opr attribute used to send msg.
     */
    int BOARD_SEND_MSG = 0x080;
    /**
     * the opr attribute used to write comments.
     */
    int BOARD_ADD_COMMENT = 0x100;
    /**
     * the opr attribute used to upload files.
     */
    int BOARD_UPLOAD_FILE = 0x200;
    /**
     * the opr attribute used to sign files.
     */
    int BOARD_SIGN_FILE = 0x400;
    /**
     * the opr attribute used to add annotations.
     */
    int BOARD_ADD_ANNOTATION = 0x800;

    /**
     * the opr attribute used to copy to other binders.
     */
    int BOARD_COPY_TO_OTHER_BINDER = 0x1000;

    /**
     * the opr attribute used to save picture to system album.
     */
    int BOARD_SAVE_TO_ALBUM = 0x2000;

    /**
     * Lower-case type strings for object queries. fetchEntityBySequence takes its type as a plain
     * String, so the compiler does not restrict it to these values.
     */
    String QUERY_OBJECT_PARAM_TYPE_FEED = "feed";
    String QUERY_OBJECT_PARAM_TYPE_TODO = "todo";
    String QUERY_OBJECT_PARAM_TYPE_PAGE = "page";
    String QUERY_OBJECT_PARAM_TYPE_FLOW = "flow";

    /**
     * initialize BinderInteractor.
     *
     * @param callback the callback.
     */
    void init(OnBinderCallback callback);

    /**
     * initialize BinderInteractor.
     *
     * @param callback the callback.
     * @param tagCallback the tag callback.
     */
    void init(OnBinderCallback callback, OnBinderTagCallback tagCallback);

    /**
     * listen the room users' update.
     */
    void setOnRoomUserCallback(OnRoomUserCallback callback);

    /**
     * listen the binder transactions' update.
     */
    void setOnTransactionCallback(OnTransactionCallback callback);

    /**
     * get the binder object.
     *
     * @return the binder object.
     */
    BinderObject getBinder();

    /**
     * get the UserBinder object.
     *
     * @return the binder object.
     */
    UserBinder getUserBinder();

    /**
     * Load the binder into memory.
     *
     * @param userBinder
     * @param callback   the callback to listen load event.
     */
    void load(@NonNull UserBinder userBinder, Callback<Constants.BinderState> callback);

    /**
     * Load the binder into memory.
     *
     * @param boardId    the board id.
     * @param callback   the callback to listen load event.
     */
    void load(@NonNull String boardId, Callback<Constants.BinderState> callback);

    /**
     * subscribe binder tags.
     */
    void subscribeTags();

    /**
     * reset to unloaded state.
     */
    void cleanup();

    /**
     * Check is the binder is loaded.
     *
     * @return true if binder is loaded.
     */
    boolean isLoadSuccess();

    /**
     * Reads the flag written by setSendNotificationOff. It returns directly, without a callback.
     */
    boolean isSendNotificationOff();

    /**
     * Changes the flag without a callback, unlike mute, which reports through one.
     */
    void setSendNotificationOff(boolean flag);

    /**
     * mute the current binder.
     *
     * @param on       the flag.
     * @param callback the callback.
     */
    void mute(boolean on, Callback<Void> callback);

    /**
     * Check is the binder canWrite.
     */
    boolean canWrite();

    /**
     * Returns directly, without a callback.
     */
    String getBinderEmail();

    /**
     * update binder description.
     *
     * @param desc     the new description.
     * @param callback the callback.
     */
    void updateDescription(String desc, Callback<Void> callback);

    /**
     * delete the binder.
     * @param callback the callback.
     */
    void deleteBinder(Callback<Void> callback);

    /**
     * invite member to the binder
     * @param invitees  the emails/phone number/open id.
     * @param interval  the invitation message's interval for each member.
     * @param message   the invitation message custom text.
     * @param autoSend  auto send enable flag.
     * @param cb        the callback.
     */
    void inviteMembers(InviteesVO invitees, int interval, String message, boolean autoSend, Callback<Void> cb);

    /**
     * invite member to the binder, if sendInvitation's param is null, won't send it out.
     * @param invitees  the emails/phone number/open id.
     * @param interval  the invitation message's interval for each member.
     * @param message   the invitation message custom text.
     * @param autoSend  auto send enable flag.
     * @param sendEmail send the invitation email or not.
     * @param cb        the callback.
     */
    void inviteMembers(InviteesVO invitees, int interval, String message, boolean autoSend, boolean sendEmail, Callback<Void> cb);

    /**
     * transfer members to binder.
     * @param emails       the emails list.
     * @param ids          the user id list.
     * @param phones       the phone number list.
     * @param openIds      the open id list used.
     * @param attrs        the contact attribute collection, index is same with emails/ids/phones/openIds.
     * @param iWhiteBoard  the whiteboard option.
     * @param sMeetId      the associated meet id, if not null will register a whiteboard access event.
     * @param sendEmail    (Can be null) if the email can be sent to invite user.
     * @param callback     the callback.
     */
    void sendInvite(List<String> emails, List<String> ids, List<String> phones, List<String> openIds, List<Map<String, Object>> attrs, int iWhiteBoard, String sMeetId, boolean sendEmail, boolean sendSMS, Callback<Void> callback);

    /**
     * Same as the overload above plus sendInvitation. emails, ids, phones, openIds and attrs share
     * indexes, so attrs entry i belongs to contact i in those lists. sendSMS sits beside sendEmail
     * as a second delivery flag.
     */
    void sendInvite(List<String> emails, List<String> ids, List<String> phones, List<String> openIds, List<Map<String, Object>> attrs, int iWhiteBoard, String sMeetId, boolean sendEmail, boolean sendSMS, boolean sendInvitation, Callback<Void> callback);

    /**
     * check if meet auto recording is enabled in the binder.
     * @return
     */
    boolean isMeetAutoRecordingEnabled();

    /**
     * subscribes members.
     *
     * @param callback the callback.
     */
    void subscribeMembers(Callback<List<BinderMember>> callback);

    /**
     * subscribes members.
     *
     * @param callback the callback.
     */
    void subscribeMembers(boolean force, Callback<List<BinderMember>> callback);

    /**
     * Room users are SessionRoster entries, the same type that OnRoomUserCallback reports.
     */
    void subscribeRoomUsers(Callback<List<SessionRoster>> callback);

    /**
     * Transactions are BinderTransaction entries, the same type that OnTransactionCallback
     * reports.
     */
    void subscribeTransactions(Callback<List<BinderTransaction>> callback);

    /**
     * The callback is Void, so the created room user is not handed back here.
     */
    void createRoomUser(String name, Callback<Void> callback);

    /**
     * Both the room user and the waiting status are marked NonNull. The status is a
     * Constants.WaitingStatus value, not a plain int.
     */
    void setRoomUserStatus(@NonNull SessionRoster roomUser, @NonNull Constants.WaitingStatus status, Callback<Void> callback);

    /**
     * Needs the room user's SessionRoster entry. The callback carries no value.
     */
    void leaveWaitingRoom(@NonNull SessionRoster roomUser, Callback<Void> callback);

    /**
     * retrieve members.
     *
     * @param callback the callback.
     */
    void retrieveMembers(Callback<List<BinderMember>> callback);

    /**
     * retrieve members.
     *
     * @param force retrieve from server if local is out of date.
     * @param callback the callback.
     */
    void retrieveMembers(boolean force, Callback<List<BinderMember>> callback);

    /**
     * Copy the resource to the target binder. This is an async call. Copied files will spread to pull
     * channel once the resource copied to the target binder.
     *
     * @param resource     the resource.
     * @param targetBinder the target binder.
     * @param targetFolder (Can be null) the target binder's folder.
     * @param callback     the callback.
     */
    void copyResource(BinderResource resource, UserBinder targetBinder, BinderFolder targetFolder, Callback<Void> callback);

    /**
     * copy the resource to some target binder.
     *
     * @param targetBinderId the target binder id.
     * @param callback       the callback.
     */
    void copyResource(BinderResource resource, String targetBinderId, Callback<Void> callback);

    /**
     * Fetch a public view URL for resource.
     */
    void fetchPublicViewUrl(BinderResource resource, OnRequestPublicViewUrlCallback callback);

    /**
     * Fetch a public view URL for the meet recording.
     */
    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    /**
     * Change meet member's role to cohost or participant.
     * @param member          the target binder member.
     * @param role            the target role.
     * @param callback        the callback.
     */
    void changeMemberRole(@NonNull BinderMember member, int role, Callback<Void> callback);

    /**
     * Set the member to new owner.
     * @param member          the target binder member.
     * @param callback        the callback.
     */
    void setMemberAsOwner(@NonNull BinderMember member, Callback<Void> callback);

    /**
     * Set the binder cohost as delegate.
     *
     * @param member
     * @param callback
     */
    void setMemberAsDelegate(@NonNull BinderMember member, boolean isDelegate, Callback<Void> callback);

    /**
     * remove binder member.
     *
     * @param member   the member to be removed.
     * @param callback the callback.
     */
    void removeMember(BinderMember member, Callback<Void> callback);

    /**
     * Rename the binder.
     * @param name     the new name.
     * @param callback the callback.
     */
    void renameBinder(String name, Callback<Void> callback);

    /**
     * Update thumbnail for the binder.
     * @param path     the local file path.
     * @param format   the file format:
     *                 return {@link EntityType.JPEG} for jpeg file.
     *                 return {@link EntityType.PNG} for png file.
     * @param callback the callback.
     */
    void updateThumbnail(String path, String format, Callback<Void> callback);

    /**
     * duplicate binder with the same flows and files without history.
     * @param binder_id the duplicated binder's id.
     * @param callback  the callback.
     */
    void duplicateBinder(@NonNull String binder_id, Callback<UserBinder> callback);

    /**
     * Send public view URLs for binder.
     * @param to         list of email address.
     * @param attache    the attache.
     */
    void emailPublicViewUrl(List<String> to, String attache, Callback<Void> callback);

    /**
     * Send public view URLs for resources.
     * @param resource   the target resource.
     * @param to         list of email address.
     * @param attache    the attache.
     * @param callback   the callback.
     */
    void emailPublicViewUrl(@NonNull BinderResource resource, List<String> to, String attache, Callback<Void> callback);

    /**
     * Update the member typing time stamp to server.
     * Only alow to call when other member is typing.
     * @param callback the callback.
     */
    void sendTypingIndication(Callback<Void> callback);

    /**
     * add tags to the current binder.
     * @param map      the entity object map name -> value.
     * @param callback the callback.
     */
    void createTags(Map<String, String> map, Callback<Void> callback);

    /**
     * add unique tags to the current binder. Will delete other same name tags and get only one unique tag.
     * @param map      the entity object map name -> value.
     * @param callback the callback.
     */
    void createUniqueTags(Map<String, String> map, Callback<Void> callback);
    
    /**
     * Get meet record resource.
     */
    @Deprecated
    BinderResource getMeetRecordResource();

    /**
     * Takes a timestamp, unlike the deprecated no-argument overload. getAllMeetRecordResources
     * returns a list, so a binder can hold more than one recording.
     */
    BinderResource getMeetRecordResource(long timestamp);

    /**
     * Marked NonNull, so callers get a list, possibly empty, instead of null when there are no
     * recordings.
     */
    @NonNull
    List<BinderResource> getAllMeetRecordResources();

    /**
     * Create a signature file.
     * @param file     the binder file
     * @param rush     rush mode.
     * @param callback the callback.
     */
    void createSignatureFile(@NonNull BinderFile file, boolean rush, Callback<SignatureFile> callback);

    /**
     * update an existing signature file.
     * @param file      the signature file.
     * @param due_date  the due date.
     * @param message   a short message: how many persons you would like to assign this file.
     * @param allParty  the all party sign flag.
     * @param callback  the callback.
     */
    void updateSignatureFile(@NonNull BinderFile file, String due_date, String message, boolean allParty, Callback<Void> callback);

    /**
     * delete a signature file.
     * @param file      the signature file.
     * @param callback  the callback.
     */
    void deleteSignatureFile(@NonNull BinderFile file, Callback<Void> callback);

    /**
     * decline a signature file.
     * @param file      the signature file.
     * @param reason    the decline reason.
     * @param callback  the callback.
     */
    void declineSignatureFile(@NonNull BinderFile file, String reason, Callback<Void> callback);


    /**
     * finalize a signature file.
     * @param file      the signature file.
     * @param callback  the callback.
     */
    void finalizeSignatureFile(@NonNull BinderFile file, Callback<Void> callback);

    /**
     * submit a signature file.
     * @param file      the signature file.
     * @param callback  the callback.
     */
    void submitSignatureFile(@NonNull BinderFile file, Callback<Void> callback);

    /**
     * reorder signee.
     * @param signList the sort list.
     * @param file     the signature file.
     * @param callback the callback.
     */
    void reorderSignees(@NonNull List<BinderSignee> signList, @NonNull BinderFile file, Callback<Void> callback);

    /**
     * fetch the current logged in user's owner capabilities in this binder.
     * @param callback the callback.
     */
    void fetchOwnerCap(Callback<Map<String, Object>> callback);

    /**
     * fetch the flow object.
     *
     * @param entity         the entity object.
     * @param callback       the callback.
     */
    void fetchFlow(@NonNull EntityBase entity, Callback<BinderFlow> callback);

    /**
     * fetch the bots in binder.
     * @param callback the callback.
     */
    void fetchBots(Callback<List<Bot>> callback);

    /**
     * fetch the read status for the specified feed.
     *
     * @param feed     the binder feed object.
     * @param callback the callback.
     */
    void fetchFeedStatus(@NonNull BinderFeed feed, Callback<List<ReadStatus>> callback);

    /**
     * Fetch the entity object.
     * @param type     the entity type.
     * @param sequence the original entity's sequence.
     * @param callback the callback.
     */
    void fetchEntityBySequence(String type, long sequence, Callback<EntityBase> callback);

    /**
     * Create a todo item in the chat stream.
     * @param title      this is the shown text in the chat stream.
     * @param text       this is the text in the flow view.
     * @param assigns    the flow assigned to list. email or user id.
     * @param callback   the callback.
     */
    void createTodo(String title, String text, List<String> assigns, Callback<BinderFlow> callback);

    /**
     * Delete a todo item
     */
    void deleteTodo(BinderFlow flow, Callback<Void> callback);

    /**
     * copy todo item to some target binder.
     *
     * @param targetBinder   the target binder.
     * @param callback       the callback.
     */
    void copyTodo(BinderFlow todo, UserBinder targetBinder, Callback<Void> callback);

    /**
     * decrypt file with password.
     *
     * @param file     the binder file
     * @param password the password.
     * @param callback the callback.
     */
    void decryptFile(BinderFile file, String password, Callback<Void> callback);

    /**
     * Check is the binder cohost delegate enable.
     *
     * @return
     */
    boolean isOwnerDelegateEnabled();

    /**
     * Enable the binder cohost delegate or not.
     *
     * @param enabled
     * @param callback
     */
    void setOwnerDelegateEnabled(boolean enabled, Callback<Void> callback);

    /**
     * The read status for a binder feed.
     */
    class ReadStatus {
        /**
         * Plain holder with public mutable fields that are set directly, with no checks.
         */
        public BinderMember member;
        public long timestamp;
        public boolean exacttime;
    }

    /**
     * The callback api to receive binder tag's changes.
     */
    interface OnBinderTagCallback {
        void onBinderTagsCreated(List<BinderTag> tags);

        void onBinderTagsUpdated(List<BinderTag> tags);

        /**
         * Deleted tags arrive as BinderTag objects, even though the parameter is named tagNames.
         */
        void onBinderTagsDeleted(List<BinderTag> tagNames);
    }

    /**
     * The callback api to receive room users' changes.
     */
    interface OnRoomUserCallback {
        void onRoomUsersCreated(List<SessionRoster> roomUsers);

        void onRoomUsersUpdated(List<SessionRoster> roomUsers);

        void onRoomUsersDeleted(List<SessionRoster> roomUsers);
    }

    /**
     * The callback api to receive binder transaction's changes.
     */
    interface OnTransactionCallback {
        void onBinderTransactionsCreated(List<BinderTransaction> transactions);

        void onBinderTransactionsUpdated(List<BinderTransaction> transactions);

        void onBinderTransactionsDeleted(List<BinderTransaction> delete);
    }

    /**
     * The callback api to receive binder members' changes.
     */
    interface OnBinderCallback {
        /**
         * Carries a success flag even though the method name implies success. Check the argument
         * rather than assuming it is true.
         */
        void onBinderLoadSuccess(boolean success);

        /**
         * Failure and error are separate callbacks with the same code and message arguments, so an
         * implementation must handle both.
         */
        void onBinderLoadFailed(int code, String message);

        void onBinderLoadError(int code, String message);

        /**
         * Being up to date is reported apart from load success and has its own failure callback
         * below.
         */
        void onBinderUpToDate();

        void onBinderUpToDateFailed(int code, String message);

        void onBinderMembersCreated(List<BinderMember> members);

        void onBinderMembersUpdated(List<BinderMember> members);

        void onBinderMembersDeleted(List<BinderMember> delete);

        void onBinderThumbnailUpdated();

        void onBinderUpdated();

        void onBinderDeleted();

        /**
         * Pairs with sendTypingIndication, which sends the typing time stamp for the current
         * member.
         */
        void onBinderMemberTyping(BinderMember member, long timestamp);

        /**
         * Delivered as a ReadStatus, so the entering member and a timestamp arrive together in one
         * object.
         */
        void onUserEnterBinder(ReadStatus memberStatus);
    }
}
