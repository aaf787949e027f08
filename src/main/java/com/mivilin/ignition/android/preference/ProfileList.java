/*
 * Keeps a set of profiles keyed by id and carries them across a Parcel. Each Profile is created
 * with a reference back to this list, and the name comparator is built from the list as well.
 * writeToParcel writes a count and then five fields per profile in exactly the order the Parcel
 * constructor reads them, so the two must change together. The lookups scan the map, and the list
 * getters return new lists built from its values.
 */
package com.mivilin.ignition.android.preference;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProfileList implements Parcelable {
	/**
	 * Keyed by profile id, so adding a profile whose id is already present replaces the earlier
	 * one.
	 */
	private HashMap<Long, Profile> profiles;
	Comparator<Profile> nameComparator;
	public static final Parcelable.Creator<ProfileList> CREATOR
			= new ProfileListCreator();
	
	public ProfileList() {
		nameComparator = new ProfileNameComparator(this);
	    profiles = new HashMap<Long, Profile>();
	}

	/**
	 * Reads the count and then one record per profile. If any read throws, the loop stops and the
	 * profiles read up to that point are kept.
	 */
	ProfileList(Parcel in) {
		this();
		int size = in.readInt();
		try {
			for( int i=0; i<size; i++ ) {
				long id = in.readLong();
				String name = in.readString();
				boolean mainAccount = in.readInt()!= 0;
				int type = in.readInt();
				long compstamp = in.readLong();
				
				Profile aProfile = new Profile(this, id, name, mainAccount, type, compstamp);
				profiles.put(id, aProfile);
			}
		} catch( Exception e ) {}
	}
	
	/**
	 * The new Profile replaces any profile stored under the same id.
	 */
	public void addProfile(long id, String name, boolean mainAccount, int type, long compstamp) {
		Profile aProfile = new Profile(this,id, name, mainAccount, type, compstamp);
		profiles.put(id, aProfile);
	}
	
	public void clear() {
		profiles.clear();
	}


	
	public int describeContents() {
		return 0;
	}
	
    public void dump() {
        Long aKey = null;
        for( Iterator<Long> itr=profiles.keySet().iterator(); itr.hasNext(); ) {
            aKey = itr.next();
            Profile aProf = profiles.get(aKey);
            System.out.println("Profile: "+aProf.id+" "+aProf.name+" ");
        }
    }

	/**
	 * Returns the first profile flagged as main account in HashMap iteration order. If several are
	 * flagged, which one is returned is not defined; if none is, the result is null.
	 */
	public Profile getMainAccountHolder() {
        Long aKey = null;
        for( Iterator<Long> itr=profiles.keySet().iterator(); itr.hasNext(); ) {
            aKey = itr.next();
            Profile aProf = profiles.get(aKey);
            if (aProf.mainAccount) {
            	return aProf;
            }
        }
		return null;
	}

	public Profile getProfile(long id) {
		return profiles.get(id);
	}
	
	public List<Profile> getProfiles() {
        // The list is a new ArrayList, so changing it does not change the map; its order follows
        // the HashMap and is unspecified.
        return new ArrayList<Profile>(profiles.values());
	}
	
	public List<Profile> getProfilesNameSorted() {
        List<Profile> plist = new ArrayList<Profile>(profiles.values());
        // Sorted by the comparator built in the constructor.
        Collections.sort(plist, this.nameComparator);
        return plist;
	}

	public int size() {
		return profiles.size();
	}

	
	/**
	 * Writes the count first, then for each profile its id, name, main-account flag as 1 or 0,
	 * flags (read back as the type) and stamp, as the parcel constructor reads them.
	 */
	public void writeToParcel(Parcel out, int flags) {
        Set<Long> keys = profiles.keySet();

        // Profiles
        out.writeInt(profiles.size());
        
        Long aKey = null;
        for( Iterator<Long> itr=keys.iterator(); itr.hasNext(); ) {
            aKey = itr.next();
            Profile aProf = profiles.get(aKey);
            
            out.writeLong(aProf.getId());
            out.writeString(aProf.name);
            out.writeInt(aProf.mainAccount? 1 : 0);
            out.writeInt(aProf.getFlags());
            out.writeLong(aProf.compstamp);
        }
	}
}
