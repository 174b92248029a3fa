package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

/**
 * Creates files of each kind in a binder folder. When autoSend is true, a message is also sent
 * once the file exists. Results come through the Callback.
 */
public interface FileImportInteractor extends Interactor {

    void setCustomChatContentListener(OnCustomChatContentListener customChatContentListener);

    /**
     * Init the feed's creator.
     *
     * @param binder The file's binder
     */
    void init(BinderObject binder);

    /**
     * Create an empty whiteboard page as the new feed.
     * @param whiteboard The whiteboard object
     * @param width The width of whiteboard
     * @param height The height of whiteboard
     * @param title The name of whiteboard
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    void createWhiteboardFile(BinderFolder whiteboard, int width, int height, String title, boolean autoSend,
                              ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create a file of URL as the new feed.
     * @param whiteboard The whiteboard object
     * @param url The url of file
     * @param orgUrl The original url
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse createUrlFile(BinderFolder whiteboard, @NonNull String url, String orgUrl, boolean autoSend,
                               ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an web page as the new feed.
     * @param whiteboard The whiteboard object
     * @param file The file object
     * @param orgUrl The original url
     * @param width The width of page
     * @param height The height of page
     * @param title The name of file
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    void createWebFile(BinderFolder whiteboard, @NonNull String file, String orgUrl, int width, int height,
                       String title, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an image file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of file
     * @param filename The name of file
     * @param size The size of file
     * @param date The created time of file
     * @param title The name of file
     * @param md5 The md5 of file
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse createImageFile(BinderFolder whiteboard, @NonNull String path, String filename, long size, long date,
                                 String title, String md5, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an pdf file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of file
     * @param filename The name of file
     * @param size The size of file
     * @param date The created time of file
     * @param title The name of file
     * @param md5 The md5 of file
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    void createPdfFile(BinderFolder whiteboard, @NonNull String path, String filename, long size, long date,
                       String title, String md5, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an video file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of file
     * @param filename The name of file
     * @param size The size of file
     * @param date The created time of file
     * @param title The name of file
     * @param md5 The md5 of file
     * @param duration The duration of video
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse createVideoFile(BinderFolder whiteboard, @NonNull String path, String filename, long size, long date,
                                 String title, String md5, long duration, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an clip file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of clip
     * @param filename The name of file
     * @param size The size of file
     * @param date The created time
     * @param title The name of clip
     * @param md5 The md5 of file
     * @param duration The duration of clip
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    void createClipFile(BinderFolder whiteboard, @NonNull String path, String filename, long size, long date,
                        String title, String md5, long duration, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an audio file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of audio
     * @param filename The name of file
     * @param size The size of file
     * @param date The created time
     * @param title The name of audio
     * @param md5 The md5 of file
     * @param duration The duration of audio
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    void createAudioFile(BinderFolder whiteboard, String path, String filename, long size, long date, String title,
                         String md5, long duration, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Create an location file as the new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of location
     * @param filename The name of location
     * @param address The address of location
     * @param latitude The latitude of location
     * @param title The name of location
     * @param extras The extras of location
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse createLocationFile(BinderFolder whiteboard, String path, String filename, long address, long latitude,
                              String title, Map<String, String> extras, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Upload file to create new feed.
     * @param whiteboard The whiteboard object
     * @param path The path of user resource
     * @param title the name of user resource
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse uploadResourceFile(BinderFolder whiteboard, String path, String title, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Upload file to create new feed.
     * @param whiteboard The whiteboard object
     * @param uri The uri of user resource
     * @param title the name of user resource
     * @param autoSend True if we want to send a message after file created
     * @param callback The callback to tell the result of generate new feed
     */
    JsonResponse uploadResourceFile(BinderFolder whiteboard, Uri uri, String title, boolean autoSend, ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Produces the feed entry for an uploaded file described by feed.
     */
    void generateUploadFileFeed(UploadFileFeed feed);

    /**
     * Holds the feed id and file id as public mutable fields; nothing here checks them.
     */
    class UploadFileFeed {
        public String mFeedId;
        public String mFileId;
    }
}
