/*
 * Adds to the text styling of TextTagData the state of a bubble, audio tag or text tag: a resource
 * index, a flip flag, text, a voice file path and an id string. The id encodes the kind, resource
 * index and flip, so genNewID builds it from the fields and parseID restores those fields from it.
 * checkDataChangedWithOldData compares against a previous instance to set four change flags. The
 * class is parcelled field by field in a fixed order.
 */
package com.belrazo.binder.ui.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * The tag data for bubbles and audio tags
 */
public class BubbleTagData extends TextTagData implements Parcelable {

    public static final String KEY = "BubbleTagData";

    public boolean mIsBubble;

    public boolean mIsVoice;

    public int mResId;

    public int mResIndex;

    public boolean mIsFlip;

    public String mTextString;

    public String mVoicePath;

    public String mId;

    /**
     * The four change flags start true, so an instance that has never been compared with old data
     * reports everything as changed.
     */
    private boolean resChanged = true;

    private boolean flipChanged = true;

    private boolean textChanged = true;

    private boolean voiceChanged = true;

    public BubbleTagData(boolean isBubble) {
        mIsBubble = isBubble;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the inherited mStrokeWidth is not in the
     * parcel, so it keeps its initializer value.
     */
    public BubbleTagData(Parcel in) {
        mIsBubble = in.readByte() != 0;
        mIsVoice = in.readByte() != 0;
        mIsFlip = in.readByte() != 0;
        mIsFontBold = in.readByte() != 0;
        mIsFontItalic = in.readByte() != 0;
        mResId = in.readInt();
        mResIndex = in.readInt();
        // The colors travel as nullable Integer values through readValue, so a null font color
        // survives the round trip.
        mFontColor = (Integer) in.readValue(null);
        mOutlineColor = (Integer) in.readValue(null);
        mTextString = in.readString();
        mVoicePath = in.readString();
        mId = in.readString();
        mFontName = in.readString();
        mAlign = in.readString();
        mFontSize = in.readFloat();
    }

    public boolean isResChanged() {
        return resChanged;
    }

    public boolean isFlipChanged() {
        return flipChanged;
    }

    public boolean isTextChanged() {
        return textChanged;
    }

    public boolean isVoiceChanged() {
        return voiceChanged;
    }

    /**
     * A null oldData leaves all flags untouched. Voice path and text use null-aware equality: old
     * "a" with new "a" gives false, null with null gives false, and null on only one side gives
     * true.
     */
    public void checkDataChangedWithOldData(BubbleTagData oldData) {
        if(null == oldData) {
            return;
        }

        if(oldData.mVoicePath != null) {
            voiceChanged = !oldData.mVoicePath.equals(mVoicePath);
        } else if(mVoicePath != null) {
            voiceChanged = true;
        } else {
            voiceChanged = false;
        }

        // For a bubble whose resource index is unchanged, the resource counts as changed exactly
        // when the voice path changed, so voiceChanged must be computed before this.
        if(oldData.mResIndex != mResIndex) {
            resChanged = true;
        } else if(mIsBubble) {
            resChanged = voiceChanged;
        } else {
            resChanged = false;
        }

        if(oldData.mTextString != null) {
            textChanged = !oldData.mTextString.equals(mTextString);
        } else if(mTextString != null) {
            textChanged = true;
        } else {
            textChanged = false;
        }

        flipChanged = oldData.mIsFlip != mIsFlip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsBubble ? 1 : 0));
        dest.writeByte((byte) (mIsVoice ? 1 : 0));
        dest.writeByte((byte) (mIsFlip ? 1 : 0));
        dest.writeByte((byte) (mIsFontBold ? 1 : 0));
        dest.writeByte((byte) (mIsFontItalic ? 1 : 0));
        dest.writeInt(mResId);
        dest.writeInt(mResIndex);
        dest.writeValue(mFontColor);
        dest.writeValue(mOutlineColor);
        dest.writeString(mTextString);
        dest.writeString(mVoicePath);
        dest.writeString(mId);
        dest.writeString(mFontName);
        dest.writeString(mAlign);
        dest.writeFloat(mFontSize);
    }

    public static final Parcelable.Creator<BubbleTagData> CREATOR
            = new Parcelable.Creator<BubbleTagData>() {
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };

    @Override
    public String toString() {
        return "BubbleTagData{" +
                "mIsBubble=" + mIsBubble +
                ", mIsVoice=" + mIsVoice +
                ", mResId=" + mResId +
                ", mResIndex=" + mResIndex +
                ", mIsFlip=" + mIsFlip +
                ", mTextString='" + mTextString + '\'' +
                ", mVoicePath='" + mVoicePath + '\'' +
                ", mId='" + mId + '\'' +
                ", mFontName='" + mFontName + '\'' +
                ", mAlign='" + mAlign + '\'' +
                ", mIsFontBold=" + mIsFontBold +
                ", mIsFontItalic=" + mIsFontItalic +
                ", mOutlineColor=" + mOutlineColor +
                ", mFontColor=" + mFontColor +
                ", mFontSize=" + mFontSize +
                '}';
    }

    /**
     * Generate the new draw style key
     */
    public void genNewID() {
        // Text and audio tags encode the kind, resource index and flip; for example, a flipped
        // audio tag with index 2 gives "audioTag_2_1_" followed by a UUID. Bubbles always encode 0
        // for flip, and the random UUID gives every call a new id.
        if(!mIsBubble) {
            mId = String.format("%s_%d_%d_%s", (mIsVoice ? "audioTag" : "textTag"),
                    mResIndex, (mIsFlip ? 1 : 0), UUID.randomUUID());
        } else {
            mId = String.format("%s_%d_%d_%s", "audioBubble", mResIndex, 0, UUID.randomUUID());
        }
    }

    /**
     * Parse the draw style ID
     */
    public void parseID() {
        // Splits on underscores; the UUID uses hyphens, so the first three parts are kind,
        // resource index and flip. A kind other than audioBubble or audioTag sets both flags
        // false, which marks a text tag.
        if(null != mId) {
            String[] ids = mId.split("_");
            mIsBubble = ids[0].equals("audioBubble");
            mIsVoice = ids[0].equals("audioTag");
            mResIndex = Integer.parseInt(ids[1]);
            mIsFlip = ids[2].equals("1");
        }
    }
}
