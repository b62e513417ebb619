/*
 * Creates the Android notification channels (API 26 and up) and posts or cancels the Google Fit
 * error notification. Two base channels are registered together, while six wear channels live in
 * one group. That group is rebuilt as a whole when wear is in use or the language changes, and a
 * single channel is rebuilt under a new id by raising a per-state counter stored in preferences. A
 * lazily cached NotificationManagerCompat is shared by the posting and cancelling methods. Most
 * entry points catch Throwable and report it to Analytics rather than throwing.
 */
package com.lordaria.tabatatimer.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class Notifications {

	/**
	 * Set on first use by ensureCompatManager and then reused by every notify and cancel call.
	 */
	private static NotificationManagerCompat compatManager;
	/**
	 * In Android's format: no delay, then 1000 ms of vibration. Used by the Google Fit channel and
	 * by the builder below.
	 */
	private static final long[] vibrationPattern = {0, 1000};

	/**
	 * Package-private and silent below API 26. If one channel fails to build, neither is
	 * registered, because both go through the single call at the end.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	static void createBaseChannels() {
		if (!AppUtils.isAtLeastOreo()) return;

		try {
			NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			List<NotificationChannel> channels = new ArrayList<>();

			/* channel_background */
			NotificationChannel channel = new NotificationChannel(
				"channel_background",
				ResourceUtils.getString(R.string.notification_channel_background_name),
				NotificationManager.IMPORTANCE_DEFAULT
			);
			channel.setDescription(ResourceUtils.getString(R.string.notification_channel_background_description));
			channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(true);
			// Vibration is enabled but the pattern has zero length.
			channel.setVibrationPattern(new long[]{0, 0});
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channels.add(channel);

			/* channel_google_fit_error */
			channel = new NotificationChannel(
				"channel_google_fit_error",
				ResourceUtils.getString(R.string.notification_channel_google_fit_error_name),
				NotificationManager.IMPORTANCE_HIGH
			);
			channel.setDescription(ResourceUtils.getString(R.string.notification_channel_google_fit_error_description));
			channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(true);
			channel.setVibrationPattern(vibrationPattern);
			channel.enableLights(false);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channels.add(channel);

			notificationManager.createNotificationChannels(channels);
		} catch (Throwable t) {
			Analytics.logException("958", t);
		}
	}

	/**
	 * With no wear group, channels are built only if wear is on globally or in any stored workout.
	 * With a group, they are rebuilt only if the stored app language differs from tts_language.
	 * Example: stored "en", current "de" means a rebuild. Otherwise the current language is stored
	 * so the next check matches.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void checkTtsLanguage() {
		if (!AppUtils.isAtLeastOreo()) return;

		try {
			NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			boolean needCreateChannels;
			boolean hasWearGroup = hasWearGroup(notificationManager);

			if (!hasWearGroup) {
				// No wear group yet: create the channels if Android Wear is used anywhere.
				needCreateChannels = AppPreferences.isAndroidWearEnabled() || hasEnabledSetting();
			} else {
				// Recreate the channels when the stored language differs from the current one.
				needCreateChannels = !ResourceUtils.getString(R.string.tts_language).equals(AppPreferences.getAppLanguage());
			}

			// Passes false, so the per-state counters stay the same and the rebuilt channels keep
			// their current ids.
			if (needCreateChannels) createWearChannels(false);
			else AppPreferences.setAppLanguage(ResourceUtils.getString(R.string.tts_language));
		} catch (Throwable t) {
			Analytics.logException("1442", t);
		}
	}

	/**
	 * Only creates the group when it is missing. It never rebuilds an existing group, so changed
	 * settings need createWearChannels or recreateWearChannel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void refreshWearChannels(Tabata tabata) {
		if (!AppUtils.isAtLeastOreo()) return;
		if (!AppPreferences.isAndroidWearEnabledFor(tabata)) return;

		try {
			NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			if (!hasWearGroup(notificationManager)) createWearChannels(false);
		} catch (Throwable t) {
			Analytics.logException("1443", t);
		}
	}

	/**
	 * Skips null workouts and null or empty settings. parseBoolean yields true only for "true"
	 * (any case), so missing or malformed values count as off.
	 */
	private static boolean hasEnabledSetting() {
		for (Tabata tabata : TabataStorage.getTabatas()) {
			if (tabata != null &&
				(tabata.settings != null && !tabata.settings.isEmpty()) &&
				tabata.settings.containsKey(AppPreferences.workoutAndroidWear) &&
				Boolean.parseBoolean(tabata.settings.get(AppPreferences.workoutAndroidWear))) return true;
		}

		return false;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void createWearChannels(boolean needDeleteOldChannels) {
		if (!AppUtils.isAtLeastOreo()) return;

		try {
			NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			deleteWearGroup(notificationManager);

			/* GROUP API 26 */
			NotificationChannelGroup group = new NotificationChannelGroup("channel_android_wear_group", ResourceUtils.getString(R.string.notification_channel_android_wear_group));
			notificationManager.createNotificationChannelGroup(group);

			/* WEAR CHANNELS */
			boolean doNotVibrate = AppPreferences.isWearDoNotVibrate();
			List<NotificationChannel> channels = new ArrayList<>();
			channels.add(createWearChannel(0, doNotVibrate, needDeleteOldChannels));
			channels.add(createWearChannel(3, doNotVibrate, needDeleteOldChannels));
			channels.add(createWearChannel(4, doNotVibrate, needDeleteOldChannels));
			channels.add(createWearChannel(1, doNotVibrate, needDeleteOldChannels));
			channels.add(createWearChannel(2, doNotVibrate, needDeleteOldChannels));
			channels.add(createWearChannel(5, doNotVibrate, needDeleteOldChannels));

			notificationManager.createNotificationChannels(channels);

			// Reached only if creation did not throw, so a failed rebuild leaves the old language
			// stored and checkTtsLanguage will try again.
			AppPreferences.setAppLanguage(ResourceUtils.getString(R.string.tts_language));
		} catch (Throwable t) {
			Analytics.logException("959", t);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void deleteWearGroup(NotificationManager notificationManager) {
		try {
			// A failed delete is logged here and creation in the caller still goes on.
			if (hasWearGroup(notificationManager)) notificationManager.deleteNotificationChannelGroup("channel_android_wear_group");
		} catch (Throwable t) {
			Analytics.logException("960", t);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static boolean hasWearGroup(NotificationManager notificationManager) {
		List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();
		if (groups != null) {
			for (NotificationChannelGroup group : groups) {
				if ("channel_android_wear_group".equals(group.getId())) return true;
			}
		}

		return false;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void recreateWearChannel(int state) {
		if (!AppUtils.isAtLeastOreo()) return;

		try {
			NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			deleteWearChannel(notificationManager, state);
			notificationManager.createNotificationChannel(createWearChannel(state, AppPreferences.isWearDoNotVibrate(), true));
		} catch (Throwable t) {
			Analytics.logException("962", t);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void deleteWearChannel(NotificationManager notificationManager, int state) {
		try {
			if (hasWearChannel(notificationManager, state)) notificationManager.deleteNotificationChannel(getWearChannelId(state));
		} catch (Throwable t) {
			Analytics.logException("961", t);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static boolean hasWearChannel(NotificationManager notificationManager, int state) {
		List<NotificationChannel> channels = notificationManager.getNotificationChannels();
		if (channels != null) {
			for (NotificationChannel channel : channels) {
				if (getWearChannelId(state).equals(channel.getId())) return true;
			}
		}

		return false;
	}

	// The stored counter is appended so that a channel can be recreated under a new id.
	public static String getWearChannelId(int state) {
		// States map as 0 prepare, 1 work, 2 rest, 3 rest between sets, 4 cool down, 5 finish. Any
		// other value is logged and falls back to the work id.
		switch (state) {
			case 1:
				return "channel_android_wear_work" + PreferenceHelper.getInt("key_channel_android_wear_work", 0);
			case 0:
				return "channel_android_wear_prepare" + PreferenceHelper.getInt("key_channel_android_wear_prepare", 0);
			case 2:
				return "channel_android_wear_rest" + PreferenceHelper.getInt("key_channel_android_wear_rest", 0);
			case 3:
				return "channel_android_wear_rest_between_sets" + PreferenceHelper.getInt("key_channel_android_wear_rest_between_sets", 0);
			case 4:
				return "channel_android_wear_cool_down" + PreferenceHelper.getInt("key_channel_android_wear_cool_down", 0);
			case 5:
				return "channel_android_wear_finish" + PreferenceHelper.getInt("key_channel_android_wear_finish", 0);
			default:
				logUnknownWearState(state, "2");
				return "channel_android_wear_work" + PreferenceHelper.getInt("key_channel_android_wear_work", 0);
		}
	}

	public static void showBackgroundModeDisabledToast() {
		try {
			ToastUtils.showToast(R.string.notification_disable_background_mode_toast);
		} catch (Throwable t) {
			Analytics.logException("310", t);
		}
	}

	/**
	 * Without a resolution intent, codes 5005 and 7 get the auth message and any other code the
	 * generic one. With one, code 4 gets the sign-in message and others the resolution message.
	 * The tap opens the resolution intent if there is one, or else the settings screen.
	 */
	public static void showGoogleFitErrorNotification(int errorCode, @Nullable PendingIntent resolutionIntent) {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.getContext(), "channel_google_fit_error");
			builder.setContentTitle(ResourceUtils.getString(R.string.notification_google_fit_error_title));

			String messageText = null;
			if (resolutionIntent == null) {
				if (errorCode == 5005 || errorCode == 7) {
					messageText = ResourceUtils.getString(R.string.notification_google_fit_error_unknown_auth_error_message);
				} else {
					messageText = ResourceUtils.getString(R.string.notification_google_fit_error_message);
				}
			} else {
				if (errorCode == 4) {
					messageText = ResourceUtils.getString(R.string.notification_google_fit_error_has_resolution_sign_in_message);
				} else {
					messageText = ResourceUtils.getString(R.string.notification_google_fit_error_has_resolution_message);
				}
			}

			builder.setContentText(messageText);
			builder.setSmallIcon(R.drawable.ic_notification_small_icon_timer);
			builder.setWhen(System.currentTimeMillis());
			builder.setColor(ColorHelper.primaryColor);
			builder.setAutoCancel(true);
			builder.setCategory("err");
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			// Vibration and priority on the builder apply below API 26; from 26 on, the channel's
			// own settings govern.
			builder.setVibrate(vibrationPattern);

			if (resolutionIntent != null) {
				builder.setContentIntent(resolutionIntent);
			} else {
				addSettingsAction(builder);
			}

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(messageText);
			builder.setStyle(bigStyle);

			// The fixed id 999 means a new error replaces the one already shown, and
			// cancelGoogleFitErrorNotification removes it by the same id. The toast and the
			// analytics event still run when no manager could be obtained.
			if (ensureCompatManager("1") && compatManager != null) compatManager.notify(999, builder.build());

			ToastUtils.showToast(R.string.notification_google_fit_error_toast);
			Analytics.logViewItem("c_notification_google_fit_error_shown",
				ResourceUtils.getString(R.string.event_notification_google_fit_error_shown, errorCode));
		} catch (Throwable t) {
			Analytics.logException("311", t);
		}
	}

	public static void cancelGoogleFitErrorNotification() {
		try {
			if (ensureCompatManager("4") && compatManager != null) compatManager.cancel(999);
		} catch (Throwable t) {
			Analytics.logException("314", t);
		}
	}

	/** Cancels the workout notifications that BackgroundService posts (777, and 778 for the wear). */
	public static void cancel() {
		if (ensureCompatManager("5") && compatManager != null) {
			compatManager.cancel(777);
			compatManager.cancel(778);
		}
	}

	/**
	 * Adds the parent stack so that Back from the settings screen goes to its declared parent.
	 * FLAG_UPDATE_CURRENT with request code 333 reuses any matching pending intent and replaces
	 * its extras.
	 */
	private static void addSettingsAction(NotificationCompat.Builder builder) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(AppUtils.getContext());

		Intent intent = new Intent(AppUtils.getContext(), SettingsActivity.class);
		intent.setAction("com.lordaria.tabatatimer.util.action.7");
		stackBuilder.addNextIntentWithParentStack(intent);

		builder.setContentIntent(stackBuilder.getPendingIntent(333, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * The caller's code is logged with ".1" appended when no manager can be obtained; a later call
	 * tries to obtain it again.
	 */
	private static boolean ensureCompatManager(String errorCode) {
		if (compatManager == null) compatManager = NotificationManagerCompat.from(AppUtils.getContext());
		if (compatManager == null) logNullNotificationManager(errorCode + ".1");
		return compatManager != null;
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static NotificationChannel createWearChannel(int state, boolean doNotVibrate, boolean needDeleteOldChannels) {
		String channelName;
		long[] vibrationPattern;

		switch (state) {
			case 1:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_work", PreferenceHelper.getInt("key_channel_android_wear_work", 0) + 1);
				channelName = ResourceUtils.getString(R.string.title_work);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationSecond(),
					ResourceUtils.getString(R.string.key_setup_android_wear_work),
					doNotVibrate
				);
				break;
			case 0:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_prepare", PreferenceHelper.getInt("key_channel_android_wear_prepare", 0) + 1);
				channelName = ResourceUtils.getString(R.string.title_prepare);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFirst(),
					ResourceUtils.getString(R.string.key_setup_android_wear_prepare),
					doNotVibrate
				);
				break;
			case 2:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_rest", PreferenceHelper.getInt("key_channel_android_wear_rest", 0) + 1);
				channelName = ResourceUtils.getString(R.string.title_rest);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationThird(),
					ResourceUtils.getString(R.string.key_setup_android_wear_rest),
					doNotVibrate
				);
				break;
			case 3:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_rest_between_sets", PreferenceHelper.getInt("key_channel_android_wear_rest_between_sets", 0) + 1);
				channelName = ResourceUtils.getString(R.string.rest_between_tabatas);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFirst(),
					ResourceUtils.getString(R.string.key_setup_android_wear_prepare),
					doNotVibrate
				);
				break;
			case 4:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_cool_down", PreferenceHelper.getInt("key_channel_android_wear_cool_down", 0) + 1);
				channelName = ResourceUtils.getString(R.string.cool_down);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFirst(),
					ResourceUtils.getString(R.string.key_setup_android_wear_prepare),
					doNotVibrate
				);
				break;
			case 5:
				if (needDeleteOldChannels) PreferenceHelper.putInt("key_channel_android_wear_finish", PreferenceHelper.getInt("key_channel_android_wear_finish", 0) + 1);
				channelName = ResourceUtils.getString(R.string.finish);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationFourth(),
					ResourceUtils.getString(R.string.key_setup_android_wear_finish),
					doNotVibrate
				);
				break;
			default:
				logUnknownWearState(state, "3");
				channelName = ResourceUtils.getString(R.string.title_work);
				vibrationPattern = VibrationPreference.createVibrationPattern(
					AppPreferences.getVibrationSecond(),
					ResourceUtils.getString(R.string.key_setup_android_wear_work),
					doNotVibrate
				);
		}

		// getWearChannelId runs after the switch, so it sees any counter raised above.
		NotificationChannel channel = new NotificationChannel(
			getWearChannelId(state),
			channelName,
			AppPreferences.isWearMaxPriority() ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT
		);
		channel.setDescription(ResourceUtils.getString(R.string.notification_channel_android_wear_description));
		channel.enableVibration(true);
		channel.setVibrationPattern(vibrationPattern);
		channel.enableLights(true);
		channel.setLightColor(getWearChannelColor(state));
		channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
		channel.setGroup("channel_android_wear_group");
		channel.setShowBadge(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		return channel;
	}

	@ColorInt
	@TargetApi(Build.VERSION_CODES.O)
	private static int getWearChannelColor(int state) {
		// Stays 0 for an unknown state, after the state is logged.
		int bgColorValue = 0;

		switch (state) {
			case 1:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getWorkColor());
				break;
			case 0:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getPrepareColor());
				break;
			case 2:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getRestColor());
				break;
			case 3:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getRestBetweenTabatasColor());
				break;
			case 4:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getCoolDownColor());
				break;
			case 5:
				bgColorValue = ColorHelper.getBgColor(AppPreferences.getFinishColor());
				break;
			default:
				logUnknownWearState(state, "1");
				break;
		}

		return bgColorValue;
	}

	/**
	 * Returns false only when app notifications are off, or the background channel exists with
	 * IMPORTANCE_NONE. A missing manager, a missing channel or an exception all yield true.
	 */
	public static boolean areNotificationsEnabled() {
		try {
			if (!NotificationManagerCompat.from(AppUtils.getContext()).areNotificationsEnabled()) return false;

			if (AppUtils.isAtLeastOreo()) {
				NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager == null) return true;

				NotificationChannel channel = notificationManager.getNotificationChannel("channel_background");
				if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
			}
		} catch (Throwable t) {
			Analytics.logException("1022", t);
		}

		return true;
	}

	/**
	 * Prints the message to the debug log and sends it to Analytics under code 957. The method
	 * argument tells which switch hit the unknown state.
	 */
	private static void logUnknownWearState(int state, String method) {
		String message = "state " + state + " is not defined in method " + method;

		Logger.debug(message);

		Analytics.logException("957", new Exception(message));
	}

	private static void logNullNotificationManager(String method) {
		String message = "notificationManager == null in method " + method;

		Logger.debug(message);

		Analytics.logException("317", new Exception(message));
	}

}
