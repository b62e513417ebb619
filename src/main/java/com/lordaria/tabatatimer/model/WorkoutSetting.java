/*
 * Immutable record of one workout setting: its key, value, title and summary, with value equality
 * and Parcel support. The public constructor reports null arguments through errorShouldNeverHappen
 * but still builds the object. equals and hashCode call methods on all four fields, so they rely
 * on none of them being null.
 */
package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class WorkoutSetting implements Parcelable {

	public final String key;
	public final String value;
	public final String title;
	public final String summary;

	public WorkoutSetting(String key, String value, String title, String summary) {
		this.key = key;
		this.value = value;
		this.title = title;
		this.summary = summary;

		// Only reports the problem. The message lists all four values, with a null shown as
		// "null", and the object keeps whatever it was given.
		if (key == null || value == null || title == null || summary == null) {
			errorShouldNeverHappen("1." + key + "," + value + "," + title + "," + summary);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		WorkoutSetting that = (WorkoutSetting) o;

		// All four fields must match; key is checked first.
		if (!key.equals(that.key)) return false;
		if (!value.equals(that.value)) return false;
		if (!title.equals(that.title)) return false;
		return summary.equals(that.summary);

	}

	@Override
	public int hashCode() {
		// Combines the same four fields equals compares, multiplying by 31 at each step.
		int result = key.hashCode();
		result = 31 * result + value.hashCode();
		result = 31 * result + title.hashCode();
		result = 31 * result + summary.hashCode();
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.key);
		dest.writeString(this.value);
		dest.writeString(this.title);
		dest.writeString(this.summary);
	}

	/**
	 * Reads the four strings in the order writeToParcel wrote them, without the null check the
	 * public constructor performs.
	 */
	protected WorkoutSetting(Parcel in) {
		this.key = in.readString();
		this.value = in.readString();
		this.title = in.readString();
		this.summary = in.readString();
	}

	public static final Parcelable.Creator<WorkoutSetting> CREATOR = new Parcelable.Creator<WorkoutSetting>() {
		@Override
		public WorkoutSetting createFromParcel(Parcel source) {
			return new WorkoutSetting(source);
		}

		@Override
		public WorkoutSetting[] newArray(int size) {
			return new WorkoutSetting[size];
		}
	};

	/**
	 * Logs the message and sends it to Analytics under a fixed code, without throwing.
	 */
	private void errorShouldNeverHappen(String method) {
		String s = "should never happen in method " + method;
		Logger.logError(s);
		Analytics.logException("1148", new Exception(s));
	}

}
