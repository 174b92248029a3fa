/*
 * Builds and reads back a composite annotation from at most one child of each kind it manages: an
 * image, a text area and an audio clip. Each update method first looks for an existing child of
 * the exact class and creates, styles and attaches one only when none is found, so repeated calls
 * reuse the same child. getBubbleTagData rebuilds a fresh tag-data object from whichever children
 * exist, and tagGenerate and getElementType both depend on it. Moves and scales are applied to the
 * group's own centre point and then passed to each child.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SvgAudioBubbleElement extends SvgGroupElement {

    /**
     * New children start with the group's stroke colour, stroke width and fill, so they match the
     * group until they are restyled.
     */
    private void copyStyleTo(SvgElement element) {
        element.setStrokeColor(getStrokeColor());
        element.setStrokeWidth(getStrokeWidth());
        element.setFillColor(getFillColor());
    }

    /**
     * Matches on the exact runtime class, so a subclass of the requested type is not found, and
     * the first match in child order wins. A null child list is replaced by an empty one before
     * returning null, which lets callers add to getChildrens() straight away.
     */
    public SvgElement findElementByClass(Class classz) {

        if (getChildrens() == null) {
            setChildens(new ArrayList<SvgElement>());
            return null;
        }

        for (SvgElement element : getChildrens()) {
            SvgElement e;
            e = element;
            if (e.getClass() == classz) {
                return e;
            }
        }
        return null;
    }

    /**
     * Size and position are set only when the image is first created, and later calls change only
     * the linked file. The image is centred on pt using integer halves, so pt (100, 80) with width
     * 40 and height 20 gives x 80 and y 70, and an odd width of 41 is halved to 20.
     */
    public void updateImagePath(String path, PointF pt, int width, int height) {
        SvgImageElement imageElement;

        imageElement = (SvgImageElement) findElementByClass(SvgImageElement.class);
        if (imageElement == null) {
            imageElement = new SvgImageElement();
            copyStyleTo(imageElement);

            imageElement.setParent(this);

            getChildrens().add(imageElement);
            imageElement.setWidth(width);
            imageElement.setHeight(height);
            imageElement.setX(pt.x - width / 2);
            imageElement.setY(pt.y - height / 2);
            imageElement.setCenterPt(new PointF(width / 2, height / 2));
        }
        imageElement.setLocalLink(path);
        // The href keeps only the file-name part of the path, while the local link keeps the full
        // path.
        imageElement.setHref(FilenameUtils.getName(path));
        imageElement.generatePath();
    }

    public void updateTextString(BubbleTagData data, PointF pt, int width, int height) {

        SVGTextareaElement textElement;

        // Unlike the image, the text area gets its width, height and contents on every call, not
        // only when it is created.
        textElement = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (textElement == null) {
            textElement = new SVGTextareaElement();
            copyStyleTo(textElement);

            textElement.setParent(this);
            getChildrens().add(textElement);
        }
        textElement.setWidth(width);
        textElement.setHeight(height);
        textElement.setContents(data.mTextString);
        // The height is measured after the width and contents are set, and it is used only for
        // vertical placement.
        int h = textElement.calculateTextHeight();

        // A bubble puts the text 64 units above centre: with pt.y 200 and h 30, y is 200 - 15 - 64
        // = 121. A voice-only tag falls through both branches and keeps its current x and y.
        if (data.mIsBubble) {
            textElement.setX(pt.x - width / 2);
            textElement.setY(pt.y - (h / 2) - 64);
        } else if (data.mIsBubble == false && data.mIsVoice == false) {
            textElement.setX(pt.x - (width / 2));
            textElement.setY(pt.y - (h / 2));
        }
        // The style fields are read by treating data as TextTagData. A missing outline colour, or
        // Integer.MIN_VALUE, clears the stroke instead of setting it.
        if (((TextTagData) data).mOutlineColor == null || ((TextTagData) data).mOutlineColor == Integer.MIN_VALUE) {
            textElement.setStrokeColor(null);
        } else {
            textElement.setStrokeColor(((TextTagData) data).mOutlineColor);
        }
        textElement.setStrokeWidth(((TextTagData) data).mStrokeWidth);
        textElement.setFillColor(((TextTagData) data).mFontColor);


        textElement.setFontWeight(((TextTagData) data).mIsFontBold ? "bold" : "normal");
        textElement.setFontStyle(((TextTagData) data).mIsFontItalic ? "italic" : "normal");
        textElement.setWeight(((TextTagData) data).mFontSize);
        textElement.setAlign(((TextTagData) data).mAlign);

        String type = ((TextTagData) data).mFontName;

        // A null font name falls back to "sans-serif".
        if (type == null) {
            type = "sans-serif";
        }


        textElement.setFontname(type);
        textElement.generatePath();
    }

    public void updateAudioPath(String path) {
        SvgAudioElement audioElement;

        audioElement = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        // A null or empty path removes any existing audio child rather than updating it.
        if (TextUtils.isEmpty(path)) {
            if (audioElement != null) {
                getChildrens().remove(audioElement);
            }
        } else {
            if (audioElement == null) {
                audioElement = new SvgAudioElement();
                copyStyleTo(audioElement);

                audioElement.setParent(this);
                getChildrens().add(audioElement);
            }
            audioElement.setLocalLink(path);
            audioElement.setHref(FilenameUtils.getName(path));
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        draw(canvas, true);
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }

    public void setWeight(float weight) {

    }

    @Override
    public void translate(float dx, float dy) {
        // The group's own centre point and each child are moved, and super.translate is not
        // called.
        centerPt.x += dx;
        centerPt.y += dy;
        for (SvgElement element : getChildrens()) {
            element.translate(dx, dy);
        }
    }

    @Override
    public void scale(float scale) {
        // After the base scaling, the centre point and every child are scaled by the same factor.
        super.scale(scale);
        centerPt.x *= scale;
        centerPt.y *= scale;
        for (SvgElement element : getChildrens()) {
            element.scale(scale);
        }
    }


    /**
     * Each call returns a new object and changes no child. The text fields are filled only when a
     * text area exists, and the voice path only when an audio child exists.
     */
    public BubbleTagData getBubbleTagData() {

        BubbleTagData data;
        SVGTextareaElement textElement;
        SvgAudioElement audioElement;
        String type;

        data = new BubbleTagData(true);
        data.mId = this.getId();
        data.parseID();
        textElement = (SVGTextareaElement) findElementByClass(SVGTextareaElement.class);
        if (textElement != null) {
            data.mTextString = textElement.getContents();
            ((TextTagData) data).mFontColor = textElement.getFillColor();

            ((TextTagData) data).mOutlineColor = textElement.getStrokeColor();
            ((TextTagData) data).mIsFontBold = textElement.isBold();
            ((TextTagData) data).mIsFontItalic = textElement.isItalic();
            ((TextTagData) data).mFontName = textElement.fontname;
            ((TextTagData) data).mFontSize = textElement.getWeight();

            // An unset alignment is reported as "center".
            type = textElement.align;
            if (type == null) {
                type = "center";
            }

            ((TextTagData) data).mAlign = type;
            ((TextTagData) data).mStrokeWidth = textElement.getStrokeWidth();
        }

        audioElement = (SvgAudioElement) findElementByClass(SvgAudioElement.class);
        if (audioElement != null) {
            data.mVoicePath = audioElement.getLocalLink();
        }

        return data;
    }

    @Override
    public String tagGenerate() {

        BubbleTagData data;

        data = getBubbleTagData();
        // Only a tag that is neither voice nor bubble gets a "view" attribute, set to the element
        // id plus ".click": id "b1" gives "b1.click". The entry stays in the attribute map after
        // generation.
        if (data.mIsVoice == false && data.mIsBubble == false) {
            if (otherAttributes == null) {
                otherAttributes = new HashMap<String, String>();
            }
            otherAttributes.put("view", this.getId() + ".click");
        }
        return super.tagGenerate();
    }

    @Override
    public int getElementType() {
        BubbleTagData data;
        data = getBubbleTagData();
        // Bubble is checked first, so a tag flagged as both bubble and voice reports 0.
        if (data.mIsBubble) {
            return 0;
        } else if (data.mIsVoice) {
            return 40;
        } else {
            return 50;
        }
    }
}
