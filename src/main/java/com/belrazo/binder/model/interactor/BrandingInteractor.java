/*
 * Declares the contract for reading an organization's branding settings and feature tags. The
 * string constants are tag keys passed to getTagValue, which returns the tag's value or the
 * caller's default, and the ADD_PAGE_FROM indices double as bit positions for the matching feature
 * masks. The other methods expose branding file paths and branding flags, and cleanup() clears the
 * cached tag data held by the implementation.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

public interface BrandingInteractor {

    String SHOW_APP_REVIEW = "Show_App_Review";
    String SHOW_SEND_FEEDBACK = "Show_Send_Feedback";
    String SHOW_BINDER_OPTIONS = "Show_Binder_Options";
    String SHOW_BINDER_EMAIL_ADDRESS = "Show_Binder_Email_Address";
    String JSON_ANDROID_ADD_FILE_OPTIONS = "JSON_Android_Add_File_Options";
    String SHOW_MEET_NOW = "Show_Meet_Now";
    String SHOW_SCHEDULE_MEET = "Show_Schedule_Meet";
    String SHOW_TODO = "Show_Todo";
    String START_MEET_FROM_BINDER = "Start_Meet_From_Binder";
    String SHOW_NEW_BINDER = "Show_New_Binder";
    String SHOW_ADD_FILE = "Show_Add_File";
    String NOTE_WATERMARK_IMAGE = "Note_Watermark_Image";
    String SHOW_MEET_VIDEO = "Show_Meet_Video";
    String SHOW_MEET_SHARE_SCREEN = "Show_Meet_Share_Screen";
    String ENABLE_MEET_TELEPHONY = "Enable_Meet_Telephony";
    /**
     * The stored key is Show_Meet_Audio, so a lookup through this constant reads that tag and not
     * one spelled from the constant's own name.
     */
    String ENABLE_MEET_VOIP = "Show_Meet_Audio";
    String SHOW_NOTE_WATERMARK = "Show_Note_Watermark";
    String SHOW_MEET_REMOTE_CONTROL = "Show_Meet_Remote_Control";
    /**
     * The key text is Allow_Join_Before_Host, which does not match the constant name; lookups use
     * the key text as written.
     */
    String HAS_JOIN_BEFORE_HOST = "Allow_Join_Before_Host";
    String SHOW_PRESENCE_INDICATOR = "Show_Presence_Indicator";
    String DISABLE_AUTO_JOIN_MEET_AUDIO = "Disable_Auto_Join_Meet_Audio";
    String SHOW_BINDER_NAME = "Show_Binder_Name";
    String SHOW_SHARE = "Show_Share";
    String ALLOW_COPY_MOVE_TO_ANOTHER_BINDER = "Allow_CopyMove_AnotherBinder";

    /**
     * In BrandingInteractorImpl, both overloads return defaultValue when no tags are loaded or the
     * key is absent.
     */
    String getTagValue(String key, String defaultValue);
    int getTagValue(String key, int defaultValue);
    String getBrandingBinderCoverPath();
    void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener);
    String getBrandingClipWaterMarkPath();

    /**
     * Each index from 0 to 19 is the bit position of one FEATURE mask below, so the numbers must
     * stay distinct and below 20 to fit inside ADD_PAGE_FROM_ALL_FEATURES.
     */
    int ADD_PAGE_FROM_NEW_PAGE = 0;
    int ADD_PAGE_FROM_GALLERY = 1;
    int ADD_PAGE_FROM_CAMERA = 2;
    int ADD_PAGE_FROM_WEB_NOTE = 3;
    int ADD_PAGE_FROM_DESKTOP = 4;
    int ADD_PAGE_FROM_BINDER_PAGE = 5;
    int ADD_PAGE_FROM_ICLOUD_DRIVE = 6;
    int ADD_PAGE_FROM_MORE = 7;
    int ADD_PAGE_FROM_BOX = 8;
    int ADD_PAGE_FROM_DROPBOX = 9;
    int ADD_PAGE_FROM_EVERNOTE = 10;
    int ADD_PAGE_FROM_GOOGLE_DRIVE = 11;
    int ADD_PAGE_FROM_WEB_DAV = 12;
    int ADD_PAGE_FROM_WEB_CLIP = 13;
    int ADD_PAGE_FROM_LOCATION = 14;
    int ADD_PAGE_FROM_ONEDRIVE = 15;
    int ADD_PAGE_FROM_CLIP = 16;
    int ADD_PAGE_FROM_LOCAL_CONTACT = 17;
    int ADD_PAGE_FROM_LOCAL_SD = 18;
    int ADD_PAGE_FROM_SCAN = 19;

    /**
     * Each mask is 1 shifted by its index, for example DROPBOX index 9 gives 512 (0x200), so masks
     * can be OR-ed into one int and tested with AND.
     */
    int ADD_PAGE_FROM_NEW_PAGE_FEATURE = 1 << ADD_PAGE_FROM_NEW_PAGE;
    int ADD_PAGE_FROM_GALLERY_FEATURE = 1 << ADD_PAGE_FROM_GALLERY;
    int ADD_PAGE_FROM_CAMERA_FEATURE = 1 << ADD_PAGE_FROM_CAMERA;
    int ADD_PAGE_FROM_WEB_NOTE_FEATURE = 1 << ADD_PAGE_FROM_WEB_NOTE;
    int ADD_PAGE_FROM_WEB_CLIP_FEATURE = 1 << ADD_PAGE_FROM_WEB_CLIP;
    int ADD_PAGE_FROM_DESKTOP_FEATURE = 1 << ADD_PAGE_FROM_DESKTOP;
    int ADD_PAGE_FROM_BINDER_PAGE_FEATURE = 1 << ADD_PAGE_FROM_BINDER_PAGE;
    int ADD_PAGE_FROM_ICLOUD_DRIVE_FEATURE = 1 << ADD_PAGE_FROM_ICLOUD_DRIVE;
    int ADD_PAGE_FROM_MORE_FEATURE = 1 << ADD_PAGE_FROM_MORE;
    int ADD_PAGE_FROM_BOX_FEATURE = 1 << ADD_PAGE_FROM_BOX;
    int ADD_PAGE_FROM_DROPBOX_FEATURE = 1 << ADD_PAGE_FROM_DROPBOX;
    int ADD_PAGE_FROM_EVERNOTE_FEATURE = 1 << ADD_PAGE_FROM_EVERNOTE;
    int ADD_PAGE_FROM_GOOGLE_DRIVE_FEATURE = 1 << ADD_PAGE_FROM_GOOGLE_DRIVE;
    int ADD_PAGE_FROM_WEB_DAV_FEATURE = 1 << ADD_PAGE_FROM_WEB_DAV;
    int ADD_PAGE_FROM_LOCATION_FEATURE = 1 << ADD_PAGE_FROM_LOCATION;
    int ADD_PAGE_FROM_CLIP_FEATURE = 1 << ADD_PAGE_FROM_CLIP;
    /**
     * 0x000fffff sets the low 20 bits, 0 through 19, which covers every index declared above, from
     * NEW_PAGE (bit 0) to SCAN (bit 19).
     */
    int ADD_PAGE_FROM_ALL_FEATURES = 0x000fffff;
    int ADD_PAGE_FROM_ONEDRIVE_FEATURE = 1 << ADD_PAGE_FROM_ONEDRIVE;
    int ADD_PAGE_FROM_LOCAL_CONTACT_FEATURE = 1 << ADD_PAGE_FROM_LOCAL_CONTACT;
    int ADD_PAGE_FROM_LOCAL_SD_FEATURE = 1 << ADD_PAGE_FROM_LOCAL_SD;
    int ADD_PAGE_FROM_SCAN_FEATURE = 1 << ADD_PAGE_FROM_SCAN;

    /**
     * The implementation returns false when there is no profile, no org id or no SDK.
     */
    boolean hasBranding();
    boolean isHideBelrazoLogo();

    /**
     * After this call the next tag lookup reads the org_tags property again.
     */
    void cleanup();

}
