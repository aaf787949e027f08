/*
 * Describes a fragment to be created: its class name, its argument Bundle, a tag, and a layer id
 * that is also stored in the arguments under fragment_layer_id. Layer ids come from nextLayerId, a
 * process-wide counter seeded by System.nanoTime. The whole record can be written to and read from
 * a Parcel.
 */
package app.hosts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivilin.ignition.android.util.FileLogger;

public class FragmentInfo implements Parcelable {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("CustomFragmentPagerAdapterFragmentInfo");
    static long lastLayerId = 0;
    public static final Creator<FragmentInfo> CREATOR = new Creator<FragmentInfo>() {
        public FragmentInfo createFromParcel(Parcel source) {
            return new FragmentInfo(source);
        }

        public FragmentInfo[] newArray(int size) {
            return new FragmentInfo[size];
        }
    };
    Bundle arguments;
    String fragmentName;
    long layerId;
    int position;
    String tag;

    FragmentInfo(String fragmentName, Bundle arguments, long mainLayerId) {
        // A layer id of 0 means none was given, so a fresh one is taken.
        if (mainLayerId == 0) {
            mainLayerId = nextLayerId();
        }
        log.debug("New info created for a " + fragmentName + " instance with layer ID: " + mainLayerId, FileLogger.ZONE_V);
        // The given Bundle itself, not a copy, is stored and gets the layer id key added.
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putLong("fragment_layer_id", mainLayerId);
        this.fragmentName = fragmentName;
        this.tag = "";
        this.arguments = arguments;
        this.layerId = mainLayerId;
    }

    /**
     * Field order must match writeToParcel. position is neither written nor read, so it is 0 after
     * unparcelling.
     */
    public FragmentInfo(Parcel in) {
        this.fragmentName = in.readString();
        this.arguments = in.readBundle();
        this.layerId = in.readLong();
        this.tag = in.readString();
    }

    // Returns a strictly increasing id based on System.nanoTime().
    public static synchronized long nextLayerId() {
        long nextId;
        synchronized (FragmentInfo.class) {
            nextId = System.nanoTime();
            // Example: if nanoTime returns 500 while lastLayerId is 700, the id becomes 701, so
            // repeated or backward clock values still give distinct ids.
            if (nextId <= lastLayerId) {
                nextId = lastLayerId + 1;
            }
            lastLayerId = nextId;
        }
        return nextId;
    }

    public Bundle getArguments() {
        return this.arguments;
    }

    public int describeContents() {
        return 0;
    }

    public String getFragmentName() {
        return this.fragmentName;
    }

    public void setTag(String t) {
        this.tag = t;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fragmentName);
        dest.writeBundle(this.arguments);
        dest.writeLong(this.layerId);
        dest.writeString(this.tag);
    }
}
