/*
 * Decides when the app may ask the user for a rating, and opens the store page or a feedback
 * email. resetRateOnUpdate records the install time once and a new update time whenever the
 * version code rises. shouldShowRate first resets the per-day show count, then requires every
 * rating condition and a minimum number of finished workouts. onRateShown advances the counters
 * that those checks read, so callers should call it after each prompt or the daily and total caps
 * never move.
 */
package com.lordaria.tabatatimer.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class AppRater {

    /**
     * An install timestamp of -1 is treated as unset and is written only once. An update is
     * recorded only for a strictly higher version code, so reinstalling the same version does not
     * restart the update delay.
     */
    public static void resetRateOnUpdate() {
        long timestamp = AppPreferences.getAppInstallTimestamp();
        if (timestamp == -1) AppPreferences.setAppInstallTimestampNow();

        int currentVersionCode = AppUtils.getVersionCode();
        if (currentVersionCode > AppPreferences.getRateLatestVersionCode()) {
            AppPreferences.updateRateLatestVersionCode();

            AppPreferences.setAppUpdateTimestampNow();
        }
    }

    /**
     * The daily reset is skipped once getRateAppClicked is true, since isRateConditionMet then
     * returns false anyway.
     */
    public static boolean shouldShowRate() {
        if (!AppPreferences.getRateAppClicked()) {
            // Reset today's number of shows if the last show was not today.
            if (!DateUtils.isToday(AppPreferences.getRateShownTimestamp())) AppPreferences.setRateNumberShowsToday(0);
        }

        return isRateConditionMet() && isEnoughTabatasDone();
    }

    public static void onRateShown() {
        // The timestamp written here is the one shouldShowRate checks with isToday, so the day
        // count restarts on the first check of a new day.
        AppPreferences.setRateNumberShowsToday(AppPreferences.getRateNumberShowsToday() + 1);
        AppPreferences.setRateShownTimestampNow();
        AppPreferences.incrementRateNumberShows();

        Analytics.logViewItem("c_rate_shown", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
    }

	/**
	 * Makes the same preference call that isRateConditionMet uses when it stops asking.
	 */
	public static void resetRateState() {
		AppPreferences.setRateAppClicked(null);
	}

    /**
     * Tries share_app_link first and share_app_market_link only when no activity handles the
     * first. The toast appears only when neither can be opened; other failures are just logged.
     */
    public static void shareApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName())));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anf1) {
            Logger.error(anf1);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(ResourceUtils.getString(R.string.share_app_market_link, AppUtils.getPackageName())));
                context.startActivity(intent);
            } catch (ActivityNotFoundException anf2) {
                Analytics.logException("319", anf2);
				ToastUtils.showToast(R.string.message_no_apps_error, true);
            } catch (Throwable t) {
                Analytics.logExceptionWithResId("864", t, R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("865", t, R.string.message_unknown_error);
        }
    }

    public static void sendFeedbackEmail(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String subject = ResourceUtils.getString(R.string.app_name) + " " +
                    AppUtils.getVersionName() +
                    " " + ResourceUtils.getString(R.string.rate_email_title_second_part) + " " + SettingsFragment.getDeviceInfo();
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The plain mailto is set before the subject is added, so if building the longer URI
            // throws, the intent still has a recipient.
            intent.setData(Uri.parse("mailto:" + ResourceUtils.getString(R.string.rate_email)));

            try {
                intent.setData(Uri.parse("mailto:" + ResourceUtils.getString(R.string.rate_email)
                        + "?subject=" + Uri.encode(subject)));
            } catch (Throwable t) {
                // keep the mailto data without the subject
                Analytics.logException("1388", t);
            }

            // Needed so startActivity works when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Analytics.logException("320", anf);
			ToastUtils.showToast(R.string.message_no_apps_error, true);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("866", t, R.string.message_unknown_error);
        }
    }

    /**
     * Checks run in order: already clicked, crashed, total show cap, then the daily cap and both
     * delays. Example: if R.integer.aa were 3, a prompt could appear only after more than three
     * days past the install timestamp.
     */
    private static boolean isRateConditionMet() {
        if (AppPreferences.getRateAppClicked()) return false;

        // Stop asking for a rating once the app has crashed.
        if (AppPreferences.getAppCrashed()) {
            AppPreferences.setRateAppClicked(null);
            return false;
        }

        int rateDialogMaxShow = ResourceUtils.getInteger(R.integer.sv);
        int numberShows = AppPreferences.getRateNumberShows();

        // Reaching the total cap records the same state as the crash case above.
        if (numberShows >= rateDialogMaxShow) {
            AppPreferences.setRateAppClicked(null);
            return false;
        }

        int rateNumberShowsDay = ResourceUtils.getInteger(R.integer.rb);
        long rateInstallDelay = ResourceUtils.getInteger(R.integer.aa) * DateUtils.DAY_IN_MILLIS;
        long rateUpdateDelay = ResourceUtils.getInteger(R.integer.wv) * DateUtils.DAY_IN_MILLIS;

        long timestamp = System.currentTimeMillis();

        // All three must hold, and the comparisons are strict, so the exact moment a delay ends
        // still fails.
        return (AppPreferences.getRateNumberShowsToday() < rateNumberShowsDay &&
                timestamp > AppPreferences.getAppInstallTimestamp() + rateInstallDelay &&
                timestamp > AppPreferences.getAppUpdateTimestamp() + rateUpdateDelay);
    }

    private static boolean isEnoughTabatasDone() {
        int rateMinTabatas = ResourceUtils.getInteger(R.integer.ju);
        int tabatasDone = AppPreferences.getFinishedTabatasCount();

        // Uses >=, so with a minimum of 5 the fifth finished workout is enough.
        return (tabatasDone >= rateMinTabatas);
    }

}
