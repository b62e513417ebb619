/*
 * List preference for picking a sound that previews each choice as it is tapped. selectedIndex
 * holds the pending choice across the dialog builder, the item listener, the close handler and
 * saved state, with -1 meaning none. Tapping the row clears it, onPrepareDialogBuilder seeds it
 * from the stored value, and each tap updates it and starts a preview. The positive button commits
 * the choice through the change listener. Sounds stop on close except during a configuration
 * change, and the pending index survives recreation in SelectionSavedState while the dialog is
 * showing.
 */
package com.lordaria.tabatatimer.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class MusicPreference extends LongSummaryListPreference {

	/**
	 * -1 means nothing has been chosen yet in the current dialog.
	 */
	private int selectedIndex = -1;
	/**
	 * Set once any low-volume branch acts and never cleared in this class, so each instance warns
	 * at most once.
	 */
	private boolean volumeWarningShown;

	public MusicPreference(Context context) {
		super(context);
	}

	public MusicPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MusicPreference(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onClick() {
		// Clearing here makes a new dialog start from the stored value. A restored index is kept
		// because the restored dialog is reopened without this click.
		selectedIndex = -1;
		super.onClick();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		try {
			if (getEntries() == null || getEntryValues() == null) {
				final String errorMessage =
						"ListPreference requires an entries array and an entryValues array.";
				Logger.logDebug(errorMessage);
				Analytics.logException("1854", new IllegalStateException(errorMessage));
				// Debug builds fail loudly on missing arrays; otherwise the builder is returned
				// without items or buttons.
				if (AppUtils.isDebug()) {
					throw new IllegalStateException(errorMessage);
				} else {
					return;
				}
			}

			if (selectedIndex == -1) {
				// findIndexOfValue gives -1 when the stored value is not in entryValues, so no
				// item starts checked.
				selectedIndex = findIndexOfValue(getValue());
			}

			// Items and the positive button are set here without calling super, so a tap selects
			// and previews instead of closing the dialog.
			builder.setSingleChoiceItems(getEntries(), selectedIndex,
					(dialog, which) -> onChoiceSelected(dialog, which));
			builder.setPositiveButton(getPositiveButtonText(),
					(dialog, which) -> onPositiveClick(dialog, which));
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1856", e, R.string.message_unknown_error);
		}
	}

	private void onChoiceSelected(DialogInterface dialog, int which) {
		selectedIndex = which;
		// selectedIndex is set before the preview is handed to AppUtils.runInBackground, so the
		// task reads the newly tapped choice.
		AppUtils.runInBackground(() -> previewSelectedMusic());
	}

	private void previewSelectedMusic() {
		try {
			// Stopping first means only the most recently tapped preview is heard.
			SoundPlayer2.stopAllSounds();

			String sound = (String) getEntryValues()[selectedIndex];
			if (!SoundPlayer2.isSilentEntry(sound)) {
				SoundPlayer2.playEntrySound(sound);
				// Warns only once if the volume is too low to hear the preview.
				if (!volumeWarningShown) {
					float overallVolume = SoundPlayer2.getVolumeLevel();
					// Threshold 0.2 in three cases. An overall level of exactly 0 runs
					// checkVolumeLevel. A level below 0.2 raises the volume. Otherwise the product
					// with getVolume is checked: 0.5 × 0.3 = 0.15 raises the volume and shows a
					// toast, while 0.5 × 0.5 = 0.25 does nothing and leaves the flag unset.
					if (Float.compare(overallVolume, 0f) == 0) {
						SoundPlayer2.checkVolumeLevel();
						volumeWarningShown = true;
					} else if (overallVolume < 0.2f) {
						SoundPlayer2.adjustVolumeUp();
						volumeWarningShown = true;
					} else {
						float effectiveVolume = overallVolume * SoundPlayer2.getVolume();
						if (effectiveVolume < 0.2f) {
							SoundPlayer2.adjustVolumeUp();
							ToastUtils.showToast(R.string.volume_warning_percent);
							volumeWarningShown = true;
						}
					}
				}
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1855", e, R.string.message_unknown_error);
		}
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		// Forwards to the dialog's own click handling as BUTTON_POSITIVE, which records the button
		// so onDialogClosed later receives true.
		onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		try {
			Dialog dialog = getDialog();
			if (dialog != null) {
				// Hardware volume keys then change the stream the previews play on while the
				// dialog is open.
				dialog.setVolumeControlStream(SoundPlayer2.getSoundStreamType());
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1857", e, R.string.message_unknown_error);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		try {
			// The value is committed from selectedIndex here instead of by super, and only when
			// the change listener accepts it.
			if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
				String value = getEntryValues()[selectedIndex].toString();
				if (callChangeListener(value)) {
					setValue(value);
				}
			}

			// During a configuration change the dialog is rebuilt from saved state, so the preview
			// keeps playing; the context must be an AppCompatActivity or the cast lands in the
			// catch.
			if (!((AppCompatActivity) getContext()).isChangingConfigurations()) {
				SoundPlayer2.stopAllSounds();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1858", e, R.string.message_unknown_error);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		try {
			// The pending index is saved only while the dialog is showing; otherwise the
			// framework's state is returned unchanged.
			if (getDialog() != null && getDialog().isShowing()) {
				final SelectionSavedState state = new SelectionSavedState(super.onSaveInstanceState());
				state.selectedIndex = selectedIndex;
				return state;
			} else {
				return super.onSaveInstanceState();
			}
		} catch (Throwable e) {
			Analytics.logException("1859", e);
			return null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		try {
			// Exact class match: null or any other state type goes straight to the framework.
			if (state == null || !state.getClass().equals(SelectionSavedState.class)) {
				super.onRestoreInstanceState(state);
				return;
			}

			SelectionSavedState saved = (SelectionSavedState) state;
			// Set before super because super's restore reopens the dialog, and
			// onPrepareDialogBuilder must see this index rather than reseed from the stored value.
			selectedIndex = saved.selectedIndex;
			super.onRestoreInstanceState(saved.getSuperState());
		} catch (Throwable e) {
			Analytics.logException("1860", e);
		}
	}

	private static class SelectionSavedState extends Preference.BaseSavedState {

		int selectedIndex = -1;

		public SelectionSavedState(Parcel source) {
			super(source);
			// Reads the int after the superclass fields, matching the order writeToParcel writes
			// them.
			selectedIndex = source.readInt();
		}

		public SelectionSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(selectedIndex);
		}

		/**
		 * The framework uses CREATOR to rebuild this state from a Parcel.
		 */
		public static final Parcelable.Creator<SelectionSavedState> CREATOR =
				new Parcelable.Creator<SelectionSavedState>() {
					@Override
					public SelectionSavedState createFromParcel(Parcel in) {
						return new SelectionSavedState(in);
					}

					@Override
					public SelectionSavedState[] newArray(int size) {
						return new SelectionSavedState[size];
					}
				};
	}
}
