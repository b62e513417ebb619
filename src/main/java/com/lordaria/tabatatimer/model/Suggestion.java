package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A description or image URL offered in the description and image dialogs. The type is the
 * interval type the text came from. Equality and hashing use the text only, so one text is kept
 * once whatever its type.
 */
public class Suggestion implements Parcelable {
    public final int type;
    public final String suggestion;

    public Suggestion(int type, String suggestion) {
        this.type = type;
        this.suggestion = suggestion;
    }

    public Suggestion(String suggestion) {
        this(0, suggestion);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Suggestion that = (Suggestion) o;
        return suggestion != null ? suggestion.equals(that.suggestion) : that.suggestion == null;
    }

    @Override
    public int hashCode() {
        return suggestion != null ? suggestion.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.suggestion);
    }

    protected Suggestion(Parcel in) {
        this.type = in.readInt();
        this.suggestion = in.readString();
    }

    public static final Parcelable.Creator<Suggestion> CREATOR = new Parcelable.Creator<Suggestion>() {
        @Override
        public Suggestion createFromParcel(Parcel source) {
            return new Suggestion(source);
        }

        @Override
        public Suggestion[] newArray(int size) {
            return new Suggestion[size];
        }
    };
}
