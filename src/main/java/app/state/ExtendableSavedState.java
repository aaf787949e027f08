/*
 * Saved view state that carries a map of named Bundles beside the superclass state. In the parcel,
 * the super state comes first, then the entry count, the key array and the Bundle array in
 * matching index order. The private constructor reads them back in exactly the order writeToParcel
 * writes them.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    /**
     * The class-loader variant passes its loader on to AbsSavedState for the super state; the
     * plain variant passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(final Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(final Parcel parcel, final ClassLoader classLoader) {
            return new ExtendableSavedState(parcel, classLoader);
        }

        @Override
        public ExtendableSavedState[] newArray(final int n) {
            return new ExtendableSavedState[n];
        }
    };
    /**
     * Public and mutable; writeToParcel saves whatever it holds at that moment.
     */
    public final SimpleArrayMap<String, Bundle> states;
    
    private ExtendableSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        final int count = parcel.readInt();
        // Both arrays are sized from the count before reading, so key i and bundle i form one
        // entry.
        final String[] keys = new String[count];
        parcel.readStringArray(keys);
        final Bundle[] bundles = new Bundle[count];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        this.states = new SimpleArrayMap<String, Bundle>(count);
        for (int i = 0; i < count; ++i) {
            this.states.put(keys[i], bundles[i]);
        }
    }
    
    /**
     * Starts with an empty map around the given super state.
     */
    public ExtendableSavedState(final Parcelable parcelable) {
        super(parcelable);
        this.states = new SimpleArrayMap<String, Bundle>();
    }
    
    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        // Keys and values are copied out by index so that position i pairs them again when read
        // back.
        final int size = this.states.size();
        parcel.writeInt(size);
        final String[] keys = new String[size];
        final Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; ++i) {
            keys[i] = this.states.keyAt(i);
            bundles[i] = this.states.valueAt(i);
        }
        parcel.writeStringArray(keys);
        parcel.writeTypedArray(bundles, 0);
    }
}
