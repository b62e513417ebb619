/*
 * Immutable record of a sound's name, size and date, with equality and hashing over all three
 * fields. It travels between Android components as a Parcelable, and the Parcel written by
 * writeToParcel is read back by the protected constructor in the same field order.
 */
package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class CustomSound implements Parcelable {
    public final String name;
    public final long size;
    public final long date;

    public CustomSound(String name, long size, long date) {
        this.name = name;
        this.size = size;
        this.date = date;

        // A null name is only reported; the object is still built with it. The check is absent
        // from the Parcel constructor.
        if (this.name == null) errorShouldNeverHappen("1");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomSound that = (CustomSound) o;

        // Two sounds are equal only when name, size and date all match.
        if (size != that.size) return false;
        if (date != that.date) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Folds the 64-bit value into an int by XOR-ing its high and low halves, e.g. size
        // 0x100000001 gives 1 ^ 1 = 0.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (date ^ (date >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeLong(this.date);
    }

    protected CustomSound(Parcel in) {
        this.name = in.readString();
        this.size = in.readLong();
        this.date = in.readLong();
    }

    public static final Parcelable.Creator<CustomSound> CREATOR = new Parcelable.Creator<CustomSound>() {
        @Override
        public CustomSound createFromParcel(Parcel source) {
            return new CustomSound(source);
        }

        @Override
        public CustomSound[] newArray(int size) {
            return new CustomSound[size];
        }
    };


    /**
     * Logs the message at debug level and reports it to Analytics as an exception tagged with a
     * fixed label.
     */
    private void errorShouldNeverHappen(String str) {
        String msg = "should never happen in method " + str;
        Logger.d(msg);
        Analytics.logException("1805", new Exception(msg));
    }
}
