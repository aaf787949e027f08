/*
 * Represents a host group as an integer id and a name, and can be carried through a Parcel.
 * Equality and hashing use only the id, so two groups with the same id but different names count
 * as equal in sets and maps.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public class HostAdapter2$HostGroup
implements Parcelable {

    public int groupId; // the id of the group
    public String name; // the name of the group
    
    HostAdapter2$HostGroup() {
    	super();
        this.groupId = 0;
        this.name = "";
    }

    /**
     * Private, so from this code a group with a given id and name is created only here.
     */
    private HostAdapter2$HostGroup(int gid, String name) {
    	super();
        this.groupId = gid;
        this.name = name;
    }
    
	/**
	 * Reads the id and then the name, the order writeToParcel writes them.
	 */
	private HostAdapter2$HostGroup(Parcel in) {
        this.groupId = in.readInt();
        this.name = in.readString();
	}
	
    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // The name is ignored, so only groupId decides equality.
        return o instanceof HostAdapter2$HostGroup && ((HostAdapter2$HostGroup)o).groupId == this.groupId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which stays consistent with equals.
        return this.groupId;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.groupId);
        dest.writeString(this.name);
    }
	
    public static final Parcelable.Creator<HostAdapter2$HostGroup> CREATOR
        = new HostGroupCreator();


}
