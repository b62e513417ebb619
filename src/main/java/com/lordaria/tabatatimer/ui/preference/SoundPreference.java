/*
 * Offers a single-choice list of sounds where tapping a row plays a preview in the background, and
 * the choice is only saved when the positive button closes the dialog. When a styled boolean
 * attribute is set, the constructors add cached file names to the entries, placed right after a
 * leading silent entry. The checked row lives in selectedIndex: onClick clears it,
 * onPrepareDialogBuilder sets it from the stored value, each tap updates it, and onDialogClosed
 * saves it on a positive result. While the dialog is open, selectedIndex goes into a saved state
 * so it survives recreation.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list preference that plays a preview of the selected sound entry.
 */
public class SoundPreference extends LongSummaryListPreference {
    /**
     * Row checked in the dialog; -1 means not chosen yet, so the next dialog build reads it from
     * the stored value.
     */
    private int selectedIndex = -1;
    /**
     * Set after the first volume prompt, so later previews from this instance skip the volume
     * checks.
     */
    private boolean volumeWarned;

    public SoundPreference(Context context) {
        super(context);
    }

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the constructors that receive an AttributeSet read the sound-entries flag; the
        // context-only constructor keeps the entries it was given.
        applyAttributes(attrs, 0, 0);
    }

    public SoundPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(attrs, defStyle, 0);
    }

    public SoundPreference(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        applyAttributes(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads index 0 of the SoundPreference styleable as a boolean, false when absent, and adds the
     * cached sounds when it is true. Failures are logged inside the method, so construction still
     * completes.
     */
    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        try {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R
                    .styleable.SoundPreference, defStyleAttr, defStyleRes);

            final boolean addSoundEntries = a.getBoolean(0, false);

            // Recycled before the entries are rebuilt, since only the flag is needed from the
            // array.
            a.recycle();

            if (addSoundEntries) {
                addSoundEntries();
            }
        } catch (Throwable e) {
            Analytics.logException("1876", e);
        }
    }

    /**
     * Merges the cached file names into both arrays, using each name as both label and value.
     * Example: values [silent, beep, bell] with cached [a.mp3] become [silent, a.mp3, beep, bell]
     * when the first value is a silent entry; otherwise a.mp3 goes to index 0. Nothing changes
     * when there are no cached names or the arrays are missing or mismatched.
     */
    private void addSoundEntries() {
        final ArrayList<String> extraEntryValues = TabataStorage.listCachedFileNames();
        if (extraEntryValues.isEmpty()) {
            return;
        }

        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null) {
            reportUnexpected("1");
            return;
        }

        // Requires at least three entries and equal lengths, so labels and values stay paired by
        // index; the report tag carries the actual count.
        if (entries.length <= 2 || entries.length != entryValues.length) {
            reportUnexpected("2." + entries.length);
            return;
        }

        final List<CharSequence> entryList = new ArrayList<>();
        final List<CharSequence> entryValueList = new ArrayList<>();

        for (int i = 0; i < entries.length; i++) {
            entryList.add(entries[i]);
            entryValueList.add(entryValues[i]);
        }

        final List<CharSequence> extraEntryList = new ArrayList<>();
        final List<CharSequence> extraEntryValueList = new ArrayList<>();

        for (CharSequence extraEntryValue : extraEntryValues) {
            extraEntryList.add(extraEntryValue);
            extraEntryValueList.add(extraEntryValue);
        }

        // Insert the extra entries after the silent entry if it comes first.
        final boolean thereIsSilentSound = SoundPlayer2.isSilentEntry(
                entryValueList.get(0).toString());

        // Both lists get the same insert position, so each added label stays aligned with its
        // value.
        final int position = thereIsSilentSound ? 1 : 0;
        entryList.addAll(position, extraEntryList);
        entryValueList.addAll(position, extraEntryValueList);

        setEntries(entryList.toArray(new CharSequence[0]));
        setEntryValues(entryValueList.toArray(new CharSequence[0]));
    }

    @Override
    protected void onClick() {
        // This preference may be reused, so the 'selectedIndex' must be cleared explicitly to -1.
        selectedIndex = -1;
        super.onClick();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        try {
            if (getEntries() == null || getEntryValues() == null) {
                final String error =
                        "ListPreference requires an entries array and an entryValues array.";
                Logger.debug(error);
                Analytics.logException("212", new IllegalStateException(error));
                // Debug builds fail at once when the arrays are missing; release builds log it and
                // leave the builder unconfigured.
                if (AppUtils.isDebug()) {
                    throw new IllegalStateException(error);
                } else {
                    return;
                }
            }

            if (selectedIndex == -1) {
                // findIndexOfValue gives -1 when the stored value is not in the list, and the
                // dialog then opens with no row checked.
                selectedIndex = findIndexOfValue(getValue());
            }

            // The 'preference' is used inside lambdas, so it should be final.
            final SoundPreference preference = this;

            // Tapping a row neither closes the dialog nor saves; it only records the index and
            // starts a preview.
            builder.setSingleChoiceItems(
                    getEntries(),
                    selectedIndex,
                    (dialog, which) -> preference.onItemSelected(dialog, which));

            // Saving happens only through this button, which routes to onPositiveClick.
            builder.setPositiveButton(
                    getPositiveButtonText(),
                    (dialog, which) -> preference.onPositiveClick(dialog, which));
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("213", e, R.string.message_unknown_error);
        }
    }

    private void onItemSelected(DialogInterface dialog, int which) {
        selectedIndex = which;
        final SoundPreference preference = this; // used inside the lambda, so it should be final.
        // The preview runs through runInBackground, so stopping and starting sounds happens
        // outside the tap handler.
        AppUtils.runInBackground(() -> {
            preference.previewSound();
        });
    }

    /**
     * Stops anything still playing, then plays the value at selectedIndex unless it is the silent
     * entry. On the first check for this instance, a level of exactly 0 calls checkVolumeLevel, a
     * level below 0.2 raises the volume, and a level times getVolume() below 0.2 raises it and
     * shows a toast. Example: level 0.5 with volume 0.3 gives 0.15, so the third branch runs; with
     * volume 0.5 the product is 0.25, nothing fires and volumeWarned stays false, so the next
     * preview checks again.
     */
    private void previewSound() {
        try {
            SoundPlayer2.stopAllSounds();

            final String selectedValue = (String) getEntryValues()[selectedIndex];

            if (!SoundPlayer2.isSilentEntry(selectedValue)) {
                SoundPlayer2.playEntrySound(selectedValue);

                if (!volumeWarned) {
                    final float audioLevel = SoundPlayer2.getVolumeLevel();
                    if (Float.compare(audioLevel, 0) == 0) {
                        SoundPlayer2.checkVolumeLevel();
                        volumeWarned = true;
                    } else if (audioLevel < 0.2f) {
                        SoundPlayer2.adjustVolumeUp();
                        volumeWarned = true;
                    } else if (audioLevel * SoundPlayer2.getVolume() < .2f) {
                        SoundPlayer2.adjustVolumeUp();
                        ToastUtils.showToast(R.string.volume_warning_percent);
                        volumeWarned = true;
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1427", e, R.string.message_unknown_error);
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // Passes BUTTON_POSITIVE to the inherited click handler so it is recorded as the pressed
        // button, and onDialogClosed then receives true when the dialog dismisses.
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    protected void showDialog(Bundle bundle) {
        super.showDialog(bundle);

        try {
            if (getDialog() != null) {
                // The hardware volume keys then control the stream the previews play on.
                getDialog().setVolumeControlStream(SoundPlayer2.getSoundStreamType());
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("214", e, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        try {
            // selectedIndex is still -1 if nothing was stored or tapped, and then a positive close
            // changes nothing; callChangeListener can also reject the value.
            if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
                String value = getEntryValues()[selectedIndex].toString();
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }

            // During a configuration change the dialog is recreated and the preview keeps playing;
            // any other close stops it. The cast requires the preference's context to be an
            // AppCompatActivity.
            if (!((AppCompatActivity) getContext()).isChangingConfigurations()) {
                SoundPlayer2.stopAllSounds();
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("215", e, R.string.message_unknown_error);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        try {
            // Extra state is written only while the dialog is showing, because selectedIndex
            // matters only for an open list.
            if (getDialog() != null && getDialog().isShowing()) {
                final SoundSavedState myState = new SoundSavedState(super.onSaveInstanceState());

                myState.selectedIndex = selectedIndex;

                return myState;
            }

            return super.onSaveInstanceState();
        } catch (Throwable e) {
            Analytics.logException("216", e);
            return null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // Check whether we saved the state in onSaveInstanceState()
            if (state == null || !state.getClass().equals(SoundSavedState.class)) {
                // Didn't save state for us in onSaveInstanceState.
                super.onRestoreInstanceState(state);
                return;
            }

            SoundSavedState myState = (SoundSavedState) state;

            // Restored before the superclass call, which can reopen the dialog, so
            // onPrepareDialogBuilder finds the index already set and does not reread the stored
            // value.
            selectedIndex = myState.selectedIndex;

            super.onRestoreInstanceState(myState.getSuperState());
        } catch (Throwable e) {
            Analytics.logException("217", e);
        }
    }

    /**
     * Logs and sends a non-fatal report tagged with where the unexpected case arose.
     */
    private static void reportUnexpected(String where) {
        final String errorMessage = "should never happen in method " + where;

        Logger.debug(errorMessage);
        Analytics.logException("1877", new Exception(errorMessage));
    }

    /**
     * Parcels the superclass state followed by selectedIndex; the Parcel constructor reads fields
     * in the same order writeToParcel writes them.
     */
    private static class SoundSavedState extends BaseSavedState {
        int selectedIndex = -1;

        public SoundSavedState(Parcel source) {
            super(source);

            selectedIndex = source.readInt();
        }

        public SoundSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(selectedIndex);
        }

        /**
         * Required by Parcelable so the framework can rebuild this state from a Parcel.
         */
        public static final Creator<SoundSavedState> CREATOR = new Creator<SoundSavedState>() {
            @Override
            public SoundSavedState createFromParcel(Parcel in) {
                return new SoundSavedState(in);
            }

            @Override
            public SoundSavedState[] newArray(int size) {
                return new SoundSavedState[size];
            }
        };
    }
}
