/*
 * Parcelable holder of invitee identifiers grouped by kind: string lists of emails, user, team,
 * unique and Facebook ids, plus a map from a key to a list of ids. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, emails through facebookIds and then
 * orgIds, because the parcel carries no field names. CREATOR routes unparcelling to that
 * constructor.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteesVO implements Parcelable {
    public static String KEY = "InviteesVO";
    private List<String> emails;
    private List<String> userIds;
    private List<String> teamIds;
    private List<String> uniqueIds;
    private List<String> facebookIds;
    private Map<String, List<String>> orgIds;

    public InviteesVO() {
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getFacebookIds() {
        return facebookIds;
    }

    public void setFacebookIds(List<String> facebookIds) {
        this.facebookIds = facebookIds;
    }

    public Map<String, List<String>> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Map<String, List<String>> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; changing it or inserting a field means
        // changing the read order in the Parcel constructor to match.
        dest.writeStringList(emails);
        dest.writeStringList(userIds);
        dest.writeStringList(teamIds);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(facebookIds);
        dest.writeMap(orgIds);
    }

    /**
     * Declared with the raw Creator type, but its methods still return InviteesVO, which is what
     * Parcelable lookup through this public static CREATOR field needs.
     */
    public static final Creator CREATOR = new Parcelable.Creator() {

        @Override
        public InviteesVO createFromParcel(Parcel source) {
            return new InviteesVO(source);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };


    /**
     * Each list is allocated before reading because readStringList fills an existing list in place
     * rather than returning a new one. The fields have no initializers, so all of them are null at
     * this point and every if branch runs.
     */
    public InviteesVO(Parcel source) {
        if (emails == null) {
            emails = new ArrayList<String>();
        }
        if (userIds == null) {
            userIds = new ArrayList<String>();
        }
        if (teamIds == null) {
            teamIds = new ArrayList<String>();
        }
        if (uniqueIds == null) {
            uniqueIds = new ArrayList<String>();
        }
        if (facebookIds == null) {
            facebookIds = new ArrayList<String>();
        }
        if (orgIds == null) {
            orgIds = new HashMap<String, List<String>>();
        }

        source.readStringList(emails);
        source.readStringList(userIds);
        source.readStringList(teamIds);
        source.readStringList(uniqueIds);
        source.readStringList(facebookIds);
        // readHashMap returns a new map, which replaces the one allocated above; values are
        // resolved with the class loader that loaded HashMap.
        orgIds = source.readHashMap(HashMap.class.getClassLoader());
    }

    @Override
    public String toString() {
        // Prints the five id lists; orgIds is not part of this text.
        return "InviteesVO{" +
                "mEmails=" + emails +
                ", mUserIds=" + userIds +
                ", mTeamIds=" + teamIds +
                ", mUniqueIds=" + uniqueIds +
                ", mFacebookIds=" + facebookIds +
                '}';
    }
}
