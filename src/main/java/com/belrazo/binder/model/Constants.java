package com.belrazo.binder.model;

/**
 * Every field here, including those in the nested interfaces, is implicitly public, static and
 * final, and each int or String with a literal initializer is a compile-time constant. The
 * compiler copies such values into the classes that use them, so changing a number or a string
 * means recompiling every user, or that user keeps the old value. The same simple names recur with
 * different values in different nested interfaces (TEAM is 10 in UserGroupType, 1 in MemberType
 * and 20 in UserCategoryType; NONE is 0, -1 or "-1"), so always qualify them with the interface
 * name.
 */
public interface Constants {
    String TAG_GEOTAGGING = "Geotagging";

    String BELRAZO_BINDER_EMAIL_DOMAIN = "binder-mail.example";
    String EMPTY_STRING = "";
    /**
     * Java's standard charset lookup accepts "UTF8" as an alias of UTF-8. A plain string
     * comparison against the canonical name "UTF-8", such as StandardCharsets.UTF_8.name(), does
     * not match it.
     */
    String UTF8 = "UTF8";

    String TAG_API_CALL_FLAG = "API_MXCallFlag"; // Integer to mark each of the API call

    interface BinderAccessType {
        final static public int BOARD_NO_ACCESS = 0;
        /**
         * Access levels rise from NO_ACCESS at 0 to OWNER at 300. UPLOAD_ONLY is 90, below READ,
         * so a test such as level >= BOARD_READ leaves upload-only users out, while level >
         * BOARD_NO_ACCESS lets them in.
         */
        final static public int BOARD_UPLOAD_ONLY = 90;
        final static public int BOARD_READ = 100;// board is read-only for user
        final static public int BOARD_READ_WRITE = 200;// board is read-write for user
        final static public int BOARD_OWNER = 300;// board is owner for user
    }

    interface BinderPageType {
        final static public int PAGE_TYPE_WHITEBOARD = 0;// whiteboard
        final static public int PAGE_TYPE_NOT_SUPPORTED = 1;// Not supported type
        final static public int PAGE_TYPE_IMAGE = 10;// image
        final static public int PAGE_TYPE_WEB = 20;// Web
        final static public int PAGE_TYPE_VIDEO = 30;// Video
        final static public int PAGE_TYPE_AUDIO = 40;// Audio
        final static public int PAGE_TYPE_PDF = 50;// pdf
        final static public int PAGE_TYPE_URL = 60;
        final static public int PAGE_TYPE_NOTE = 70;
        final static public int PAGE_TYPE_DESKTOPSHARE = 80;// desktop share
        final static public int PAGE_TYPE_GEO = 90;// geo map page
        /**
         * 999 lies above every concrete type, which all fall between 0 and 90. NOT_SUPPORTED at 1
         * is the only code off the step of ten.
         */
        final static public int PAGE_TYPE_ANY = 999;// any kind
    }

    interface BinderFeedStatus {
        final static public int FEED_STATUS_INVALID = 0;// Indicates page stauts is invalid
        final static public int FEED_STATUS_PENDING = 10;// Indicates page is pending for approval.
        final static public int FEED_STATUS_APPROVED = 20;// Indicates page is apporved.
        final static public int FEED_STATUS_DENIED = 30;// Indicates page is denied.
    }

    interface BinderPageElementType {
        final static public int PAGE_ELEMENT_TYPE_UNDEFINED = 0;
        final static public int PAGE_ELEMENT_TYPE_ARROW = 10;
        final static public int PAGE_ELEMENT_TYPE_DOUBLE_ARROW = 20;
        final static public int PAGE_ELEMENT_TYPE_SIGNATURE = 30;
        final static public int PAGE_ELEMENT_TYPE_AUDIO_TAG = 40;
        final static public int PAGE_ELEMENT_TYPE_TEXT_TAG = 50;
        final static public int PAGE_ELEMENT_TYPE_SIGN_SIGNATURE = 60;  //e sign signature
        final static public int PAGE_ELEMENT_TYPE_SIGN_INITIALS = 70;  //e sign initials
        final static public int PAGE_ELEMENT_TYPE_SIGN_DATE = 80;  //e sign date
        final static public int PAGE_ELEMENT_TYPE_SIGN_TEXT = 90;  //e sign text
        final static public int PAGE_ELEMENT_TYPE_SIGN_CHECKBOX = 100;  //e sign checkbox
    }

    /**
     * Declaration order fixes ordinal() and compareTo(). Inserting or reordering constants changes
     * both for any code that stores ordinals or compares states.
     */
    public enum BinderState {
        NONE,  // indicates board is not usable
        READY,  // indicates board is usable
        UPTODATE,  // indicates board is uptodate
        MEET_UPTODATE // indicates next meetting list is uptodate
    }

    /**
     * Each OS family has its own range: Windows 0 to 40, Mac 100 to 150, cloud 300. The generic
     * WINDOWS code is the top of its range while the generic MAC code is the bottom, so value >=
     * OS_TYPE_MAC groups the generic Mac code with the versioned ones. XP is 0, the int default.
     */
    interface UserOSType {
        final static public int OS_TYPE_WINDOWS_XP = 0;
        final static public int OS_TYPE_WINDOWS_VISTA = 10;
        final static public int OS_TYPE_WINDOWS_7 = 20;
        final static public int OS_TYPE_WINDOWS_8 = 30;

        final static public int OS_TYPE_WINDOWS = 40;

        final static public int OS_TYPE_MAC = 100;
        final static public int OS_TYPE_MAC_10_6 = 110;
        final static public int OS_TYPE_MAC_10_7 = 120;
        final static public int OS_TYPE_MAC_10_8 = 130;
        final static public int OS_TYPE_MAC_10_9 = 140;
        final static public int OS_TYPE_MAC_10_10 = 150;

        final static public int OS_TYPE_CLOUD = 300;
    }

    interface UserOrgType {
        public final static String SINGLE = "belrazo-business-single";
        public final static String FREE = "belrazo-business-free";
        public final static String MONTHLY = "belrazo-business-pro-monthly";
        public final static String ANNUAL = "belrazo-business-pro-annual";
    }

    interface UserContactStatus {
        final static public int CONTACT_NORMAL = 0;

        final static public int CONTACT_PENDING = 100;
        final static public int CONTACT_INVITED = 200;
        final static public int CONTACT_REGISTERED = 300;
        final static public int CONTACT_UNREGISTERED = 400;
        final static public int CONTACT_UNKNOWN = 500;
    }

    interface UserGroupType {
        public final static int ORG = 0;
        public final static int TEAM = 10;
    }

    interface MemberType {
        public final static int CONTACT = 0;
        public final static int TEAM = 1;
        public final static int ORG = 2;
        public final static int ORG_MEMBER = 3;
        public final static int TEAM_MEMBER = 4;
        public final static int BINDER_MEMBER = 5;
    }

    interface UserType {
        public final static int USER_TYPE_BOT = 100;
    }

    interface ConnectionStatus {
        public final static int NONE = 0;
        public final static int CONNECTED = 1;
        public final static int DISCONNECTED = 2;
        public final static int CONNECTING = 3;
    }

    interface FileSortOrdering {
        /**
         * ASC is 0, so an unset ordering int reads as ascending.
         */
        public static final int ASC = 0;
        public static final int DESC = 1;
    }

    interface FileSortType {
        /**
         * 0 is taken by NAME, so an int left at its Java default of 0 means sort by name, not
         * NONE. Only an explicit -1 means no sort key.
         */
        public static final int NONE = -1;
        public static final int NAME = 0;
        public static final int DATE = 1;
        public static final int TYPE = 2;
        public static final int AUTHOR = 3;
    }

    interface TransactionDisplayStatus {
        /**
         * Lowercase string tokens, so compare them with equals() and keep the case as written.
         */
        public static final String SUCCESS = "success";
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String DANGER = "danger";
        public static final String EXPIRED = "expired";
    }

    interface TransactionAssigneeStatus {
        public static final int ASSIGNEE_STATUS_QUEUED = 0;
        public static final int ASSIGNEE_STATUS_DONE = 10;
        public static final int ASSIGNEE_STATUS_ABORTED = 20;
    }

    interface BoardFolderType {
        public static final int FOLDER_TYPE_NONE = 0;
        public static final int FOLDER_TYPE_EMAIL = 10;
    }

    interface PushNotificationLevel {
        /**
         * ALL is 0, so an unset level means every notification. The larger values RELATED and
         * NOTHING narrow it.
         */
        public static final int PUSH_NOTIFICATION_LEVEL_ALL = 0;
        public static final int PUSH_NOTIFICATION_LEVEL_RELATED = 10;
        public static final int PUSH_NOTIFICATION_LEVEL_NOTHING = 20;
    }

    interface WebAppRequestStatus {
        public static final int SUCCESS = 0;// success
        public static final int ERROR = 10;// error
        public static final int VIEWTOKENNULL = 20;
    }

    interface TransactionStepStatus {
        public static final int STEP_STATUS_INITIAL = 0; // The transaction step is not activated.
        public static final int STEP_STATUS_PENDING = 10; // The transaction step is activated.
        public static final int STEP_STATUS_COMPLETED = 20; // The transaction step is completed.
        public static final int STEP_STATUS_CANCELED = 30; // The transaction step is cancelled due to some error occurred
    }

    interface TransactionStatus {
        public static final int TRANSACTION_STATUS_NONE = 0;
        public static final int TRANSACTION_STATUS_ACTIVE = 10; // The transaction is still receiving some updates.
        public static final int TRANSACTION_STATUS_INACTIVE = 20; // The transaction is deleted/cancelled.
        public static final int TRANSACTION_STATUS_COMPLETED = 30; // The transaction is completed.
        public static final int TRANSACTION_STATUS_CANCELED = 40; // The transaction is invalidated due to some error occurred.
        public static final int TRANSACTION_STATUS_EXPIRED = 50; // The transaction is expired.
    }

    interface InvitationTokenType {
        public static final String BOARD_INVITATION_TOKEN = "board";
        public static final String GROUP_INVITATION_TOKEN = "group";
        public static final String CONTACT_INVITATION_TOKEN = "contact";
        public static final String PUBLIC_VIEW_TOKEN_BOARD = "view";
    }

    /**
     * Here 0 means a full member, unlike most groups in this file where 0 is an invalid or empty
     * state. An int left at its default therefore reads as membership.
     */
    interface BinderMemberStatus {
        /*
         * Indicate that the corresponding user is a member of the binder;
         */
        public final static int BOARD_MEMBER = 0;
        /*
         * Indicate that the corresponding user is being added to the binder;
         */
        public final static int BOARD_INVITED = 10;
        /*
         * Indicate that the user requested to join into the binder;
         */
        public final static int BOARD_MEMBER_REQUESTED = 20;
        /*
         * Indicate that the corresponding user is just being accessing the binder;
         */
        public final static int BOARD_VISITED = 30;
    }

    /**
     * Steps by 1 from 0 to 6. The image upload uses 2 and 3 and the file upload uses 4 and 5, and
     * only the file path has a failure code, 6.
     */
    interface BinderFeedPageCreateType {
        public final static int FEED_PAGES_CREATE_INVALID = 0;// Indicates feed is empty
        public final static int FEED_PAGES_CREATE_ADD_PAGE = 1;// Indicates that page is added but the content is not added yet.
        public final static int FEED_PAGES_CREATE_IMAGE_TRANSFERING = 2;// Indicates page is added and content is image, now is being transfered from local to server.
        public final static int FEED_PAGES_CREATE_IMAGE_TRANSFERRED = 3;// Indicates content is transfered to server
        public final static int FEED_PAGES_CREATE_FILE_TRANSFERING = 4;// Indicates page is added and content is file(PDF/DOC/TXT/XLS,etc.), now is being transfered from local to server.
        public final static int FEED_PAGES_CREATE_FILE_TRANSFERRED = 5;// Indicates content is transfered to server, waiting for page to be converted to pdf
        public final static int FEED_PAGES_CREATE_FILE_CONVERT_FAILED = 6;// Indicates that content is transfered and page is converted into pdf failed
    }

    interface BinderFeedType {
        final static public int FEED_INVALID = 0;//Indicates Invlidate
        final static public int FEED_BOARD_CREATE = 100;//Indicates board is created.
        final static public int FEED_BOARD_NAME_CHANGE = 101;//Indicates board name is changed.
        final static public int FEED_BOARD_COMMENT = 102;//Indicates board comment is changed
        final static public int FEED_BOARD_VOICE_COMMENT = 103;//Indicates a voice comment is added to the binder;
        final static public int FEED_BOARD_COMMENT_DELETE = 104;//During comment delete, this feed will be posted to binder
        final static public int FEED_PAGES_CREATE = 200;//Indicates page is created.
        final static public int FEED_PAGES_CREATE_WITH_ANNOTATION = 201;//Indicates page is created with annotations.
        final static public int FEED_PAGES_ANNOTATION = 230;
        final static public int FEED_PAGES_UPDATE = 240;//Indicates page is updated.
        final static public int FEED_PAGES_DELETE = 250;//Indicates page is deleted.
        final static public int FEED_PAGES_COMMENT = 260;//Indicates page comment is changed
        final static public int FEED_PAGES_COMMENT_DELETE = 262;//When a page comment is deleted, this feed will be posted to the binder;
        final static public int FEED_PAGES_RENAME = 270;// Page is renamed
        final static public int FEED_PAGES_RECYCLE = 271;// Page is recycled
        final static public int FEED_PAGES_MOVE = 272;// Pages are moved
        final static public int FEED_EMAIL_RECEIVE = 300;//Indicates a email is received.
        final static public int FEED_RELATIONSHIP_JOIN = 500;//Indicates a user join a binder.
        final static public int FEED_RELATIONSHIP_LEAVE = 501;//Indicates a user leave a binder.
        final static public int FEED_RELATIONSHIP_INVITE = 502;//Indicates a user was invited to join a binder.
        final static public int FEED_RELATIONSHIP_DECLINE = 503;//Indicates a user declined to join a binder.
        final static public int FEED_RELATIONSHIP_CANCEL = 504;//Indicates a user canceled his request to join.
        final static public int FEED_RELATIONSHIP_REMOVE = 505;//Indicates a user was removed from binder.
        final static public int FEED_RELATIONSHIP_CHANGE_ROLE = 506;//Indicates a user's role in a binder was changed.
        final static public int FEED_TODO_CREATE = 600;//Indicates a Todo is created.
        final static public int FEED_TODO_CREATE_WITH_RESOURCE = 601;//Indicates a Todo is created with binder resource.
        final static public int FEED_TODO_UPDATE = 602;//Indicates a Todo is updated.
        final static public int FEED_TODO_DELETE = 603;//Indicates a Todo is removed from binder.
        final static public int FEED_TODO_ASSIGN = 604;//Indicates a Todo assigned to some one.
        final static public int FEED_TODO_COMMENT = 605;//Indicates a comment of a Todo is posted.
        final static public int FEED_TODO_ATTACHMENT = 606;//Indicates a attachemnt is added to a Todo.
        final static public int FEED_TODO_DUE_DATE = 607;//Indicates due date of Todo is set.
        final static public int FEED_TODO_COMPLETE = 608;//Indicates a Todo is completed.
        final static public int FEED_TODO_REOPEN = 609;//Indicates a Todo is reopend.
        final static public int FEED_TODO_DUE_DATE_ARRIVE = 610;//Indicatings due date arrive.
        final static public int FEED_FLOW_DUE_DATE = 622;//Indicating due date is set for the flow;
        final static public int FEED_FLOW_DUE_DATE_ARRIVE = 623;//Indicating due date has arrived for the flow
        /**
         * Declared among the 62x flow codes, but its value sits next to FEED_FLOW_RENAME at 780,
         * so declaration order in this list is not numeric order.
         */
        final static public int FEED_FLOW_UPDATE_NOTE = 781;// Indicates that the topic note of the flow was updated
        final static public int FEED_FLOW_ASSIGN = 624;//Indicating one assignment has been assigned to somebody in the flow;
        final static public int FEED_FLOW_COMPLETE = 625;//Indicating the flow is completed/closed;
        final static public int FEED_FLOW_REOPEN = 626;//Indicating the flow is reopened;
        final static public int FEED_FLOW_TODO_ON = 627;//Indicating the flow is now on assignment/task mode;
        final static public int FEED_FLOW_TODO_OFF = 628;//Indicating the flow is now off assignment/task mode;

        final static public int FEED_COMMENT_FLOW_COMMENT = 630;//Indicating a comment has been posted in the flow;
        final static public int FEED_FILE_FLOW_COMMENT = 632;//Indicating a comment has been posted in the flow with file/page in it;
        final static public int FEED_SESSION_FLOW_COMMENT = 635;//Indicating a comment has been posted in the flow with session in it;
        final static public int FEED_SIGN_FLOW_COMMENT = 636; //e signature specifc flow
        final static public int FEED_PURE_FLOW_COMMENT = 637; //pure flow
        final static public int FEED_FLOW_COMMENT_DELETE = 638; //flow comment deleted
        final static public int FEED_COMMENT_FLOW_ATTACHMENT = 640;//Indicating one attachment has been added to the flow;
        final static public int FEED_PAGE_FLOW_ATTACHMENT = 641;//Indicating one attachment has been added to the flow;
        final static public int FEED_FILE_FLOW_ATTACHMENT = 642;//Indicating one attachment has been added to the flow;
        final static public int FEED_SESSION_FLOW_ATTACHMENT = 645;//Indicating one attachment has been added to the flow;
        final static public int FEED_SIGN_FLOW_ATTACHMENT = 646; //e sig specific flow
        final static public int FEED_PURE_FLOW_ATTACHMENT = 647; //pure flow
        final static public int FEED_COMMENT_FLOW_CHECKLIST_CREATE = 650;//Indicating a checklist has been created for the flow;
        final static public int FEED_PAGE_FLOW_CHECKLIST_CREATE = 651;//Indicating a checklist has been created for the flow;
        final static public int FEED_FILE_FLOW_CHECKLIST_CREATE = 652;//Indicating a checklist has been created for the flow;
        final static public int FEED_SIGN_FLOW_CHECKLIST_CREATE = 656; //e sign
        final static public int FEED_PURE_FLOW_CHECKLIST_CREATE = 657;
        final static public int FEED_COMMENT_FLOW_CHECKLIST_UPDATE = 660;//Indicating a checklist has been updated for the flow;
        final static public int FEED_PAGE_FLOW_CHECKLIST_UPDATE = 661;//Indicating a checklist has been updated for the flow;
        final static public int FEED_FILE_FLOW_CHECKLIST_UPDATE = 662;//Indicating a checklist has been updated for the flow;
        final static public int FEED_SIGN_FLOW_CHECKLIST_UPDATE = 666; //e sign
        final static public int FEED_PURE_FLOW_CHECKLIST_UPDATE = 667;
        final static public int FEED_COMMENT_FLOW_CHECKLIST_DELETE = 670;//Indicating a checklist has been deleted for the flow;
        final static public int FEED_PAGE_FLOW_CHECKLIST_DELETE = 671;//Indicating a checklist has been deleted for the flow;
        final static public int FEED_FILE_FLOW_CHECKLIST_DELETE = 672;//Indicating a checklist has been deleted for the flow;
        final static public int FEED_SIGN_FLOW_CHECKLIST_DELETE = 676; //e sign
        final static public int FEED_PURE_FLOW_CHECKLIST_DELETE = 677;

        final static public int FEED_COMMENT_FLOW_SUBTASK_CREATE = 680;//Indicating a checklistitem has been created for the flow;
        final static public int FEED_PAGE_FLOW_SUBTASK_CREATE = 681;//Indicating a checklistitem has been created for the flow;
        final static public int FEED_FILE_FLOW_SUBTASK_CREATE = 682;//Indicating a checklistitem has been created for the flow;
        final static public int FEED_TODO_FLOW_SUBTASK_CREATE = 684;//Indicating a checklistitem has been created for the flow
        final static public int FEED_PURE_FLOW_SUBTASK_CREATE = 687;//Indicating a checklistitem has been created for the flow a pure flow
        final static public int FEED_COMMENT_FLOW_SUBTASK_UPDATE = 690;//Indicating a checklistitem has been updated for the flow;
        final static public int FEED_PAGE_FLOW_SUBTASK_UPDATE = 691;//Indicating a checklistitem has been updated for the flow;
        final static public int FEED_FILE_FLOW_SUBTASK_UPDATE = 692;//Indicating a checklistitem has been updated for the flow;
        final static public int FEED_TODO_FLOW_SUBTASK_UPDATE = 694;//Indicating a checklistitem has been updated for the flow
        final static public int FEED_PURE_FLOW_SUBTASK_UPDATE = 697;//Indicating a checklistitem has been updated for the flow;

        /**
         * Subtask deletes jump from the 69x codes to 71x, because 700 to 703 are folder feeds. The
         * codes 740, 742, 780 and 781 do not follow the last-digit scheme either, so match a feed
         * on its exact constant, never on arithmetic over the code.
         */
        final static public int FEED_COMMENT_FLOW_SUBTASK_DELETE = 710;//Indicating a checklistitem has been deleted for the flow;
        final static public int FEED_PAGE_FLOW_SUBTASK_DELETE = 711;//Indicating a checklistitem has been deleted for the flow;
        final static public int FEED_FILE_FLOW_SUBTASK_DELETE = 712;//Indicating a checklistitem has been deleted for the flow;
        final static public int FEED_TODO_FLOW_SUBTASK_DELETE = 714;//Indicating a checklistitem has been deleted for the flow
        final static public int FEED_PURE_FLOW_SUBTASK_DELETE = 717;//Indicating a checklistitem has been deleted for the flow;
        final static public int FEED_COMMENT_FLOW_ATTACHMENT_CLIP = 720;//Indicating one attachment in a flow has been clipped to the binder;
        final static public int FEED_PAGE_FLOW_ATTACHMENT_CLIP = 721;//Indicating one attachment in a flow has been clipped to the binder;
        final static public int FEED_FILE_FLOW_ATTACHMENT_CLIP = 722;//Indicating one attachment in a flow has been clipped to the binder;
        final static public int FEED_TODO_FLOW_ATTACHMENT_CLIP = 724;//Indicating one attachment in a flow has been clipped to the binder
        final static public int FEED_SIGN_FLOW_ATTACHMENT_CLIP = 726;//Indicating one attachment in a flow which was in an e sign has been clipped to the binder
        final static public int FEED_FOLDER_CREATE = 700; //folder created
        final static public int FEED_FOLDER_RENAME = 701; //folder renamed
        final static public int FEED_FOLDER_RECYCLE = 702; //Folder recycled
        final static public int FEED_FOLDER_DELETE = 703; //Folder deleted
        final static public int FEED_PURE_FLOW_CREATE = 740;
        final static public int FEED_PURE_FLOW_DELETE = 742;
        final static public int FEED_FLOW_RENAME = 780; //flow renamed
        final static public int FEED_SESSION_SCHEDULE = 800;//Indicating a session is scheduled
        final static public int FEED_SESSION_RESCHEDULE = 801;//Indicating a sscheduled session is changed.
        final static public int FEED_SESSION_START = 802;//Indicating a session is started
        final static public int FEED_SESSION_END = 803;//Indicating a session is ended/stopped
        final static public int FEED_SESSION_RECORDING_READY = 804;//Indicating the recording of a session is ready;
        final static public int FEED_SESSION_CANCEL = 805;//Indicating a scheduled session is canceled before it started;
        final static public int FEED_SESSION_RENAME = 806;//Indicating a scheduled session is renamed;
        final static public int FEED_NOTE_CREATE = 810;//Indicating a note is created;
        final static public int FEED_PIN = 900;//Indicating that a user has been notified
        final static public int FEED_CALL_LOG = 1000;//Indicating a call has been made
        final static public int FEED_AUDIO_CALL_LOG = 1010;//Indicating an audio call has been made
        final static public int FEED_RELATIONSHIP_INVITE_PENDING = 1100;//Indicating a user sent a request to join a binder, before getting approval.
        final static public int FEED_RELATIONSHIP_REMOVE_PENDING = 1110;//Indicating a requesting user was denied to access
        final static public int FEED_SIGNATURE_STATUS_UPDATE = 1200;  //e sig
        final static public int FEED_SIGNATURE_DELETE = 1201;  //e sig
        final static public int FEED_SIGNATURE_RENAME = 1202;  //e sig
        final static public int FEED_VIEWTOKEN_CREATE = 1210;  //Public view token
        final static public int FEED_VIEWTOKEN_DELETE = 1211;  //Public view token
        final static public int FEED_TRANSACTION_CREATE = 1220;  //transaction
        final static public int FEED_TRANSACTION_DELETE = 1221;  //transaction
        final static public int FEED_TRANSACTION_UPDATE = 1222;  //transaction
        final static public int FEED_TRANSACTION_ASSIGNEE_SUBMIT = 1225; //transaction
        final static public int FEED_TRANSACTION_EXPIRATION_DATE_ARRIVE = 1227; //Transaction.
    }

    interface BaseObjectType {
        /*
         * Indicating the type for the object is none;
         */
        public final static int NONE = 0;
        /*
         * Indicating the type for the object is comment;
         */
        public final static int COMMENT = 10;
        /*
         * Indicating the type for the object is page;
         */
        public final static int PAGE = 20;
        /*
         * Indicating the type for the object is page position;
         */
        public static final int PAGE_POSITION = 30;
        /*
         * Indicating the type for the object is Todo item;
         */
        public static final int TODO = 40;
        /*
         * Indicating the type for the object is Signature;
         */
        public static final int SIGNATURE = 50;
        /*
         * Indicating the type for the object is Session;
         */
        public static final int SESSION = 60;
        /*
         * Indicating the type for the object is File;
         */
        public static final int FILE = 70;

        /*
         * Indicating the type for the object is Transaction;
         */
        public static final int TRANSACTION = 80;
    }

    interface UserCategoryType {
        public final static int DEFAULT = 0;//Default
        public final static int REAL = 10;//Real User
        public final static int TEAM = 20;//Team User
        public final static int BUSINESS_ORG = 30;//Business org user
    }

    interface EntryType {
        public final static int ENTRY_UNKNOWN = 0;//Unknown type
        public final static int ENTRY_FILE = 10;//File
        public final static int ENTRY_FOLDER = 20;//Folder
        public final static int ENTRY_DRIVE = 30;//Drive
        public final static int ENTRY_BOARD = 40;//Board
    }

    interface SessionRecordingStatus {
        public final static int RECORDING_STOPPED = 0;
        public final static int RECORDING_STARTED = 10;
        public final static int RECORDING_PAUSED = 20;
        public final static int RECORDING_RESUMED = 30;
        public final static int RECORDING_SAVED = 40;//saved on server
    }

    interface MeetAutoRecordingState {
        /**
         * These are strings, so compare them with equals(). NONE is the text "-1", distinct from
         * DISABLED "0".
         */
        public final static String ENABLED = "1";
        public final static String DISABLED = "0";
        public final static String NONE = "-1";
    }

    interface SessionStatus {
        /**
         * SESSION_ENDED is 0, so an int never set reads as ended, not scheduled.
         */
        public final static int SESSION_ENDED = 0;//vc session ended
        public final static int SESSION_SCHEDULED = 10;//vc meet scheduled
        public final static int SESSION_STARTED = 20;//vc session started
    }

    /**
     * KEEP_UNCONVERTED (50) lies above CONVERT_FAILED (40), together with the size and password
     * outcomes. A test such as value >= CONVERT_FAILED therefore takes in the keep-unconverted
     * case as well.
     */
    interface BinderResourceStatus {
        public final static int BOARD_RESOURCE_STATUS_NONE = 0;
        public final static int BOARD_RESOURCE_STATUS_QUEUED = 10;
        public final static int BOARD_RESOURCE_STATUS_CONVERTING = 20; // conversion in process
        public final static int BOARD_RESOURCE_STATUS_CONVERTED = 30; // conversion done
        public final static int BOARD_RESOURCE_STATUS_CONVERT_FAILED = 40; // conversion failed due to unknown reason
        public final static int BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED = 50; // use unconverted binary in client side
        public final static int BOARD_RESOURCE_STATUS_TOO_MANY_PAGES = 60; // document has too many pages
        public final static int BOARD_RESOURCE_STATUS_TOO_LARGE = 70; // document size is too large
        public final static int BOARD_RESOURCE_STATUS_INVALID_PASSWORD = 80; // document is password encrypted
    }

    /**
     * Codes start at 30 with no 10 or 20. INVITED is 30 here but 10 in BinderMemberStatus, so
     * numbers from one group cannot be reused in the other.
     */
    interface TeamMemberStatus {
        public final static int INVALID = 0;
        public final static int INVITED = 30;
        public final static int MEMBER = 40;
    }

    interface CallType {
        public final static int INVALID = 0;
        public final static int OUTBOUND = 10;
        public final static int INBOUND = 20;
    }

    /**
     * Live call states use 100 to 130 and the end outcomes (cancelled, no answer, declined, ended,
     * failed) use 200 to 240. A test of value >= CANCELLED therefore picks out every end outcome,
     * and INVALID stays at 0.
     */
    interface CallStatus {
        public final static int INVALID = 0;
        public final static int INITIALIZED = 100;
        public final static int RINGING = 110;
        public final static int CONNECTING = 120;
        public final static int CONNECTED = 130;
        public final static int CANCELLED = 200;
        public final static int NOANSWER = 210;
        public final static int DECLINED = 220;
        public final static int ENDED = 230;
        public final static int FAILED = 240;
    }

    interface CallClientType {
        public final static int INVALID = 0;
        public final static int UC = 10;
        public final static int PHONE = 20;
    }

    /**
     * Signee codes step by 1 from 0 to 5, while BinderSignatureStatus steps by 10. A value from
     * one group means something else or nothing in the other; for example, 20 is
     * SIGNATURE_STATUS_IN_PROGRESS but no signee status.
     */
    interface BinderSigneeStatus {
        public final static int INVALID = 0;
        public final static int PENDING = 1;
        public final static int SIGNING = 2;
        public final static int DECLINED = 3;
        public final static int COMPLETED = 4;
        public final static int CANCELED = 5;
    }

    interface BinderSignatureStatus {
        public final static int SIGNATURE_STATUS_INVALID = 0;
        public final static int SIGNATURE_STATUS_PREPARING = 10;
        public final static int SIGNATURE_STATUS_IN_PROGRESS = 20;
        public final static int SIGNATURE_STATUS_FINISHED = 30;
        public final static int SIGNATURE_STATUS_DECLINED = 40;
    }

    enum WaitingStatus {
        /**
         * The codes 0, 10, 20 and 30 equal FEED_STATUS_INVALID, PENDING, APPROVED and DENIED in
         * BinderFeedStatus, so getState() can be compared directly with those ints. Renumbering
         * either side breaks that match.
         */
        none(0), pending(10), approved(20), denied(30);

        int state;
        WaitingStatus(int state) {
            this.state = state;
        }

        public int getState() {
            return this.state;
        }

        // Falls back to none when no status matches
        static public WaitingStatus valueOf(int state) {
            // This overloads the generated valueOf(String) by parameter type, so
            // valueOf("pending") still looks up by name while valueOf(10) matches the code.
            // values() returns a new array on every call, so each lookup allocates. The states are
            // distinct, so at most one constant can match.
            for (WaitingStatus status : values()) {
                if (status.getState() == state) {
                    return status;
                }
            }
            // Reached for any unmatched code such as 5 or -1, so a caller cannot tell an unknown
            // code from a real 0.
            return none;
        }
    }
}
