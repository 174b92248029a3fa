/*
 * Models an audio clip attached to an annotation. It keeps a short href that is written into
 * markup and a local file path that resolves it, and it renders itself as an audio tag. The local
 * path is filled in by one of the loadResources variants, either directly from a page element or
 * through an asynchronous model callback. getResources then reports the href and path pair for
 * export only when the file exists on disk.
 */
package com.am.svg;

import android.view.View;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SvgAudioElement extends SvgElement {

    /**
     * Playback level, 1.0 by default, written as the audio-level attribute.
     */
    private float audioLevel;
    /**
     * File name written as xlink:href and used as the key when resolving the local path.
     */
    private String href;
    private String audioType;
    /**
     * Full local file path, and the file getResources checks for existence.
     */
    private String localLink;

    public SvgAudioElement() {
        audioLevel = 1.0f;
        href = null;
        audioType = "audio/3gpp";
        localLink = null;
    }

    // property
    public void setAudioLevel(float audioLevel) {
        this.audioLevel = audioLevel;
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public String getAudioType() {
        return audioType;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public SvgElement.Type getType() {
        return SvgElement.Type.svgAudio;
    }

    @Override
    public void copyWithElement(SvgElement e) {
        super.copyWithElement(e);
        // The four audio fields are copied only from another audio element; for any other source
        // only the base copy happens.
        if (e instanceof SvgAudioElement) {
            SvgAudioElement audioElement = (SvgAudioElement) e;
            audioType = audioElement.audioType;
            href = audioElement.href;
            audioLevel = audioElement.audioLevel;
            localLink = audioElement.localLink;
        }
    }

    /**
     * Both lists are cleared even when the result is false. The result is true, with exactly one
     * entry in each list, only when href and the local link are set and the file exists.
     */
    @Override
    public boolean getResources(ArrayList<String> hrefs,
                                ArrayList<String> localLinks) {
        if (hrefs == null || localLinks == null) {
            return false;
        }
        hrefs.clear();
        localLinks.clear();
        if (localLink == null || href == null) {
            return false;
        }
        File f = new File(localLink);
        if (!f.exists()) {
            return false;
        }
        hrefs.add(href);
        localLinks.add(localLink);
        return true;
    }

    @Override
    public boolean loadResources(BinderPageElement bpElement) {
        if (href == null) {
            return false;
        }
        // The local link is overwritten even when the page element returns null or an empty path,
        // and either of those makes the result false.
        String path = bpElement.getResourcePath(href);
        localLink = path;
        return path != null && !path.equalsIgnoreCase("");
    }

    @Override
    public void loadResources(Interactor.Callback<Void> callback) {
        ModelCallback modelCallback = mModelCallback;
        // With no model callback set, the given callback completes at once. On error the local link
        // keeps its old value and the callback still completes.
        if (modelCallback != null) {
            modelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String path) {
                    // On success the local link takes whatever path is delivered, and the caller
                    // always receives null.
                    localLink = path;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onCompleted(null);
                }
            });
        } else {
            callback.onCompleted(null);
        }
    }

    @Override
    void handleClick(String eventType, View view) {

    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    @Override
    public String otherSVGAttributeString() {
        // The map itself is changed: x, y, type and xlink:href are removed because tagGenerate
        // writes type and xlink:href itself and the audio tag takes no position.
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("type");
        otherAttributes.remove("xlink:href");

        if (otherAttributes.size() == 0) {
            return "";
        }

        Boolean isNeedSpace = true;
        StringBuffer sb = new StringBuffer();
        for (Object item : otherAttributes.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Object key = entry.getKey();
            // Values are HTML-encoded, so {"view": "a&b"} gives view="a&amp;b". A null value is
            // formatted as the text null, and the order follows the map's iteration.
            String value = entry.getValue() == null ? null : TextUtils.htmlEncode((String) entry.getValue());
            // Only the first attribute gets a leading space; each one ends with a trailing space.
            if (isNeedSpace) {
                isNeedSpace = false;
                sb.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                sb.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return sb.toString();
    }

    @Override
    public String tagGenerate() {

        StringBuffer sb = new StringBuffer();
        sb.append("<audio ");

        String str = otherSVGAttributeString();

        if (str.length() > 0) {
            sb.append(str);
        }

        // The id is skipped when the attribute map already holds one, since that id was already
        // written with the other attributes.
        if (getId() != null && getId().length() > 0 && !getOtherAttributes().containsKey("id")) {
            sb.append(" id=\"");
            sb.append(getId());
            sb.append("\" ");
        }

        // With no id of its own, playback is tied to a click on the parent: parent id "b1" gives
        // begin="b1.click".
        if (getId() == null && getParent() != null && getParent().getId() != null) {
            sb.append("begin=\"").append(getParent().getId()).append(".click\" ");
        }

        // The level is appended as the float's own text, so the default is written as 1.0.
        sb.append("audio-level=\"").append(audioLevel).append("\" ");
        sb.append(String.format(Locale.US, "type=\"%s\" ", getAudioType()));
        // A null href is written as an empty attribute value.
        sb.append(String.format(Locale.US, "xlink:href=\"%s\" ", getHref() != null ? TextUtils.htmlEncode(getHref()) : ""));

        sb.append(" />");
        return sb.toString();
    }
}
