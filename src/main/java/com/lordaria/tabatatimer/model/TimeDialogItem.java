/*
 * Carries what one dialog entry needs through a Parcel: a title resource, a type flag, min and max
 * bounds, the current value, a bpm and whether previous and next entries exist. The
 * position-taking constructor delegates to the plain one and then sets the position. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeDialogItem implements Parcelable {

	/**
	 * Stays -1 when the item is built with the constructor that takes no position.
	 */
	public int position = -1;
	public int titleResId;
	/**
	 * Every constructor overwrites these initial values, so they never reach a built object.
	 */
	public boolean typeTime = true;
	public int minValue;
	public int maxValue = 35999;
	public int value = 10;
	public int bpm;
	public boolean hasPrevious;
	public boolean hasNext;

	public TimeDialogItem(boolean typeTime,
	                      int titleResId,
	                      int minValue,
	                      int maxValue,
	                      int value,
	                      int bpm,
	                      boolean hasPrevious,
	                      boolean hasNext) {
		this.typeTime = typeTime;
		this.titleResId = titleResId;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = value;
		this.bpm = bpm;
		this.hasPrevious = hasPrevious;
		this.hasNext = hasNext;
	}

	public TimeDialogItem(int position,
	                      boolean typeTime,
	                      int titleResId,
	                      int minValue,
	                      int maxValue,
	                      int value,
	                      int bpm,
	                      boolean hasPrevious,
	                      boolean hasNext) {
		this(typeTime, titleResId, minValue, maxValue, value, bpm, hasPrevious, hasNext);
		// Set after delegating, since the delegate leaves the position at -1.
		this.position = position;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
		dest.writeInt(titleResId);
		dest.writeByte((byte) (typeTime ? 1 : 0));
		dest.writeInt(minValue);
		dest.writeInt(maxValue);
		dest.writeInt(value);
		dest.writeInt(bpm);
		dest.writeByte((byte) (hasPrevious ? 1 : 0));
		dest.writeByte((byte) (hasNext ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected TimeDialogItem(Parcel in) {
		// Reads back in write order; any non-zero byte counts as true.
		position = in.readInt();
		titleResId = in.readInt();
		typeTime = in.readByte() != 0;
		minValue = in.readInt();
		maxValue = in.readInt();
		value = in.readInt();
		bpm = in.readInt();
		hasPrevious = in.readByte() != 0;
		hasNext = in.readByte() != 0;
	}

	public static final Creator<TimeDialogItem> CREATOR = new Creator<TimeDialogItem>() {
		@Override
		public TimeDialogItem createFromParcel(Parcel in) {
			return new TimeDialogItem(in);
		}

		@Override
		public TimeDialogItem[] newArray(int size) {
			return new TimeDialogItem[size];
		}
	};

}
