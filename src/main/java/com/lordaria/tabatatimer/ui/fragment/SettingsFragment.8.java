package com.lordaria.tabatatimer.ui.fragment;

import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsFragmentDialog;
import com.lordaria.tabatatimer.ui.dialog.DismissKeyguardDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Settings screen that also drives connecting Google Fit through its host activity. The host must
 * be a GoogleFitActivity, because it receives the sign-in and result callbacks.
 */
public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.ActivityResultCallback,
		GoogleFitActivity.SignInResultCallback {

	private TwoStatePreference googleFit;
	private Preference alertPreference;
	private Preference languagePref;
	private Preference backupExport;
	private Preference backupImport;
	private Preference getPremium;
	private Preference rateAppPreference;
	private Preference backgroundPreference;
	private Preference checkUpdatesPreference;

	/**
	 * Set while a sign-in started from onSignInFailed is pending, so only one runs at a time.
	 * Cleared by onResultCode and onSignInResult.
	 */
	private boolean googleFitInProgress;
	/**
	 * Set before the promo dialog is shown, and stays true even if showing it throws.
	 */
	private boolean dialogShown;

	/**
	 * Returns the default value of the given integer preference.
	 */
	public static int getDefaultPreferenceValue(final String key) {
		// Each branch compares against a string resource. A null key throws here, and only keys
		// listed below have a default.
		if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
			return ResourceUtils.getInteger(R.integer.prepare_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work))) {
			return ResourceUtils.getInteger(R.integer.work_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
			return ResourceUtils.getInteger(R.integer.work_reps_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.work_reps_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
			return ResourceUtils.getInteger(R.integer.rest_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return ResourceUtils.getInteger(R.integer.cycles_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
			return ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
			return ResourceUtils.getInteger(R.integer.cool_down_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_sound_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_sound_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_last_seconds_each_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_left_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_left_each_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_every_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return ResourceUtils.getInteger(
					R.integer.sound_metronome_work_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return ResourceUtils.getInteger(
					R.integer.sound_metronome_each_bpm_default_value);
		}

		if (key.equals(
				ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_next_interval_up_next_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_voice_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_voice_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_last_seconds_each_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_left_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_left_each_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_every_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_vibration_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_vibration_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_last_seconds_each_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_left_work_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_left_each_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_every_work_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return ResourceUtils.getInteger(R.integer.prev_next_delay_time_default_value);
		}

		// An unknown key is logged and reported. Debug builds throw, release builds fall back to
		// 1.
		final String message =
				"default value for preference " + key + " is not defined";
		Logger.d(message);
		Analytics.logException("100",
				new IllegalStateException(message));
		if (AppUtils.isDebug()) throw new IllegalStateException(message);
		return 1;
	}

	private void checkVoiceAssistant() {
		// Passing true skips the shown-once check, so restricted devices get the dialog every time
		// voice is enabled. The toast appears only on unrestricted devices.
		if (alertPreference != null && AppPreferences.isVoiceEnabled()) {
			if (isBackgroundRestrictedDevice(true)) {
				showBackgroundRestrictionsDialog(true);
			} else if (!AppPreferences.isVoiceAssistantEnabled()) {
				ToastUtils.show(R.string.enable_voice_assistant);
			}
		}
	}

	private void showTtsDialog() {
		try {
			Analytics.logItemView("c_enable_tts_dialog_shown");
			TtsDialog.newInstance().show(getFragmentManager(), null);
		} catch (Throwable e) {
			Analytics.logException("486", e);
		}
	}

	/**
	 * Returns true only when the dialog was actually shown. The shown flag is set before the show
	 * call, so a failed show still counts as shown.
	 */
	private boolean showBackgroundRestrictionsDialog(final boolean dialogButtonOnly) {
		if (isBackgroundRestrictedDevice(dialogButtonOnly)) {
			try {
				Analytics.logViewItem("c_background_restrictions_dialog_shown",
						AppUtils.isEmpty(Build.MANUFACTURER) ? null : Build.MANUFACTURER.toLowerCase());
				AppPreferences.setBackgroundRestrictionsDialogShown(true);
				BackgroundRestrictionsFragmentDialog.newInstance()
						.show(getFragmentManager(), null);
				return true;
			} catch (Throwable e) {
				Analytics.logException("1183", e);
			}
		} else if (!AppPreferences.isBackgroundRestrictionsDialogShown()) {
			AppPreferences.setBackgroundRestrictionsDialogShown(true);
		}
		return false;
	}

	/**
	 * For example, manufacturer "Xiaomi" with a model containing "A2" gives false, while "Huawei"
	 * with any model gives true. An empty manufacturer always gives false.
	 */
	public static boolean isBackgroundRestrictedDevice(final boolean dialogButtonOnly) {
		//unless requested explicitly, the dialog is shown only once
		if (!dialogButtonOnly && AppPreferences.isBackgroundRestrictionsDialogShown()) {
			return false;
		}

		// && binds tighter than ||, so the model check applies only to Xiaomi and not to the
		// manufacturers after it.
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;

		// @formatter:off
		return !AppUtils.isEmpty(manufacturer) &&

				(manufacturer.equalsIgnoreCase("Huawei")   ||
				manufacturer.equalsIgnoreCase("OnePlus")   ||
				manufacturer.equalsIgnoreCase("Xiaomi") &&

				//Xiaomi models containing "A1" or "A2" are not limited
				(AppUtils.isEmpty(model) || !model.contains("A1") && !model.contains("A2")) ||

				manufacturer.equalsIgnoreCase("Meizu")     ||
				manufacturer.equalsIgnoreCase("Lenovo")    ||
				manufacturer.equalsIgnoreCase("Asus")      ||
				manufacturer.equalsIgnoreCase("Oppo")      ||
				manufacturer.equalsIgnoreCase("Nokia")
				);
		// @formatter:on
	}

	private void showPromoDialog() {
		if ((AppPreferences.shouldShowWearPremiumDialog() &&
				!PurchaseManager.isPremium())) {
			try {
				// Set before show, so it stays true even when show throws.
				dialogShown = true;
				AndroidWearPremiumDialog.newInstance(true)
						.show(getFragmentManager(), null);
			} catch (Throwable e) {
				Analytics.logException("822", e);
			}
		}
	}

	private void showWarningDialog(final boolean isWorkout) {
		// The workout variant also requires keep-screen-on to be on and not set to its disabled
		// value. Both variants require disable-keyguard to be set to something other than off.
		boolean showWarningDialog = isWorkout
				? AppPreferences.isWorkoutKeyguardWarningEnabled() && AppPreferences.isKeepScreenOn() &&
						!AppPreferences.keepScreenOnDisabled.equals(AppPreferences.getKeepScreenOn()) &&
						!AppPreferences.valueDisableKeyguardOff.equals(AppPreferences.getDisableKeyguard())
				: AppPreferences.isKeyguardWarningEnabled() &&
						!AppPreferences.valueDisableKeyguardOff.equals(AppPreferences.getDisableKeyguard());

		if (showWarningDialog) {
			try {
				DismissKeyguardDialog.newInstance(isWorkout)
						.show(getFragmentManager(), null);
			} catch (Throwable e) {
				Analytics.logException("1199", e);
			}
		}
	}

	private void connectGoogleFit() {
		try {
			// Any earlier error notification is cleared before each attempt, even one that stops
			// early.
			Notifications.cancelGoogleFitErrorNotification();

			// The early returns come before the toggle is disabled, so the preference stays usable
			// on these paths.
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
				return;
			}

			// getActivity() is null while the fragment is detached. The cast throws if the host is
			// another activity type, which the outer catch absorbs.
			if (getGoogleApiActivity2() == null) {
				Logger.d("getGoogleApiActivity() == null");
				ToastUtils.show(R.string.message_unknown_error);
				return;
			}

			if (!GoogleFitActivity.isPlayServicesAvailable()) {
				Logger.d("!GoogleApiActivity.isGooglePlayServicesAvailable()");
				final int status = com.google.android.gms.common.e.a()
						.a(AppUtils.getContext());
				// @formatter:off
				com.google.android.gms.common.e.a().a(getActivity(),
						status, -43);
				// @formatter:on
				return;
			}

			// The toggle is disabled and orientation applied while connecting. Every result path
			// re-enables it and calls reapplyRequestedOrientation.
			googleFit.setEnabled(false);
			App.applyOrientationForDevice(getActivity());

			if (getGoogleApiActivity2().getApiClient() != null &&
					getGoogleApiActivity2().getApiClient().g()) {
				enableGoogleFit();
			} else {
				registerGoogleFitListeners();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("101", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Unchecked cast of the host. Callers null-check the result before use.
	 */
	private GoogleFitActivity getGoogleApiActivity2() {
		return (GoogleFitActivity) getActivity();
	}

	private void registerGoogleFitListeners() {
		if (getGoogleApiActivity2() != null) {
			// An existing client is reused; one is built only when none exists.
			if (getGoogleApiActivity2().getApiClient() == null) {
				getGoogleApiActivity2().buildApiClient();
			}
			// Callbacks are registered before connectClient so that connection results reach this
			// fragment.
			getGoogleApiActivity2().setResultCallback(this);
			getGoogleApiActivity2().setSignInResultCallback(this);
			getGoogleApiActivity2().setSignInFailureCallback(this);
			getGoogleApiActivity2().setCanRetryConnection(false);
			getGoogleApiActivity2().setShowNetworkErrorDialog(false);
			getGoogleApiActivity2().connectClient();
		}
	}

	@Override
	public void onResultCode(final int resultCode) {
		// Cleared first so that a later onSignInFailed can start a new sign-in.
		googleFitInProgress = false;

		// UI reset and reporting run only while the preference is bound.
		if (googleFit != null) {
			googleFit.setEnabled(true);
			App.reapplyRequestedOrientation(getActivity());
			Analytics.logViewItem("c_google_fit_enable_error",
					ResourceUtils.getString(R.string.event_google_fit_error_code, new Object[]{resultCode}));
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
			} else {
				ToastUtils.show(R.string.message_unknown_error, true);
			}
		}
	}

	@Override
	public void onSignInResult(final boolean success) {
		googleFitInProgress = false;

		if (success) {
			enableGoogleFit();
		} else {
			if (getGoogleApiActivity2() != null) {
				// A failed sign-in drops the connection, so the next attempt starts from
				// connectClient.
				getGoogleApiActivity2().disconnectClient();
			}
			if (googleFit != null) {
				googleFit.setEnabled(true);
				App.reapplyRequestedOrientation(getActivity());
			}
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
			}
		}
	}

	@Override
	public void onSignInFailed() {
		// When offline, the failure is handled the same way as an unsuccessful sign-in.
		if (!AppUtils.isOnline()) {
			onSignInResult(false);
		} else if (!googleFitInProgress &&
				getGoogleApiActivity2() != null &&
				getGoogleApiActivity2().getApiClient() != null &&
				getGoogleApiActivity2().getApiClient().g()) {
			googleFitInProgress = true;
			getGoogleApiActivity2().startSignIn();
		}
	}

	/**
	 * Acts as a toggle. It enables Fit only when it is currently off and otherwise disables it.
	 */
	private void enableGoogleFit() {
		try {
			if (!AppPreferences.isGoogleFitEnabled()) {
				AppPreferences.setGoogleFit(true);
				// The preference flag is saved before the enable hook and the UI update.
				AppPreferences.onGoogleFitEnabled();
				Analytics.logItemView("c_google_fit_enable_ok");
				// The UI is updated and the client disconnected only when the preference is bound.
				// Without it, the setting still changes.
				if (googleFit != null) {
					googleFit.setChecked(true);
					googleFit.setEnabled(true);
					App.reapplyRequestedOrientation(getActivity());
					if (getGoogleApiActivity2() != null) {
						getGoogleApiActivity2().disconnectClient();
					}
				}
			} else {
				disableGoogleFit();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("104", e, R.string.message_unknown_error);
		}
	}
}
