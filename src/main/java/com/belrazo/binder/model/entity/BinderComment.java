/*
 * Comment entity that works in two modes, chosen by the offline flag. Online, the getters for
 * times, media presence, media path and duration read entity properties and copy them into local
 * fields. Offline, those getters return the local fields, which only the setters can fill. The
 * setters throw UnsupportedOperationException when the comment is online. Text, media size, media
 * URL and the other plain getters read properties in both modes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderComment extends EntityBase {

    /**
     * Defaults to online, so the setters for the local fields throw until setIsOffline(true) or
     * the boolean constructor turns offline mode on.
     */
    private boolean         offline         = false;
    private long            createdTime;

    private long            updatedTime;
    private BinderPage      page;
    private BinderMember    commenter;
    private long            mediaDuration;                    // for offline comment
    private String          mediaPath;                        // for offline comment
    private boolean         hasMedia;                         // for offline comment

    /**
     * Non-empty while a media_path download is in flight; further download requests are ignored
     * until the current one finishes.
     */
    private String          mediaDownloadToken;

    public BinderComment() {
        this(false);
    }

    public BinderComment(boolean isOffline) {
        super();
        this.offline = isOffline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean isOffline) {
        if (offline == isOffline)
            return;

        this.offline = isOffline;
    }

    public String getText() {
        return super.getProperty("text");
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean hasRichText() {
        return super.getPropertyBoolValue("has_rich_text");
    }

    public String getRichText() {
        return super.getProperty("rich_text");
    }

    public String getRichTextFormat() {
        return super.getProperty("rich_text_format");
    }

    /**
     * An empty actor yields a new blank member instead of null, so the result is never null but is
     * a different object on each such call. A non-empty actor reuses the cached member while its
     * id matches.
     */
    public BinderMember getCommenter() {
        String actor = super.getProperty("actor");
        if (StringUtils.isNotEmpty(actor)) {
            if (commenter == null || !StringUtils.equals(commenter.getId(), actor)) {
                commenter = new BinderMember();
                commenter.setId(actor);
                commenter.setObjectId(mObjectId);
            }
        } else {
            commenter = new BinderMember();
        }

        return commenter;
    }

    /**
     * Switching from offline to online discards a locally set time on the next get, because the
     * online path overwrites the field from properties.
     */
    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (offline) {
            this.updatedTime = updatedTime;
        } else {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        if (offline) {
            this.createdTime = createdTime;
        } else {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getPropertyBoolValue("has_media");
        }
        return hasMedia;
    }

    public void setHasMedia(boolean hasMedia) {
        if (offline) {
            this.hasMedia = hasMedia;
        } else {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
    }

    public long getMediaSize() {
        return super.getPropertyLongValue("media_size");
    }

    public String getMediaUrl() {
        return super.getProperty("media_url");
    }

    public String getMediaPath() {
        if (!offline) {
            mediaPath = super.getProperty("media_path");
        }
        return mediaPath;
    }

    /**
     * Starts an asynchronous fetch of the media_path property only when no fetch is pending; a
     * call made while one is pending does nothing, and its listener gets no callbacks. The request
     * id is a random UUID. The token is cleared once the response reports the request done, after
     * the listener has been notified.
     */
    public void downloadMediaPath(final OnDownloadListener listener) {
        if (StringUtils.isEmpty(mediaDownloadToken)) {
            mediaDownloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("media_path", mediaDownloadToken,
                    new DownloadAdapter("media_path", listener) {
                        @Override
                        public void onResponse(JsonResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isRequestDone()) {
                                mediaDownloadToken = null;
                            }
                        }
                    });
        }
    }

    public void setResourcePath(String resourcePath) {
        if (offline) {
            this.mediaPath = resourcePath;
        } else {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
    }

    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = super.getPropertyLongValue("media_duration");
        }

        // Rounds up to a whole multiple of 1000, so 1500 becomes 2000 and 2000 stays 2000. The
        // rounded value is stored back, so in offline mode a value set by setMediaDuration is
        // replaced by its rounded form.
        long newDuration = (long) (Math.ceil(mediaDuration / 1000.0) * 1000);
        mediaDuration = newDuration;
        return mediaDuration;
    }

    public void setMediaDuration(long duration) {
        if (offline)
            this.mediaDuration = duration;
        else
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
    }

    public boolean isServerComment() {
        return super.getPropertyBoolValue("is_server_comment");
    }

    public boolean isModified() {
        return super.getPropertyBoolValue("is_modified");
    }

    /**
     * Same rule as getCommenter: an empty page property gives a new blank page, never null.
     */
    public BinderPage getPage() {
        String pagestr = super.getProperty("page");
        if (StringUtils.isNotEmpty(pagestr)) {
            if (page == null || !StringUtils.equals(page.getId(), pagestr)) {
                page = new BinderPage();
                page.setId(pagestr);
                page.setObjectId(mObjectId);
            }
        } else {
            page = new BinderPage();
        }

        return page;
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }

}
