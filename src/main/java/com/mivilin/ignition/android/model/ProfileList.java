/*
 * Keeps a user's profiles in a map keyed by id and passes them between Android components as a
 * Parcelable. Adding an entry with an existing id replaces the old one. writeToParcel writes the
 * count and then each entry's id, name, main-account flag, type and timestamp, and the Parcel
 * constructor reads them back in that same order, so the two must change together. List views are
 * new copies, either in map order or sorted by name ignoring case.
 */
package com.mivilin.ignition.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Class that represents a list of profiles a user has
 */
public class ProfileList implements Parcelable {

    /**
     * A non-static inner class, so each entry is created through a ProfileList instance.
     */
    public class ProfileEntry {
        public long id;
        public String name;
        public boolean mainAccount;
        private int type;
        public long timestamp;

        public ProfileEntry(long id, String name, boolean mainAccount, int type, long timestamp) {
            this.id = id;
            this.name = name;
            this.mainAccount = mainAccount;
            this.type = type;
            this.timestamp = timestamp;
        }

        public int getType() {
            return type;
        }

        public long getId() { return id; }
    }

    private HashMap<Long, ProfileEntry> profileMap = new HashMap<Long, ProfileEntry>();

    /**
     * Orders by name ignoring case, so "alice" sorts before "Bob".
     */
    Comparator<ProfileEntry> nameComparator = new Comparator<ProfileList.ProfileEntry>() {
        public int compare(ProfileEntry entry1, ProfileEntry entry2) {
            return entry1.name.compareToIgnoreCase(entry2.name);
        }
    };

    public ProfileList() {
        // nothing to do
    }

    /**
     * Reads what writeToParcel wrote. If any read throws, the loop stops and the profiles read so
     * far are kept.
     */
    private ProfileList(Parcel in) {
        int profileCount = in.readInt();
        boolean mainAccount = false;
        ProfileEntry profile = null;
        int i = 0;

        try {
            while (i < profileCount) {
                long id = in.readLong();
                String name = in.readString();
                int temp = in.readInt();
                // Any non-zero int means main account; temp is then reused for the type.
                mainAccount = (temp != 0);
                temp = in.readInt();
                long timestamp = in.readLong();
                profile = new ProfileEntry(id, name, mainAccount, temp, timestamp);
                // A repeated id in the parcel overwrites the earlier entry.
                this.profileMap.put(id, profile);
                i++;
            }
        } catch (Exception e) {
            // stop reading on malformed data
        }
    }

    public void addProfile(long id, String name, boolean mainAccount, int type, long timestamp) {
        ProfileEntry profile = new ProfileEntry(id, name, mainAccount, type, timestamp);
        this.profileMap.put(id, profile);
    }

    public void clear() {
        profileMap.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints each profile's id and name to standard output, in map order.
     */
    public void dump() {
        Set<Long> keys = profileMap.keySet();
        for (Long profileId : keys) {
            ProfileEntry profile = profileMap.get(profileId);
            System.out.println("Profile: " + profile.id + " " + profile.name + " ");
        }
    }

    /**
     * Method to obtain the profile of the main account holder
     *
     * @return the main account holder profile, or null if there is none
     */
    public ProfileEntry getMainAccountHolder() {
        Set<Long> keys = profileMap.keySet();
        // If several profiles are flagged, the one returned is whichever the HashMap iterates
        // first, and that order is not fixed.
        for (Long profileId : keys) {
            ProfileEntry profile = profileMap.get(profileId);
            if (profile.mainAccount) {
                return profile;
            }
        }

        return null;
    }

    public ProfileEntry getProfile(long profileId) {
        return profileMap.get(profileId);
    }

    /**
     * Method to obtain the profile list
     *
     * @return list of profile entries
     */
    public List<ProfileEntry> getProfiles() {
        // Builds a new list on each call, so reordering or removing items in it leaves the map
        // untouched, although the entries themselves are shared.
        List<ProfileEntry> profileList = new ArrayList<ProfileEntry>(this.profileMap.values());

        return profileList;
    }

    public List<ProfileEntry> getProfilesNameSorted() {
        List<ProfileEntry> profileList = new ArrayList<ProfileEntry>(this.profileMap.values());
        Collections.sort(profileList, nameComparator);
        return profileList;
    }

    public int size() {
        return this.profileMap.size();
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        Set<Long> keys = profileMap.keySet();
        ProfileEntry profile = null;
        out.writeInt(profileMap.size());

        for (Long profileId : keys) {
            profile = profileMap.get(profileId);
            out.writeLong(profile.getId());
            out.writeString(profile.name);
            out.writeInt(profile.mainAccount ? 1 : 0);
            out.writeInt(profile.getType());
            out.writeLong(profile.timestamp);
        }
    }

    public static final Parcelable.Creator<ProfileList> CREATOR = new Parcelable.Creator<ProfileList>() {
        @Override
        public ProfileList createFromParcel(Parcel in) {
            return new ProfileList(in);
        }

        @Override
        public ProfileList[] newArray(int size) {
            return new ProfileList[size];
        }
    };

}
