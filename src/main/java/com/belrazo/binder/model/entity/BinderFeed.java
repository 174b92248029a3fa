package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-backed values come from the inherited property getters and from mId, mObjectId and
 * mBinderSdk; the fields below are caches or offline storage, not an independent copy of the feed.
 */
public class BinderFeed extends EntityBase {

    private static final String TAG = "BinderFeed";
    /**
     * When true, the created time, updated time, type, board comment, flow comment, actor and
     * delegate getters return their fields without reading properties, and the matching setters
     * stop throwing.
     */
    private boolean offline;
    private long createdTime;
    private long updatedTime;
    private int type;
    /**
     * After an online getActor call this is never null; offline it holds whatever setActor stored
     * or the last online value.
     */
    private BinderMember actor;
    /**
     * Each getter rebuilds its handle only when the backing property names a different id, so
     * callers get the same object across calls while the id is unchanged.
     */
    private BinderComment todoComment;
    private BinderComment boardComment;
    private BinderComment pageComment;
    private BinderComment flowComment;
    private BinderPositionComment positionComment;
    private BinderResource resource;
    private BinderResource originalResource;
    private BinderFolder folder;
    private BinderFile file;
    /**
     * Reused by every getEmailAttachments call, which clears it first, so every list that method
     * has returned is this one object.
     */
    private List<BinderResource> emailAttachments;
    private BinderTodo todo;
    private BinderTodo activityTodo;
    private BinderFlow activityFlow;
    private BinderObject binderObject;
    private UserBinder userBoard;
    private UserBinder meet;
    /**
     * Read only by getTotalProgress; the default 0, like any value other than 10 or 30, yields
     * zero progress.
     */
    private int convertStatus = 0;
    /**
     * Affects the result only while convertStatus is 10.
     */
    private float fileUploadProgress;
    private SignatureFile signatureFile;
    private SignatureFile originalSignatureFile;
    private BinderSignee signee;
    private BinderMember ownerDelegate;
    private BinderTransaction transaction;
    private BinderPage firstPage;

    /**
     * Starts online, so the property-backed getters re-read on each call and the offline setters
     * throw.
     */
    public BinderFeed() {
        this(false);
    }

    public BinderFeed(boolean isOffline) {
        this.offline = isOffline;
    }

    /**
     * Sets the base entity's item id and object id; the feed starts online.
     */
    public static BinderFeed newInstance(String id, String objectId) {
        BinderFeed f = new BinderFeed();
        f.setId(id);
        f.setObjectId(objectId);
        return f;
    }

    /**
     * Linear scan by id that returns null for a null or empty list and skips null entries;
     * StringUtils.equals treats two nulls as equal, so a null id matches the first attachment
     * whose id is also null.
     */
    private BinderResource findEmailAttachment(String id) {
        if (this.emailAttachments == null || this.emailAttachments.isEmpty())
            return null;
        for(BinderResource res: emailAttachments) {
            if (res != null && StringUtils.equals(res.getId(), id)) {
                return res;
            }
        }
        return null;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Going offline keeps whatever the online getters last stored in the fields: if getType()
     * returned 260 before setIsOffline(true), it keeps returning 260 until setType changes it.
     * Going back online lets the next getter call overwrite the field from the properties.
     */
    public void setIsOffline(boolean isOffline) {
        if (this.offline == isOffline) {
            return;
        }
        this.offline = isOffline;
    }

    public long getTimestamp() {
        return super.getPropertyLongValue("timestamp");
    }

    /**
     * Online, each call re-reads created_time and stores it in the field; offline, it returns the
     * value from setCreatedTime, or the last online read if none was set.
     */
    public long getCreatedTime() {
        if (!offline) {
            this.createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    /**
     * Throws UnsupportedOperationException while online, where the getter would overwrite the
     * field from the property on its next call anyway.
     */
    public void setCreatedTime(long freshTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = freshTime;
    }

    /**
     * Same online re-read and offline cache rule as getCreatedTime, using updated_time.
     */
    public long getUpdatedTime() {
        if (!offline) {
            this.updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    /**
     * Same rule as getCreatedTime. isPageComment, getActor, getAttachedFiles and
     * isTransactionStatusUpdated all branch on this value, so offline they depend on setType.
     */
    public int getType() {
        if (!offline) {
            this.type = super.getPropertyIntValue("type");
        }
        return type;
    }

    public void setType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.type = type;
    }

    public String getBinderName() {
        return super.getProperty("board_name");
    }

    public boolean isServerFeed() {
        return super.getPropertyBoolValue("is_server_feed");
    }

    public boolean isTodoFeed() {
        return super.getPropertyBoolValue("is_todo_feed");
    }

    /**
     * True only for type 260.
     */
    public boolean isPageComment() {
        return getType() == 260;
    }

    public boolean isPositionCommentFeed() {
        return super.getPropertyBoolValue("is_position_comment");
    }

    public boolean isPositionCommentReplyFeed() {
        return super.getPropertyBoolValue("is_position_comment_reply");
    }

    /**
     * Online, keeps the handle while board_comment names the same id, builds a new one when the id
     * changes and clears it to null when the property is empty; offline, returns whatever
     * setBinderComment stored.
     */
    public BinderComment getBinderComment() {
        if (!offline) {
            String binderComment = super.getProperty("board_comment");
            if (!StringUtils.isEmpty(binderComment)) {
                if (boardComment == null || !StringUtils.equals(boardComment.getId(), binderComment)) {
                    boardComment = new BinderComment();
                    boardComment.setId(binderComment);
                    boardComment.setObjectId(mObjectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public void setBinderComment(BinderComment cmt) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = cmt;
    }

    /* The available files count in binder feed.
     */
    public int getFileCount() {
        // The long property is narrowed to int by a cast, which keeps only its low 32 bits.
        return (int) super.getPropertyLongValue("files_count");
    }

    public int getPageCount() {
        return super.getPropertyIntValue("pages_count");
    }

    /**
     * Unlike getBinderComment, this reads first_page whatever the offline flag. The handle is kept
     * while the id is unchanged and cleared to null when the property is empty.
     */
    public BinderPage getFirstPage() {
        String firstPage = super.getProperty("first_page");
        if (!StringUtils.isEmpty(firstPage)) {
            if (this.firstPage == null || !StringUtils.equals(this.firstPage.getId(), firstPage)) {
                this.firstPage = new BinderPage();
                this.firstPage.setId(firstPage);
                this.firstPage.setObjectId(mObjectId);
            }
        } else {
            this.firstPage = null;
        }
        return this.firstPage;
    }

    public BinderComment getPageComment() {
        String pageComment = super.getProperty("page_comment");
        if (!StringUtils.isEmpty(pageComment)) {
            if (this.pageComment == null || !StringUtils.equals(this.pageComment.getId(), pageComment)) {
                this.pageComment = new BinderComment();
                this.pageComment.setId(pageComment);
                this.pageComment.setObjectId(mObjectId);
            }
        } else {
            this.pageComment = null;
        }
        return this.pageComment;
    }

    /**
     * Backed by page_position_comment, separate from the page_comment handle kept by
     * getPageComment.
     */
    public BinderPositionComment getPositionComment() {
        String positionComment = super.getProperty("page_position_comment");
        if (!StringUtils.isEmpty(positionComment)) {
            if (this.positionComment == null || !StringUtils.equals(this.positionComment.getId(), positionComment)) {
                this.positionComment = new BinderPositionComment();
                this.positionComment.setId(positionComment);
                this.positionComment.setObjectId(mObjectId);
            }
        } else {
            this.positionComment = null;
        }
        return this.positionComment;
    }

    public BinderResource getResource() {
        String resource = super.getProperty("resource");
        if (!StringUtils.isEmpty(resource)) {
            if (this.resource == null || !StringUtils.equals(this.resource.getId(), resource)) {
                this.resource = new BinderResource();
                this.resource.setId(resource);
                this.resource.setObjectId(mObjectId);
            }
        } else {
            this.resource = null;
        }
        return this.resource;
    }

    /**
     * Null when the resource property is empty.
     */
    public String getResourceName() {
        BinderResource res = getResource();
        return res != null ? res.getName() : null;
    }

    /**
     * Kept apart from the resource handle, so the current and original resources can differ on one
     * feed.
     */
    public BinderResource getOriginalResource() {
        String resource = super.getProperty("original_resource");
        if (!StringUtils.isEmpty(resource)) {
            if (this.originalResource == null || !StringUtils.equals(this.originalResource.getId(),
                    resource)) {
                this.originalResource = new BinderResource();
                this.originalResource.setId(resource);
                this.originalResource.setObjectId(mObjectId);
            }
        } else {
            this.originalResource = null;
        }
        return this.originalResource;
    }

    public int getPageCommentCount() {
        return (int) super.getPropertyLongValue("page_comments_count");
    }

    /**
     * Prefers the name of the file handle and reads the file_name property only when the file
     * property is empty. Both getFile calls return the same cached handle while the id is
     * unchanged. getFeedFileName always returns the raw property.
     */
    public String getFileName() {
        if (getFile() != null) {
            return getFile().getName();
        }
        return super.getProperty("file_name");
    }

    public String getFeedFileName() {
        return super.getProperty("file_name");
    }

    public String getFeedSignatureFileName() {
        return super.getProperty("signature_name");
    }

    public boolean isEmailFeed() {
        return super.getPropertyBoolValue("is_email_feed");
    }

    public String getEmailSubject() {
        return super.getProperty("email_subject");
    }

    public String getSenderEmail() {
        return super.getProperty("sender_email");
    }

    public String getSenderName() {
        return null;
    }

    public int getEmailAttachmentCount() {
        return (int) super.getPropertyLongValue("email_attachment_files_count");
    }

    /**
     * Clears the shared list, then sends a RETRIEVE_LIST request for email_attachment_files keyed
     * by this feed's item and object ids. The listener appends one handle per returned id and
     * skips ids already added, so repeated ids in a response give one entry. A non-success
     * response or a missing key leaves the list empty. The list returned is the one the listener
     * fills.
     */
    public List<BinderResource> getEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }
        // Because the list is cleared here, findEmailAttachment removes repeats only within the
        // current response, and any list a caller kept from an earlier call is emptied too.
        emailAttachments.clear();
        // A fresh random UUID gives each request its own id.
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "email_attachment_files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String extra) {
                // Non-success responses are ignored, so the list stays as it was cleared.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();

                    List<JsonResponseData> attachments = data.datasWithKey("email_attachment_files");
                    if (attachments == null) {
                        return;
                    }
                    for (JsonResponseData res : attachments) {
                        String id = res.stringValueWithKey("id");
                        BinderResource resource = findEmailAttachment(id);
                        if (resource == null) {
                            resource = new BinderResource();
                            resource.setObjectId(mObjectId);
                            resource.setId(id);
                            emailAttachments.add(resource);
                        }
                    }
                }
            }
        });
        return emailAttachments;
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public long getFavoriteTimestamp() {
        return super.getPropertyLongValue("favorite_timestamp");
    }

    public boolean isMeetFeed() {
        return super.getPropertyBoolValue("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getPropertyBoolValue("is_meet_deleted");
    }

    public String getMeetTopic() {
        return super.getProperty("meet_topic");
    }

    public String getMeetId() {
        return super.getProperty("meet_board_id");
    }

    public String getMeetKey() {
        return super.getProperty("meet_key");
    }

    public int getMeetStatus() {
        return super.getPropertyIntValue("meet_status");
    }

    public int getLastMeetStatus() {
        return super.getPropertyIntValue("meet_last_status");
    }

    public long getMeetScheduledStartTime() {
        return super.getPropertyLongValue("meet_schedule_start_time");
    }

    public long getMeetScheduledEndTime() {
        return super.getPropertyLongValue("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getPropertyLongValue("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getPropertyLongValue("meet_ended_time");
    }

    /**
     * For type 1200 whose signature file has sign status 30, returns that file's creator and skips
     * the actor property. Otherwise, online, the handle is kept while the actor id is unchanged,
     * and an empty actor property yields a new BinderMember with no id, so online the result is
     * never null. Offline, returns what setActor stored.
     */
    public BinderMember getActor() {
        if (getType() == 1200) {
            SignatureFile signatureFile = getSignatureFile();
            if (signatureFile != null && signatureFile.getSignStatus() == 30) {
                return signatureFile.getCreator();
            }
        }
        String actorStr = null;
        if (!offline) {
            actorStr = super.getProperty("actor");
            if (!StringUtils.isEmpty(actorStr)) {
                if (actor == null || !StringUtils.equals(actor.getId(), actorStr)) {
                    actor = new BinderMember();
                    actor.setId(actorStr);
                    actor.setObjectId(mObjectId);
                }
            } else {
                // A new empty member is made on every call with no actor, so callers get a
                // different object each time.
                actor = new BinderMember();
            }
        }
        // Reached only offline with no actor set, because every online path assigns a member; the
        // logged id is then null because the property was not read.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", actorStr);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    public void setActor(BinderMember actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    /**
     * Builds a new list on each call and sends a RETRIEVE_LIST request for effected_users. The
     * listener appends one member handle per returned id, without removing repeats. On a
     * non-success response or a missing key the list stays empty; it is never null.
     */
    public List<BinderMember> getEffectedUsers() {
        final List<BinderMember> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("property", "effected_users");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String extra) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    List<JsonResponseData> effectedUsers = data.datasWithKey("effected_users");
                    if(effectedUsers != null) {
                        for (JsonResponseData res : effectedUsers) {
                            String id = res.stringValueWithKey("id");
                            BinderMember user = new BinderMember();
                            user.setId(id);
                            user.setObjectId(mObjectId);
                            users.add(user);
                        }
                    }
                }
            }
        });
        return users;
    }

    /**
     * Returns the first effected user, or null for an empty list; every call sends a new request
     * through getEffectedUsers.
     */
    public BinderMember getEffectedUser() {
        List<BinderMember> effectedUsers = getEffectedUsers();
        return effectedUsers == null || effectedUsers.isEmpty() ? null : effectedUsers.get(0);
    }

    public BinderComment getTodoComment() {
        String todoCmt = super.getProperty("todo_comment");
        if (!StringUtils.isEmpty(todoCmt)) {
            if (todoComment == null || !StringUtils.equals(todoComment.getId(), todoCmt)) {
                todoComment = new BinderComment();
                todoComment.setId(todoCmt);
                todoComment.setObjectId(mObjectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    /**
     * Prefers the folder handle's name and reads folder_name only when the folder property is
     * empty.
     */
    public String getFolderName() {
        BinderFolder folder = getFolder();
        return folder != null ? folder.getName() : super.getProperty("folder_name");
    }

    /*
     * The page pinned feed will contain "content type" to indicate the feed content.
     */
    public int getPinnedFeedContentType() {
        return super.getPropertyIntValue("pinned_content_type");
    }

    /**
     * Built from the files string-array property without any request. Each call returns new
     * handles, and a missing property gives an empty list rather than null.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();
        ArrayList<String> ids = super.getPropertyStringArrayValue("files");
        if (ids != null) {
            for (String id : ids) {
                BinderFile page = new BinderFile();
                page.setId(id);
                page.setObjectId(mObjectId);
                files.add(page);
            }
        }
        return files;
    }

    /**
     * Same request and listener pattern as getEffectedUsers, reading the pages key; the list is
     * never null and stays empty on failure.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "pages");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String extra) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();

                    List<JsonResponseData> comments = data.datasWithKey("pages");
                    if (comments == null) {
                        return;
                    }
                    for (JsonResponseData comment : comments) {
                        String id = comment.stringValueWithKey("id");
                        BinderPage page = new BinderPage();
                        page.setId(id);
                        page.setObjectId(mObjectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    public BinderTodo getTodo() {
        String todo1 = super.getProperty("todo");
        if (!StringUtils.isEmpty(todo1)) {
            if (todo == null || !StringUtils.equals(todo.getId(), todo1)) {
                todo = new BinderTodo();
                todo.setId(todo1);
                todo.setObjectId(mObjectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public BinderTodo getActivityTodo() {
        String todo1 = super.getProperty("activity_todo");
        if (!StringUtils.isEmpty(todo1)) {
            if (activityTodo == null || !StringUtils.equals(activityTodo.getId(), todo1)) {
                activityTodo = new BinderTodo();
                activityTodo.setId(todo1);
                activityTodo.setObjectId(mObjectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public BinderFolder getFolder() {
        String folder1 = super.getProperty("folder");
        if (!StringUtils.isEmpty(folder1)) {
            if (folder == null || !StringUtils.equals(folder.getId(), folder1)) {
                folder = new BinderFolder();
                folder.setId(folder1);
                folder.setObjectId(mObjectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    public BinderFile getFile() {
        String file1 = super.getProperty("file");
        if (!StringUtils.isEmpty(file1)) {
            if (file == null || !StringUtils.equals(file.getId(), file1)) {
                file = new BinderFile();
                file.setId(file1);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Also read by getActor for type 1200, whether online or offline.
     */
    public SignatureFile getSignatureFile() {
        String signatureFileProperty = super.getProperty("feed_signature_file");
        if (!StringUtils.isEmpty(signatureFileProperty)) {
            if (signatureFile == null || !StringUtils.equals(signatureFile.getId(), signatureFileProperty)) {
                signatureFile = new SignatureFile();
                signatureFile.setId(signatureFileProperty);
                signatureFile.setObjectId(mObjectId);
            }
        } else {
            signatureFile = null;
        }
        return signatureFile;
    }

    /**
     * Kept apart from the current signature file handle, like the original resource.
     */
    public SignatureFile getOriginalSignatureFile() {
        String signature = super.getProperty("feed_original_signature_file");
        if (!StringUtils.isEmpty(signature)) {
            if (originalSignatureFile == null || !StringUtils.equals(originalSignatureFile.getId(), signature)) {
                originalSignatureFile = new SignatureFile();
                originalSignatureFile.setId(signature);
                originalSignatureFile.setObjectId(mObjectId);
            }
        } else {
            originalSignatureFile = null;
        }
        return originalSignatureFile;
    }

    public BinderSignee getSignee() {
        String signeeStr = super.getProperty("feed_signature_signee");
        if (!StringUtils.isEmpty(signeeStr)) {
            if (signee == null || !StringUtils.equals(signee.getId(), signeeStr)) {
                signee = new BinderSignee();
                signee.setId(signeeStr);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    /**
     * Unlike the other handles, the meet's object id is the SDK's current user id, not this feed's
     * object id.
     */
    public UserBinder getMeet() {
        String meet1 = super.getProperty("meet");
        if (!StringUtils.isEmpty(meet1)) {
            if (meet == null || !StringUtils.equals(meet.getId(), meet1)) {
                meet = new UserBinder();
                meet.setId(meet1);
                meet.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    /**
     * False when getActor returns null, which happens only offline; online even an empty actor
     * member is asked isMyself.
     */
    public boolean isSentFromMyself() {
        UserObject aActor = getActor();
        if (aActor != null) {
            return aActor.isMyself();
        }
        return false;
    }

    public boolean isPinned() {
        return false;
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    /**
     * Keyed by this feed's object id, not by a property: the same BinderObject is kept while the
     * object id matches, and an empty object id yields a new BinderObject with no object id on
     * every call.
     */
    public BinderObject getBinderObject() {
        String objectId = getObjectId();
        if (!StringUtils.isEmpty(objectId)) {
            if (binderObject == null || !StringUtils.equals(objectId, binderObject.getObjectId())) {
                binderObject = new BinderObject();
                binderObject.setObjectId(objectId);
            }
        } else {
            binderObject = new BinderObject();
        }

        return binderObject;
    }

    /**
     * Returns a new empty InnerBinder when the userboard property is empty. Otherwise it builds a
     * UserBinder under the current user's id and returns that binder's inner binder.
     */
    public InnerBinder getInnerBinder() {
        InnerBinder board = new InnerBinder();
        String innerBoard = super.getProperty("userboard");
        if (!StringUtils.isEmpty(innerBoard)) {
            if (userBoard == null || !StringUtils.equals(innerBoard, userBoard.getId())) {
                UserBinder userBinder = new UserBinder();
                userBinder.setObjectId(mBinderSdk.getUserId());
                userBinder.setId(innerBoard);
                board = userBinder.getInnerBinder();
            }
        }
        return board;
    }

    /**
     * Null only when getActor returns null.
     */
    public String getActorId() {
        BinderMember a = getActor();
        return a != null ? a.getId() : null;
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setFileUploadProgress(float progress) {
        this.fileUploadProgress = progress;
    }

    /**
     * Maps convertStatus to a percent. Status 30 gives 100. Status 10 scales fileUploadProgress,
     * so 0.42 becomes 42.0. Any other status gives 0, whatever the upload progress.
     */
    public float getTotalProgress() {
        float progress;
        switch (convertStatus) {
            case 30:
                progress = 100.0f;
                break;
            case 10:
                // Upload in progress: scale the file upload fraction to percent.
                progress = fileUploadProgress * 100;
                break;
            default:
                progress = 0.0f;
                break;
        }
        return progress;
    }

    /**
     * Narrowed from a long property by an int cast, as with the counts above.
     */
    public int getCallStatus() {
        return (int) super.getPropertyLongValue("call_log_status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("call_log_start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("call_log_end_time");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    /**
     * Same rules as the actor lookup in getActor without the signature-file branch: online, an
     * empty owner_delegate gives a new empty member, so the result is never null; offline, the
     * field is returned as is and a null one is logged.
     */
    public BinderMember getDelegate() {
        String delegateStr = null;
        if (!offline) {
            delegateStr = super.getProperty("owner_delegate");
            if (!StringUtils.isEmpty(delegateStr)) {
                if (ownerDelegate == null || !StringUtils.equals(ownerDelegate.getId(), delegateStr)) {
                    ownerDelegate = new BinderMember();
                    ownerDelegate.setId(delegateStr);
                    ownerDelegate.setObjectId(mObjectId);
                }
            } else {
                ownerDelegate = new BinderMember();
            }
        }
        if (ownerDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", delegateStr);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }
        return ownerDelegate;
    }

    public long getViewTokenSequence() {
        return super.getPropertyLongValue("view_token_sequence");
    }

    public String getBoardViewTokens() {
        return super.getProperty("view_tokens_token");
    }

    public long getSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    public String getCurrentUserId() {
        return super.getProperty("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getProperty("current_user_token");
    }

    /**
     * Not cached: a non-empty view_token_actor_file_as gives a new member on each call, and an
     * empty one gives null.
     */
    public BinderMember getBotUser() {
        BinderMember botMember = null;
        String id = super.getProperty("view_token_actor_file_as");
        if (!StringUtils.isEmpty(id)) {
            botMember = new BinderMember();
            botMember.setId(id);
            botMember.setObjectId(mObjectId);
        }
        return botMember;
    }

    /**
     * Not cached: a new flow handle on each call, or null when the flow property is empty.
     */
    public BinderFlow getFlow() {
        BinderFlow flow = null;
        String f = super.getProperty("flow");
        if (!StringUtils.isEmpty(f)) {
            flow = new BinderFlow();
            flow.setId(f);
            flow.setObjectId(mObjectId);
        }
        return flow;
    }

    public boolean isFlowReply() {
        return super.getPropertyBoolValue("is_flow_reply");
    }

    /**
     * Offline, returns the field without reading flow_comment. There is no setter, so offline it
     * holds only what an earlier online call cached, or null.
     */
    public BinderComment getFlowComment() {
        if (!offline) {
            String fComment = super.getProperty("flow_comment");
            if (!StringUtils.isEmpty(fComment)) {
                if (flowComment == null || !StringUtils.equals(flowComment.getId(), fComment)) {
                    flowComment = new BinderComment();
                    flowComment.setId(fComment);
                    flowComment.setObjectId(mObjectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public List<EntityBase> getAttachedFiles() {
        int feedType = getType();
        FlowReference flowReference = null;
        BinderReference todoReference = null;

        if (feedType == 606) {
            todoReference = getTodoReference();
            if (todoReference != null) {
                return todoReference.getFiles();
            }
        } else {
            flowReference = getFlowReference();
            if (flowReference != null) {
                return flowReference.getFiles();
            }
        }

        List<EntityBase> files = null;
        return files;
    }

    /**
     * Not cached: a new handle on each call, or null when flow_reference is empty.
     */
    public FlowReference getFlowReference() {
        FlowReference flowReference = null;
        String fReference = super.getProperty("flow_reference");
        if (!StringUtils.isEmpty(fReference)) {
            flowReference = new FlowReference();
            flowReference.setId(fReference);
            flowReference.setObjectId(mObjectId);
        }
        return flowReference;
    }

    public BinderReference getTodoReference() {
        BinderReference todoReference = null;
        String tReference = super.getProperty("todo_reference");
        if (!StringUtils.isEmpty(tReference)) {
            todoReference = new BinderReference();
            todoReference.setId(tReference);
            todoReference.setObjectId(mObjectId);
        }
        return todoReference;
    }

    public boolean isSelfSigned() {
        return super.getPropertyBoolValue("feed_is_self_sign");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getPropertyBoolValue("todo_attachment_is_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getPropertyBoolValue("flow_attachment_is_deleted");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("flow_due_date");
    }

    public long getTodoDueDate() {
        return super.getPropertyLongValue("todo_due_date");
    }

    public String getMeetRRule() {
        return super.getProperty("meet_rrule");
    }

    public BinderFlow getActivityFlow() {
        String flow1 = super.getProperty("feed_activity_flow");
        if (!StringUtils.isEmpty(flow1)) {
            if (activityFlow == null || !StringUtils.equals(activityFlow.getId(), flow1)) {
                activityFlow = new BinderFlow();
                activityFlow.setId(flow1);
                activityFlow.setObjectId(mObjectId);
            }
        } else {
            activityFlow = null;
        }
        return activityFlow;
    }

    /**
     * Handle cached by transaction id and cleared when the property is empty.
     */
    public BinderTransaction getTransaction() {
        String stid = super.getProperty("transaction");
        if (!StringUtils.isEmpty(stid)) {
            if (transaction == null || !StringUtils.equals(transaction.getId(), stid)) {
                transaction = new BinderTransaction();
                transaction.setId(stid);
                transaction.setObjectId(mObjectId);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    /**
     * Returns null, not an empty list, when transaction_steps is missing or has no ids, because
     * the list is created only when the first id is seen.
     */
    public List<BinderTransaction.Step> getSteps() {
        List<BinderTransaction.Step> steps = null;
        ArrayList<String> ids = super.getPropertyStringArrayValue("transaction_steps");
        if (ids != null) {
            for (String id : ids) {
                BinderTransaction.Step step = new BinderTransaction.Step();
                step.setId(id);
                step.setObjectId(mObjectId);
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }
        return steps;
    }

    public String getTransactionTitle() {
        return super.getProperty("title");
    }

    /**
     * Never returns null: an empty property, or text that does not parse as JSON, yields a new
     * empty JSONObject, and the parse error is printed to standard error.
     */
    public JSONObject getTransactionDisplayStatus() {
        String displayStatusString = super.getProperty("display_status");
        try {
            if (!StringUtils.isEmpty(displayStatusString)) {
                return new JSONObject(displayStatusString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Same null-when-empty rule as getSteps, using transaction_step_logs.
     */
    public List<BinderTransaction.ActionLog> getStepLogs() {
        List<BinderTransaction.ActionLog> stepLogs = null;
        ArrayList<String> ids = super.getPropertyStringArrayValue("transaction_step_logs");
        if (ids != null) {
            for (String id : ids) {
                BinderTransaction.ActionLog stepLog = new BinderTransaction.ActionLog();
                stepLog.setId(id);
                stepLog.setObjectId(mObjectId);
                if (stepLogs == null) {
                    stepLogs = new ArrayList<>();
                }
                stepLogs.add(stepLog);
            }
        }
        return stepLogs;
    }

    public String getMeetRecordUrl() {
        return super.getProperty("session_recording_url");
    }

    public String getMeetRecordName() {
        return super.getProperty("session_recording_name");
    }

    public long getMeetRecordSequence() {
        return super.getPropertyLongValue("session_recording_sequence");
    }

    /**
     * True only when the feed type is 1222 and transaction_status is 10.
     */
    public boolean isTransactionStatusUpdated() {
        if (getType() == 1222 &&
                getTransactionStatus() == 10) {
            return true;
        }
        return false;
    }

    /**
     * Also requires a display status with no keys, which holds when display_status is empty or
     * unparsable, since getTransactionDisplayStatus then returns an empty object.
     */
    public boolean isOnlyTransactionStatusUpdated() {
        if (isTransactionStatusUpdated() && getTransactionDisplayStatus().length() == 0) {
            return true;
        }
        return false;
    }

    public int getTransactionStatus() {
        return super.getPropertyIntValue("transaction_status");
    }
}
