/*
 * One timed step of a workout, holding its type and time plus optional details: its position among
 * cycles and sets, a repetitions mode with reps and bpm, and description, image and per-set text.
 * Constructors chain from the shortest form, each layering more fields on top. The has* checks
 * tell callers which optional parts are present. Equality and hashing cover only the core step
 * fields, and copy can drop the per-set text. Instances cross Android component boundaries as
 * Parcelables, written and read in one fixed order.
 */
package com.lordaria.tabatatimer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordaria.tabatatimer.util.core.AppUtils;

public class Interval implements Parcelable {
    public String workoutTitle;
    public boolean addSet;
    public String setDescription;
    public String setUrl;
    public String sequenceSetDescription;
    public String sequenceSetUrl;

    public int type;
    public int time;
    /**
     * -1 marks the position fields as unset; hasCycles and hasSets treat any value of 0 or below
     * as absent.
     */
    public int cycle = -1;
    public int cyclesCount = -1;
    public int tabata = -1;
    public int tabatasCount = -1;

    public boolean isRepsMode;
    public int reps;
    public int bpm;
    public String description;
    public String url;

    /**
     * Leaves cycle, cyclesCount, tabata and tabatasCount at -1, so neither hasCycles nor hasSets
     * is true.
     */
    public Interval(int type, int time) {
        this.type = type;
        this.time = time;
    }

    public Interval(int type, int time, int cycle, int cyclesCount, int tabata, int tabatasCount) {
        this.type = type;
        this.time = time;
        this.cycle = cycle;
        this.cyclesCount = cyclesCount;
        this.tabata = tabata;
        this.tabatasCount = tabatasCount;
    }

    public Interval(int type, int time, boolean isRepsMode, int reps, int bpm,
                    String description, String url) {
        this(type, time);

        this.isRepsMode = isRepsMode;
        this.reps = reps;
        this.bpm = bpm;
        this.description = description;
        this.url = url;
    }

    public Interval(int type, int time, int cycle, int cyclesCount, int tabata, int tabatasCount,
                    boolean isRepsMode, int reps, int bpm, String description, String url) {
        this(type, time, cycle, cyclesCount, tabata, tabatasCount);

        this.isRepsMode = isRepsMode;
        this.reps = reps;
        this.bpm = bpm;
        this.description = description;
        this.url = url;
    }

    public Interval(int type, int time, int cycle, int cyclesCount, int tabata, int tabatasCount,
                    boolean isRepsMode, int reps, int bpm, String description, String url, String workoutTitle, String setDescription,
                    String setUrl, String sequenceSetDescription, String sequenceSetUrl, boolean addSet) {
        this(type, time, cycle, cyclesCount, tabata, tabatasCount, isRepsMode, reps, bpm, description, url);

        this.workoutTitle = workoutTitle;
        this.setDescription = setDescription;
        this.setUrl = setUrl;
        this.sequenceSetDescription = sequenceSetDescription;
        this.sequenceSetUrl = sequenceSetUrl;
        this.addSet = addSet;
    }

    public boolean hasCycles() {
        // Needs both the index and the count to be positive, e.g. cycle 2 of 8 passes, while the
        // default -1 fails.
        return this.cycle > 0 && this.cyclesCount > 0;
    }

    public boolean hasSets() {
        return this.tabata > 0 && this.tabatasCount > 0;
    }

    public boolean hasWorkoutTitle() {
        // This and the checks below count a text as present when AppUtils.isEmpty says it is not
        // empty.
        return !AppUtils.isEmpty(this.workoutTitle);
    }

    public boolean hasSetDescription() {
        return !AppUtils.isEmpty(this.setDescription);
    }

    public boolean hasSetImage() {
        return !AppUtils.isEmpty(this.setUrl);
    }

    public boolean hasSequenceSetDescription() {
        return !AppUtils.isEmpty(this.sequenceSetDescription);
    }

    public boolean hasSequenceSetImage() {
        return !AppUtils.isEmpty(this.sequenceSetUrl);
    }

    public boolean hasDescription() {
        return !AppUtils.isEmpty(this.description);
    }

    public boolean hasImage() {
        return !AppUtils.isEmpty(this.url);
    }

    public boolean hasBpm() {
        // True only in repetitions mode with both reps and bpm positive, e.g. reps 10 and bpm 0
        // gives false.
        return this.isRepsMode && this.reps > 0 && this.bpm > 0;
    }

    /**
     * Copies the core fields in every case. With copyDescription false, workoutTitle and the four
     * set texts become null and addSet becomes false. Since equals ignores those fields, either
     * copy is equal to the original.
     */
    public Interval copy(boolean copyDescription) {
        return new Interval(type, time, cycle, cyclesCount, tabata, tabatasCount, isRepsMode, reps, bpm, description, url,
                copyDescription ? this.workoutTitle : null,
                copyDescription ? this.setDescription : null,
                copyDescription ? this.setUrl : null,
                copyDescription ? this.sequenceSetDescription : null,
                copyDescription ? this.sequenceSetUrl : null,
                copyDescription && this.addSet
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval interval = (Interval) o;

        // Compares eleven core fields; workoutTitle, setDescription, setUrl,
        // sequenceSetDescription, sequenceSetUrl and addSet are left out.
        if (type != interval.type) return false;
        if (time != interval.time) return false;
        if (cycle != interval.cycle) return false;
        if (cyclesCount != interval.cyclesCount) return false;
        if (tabata != interval.tabata) return false;
        if (tabatasCount != interval.tabatasCount) return false;
        if (isRepsMode != interval.isRepsMode) return false;
        if (reps != interval.reps) return false;
        if (bpm != interval.bpm) return false;
        // Two null descriptions count as equal, and url is handled the same way.
        if (description != null ? !description.equals(interval.description) : interval.description != null)
            return false;
        return url != null ? url.equals(interval.url) : interval.url == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal intervals get equal hashes.
        int result = type;
        result = 31 * result + time;
        result = 31 * result + cycle;
        result = 31 * result + cyclesCount;
        result = 31 * result + tabata;
        result = 31 * result + tabatasCount;
        result = 31 * result + (isRepsMode ? 1 : 0);
        result = 31 * result + reps;
        result = 31 * result + bpm;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes seventeen values; the Parcel constructor reads them back in exactly this order,
        // so adding or moving a field means changing both.
        dest.writeString(this.workoutTitle);
        dest.writeString(this.setDescription);
        dest.writeString(this.setUrl);
        dest.writeString(this.sequenceSetDescription);
        dest.writeString(this.sequenceSetUrl);
        // Booleans are stored as a single byte, 1 or 0, and read back as true for any nonzero
        // byte.
        dest.writeByte(this.addSet ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeInt(this.time);
        dest.writeInt(this.cycle);
        dest.writeInt(this.cyclesCount);
        dest.writeInt(this.tabata);
        dest.writeInt(this.tabatasCount);
        dest.writeByte(this.isRepsMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reps);
        dest.writeInt(this.bpm);
        dest.writeString(this.description);
        dest.writeString(this.url);
    }

    protected Interval(Parcel in) {
        // Overwrites the -1 defaults with whatever was written, so positions survive the round
        // trip unchanged.
        this.workoutTitle = in.readString();
        this.setDescription = in.readString();
        this.setUrl = in.readString();
        this.sequenceSetDescription = in.readString();
        this.sequenceSetUrl = in.readString();
        this.addSet = in.readByte() != 0;
        this.type = in.readInt();
        this.time = in.readInt();
        this.cycle = in.readInt();
        this.cyclesCount = in.readInt();
        this.tabata = in.readInt();
        this.tabatasCount = in.readInt();
        this.isRepsMode = in.readByte() != 0;
        this.reps = in.readInt();
        this.bpm = in.readInt();
        this.description = in.readString();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<Interval> CREATOR = new Parcelable.Creator<Interval>() {
        @Override
        public Interval createFromParcel(Parcel source) {
            return new Interval(source);
        }

        @Override
        public Interval[] newArray(int size) {
            return new Interval[size];
        }
    };
}
