/*
 * Holds one workout's configuration and passes it between Android components as a Parcelable. The
 * configuration covers timings, reps and bpm for work and rest, descriptions and image URLs,
 * optional custom intervals or a list of sequence ids, per-workout settings and per-set texts.
 * Four public constructors build a full record, a simple unsaved workout, a workout with
 * intervals, and a sequence whose timings come from stored preferences. Three of them report
 * impossible inputs through errorShouldNeverHappen rather than throwing. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. equals and hashCode rely on the
 * id once a workout has one, and on field contents otherwise.
 */
package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Tabata implements Parcelable {

	/**
	 * -1 means no id has been assigned; while it holds this value, equals and hashCode fall back
	 * to comparing contents, and the simple constructor without an id leaves it here.
	 */
	public long id = -1L;
	public String title;
	public int prepare;
	public int work;
	public boolean isWorkRepsMode;
	public int workReps;
	public int workBpm;
	public String workDescription;
	public String workUrl;
	public int rest;
	public boolean isRestRepsMode;
	public int restReps;
	public int restBpm;
	public String restDescription;
	public String restUrl;
	public int cycles;
	public int tabatasCount;
	public int restBetweenTabatas;
	public int coolDown;
	public int colorId;
	/**
	 * Null when the workout has no custom intervals; hasIntervals treats null and empty alike.
	 */
	public ArrayList<Interval> intervals;
	public int intervalsSetsCount;
	public boolean doNotRepeatFirstPrepareAndLastCoolDown;
	public boolean skipLastRestInterval;
	/**
	 * Null when the workout is not a sequence; the Parcel constructor turns an empty list read
	 * back into null, so hasSequence and equals see one form.
	 */
	public ArrayList<Long> sequenceIds;
	public boolean skipPrepareAndCoolDownBetweenWorkouts;
	public int restBetweenWorkoutsTime;
	public boolean restBetweenWorkoutsRepsMode;
	public int restBetweenWorkoutsReps;
	/**
	 * Carried through the Parcel as a single Serializable object, not entry by entry, like the two
	 * Integer-keyed maps below.
	 */
	public HashMap<String, String> settings;
	public HashMap<Integer, String> setDescriptions;
	public HashMap<Integer, String> setUrls;
	public boolean isFavorite;
	public String notes;

	/**
	 * Stores every argument as given, with no checks; the constructor with intervals and the
	 * sequence constructor both delegate here after filling in their defaults.
	 */
	public Tabata(long id, String title, int prepare, int work, boolean isWorkRepsMode, int workReps, int workBpm,
	              String workDescription, String workUrl, int rest, boolean isRestRepsMode, int restReps, int restBpm,
	              String restDescription, String restUrl, int cycles, int tabatasCount, int restBetweenTabatas, int coolDown, int colorId,
	              ArrayList<Interval> intervals,
	              int intervalsSetsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown, boolean skipLastRestInterval,
	              ArrayList<Long> sequenceIds,
	              boolean skipPrepareAndCoolDownBetweenWorkouts, int restBetweenWorkoutsTime, boolean restBetweenWorkoutsRepsMode,
	              int restBetweenWorkoutsReps,
	              HashMap<String, String> settings,
	              HashMap<Integer, String> setDescriptions,
	              HashMap<Integer, String> setUrls,
	              boolean isFavorite,
	              String notes) {
		this.id = id;
		this.title = title;
		this.prepare = prepare;
		this.work = work;
		this.isWorkRepsMode = isWorkRepsMode;
		this.workReps = workReps;
		this.workBpm = workBpm;
		this.workDescription = workDescription;
		this.workUrl = workUrl;
		this.rest = rest;
		this.isRestRepsMode = isRestRepsMode;
		this.restReps = restReps;
		this.restBpm = restBpm;
		this.restDescription = restDescription;
		this.restUrl = restUrl;
		this.cycles = cycles;
		this.tabatasCount = tabatasCount;
		this.restBetweenTabatas = restBetweenTabatas;
		this.coolDown = coolDown;
		this.colorId = colorId;
		this.intervals = intervals;
		this.intervalsSetsCount = intervalsSetsCount;
		this.doNotRepeatFirstPrepareAndLastCoolDown = doNotRepeatFirstPrepareAndLastCoolDown;
		this.skipLastRestInterval = skipLastRestInterval;
		this.sequenceIds = sequenceIds;
		this.skipPrepareAndCoolDownBetweenWorkouts = skipPrepareAndCoolDownBetweenWorkouts;
		this.restBetweenWorkoutsTime = restBetweenWorkoutsTime;
		this.restBetweenWorkoutsRepsMode = restBetweenWorkoutsRepsMode;
		this.restBetweenWorkoutsReps = restBetweenWorkoutsReps;
		this.settings = settings;
		this.setDescriptions = setDescriptions;
		this.setUrls = setUrls;
		this.isFavorite = isFavorite;
		this.notes = notes;
	}

	/**
	 * Each read must match the type and position of the matching write in writeToParcel, or every
	 * later field is read from the wrong bytes; booleans come back from single bytes, with any
	 * non-zero byte meaning true.
	 */
	protected Tabata(Parcel in) {
		id = in.readLong();
		title = in.readString();
		prepare = in.readInt();
		work = in.readInt();
		isWorkRepsMode = in.readByte() != 0;
		workReps = in.readInt();
		workBpm = in.readInt();
		workDescription = in.readString();
		workUrl = in.readString();
		rest = in.readInt();
		isRestRepsMode = in.readByte() != 0;
		restReps = in.readInt();
		restBpm = in.readInt();
		restDescription = in.readString();
		restUrl = in.readString();
		cycles = in.readInt();
		tabatasCount = in.readInt();
		restBetweenTabatas = in.readInt();
		coolDown = in.readInt();
		colorId = in.readInt();
		// Interval items are recreated through Interval.CREATOR, the counterpart of writeTypedList
		// on the write side.
		intervals = in.createTypedArrayList(Interval.CREATOR);
		intervalsSetsCount = in.readInt();
		doNotRepeatFirstPrepareAndLastCoolDown = in.readByte() != 0;
		skipLastRestInterval = in.readByte() != 0;
		// readList fills an existing list, so one is created first; an empty result is normalized
		// to null to match a workout with no sequence.
		sequenceIds = new ArrayList<>();
		in.readList(sequenceIds, Long.class.getClassLoader());
		if (sequenceIds.isEmpty()) {
			sequenceIds = null;
		}
		skipPrepareAndCoolDownBetweenWorkouts = in.readByte() != 0;
		restBetweenWorkoutsTime = in.readInt();
		restBetweenWorkoutsRepsMode = in.readByte() != 0;
		restBetweenWorkoutsReps = in.readInt();
		// The three maps were written with writeSerializable, so they come back as deserialized
		// objects that need unchecked casts; a map written as null reads back as null.
		settings = (HashMap<String, String>) in.readSerializable();
		setDescriptions = (HashMap<Integer, String>) in.readSerializable();
		setUrls = (HashMap<Integer, String>) in.readSerializable();
		isFavorite = in.readByte() != 0;
		notes = in.readString();
	}

	/**
	 * Android uses this to rebuild workouts, and arrays of them, from Parcels through the Parcel
	 * constructor.
	 */
	public static final Creator<Tabata> CREATOR = new Creator<Tabata>() {
		@Override
		public Tabata createFromParcel(Parcel in) {
			return new Tabata(in);
		}

		@Override
		public Tabata[] newArray(int size) {
			return new Tabata[size];
		}
	};

	/**
	 * Text checks go through AppUtils.isEmpty, so the same rule applies to description, URL and
	 * notes fields.
	 */
	public boolean hasWorkDescription() {
		return !AppUtils.isEmpty(workDescription);
	}

	public boolean hasWorkImage() {
		return !AppUtils.isEmpty(workUrl);
	}

	/**
	 * All three conditions must hold, so reps mode with 0 reps or 0 bpm returns false, and so does
	 * time mode whatever the bpm.
	 */
	public boolean hasWorkBpm() {
		return isWorkRepsMode && workReps > 0 && workBpm > 0;
	}

	public boolean hasRestDescription() {
		return !AppUtils.isEmpty(restDescription);
	}

	public boolean hasRestImage() {
		return !AppUtils.isEmpty(restUrl);
	}

	public boolean hasRestBpm() {
		return isRestRepsMode && restReps > 0 && restBpm > 0;
	}

	/**
	 * Collection checks treat null and empty the same, so callers need not distinguish the two.
	 */
	public boolean hasIntervals() {
		return intervals != null && !intervals.isEmpty();
	}

	public boolean hasSequence() {
		return sequenceIds != null && !sequenceIds.isEmpty();
	}

	public boolean hasSettings() {
		return settings != null && !settings.isEmpty();
	}

	public boolean hasSetDescriptions() {
		return setDescriptions != null && !setDescriptions.isEmpty();
	}

	public boolean hasSetImages() {
		return setUrls != null && !setUrls.isEmpty();
	}

	public boolean hasNotes() {
		return !AppUtils.isEmpty(notes);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		// Equality has two modes, and the id decides which one applies.
		Tabata tabata = (Tabata) o;

		// -1 marks a workout that has no id yet; two saved workouts compare by id only
		if (id != -1 && tabata.id != -1) {
			return id == tabata.id;
		}

		// When either side lacks an id, contents decide, so an unsaved workout can equal a saved
		// one with id 7. Timings and counts are compared first, then nullable texts and
		// collections. intervalsSetsCount, the sequence flags and times, settings, isFavorite and
		// notes take no part.
		if (prepare != tabata.prepare) return false;
		if (work != tabata.work) return false;
		if (isWorkRepsMode != tabata.isWorkRepsMode) return false;
		if (workReps != tabata.workReps) return false;
		if (workBpm != tabata.workBpm) return false;
		if (rest != tabata.rest) return false;
		if (isRestRepsMode != tabata.isRestRepsMode) return false;
		if (restReps != tabata.restReps) return false;
		if (restBpm != tabata.restBpm) return false;
		if (cycles != tabata.cycles) return false;
		if (tabatasCount != tabata.tabatasCount) return false;
		if (restBetweenTabatas != tabata.restBetweenTabatas) return false;
		if (coolDown != tabata.coolDown) return false;
		if (colorId != tabata.colorId) return false;
		// Null-safe comparisons: two nulls match, while null against a non-null value does not.
		if (title != null ? !title.equals(tabata.title) : tabata.title != null) return false;
		if (workDescription != null ? !workDescription.equals(tabata.workDescription) : tabata.workDescription != null)
			return false;
		if (workUrl != null ? !workUrl.equals(tabata.workUrl) : tabata.workUrl != null) return false;
		if (restDescription != null ? !restDescription.equals(tabata.restDescription) : tabata.restDescription != null)
			return false;
		if (restUrl != null ? !restUrl.equals(tabata.restUrl) : tabata.restUrl != null) return false;
		if (intervals != null ? !intervals.equals(tabata.intervals) : tabata.intervals != null) return false;
		if (sequenceIds != null ? !sequenceIds.equals(tabata.sequenceIds) : tabata.sequenceIds != null) return false;
		if (setDescriptions != null ? !setDescriptions.equals(tabata.setDescriptions) : tabata.setDescriptions != null)
			return false;
		return setUrls != null ? setUrls.equals(tabata.setUrls) : tabata.setUrls == null;
	}

	@Override
	public int hashCode() {
		// A saved workout hashes by folding its 64-bit id into 32 bits. For example, id 5 gives 5,
		// and id 4294967296 (1L << 32) gives (int)(4294967296 ^ 1) = 1.
		if (id != -1) {
			return (int) (id ^ (id >>> 32));
		}
		// Without an id, the hash combines the fields equals compares, multiplying by 31 at each
		// step and counting null and false as 0.
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + prepare;
		result = 31 * result + work;
		result = 31 * result + (isWorkRepsMode ? 1 : 0);
		result = 31 * result + workReps;
		result = 31 * result + workBpm;
		result = 31 * result + (workDescription != null ? workDescription.hashCode() : 0);
		result = 31 * result + (workUrl != null ? workUrl.hashCode() : 0);
		result = 31 * result + rest;
		result = 31 * result + (isRestRepsMode ? 1 : 0);
		result = 31 * result + restReps;
		result = 31 * result + restBpm;
		result = 31 * result + (restDescription != null ? restDescription.hashCode() : 0);
		result = 31 * result + (restUrl != null ? restUrl.hashCode() : 0);
		result = 31 * result + cycles;
		result = 31 * result + tabatasCount;
		result = 31 * result + restBetweenTabatas;
		result = 31 * result + coolDown;
		result = 31 * result + colorId;
		result = 31 * result + (intervals != null ? intervals.hashCode() : 0);
		result = 31 * result + (sequenceIds != null ? sequenceIds.hashCode() : 0);
		result = 31 * result + (setDescriptions != null ? setDescriptions.hashCode() : 0);
		result = 31 * result + (setUrls != null ? setUrls.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the exact order the Parcel constructor reads them; a new field has to be
	 * added at the same position in both. Booleans travel as 1 or 0 bytes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeInt(prepare);
		dest.writeInt(work);
		dest.writeByte((byte) (isWorkRepsMode ? 1 : 0));
		dest.writeInt(workReps);
		dest.writeInt(workBpm);
		dest.writeString(workDescription);
		dest.writeString(workUrl);
		dest.writeInt(rest);
		dest.writeByte((byte) (isRestRepsMode ? 1 : 0));
		dest.writeInt(restReps);
		dest.writeInt(restBpm);
		dest.writeString(restDescription);
		dest.writeString(restUrl);
		dest.writeInt(cycles);
		dest.writeInt(tabatasCount);
		dest.writeInt(restBetweenTabatas);
		dest.writeInt(coolDown);
		dest.writeInt(colorId);
		dest.writeTypedList(intervals);
		dest.writeInt(intervalsSetsCount);
		dest.writeByte((byte) (doNotRepeatFirstPrepareAndLastCoolDown ? 1 : 0));
		dest.writeByte((byte) (skipLastRestInterval ? 1 : 0));
		// sequenceIds may be null here; the reading side turns an empty result into null.
		dest.writeList(sequenceIds);
		dest.writeByte((byte) (skipPrepareAndCoolDownBetweenWorkouts ? 1 : 0));
		dest.writeInt(restBetweenWorkoutsTime);
		dest.writeByte((byte) (restBetweenWorkoutsRepsMode ? 1 : 0));
		dest.writeInt(restBetweenWorkoutsReps);
		dest.writeSerializable(settings);
		dest.writeSerializable(setDescriptions);
		dest.writeSerializable(setUrls);
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		dest.writeString(notes);
	}

	/**
	 * Builds a new, unsaved workout from plain timings. The id stays -1, and intervals, sequence
	 * ids and the sequence options keep their Java defaults of null, false and 0.
	 */
	public Tabata(String title, int prepare, int work, boolean isWorkRepsMode, int workReps, int workBpm,
	              String workDescription, String workUrl, int rest, boolean isRestRepsMode, int restReps, int restBpm,
	              String restDescription, String restUrl, int cycles, int tabatasCount, int restBetweenTabatas, int coolDown, int colorId,
	              HashMap<String, String> settings,
	              HashMap<Integer, String> setDescriptions,
	              HashMap<Integer, String> setUrls) {
		// Zero cycles, tabatas count or work time is only reported; the object is still built with
		// those values.
		if (cycles == 0 || tabatasCount == 0 || work == 0) {
			// The report carries a fixed tag and then the three values, so cycles 0, tabatasCount
			// 8 and work 20 give "9.0,8,20".
			errorShouldNeverHappen("9." + cycles + "," + tabatasCount + "," + work);
		}

		this.title = title;
		this.prepare = prepare;
		this.work = work;
		this.isWorkRepsMode = isWorkRepsMode;
		this.workReps = workReps;
		this.workBpm = workBpm;
		this.workDescription = workDescription;
		this.workUrl = workUrl;
		this.rest = rest;
		this.isRestRepsMode = isRestRepsMode;
		this.restReps = restReps;
		this.restBpm = restBpm;
		this.restDescription = restDescription;
		this.restUrl = restUrl;
		this.cycles = cycles;
		this.tabatasCount = tabatasCount;
		this.restBetweenTabatas = restBetweenTabatas;
		this.coolDown = coolDown;
		this.colorId = colorId;
		this.settings = settings;
		this.setDescriptions = setDescriptions;
		this.setUrls = setUrls;
	}

	/**
	 * Builds a workout with an id and intervals but no sequence. It delegates with sequence ids
	 * null, sequence flags false, rest-between-workouts time and reps 0, not a favorite and no
	 * notes.
	 */
	public Tabata(long id, String title, int prepare, int work, boolean isWorkRepsMode, int workReps, int workBpm,
	              String workDescription, String workUrl, int rest, boolean isRestRepsMode, int restReps, int restBpm,
	              String restDescription, String restUrl, int cycles, int tabatasCount, int restBetweenTabatas, int coolDown, int colorId,
	              ArrayList<Interval> intervals,
	              int intervalsSetsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown, boolean skipLastRestInterval,
	              HashMap<String, String> settings,
	              HashMap<Integer, String> setDescriptions,
	              HashMap<Integer, String> setUrls) {
		this(id, title, prepare, work, isWorkRepsMode, workReps, workBpm, workDescription, workUrl,
				rest, isRestRepsMode, restReps, restBpm, restDescription, restUrl, cycles, tabatasCount,
				restBetweenTabatas, coolDown, colorId, intervals, intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown,
				skipLastRestInterval, null,
				false, 0, false, 0, settings, setDescriptions, setUrls, false, null);

		// The check has to follow delegation, because this(...) must be the first statement; it
		// only reports and never rejects the values.
		if (cycles == 0 || tabatasCount == 0 || work == 0) {
			errorShouldNeverHappen("10." + cycles + "," + tabatasCount + "," + work);
		}
	}

	/**
	 * Builds a sequence workout. Every timing and count comes from a stored preference, passed
	 * through SettingsFragment.getValueOrDefault with its preference key and the min and max
	 * bounds from integer resources. Work and rest image URLs and the intervals start as null.
	 */
	public Tabata(long id, String title, int colorId,
	              int intervalsSetsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown, boolean skipLastRestInterval,
	              ArrayList<Long> sequenceIds,
	              boolean skipPrepareAndCoolDownBetweenWorkouts, int restBetweenWorkoutsTime, boolean restBetweenWorkoutsRepsMode,
	              int restBetweenWorkoutsReps,
	              HashMap<String, String> settings,
	              HashMap<Integer, String> setDescriptions,
	              HashMap<Integer, String> setUrls) {
		this(id, title,
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(),
						ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)),

				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work), AppPreferences.getWork2(),
						ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)),
				AppPreferences.getWorkRepsMode(),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount2(),
						ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value)),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(),
						ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)),
				AppPreferences.getWorkDescription2(),
				null,

				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest2(),
						ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)),
				AppPreferences.getRestRepsMode(),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount2(),
						ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(),
						ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)),
				AppPreferences.getRestDescription2(),
				null,

				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles2(),
						ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount2(),
						ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(),
						ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)),
				SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown2(),
						ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)),

				colorId, null, intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown,
				skipLastRestInterval, sequenceIds, skipPrepareAndCoolDownBetweenWorkouts,
				restBetweenWorkoutsTime, restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
				settings, setDescriptions, setUrls, false, null);

		// A sequence is expected to list at least one id; a null or empty list is reported but
		// kept.
		if (sequenceIds == null || sequenceIds.isEmpty()) {
			errorShouldNeverHappen("11");
		}
	}

	/**
	 * Logs the message and sends it to Analytics as an exception under a fixed code; it does not
	 * throw, so callers go on with the values they were given.
	 */
	public void errorShouldNeverHappen(String method) {
		String s = "should never happen in method " + method;
		Logger.logError(s);
		Analytics.logException("1700", new Exception(s));
	}

}
