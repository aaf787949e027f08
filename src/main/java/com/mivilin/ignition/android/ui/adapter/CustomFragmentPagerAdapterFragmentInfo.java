/*
 * Describes one pager page by its fragment tag, argument bundle, layer id and title, and can be
 * written to and read from a Parcel. Layer ids come from a shared static counter that only grows.
 * The constructor also puts the id into the arguments under "fragment_layer_id".
 */
package com.mivilin.ignition.android.ui.adapter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CustomFragmentPagerAdapterFragmentInfo implements Parcelable {

    String fragmentTag;
    Bundle arguments;
    long layerId;
    String title;
    int flags;
    
    static long lastLayerId = 0; 
    
    /**
     * Produces ids that always increase within the process. If nanoTime is not past the last id,
     * it uses last+1 instead: with last 500 and a reading of 480, the result is 501. The method is
     * synchronized because lastLayerId is shared.
     */
    public static synchronized long generateId() {
        long res = System.nanoTime();
        if( res <= lastLayerId )
            res = lastLayerId + 1;
        lastLayerId = res;
        return res;
    }
    
    CustomFragmentPagerAdapterFragmentInfo(String fragmentTag, Bundle arguments, long layerId) {
        super();
        // A layerId of 0 means "assign a new one".
        if( layerId == 0 )
            layerId = generateId();
        if( arguments == null ) 
            arguments = new Bundle();
        arguments.putLong("fragment_layer_id", layerId);
        this.fragmentTag = fragmentTag;
        this.title = "";
        this.arguments = arguments;
        this.layerId = layerId;
    }
    
    /**
     * flags is not written to the Parcel, so a restored instance always has 0 there. Reads follow
     * the order writeToParcel writes.
     */
    public CustomFragmentPagerAdapterFragmentInfo(Parcel in) {
        this.fragmentTag = in.readString();
        this.arguments = in.readBundle();
        this.layerId = in.readLong();
        this.title = in.readString();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fragmentTag);
        dest.writeBundle(arguments);
        dest.writeLong(layerId);
        dest.writeString(title);
    }
    
    public static final Parcelable.Creator<CustomFragmentPagerAdapterFragmentInfo> CREATOR
            = new FragmentInfoCreator();
}
