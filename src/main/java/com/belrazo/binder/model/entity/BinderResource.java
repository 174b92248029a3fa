/*
 * Exposes a binder resource's stored properties, derives a display name from its linked file, and
 * requests content paths asynchronously. The linked file and the creator are cached objects,
 * rebuilt only when the stored id changes. Both download methods share one pending-request id, so
 * only one of them can be outstanding at a time.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link BinderResource} represents a resource in a binder.
 */
public class BinderResource extends EntityBase {
    /**
     * Cached BinderFile for the resource_file id, managed by getFile.
     */
    private BinderFile file;
    /**
     * Pending-request id shared by download and downloadWithAnnotation; it is cleared when a
     * response reports the request done.
     */
    private String downloadRequestId;

    private UserObject creatorUser;

    /**
     * Get the current status of this resource.
     */
    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    /**
     * Get name of this resource, taken from its file if it has one.
     */
    public String getName() {
        // The linked file's name wins over the resource's own name property. getFile is called
        // twice, but it returns the same cached object while the id is unchanged.
        if (getFile() != null) {
            return getFile().getName();
        }
        return super.getProperty("name");
    }

    public String getOriginalName() {
        return super.getProperty("name");
    }

    public String getNameWithExt() {
        String name = getName();
        // An extension is borrowed from the original name only when the chosen name has none. For
        // example, name Report with original scan.pdf gives Report.pdf, and Report.docx is
        // returned as is. When neither name has an extension, the name is unchanged.
        if (StringUtils.isEmpty(FilenameUtils.getExtension(name))) {
            String origName = getOriginalName();
            String origExt = FilenameUtils.getExtension(origName);
            if (StringUtils.isNotEmpty(origExt)) {
                return String.format("%s.%s", name, origExt);
            }
        }
        return name;
    }

    /**
     * Get the URL of this resource.
     */
    public String getUrl() {
        return super.getProperty("url");
    }

    /**
     * Get the content path of this resource.
     */
    public String getPath() {
        return super.getProperty("content_path");
    }

    public String getWithAnnotationPath() {
        return super.getProperty("resource_with_annotation_path");
    }

    /**
     * Request to retrieve path for this resource. Ignored while a previous request is pending.
     *
     * @param listener
     */
    public void download(OnDownloadListener listener) {
        // A call made while any download is pending, including downloadWithAnnotation, is dropped
        // and its listener is never registered.
        if (StringUtils.isEmpty(downloadRequestId)) {
            downloadRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("content_path", downloadRequestId, new DownloadAdapter("content_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    super.onResponse(response, user_data);
                    if (response.isRequestDone()) {
                        downloadRequestId = null;
                    }
                }
            });
        }
    }

    public void downloadWithAnnotation(OnDownloadListener listener) {
        // Shares downloadRequestId with download, so a pending content_path request blocks this
        // one and the reverse.
        if (StringUtils.isEmpty(downloadRequestId)) {
            downloadRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("resource_with_annotation_path", downloadRequestId, new DownloadAdapter("resource_with_annotation_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String user_data) {
                    super.onResponse(response, user_data);
                    if (response.isRequestDone()) {
                        downloadRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Get the content length of this resource.
     */
    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    /**
     * Get the content type of this resource.
     */
    public String getContentType() {
        return super.getProperty("content_type");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Check if the resource synchronized to server
     */
    public boolean isSyncToServer() {
        return super.getPropertyBoolValue("is_sync_to_server");
    }

    /**
     * Get the file item of this resource.
     */
    public BinderFile getFile() {
        String fileId = super.getProperty("resource_file");
        if (!StringUtils.isEmpty(fileId)) {
            // The cached file is kept while its id matches resource_file, rebuilt when the id
            // differs, and cleared to null when the property is empty.
            if (file == null || !StringUtils.equals(file.getId(), fileId)) {
                file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }

        return file;
    }

    public UserObject getCreator() {
        String creatorId = super.getProperty("creator");
        // Same caching rule as getFile: the creator is reused on an equal id, replaced when the id
        // changes, and null when the id is empty.
        if (!StringUtils.isEmpty(creatorId)) {
            if (creatorUser == null || !StringUtils.equals(creatorUser.getId(), creatorId)) {
                creatorUser = new UserObject(mObjectId, creatorId);
            }
        } else {
            creatorUser = null;
        }
        return creatorUser;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
