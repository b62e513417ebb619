/*
 * Bootstraps the app process and holds static helpers that activities share. onCreate stops at
 * once if the process has no resources. Otherwise it initializes utilities, preferences,
 * analytics, billing, notification channels and sounds in a fixed order, then hands
 * text-to-speech, ads and storage refresh to a background task. applyDefaultPreferences writes
 * preference defaults on a first run or a version upgrade, then runs migrateSettings or seeds the
 * demo workout, and compares the stored device model and density to clear device-specific values.
 * The static samsungDevice flag is set there and read through isSamsungDevice; the remaining
 * static methods cover orientation, fonts, view visibility, locale and icon choice.
 */
package com.lordaria.tabatatimer.util;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.List;
import java.util.Locale;

public final class App extends Application {

    /**
     * Written only near the end of applyDefaultPreferences, so it stays false if that method
     * throws before reaching the assignment; read through isSamsungDevice.
     */
    private static boolean samsungDevice;

    @Override
    public void onCreate() {
        // The framework requires super.onCreate to run before any app setup.
        super.onCreate();

        // Returns true only after killProcess has been requested, so no component below is
        // initialized in a process that has no resources.
        if (killIfReplacing()) return;

        // Called before every other helper in this method; later steps such as isAtLeastNougat and
        // runInBackground are AppUtils static calls.
        AppUtils.init(this, true);

        // The same string is used here as the preferences name and again inside
        // applyDefaultPreferences as the boolean key that marks whether defaults were already
        // written.
        final SharedPreferences pref = PreferenceHelper.getSharedPreferences(this, "_has_set_default_values");

        // The monitor is registered only when its own isEnabled check passes and the device runs
        // Nougat or later.
        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isAtLeastNougat()) {
            registerActivityLifecycleCallbacks(new ActivityFrameMetricsMonitor());
        }

        // Defaults and migrations run before AppPreferences.init and before analytics, billing and
        // sound setup further down.
        applyDefaultPreferences(pref);
        AppPreferences.init();

        Analytics.init();

        PurchaseManager.getInstance().startSetup();
        AppRater.resetRateOnUpdate();

        // Notification channels exist only from Android Oreo (API 26), so older devices skip this
        // step.
        if (AppUtils.isAtLeastOreo()) {
            Notifications.createBaseChannels();
        }

        SoundPlayer2.loadCurrentSounds(null);
        SoundPlayer2.restoreVolumeIfNeeded();

        // Deferred to the background so onCreate can return without waiting for text-to-speech,
        // ads or the storage refresh.
        AppUtils.runInBackground(App::initDelayedComponents);
    }

    /**
     * Starts the default text-to-speech engine only when both the voice option and its TTS mode
     * are on, initializes ads, and schedules TabataStorage.refresh to run 500 ms later through
     * AppUtils.postDelayed.
     */
    private static void initDelayedComponents() {
        if (AppPreferences.isVoice() && AppPreferences.isVoiceTts()) {
            TextToSpeechManager.getInstance().startDefault();
        }

        AdManager.init();
        AppUtils.postDelayed(TabataStorage::refresh, 500L);
    }

    /**
     * Returns true only when getResources() is null and killProcess did not throw. If killing
     * throws, the error is logged and false is returned, so onCreate goes on with normal startup.
     */
    private boolean killIfReplacing() {
        if (getResources() == null) {
            try {
                Logger.debug("app is replacing...kill");
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            } catch (Throwable t) {
                Logger.error(t);
            }
        }

        return false;
    }

    /**
     * Works in two phases. The first runs when the defaults flag is unset or the current version
     * code is above the saved one: it writes defaults from every preference XML, migrates or
     * seeds, saves the version code and schedules the update dialog. The second compares the
     * stored device model and density with the current ones. A Throwable from either phase ends
     * the method and is reported.
     */
    private void applyDefaultPreferences(final SharedPreferences pref) {
        try {
            final boolean hasSetDefaultValues = PreferenceHelper.getBoolean(pref, "_has_set_default_values", false);

            // Example: flag true, saved code 401000, current code 500000 runs the block; flag true
            // with equal codes skips it; flag false always runs it.
            if (!hasSetDefaultValues || AppUtils.getVersionCode() > AppPreferences.getLatestVersionCode()) {
                // With readAgain set to true the platform re-reads each XML even if defaults were
                // applied before, and it writes only keys that have no stored value, so user
                // choices are kept while keys added in the new version get their defaults.
                PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_android_wear, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_backup_export, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_backup_import, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_colors, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_default_values, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_default_values_minutes, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_google_fit, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_music, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_other, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_sound, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_sound_settings, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_statistics, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_timer_screen, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_vibration, true);
                PreferenceManager.setDefaultValues(this, R.xml.preferences_voice, true);

                // The flag was read before setDefaultValues ran, so true means this is an upgrade
                // of an install that already had defaults, and false means a first run.
                if (hasSetDefaultValues) {
                    migrateSettings();
                } else {
                    // On a first run a saved version code above 0 contradicts the flag, so the
                    // case is reported and the demo request is cleared; otherwise
                    // TabataStorage.getTabatas() is called only for its effect and its result is
                    // dropped.
                    if (AppPreferences.isNeedToAddDemoTabata()) {
                        if (AppPreferences.getLatestVersionCode() > 0) {
                            logImpossibleCase("1");
                            AppPreferences.setNeedToAddDemoTabata(null, false);
                        } else {
                            TabataStorage.getTabatas();
                        }
                    }
                }

                // Saved after migration or seeding, so the next launch on the same version fails
                // the version comparison above and skips this block.
                AppPreferences.saveLatestVersionCode();
                // two weeks from now
                AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis() + 1209600000L);
            }

            // Manufacturer and model are joined with no separator; for example "Maker" and "M1"
            // give "MakerM1".
            final String deviceModel = Build.MANUFACTURER + Build.MODEL;
            final int deviceDensityDpi = ResourceUtils.getDisplayMetrics().densityDpi;

            // Three cases: nothing stored yet records the model and density; a different model
            // (compared without case) clears image heights, TTS choices and the TTS error dialog
            // and turns off setGoogleFit; the same model with a new density clears only the image
            // heights. Every case that writes stores the current model and density.
            if (AppPreferences.getDeviceModel().isEmpty()) {
                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setDeviceModel(spe, deviceModel);
                AppPreferences.setDeviceDensityDpi(spe, deviceDensityDpi);
                // Each setter receives the same editor, and apply runs only when newEditor
                // returned one.
                if (spe != null) {
                    spe.apply();
                }
            } else if (!AppPreferences.getDeviceModel().equalsIgnoreCase(deviceModel)) {
                // Called outside the editor, so this change is not part of the batched apply
                // below.
                AppPreferences.setGoogleFit(false);

                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setTimerScreenMaxImageHeightPortrait(spe, 0);
                AppPreferences.setTimerScreenMaxImageHeightLandscape(spe, 0);
                AppPreferences.setPreviewDialogMaxImageHeightPortrait(spe, 0);
                AppPreferences.setPreviewDialogMaxImageHeightLandscape(spe, 0);
                AppPreferences.setTtsLanguage(spe, null);
                AppPreferences.setTtsVoiceName(spe, null);
                AppPreferences.setTtsUserTextLanguage(spe, null);
                AppPreferences.setTtsUserTextCountry(spe, null);
                AppPreferences.setNeedToShowTtsErrorDialog(spe, false);
                AppPreferences.setDeviceModel(spe, deviceModel);
                AppPreferences.setDeviceDensityDpi(spe, deviceDensityDpi);
                if (spe != null) {
                    spe.apply();
                }
            } else if (AppPreferences.getDeviceDensityDpi() != deviceDensityDpi) {
                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setTimerScreenMaxImageHeightPortrait(spe, 0);
                AppPreferences.setTimerScreenMaxImageHeightLandscape(spe, 0);
                AppPreferences.setPreviewDialogMaxImageHeightPortrait(spe, 0);
                AppPreferences.setPreviewDialogMaxImageHeightLandscape(spe, 0);
                AppPreferences.setDeviceDensityDpi(spe, deviceDensityDpi);
                if (spe != null) {
                    spe.apply();
                }
            }

            // The substring test is case-sensitive, unlike the model comparison above, and the
            // flag can be true only on Oreo or later.
            samsungDevice = AppUtils.isAtLeastOreo() && deviceModel != null && deviceModel.contains("samsung");
        } catch (Throwable t) {
            // Any Throwable here ends the method, so the remaining steps, including the
            // samsungDevice assignment, are skipped.
            Analytics.logException("284", t);
        }
    }

    /**
     * Reads the stored code from getRateLatestVersionCode and returns at once on -1. Each block
     * runs when that code is below its threshold, and the blocks are in ascending order, so one
     * launch runs every block the install has not reached. For example, a stored 305500 runs the
     * blocks from 306000 through 502001 in sequence.
     */
    private void migrateSettings() {
        try {
            final int latestVersionCode = AppPreferences.getRateLatestVersionCode();
            if (latestVersionCode == -1) return;

            // A sound countdown time of "0" switches the sound to silent, resets the time to its
            // minimum resource value and turns off the voice countdown. Any other non-empty value
            // that differs from the voice default is copied into the voice countdown time.
            if (latestVersionCode < 203000) {
                String soundLastSecondsEach = AppPreferences.getSoundLastSecondsEachTime();

                if (!AppUtils.isEmpty(soundLastSecondsEach)) {
                    if (soundLastSecondsEach.equals("0")) {
                        AppPreferences.setSoundLastSecondsEach(SoundPlayer2.SILENT_ENTRY_VALUE);
                        AppPreferences.setSoundLastSecondsEachTime(String.valueOf(ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value)));
                        //disable voice last second each
                        AppPreferences.setVoiceLastSecondsEach(false);
                    } else if (!soundLastSecondsEach.equals(String.valueOf(ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_default_value)))) {
                        AppPreferences.setVoiceLastSecondsEachTime(soundLastSecondsEach);
                    }
                }

                String vibrationLastSecondsEach = AppPreferences.getVibrationLastSecondsEachTime();

                // A vibration countdown time of "0" turns the vibration countdown off and stores
                // the minimum resource value in place of 0.
                if (!AppUtils.isEmpty(vibrationLastSecondsEach) && vibrationLastSecondsEach.equals("0")) {
                    //disable vibration last second each
                    AppPreferences.setVibrationLastSecondsEach(false);
                    AppPreferences.setVibrationLastSecondsEachTime(String.valueOf(ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value)));
                }
            }

            // Each duration is checked in both its int and its string form; for example, a stored
            // prepare time of 3600 becomes 3599 through setPrepare(null, 3599), and a string
            // "3600" becomes "3599".
            if (latestVersionCode < 204000) {
                //Limit stored times of 1 hour (3600) to 3599 seconds
                if (AppPreferences.getPrepare2() == 3600) {
                    AppPreferences.setPrepare(null, 3599);
                }

                if ("3600".equals(AppPreferences.getPrepare())) {
                    AppPreferences.setPrepare("3599");
                }

                if (AppPreferences.getWork() == 3600) {
                    AppPreferences.setWork(null, 3599);
                }

                if ("3600".equals(AppPreferences.getWork2())) {
                    AppPreferences.setWork("3599");
                }

                if (AppPreferences.getRest() == 3600) {
                    AppPreferences.setRest(null, 3599);
                }

                if ("3600".equals(AppPreferences.getRest2())) {
                    AppPreferences.setRest("3599");
                }

                if (AppPreferences.getRestBetweenTabatas() == 3600) {
                    AppPreferences.setRestBetweenTabatas(null, 3599);
                }

                if ("3600".equals(AppPreferences.getRestBetweenTabatas2())) {
                    AppPreferences.setRestBetweenTabatas("3599");
                }

                if (AppPreferences.getCoolDown() == 3600) {
                    AppPreferences.setCoolDown(null, 3599);
                }

                if ("3600".equals(AppPreferences.getCoolDown2())) {
                    AppPreferences.setCoolDown("3599");
                }

                if ("3600".equals(AppPreferences.getSoundLastSecondsEachTime())) {
                    AppPreferences.setSoundLastSecondsEachTime("3599");
                }

                if ("3600".equals(AppPreferences.getVibrationLastSecondsEachTime())) {
                    AppPreferences.setVibrationLastSecondsEachTime("3599");
                }

                // Upgrading installs do not get the enable-minutes dialog.
                AppPreferences.setNeedToShowEnableMinutesOptionDialog(null, false);
            }

            if (latestVersionCode < 205000) {
                AppPreferences.setNeedToShowSkipLastRestOptionDialog(null, false);
                AppPreferences.setNeedToShowDisableBackgroundService(null, false);

                // Copies the existing started-workouts count into the internal counter so the two
                // begin equal.
                AppPreferences.setStartedTabatasCountInternal(null, AppPreferences.getStartedTabatasCount());
            }

            if (latestVersionCode < 206000) {
                AppPreferences.setCancelTabataDialog(false);
            }

            if (latestVersionCode < 300000) {
                // Seeds the total interval count from cycles, for example 40 cycles gives 80
                // intervals.
                AppPreferences.setTotalIntervalsCount(null, AppPreferences.getTotalCyclesCount() * 2);
            }

            //The tabatas list is re-saved at most once during the migration
            boolean force = latestVersionCode < 307000;

            // force is set when the stored code is below 307000, and the first of the 301000,
            // 303000, 306000 and 307000 blocks to run uses it and then clears it. For example, a
            // stored 302500 calls setTabatasListInitialized in the 303000 block and skips the call
            // at 306000 and 307000.
            if (latestVersionCode < 301000) {
                if (force) {
                    AppPreferences.setTabatasListInitialized(AppPreferences.getTabatasList());
                    force = false;
                }

                // Records the current moment as the launch timestamp for upgrading installs.
                AppPreferences.setAppLaunchTimestampNow();

                //Reset intervals sets count and workout titles of all workouts.
                List<Tabata> tabatas = TabataStorage.getTabatas();

                // An indexed loop is used because TabataStorage.update takes the position i of
                // each workout in the list.
                for (int i = 0, size = tabatas.size(); i < size; i++) {
                    Tabata t = tabatas.get(i);

                    // Null entries are skipped and are not passed to update.
                    if (t == null) continue;

                    // Every stored workout is reset to one interval set, and each interval that
                    // has a workout title loses it before the workout is saved back.
                    t.intervalsSetsCount = 1;

                    if (t.intervals != null && t.hasIntervals()) {
                        for (Interval interval : t.intervals) {
                            if (interval == null) continue;

                            if (interval.hasWorkoutTitle()) {
                                interval.workoutTitle = null;
                            }
                        }
                    }

                    TabataStorage.update(t, i, false, false);
                }
            }

            // The old boolean key defaults to true, so an install that never stored it gets the
            // all-screens value; false maps to the disabled value.
            if (latestVersionCode < 302000) {
                //Migrate 'key_keep_screen_on' boolean value
                final boolean keepScreenOnAllScreens = PreferenceHelper.getBoolean("key_keep_screen_on", true);
                AppPreferences.setKeepScreenOn(keepScreenOnAllScreens ? AppPreferences.keepScreenOnAllScreens : AppPreferences.keepScreenOnDisabled);

                // The skip-last-rest option takes over the value of the older skip-last-set-rest
                // option.
                AppPreferences.setSkipLastRest(AppPreferences.isSkipLastSetRest());

                SharedPreferences.Editor spe = AppPreferences.newEditor();

                // The reps-mode tooltip is turned off only if its click-next message was shown at
                // least once; the other tooltips are turned off unconditionally, and the minutes
                // and skip-last-rest dialogs are marked as shown and not needed.
                if (AppPreferences.getRepsModeClickNextMessageShownCount() > 0) {
                    AppPreferences.setTooltipRepsMode(spe, false);
                }

                AppPreferences.setTooltipEditWorkout(spe, false);
                AppPreferences.setTooltipTitle(spe, false);
                AppPreferences.setTooltipAddFirstWorkout(spe, false);
                AppPreferences.setTooltipColor(spe, false);

                AppPreferences.setEnableMinutesOptionDialogShown(spe, true);
                AppPreferences.setNeedToShowEnableMinutesOptionDialog(spe, false);

                AppPreferences.setSkipLastRestOptionDialogShown(spe, true);
                AppPreferences.setNeedToShowSkipLastRestOptionDialog(spe, false);

                if (spe != null) {
                    spe.apply();
                }
            }

            if (latestVersionCode < 303000) {
                if (force) {
                    AppPreferences.setTabatasListInitialized(AppPreferences.getTabatasList());
                    force = false;
                }

                AppPreferences.setNeedToShowEditWorkoutHelpDialog(null, false);

                //Migrate 'key_tap_to_pause' boolean value
                final boolean tapToPause = PreferenceHelper.getBoolean("key_tap_to_pause", false);
                // A stored true maps to the pause button action; false, which is also the default
                // when the key is missing, maps to no action.
                AppPreferences.setTapOnScreenAction(tapToPause ? AppPreferences.pauseButton : AppPreferences.valueButtonNoAction);

                // The stored current workout is cleared only when it is a sequence that skips
                // prepare and cool-down between workouts and contains a member with more than one
                // interval set that still repeats its first prepare and last cool-down. Id, title
                // and color are cleared once for each matching member.
                if (AppPreferences.hasId()) {
                    Tabata t = TabataStorage.getById(AppPreferences.getId());

                    if (t != null && t.sequenceIds != null && t.hasSequence() && t.skipPrepareAndCoolDownBetweenWorkouts) {
                        for (int i = 0, size = t.sequenceIds.size(); i < size; i++) {
                            Tabata ts = TabataStorage.getById(t.sequenceIds.get(i));
                            if (ts != null && ts.hasIntervals() && ts.intervalsSetsCount > 1 && !ts.doNotRepeatFirstPrepareAndLastCoolDown) {
                                SharedPreferences.Editor spe = AppPreferences.newEditor();
                                AppPreferences.clearId(spe);
                                AppPreferences.clearTitle(spe);
                                AppPreferences.resetColorId(spe);
                                if (spe != null) {
                                    spe.apply();
                                }
                            }
                        }
                    }
                }
            }

            if (latestVersionCode < 305000) {
                // Upgrading installs keep the legacy rest-between-sets behaviour, and the three
                // help dialogs below are marked as already shown.
                AppPreferences.setLegacyRestBetweenSets(true);

                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setCustomizeIntervalsDialogShown(spe, true);
                AppPreferences.setNeedToShowCustomizeIntervalsDialog(spe, false);
                AppPreferences.setCreateSequencesDialogShown(spe, true);
                AppPreferences.setNeedToShowCreateSequencesDialog(spe, false);
                AppPreferences.setSoundSettingsDialogShown(spe, true);
                AppPreferences.setNeedToShowSoundSettingsDialog(spe, false);
                if (spe != null) {
                    spe.apply();
                }
            }

            if (latestVersionCode < 306000) {
                if (force) {
                    AppPreferences.setTabatasListInitialized(AppPreferences.getTabatasList());
                    force = false;
                }

                //Migrate 'key_prev_next_buttons' boolean value
                boolean prevNextButtons = PreferenceHelper.getBoolean("key_prev_next_buttons", true);
                // true, the default, keeps the previous and next buttons; false puts orientation
                // lock on the left and sounds on the right.
                AppPreferences.setBottomLeftButton(prevNextButtons ? AppPreferences.valueButtonPrevious : AppPreferences.orientationLockButton);
                AppPreferences.setBottomRightButton(prevNextButtons ? AppPreferences.nextButton : AppPreferences.soundsButton);

                //Migrate 'key_workout_prev_next_buttons' boolean value
                for (Tabata t : TabataStorage.getTabatas()) {
                    if (t == null || t.settings == null || t.settings.isEmpty()) continue;
                    if (t.settings.containsKey("key_workout_prev_next_buttons")) {
                        prevNextButtons = Boolean.parseBoolean(t.settings.get("key_workout_prev_next_buttons"));

                        AppPreferences.putSetting(t, AppPreferences.KEY_WORKOUT_BOTTOM_LEFT_BUTTON, prevNextButtons ? AppPreferences.valueButtonPrevious : AppPreferences.orientationLockButton);
                        AppPreferences.putSetting(t, AppPreferences.KEY_WORKOUT_BOTTOM_RIGHT_BUTTON, prevNextButtons ? AppPreferences.nextButton : AppPreferences.soundsButton);

                        AppPreferences.removeSetting(t, "key_workout_prev_next_buttons");
                    }
                }

                // Skipping the last rest before rest between sets is turned off whenever rest
                // between sets itself is off.
                if (!AppPreferences.isRestBetweenSets()) {
                    AppPreferences.setSkipLastRestBeforeRestBetweenSets(false);
                }
            }

            if (latestVersionCode < 307000) {
                AppPreferences.setElapsedTotalTime(false);
                AppPreferences.setRestoreDefaultValuesDialog(false);
                // The cast picks the overload of setGetPremiumDialogShown that takes an editor.
                AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);

                if (force) {
                    AppPreferences.setTabatasListInitialized(AppPreferences.getTabatasList());
                }

                AppPreferences.saveTimerStateIntervals(null);
            }

            if (latestVersionCode < 308000) {
                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setCreateWorkoutsListShortcutDialogShown(spe, true);
                AppPreferences.setNeedToShowCreateWorkoutsListShortcutDialog(spe, false);
                AppPreferences.setTooltipDone(spe, false);
                if (spe != null) {
                    spe.apply();
                }

                AppPreferences.setPrevNextDelayIgnoreReps(false);

                // Only installs that already reached 307000 have the stored list set to null here;
                // installs below 307000 went through setTabatasListInitialized earlier in this
                // same run, and their list is left in place.
                if (latestVersionCode >= 307000 && AppPreferences.getTabatasList() != null) {
                    AppPreferences.setTabatasList(null);
                }
            }

            if (latestVersionCode < 400000) {
                SharedPreferences.Editor spe = AppPreferences.newEditor();

                // Each message-shown counter is set to its maximum resource value.
                AppPreferences.setSequence2WorkoutsMessageShownCount(spe, ResourceUtils.getInteger(R.integer.max_sequence_2_workouts_message_shown_count));
                AppPreferences.setAddToSequenceMessageShownCount(spe, ResourceUtils.getInteger(R.integer.max_add_to_sequence_message_shown_count));
                AppPreferences.setSwipeIntervalToDeleteMessageShownCount(spe, ResourceUtils.getInteger(R.integer.max_swipe_interval_to_delete_message_shown_count));

                AppPreferences.setCustomizeIntervalsButtonPressed(spe, true);
                AppPreferences.setSetsCountButtonPressed(spe, true);
                AppPreferences.setShowListOfIntervalsButtonPressed(spe, true);
                AppPreferences.setNeedToAddDemoTabata(spe, false);
                AppPreferences.setShowStartTooltip(spe, false);

                if (spe != null) {
                    spe.apply();
                }

                // Prices are marked as not set and replaced with the resource defaults; the micros
                // value is read as an int resource and widened to long.
                AppPreferences.setPricesHaveBeenSet(false);
                AppPreferences.setPriceGetPremiumSub12Months(ResourceUtils.getString(R.string.default_price_get_premium_sub_12_months));
                AppPreferences.setPriceGetPremiumSub12MonthsMicros((long) ResourceUtils.getInteger(R.integer.default_price_get_premium_sub_12_months_micros));
            }

            if (latestVersionCode < 401000) {
                // Carries over the old "need_to_show_delete_workout_dialog" value, defaulting to
                // true when it was never stored.
                AppPreferences.setDeleteWorkoutDialog(PreferenceHelper.getBoolean("need_to_show_delete_workout_dialog", true));

                AppPreferences.setLegacySkipLastRest(true);

                // A stored finish color id of 4 is replaced by the default finish color id from
                // resources.
                if (AppPreferences.getFinishColor() == 4) {
                    AppPreferences.setFinishColor(null, ResourceUtils.getInteger(R.integer.finish_default_color_id));
                }

                AppShortcuts.refreshPinnedShortcutsLater();

                AppPreferences.migrateWorkoutsListButton(true);

                AppPreferences.setTooltipRestoreDefaultValues(null, false);
            }

            if (latestVersionCode < 500000) {
                SharedPreferences.Editor spe = AppPreferences.newEditor();
                AppPreferences.setTooltipDoneSequence(spe, false);
                AppPreferences.setUseLegacyRepsLogic(spe, true);
                if (spe != null) {
                    spe.apply();
                }
            }

            if (latestVersionCode < 501000) {
                AppPreferences.setEditButtonPressed(null, true);
            }

            if (latestVersionCode < 502000) {
                AppPreferences.setUseLegacyDemoTabataLogic(null, true);

                //Migrate 'key_use_small_timer' boolean value
                final boolean useSmallTimer = PreferenceHelper.getBoolean("key_use_small_timer", false);
                // Only true changes the global timer size to the small value; false leaves the
                // current size as it is.
                if (useSmallTimer) {
                    AppPreferences.setTimerSize(AppPreferences.timerSizeSmallListValue);
                }

                // For each workout with the old key, a true value sets its timer size to small,
                // and the old key is removed whether the value was true or false.
                for (Tabata t : TabataStorage.getTabatas()) {
                    if (t == null || t.settings == null || t.settings.isEmpty()) continue;
                    if (t.settings.containsKey("key_workout_use_small_timer")) {
                        if (Boolean.parseBoolean(t.settings.get("key_workout_use_small_timer"))) {
                            AppPreferences.putSetting(t, AppPreferences.workoutTimerSize, AppPreferences.timerSizeSmallListValue);
                        }

                        AppPreferences.removeSetting(t, "key_workout_use_small_timer");
                    }
                }
            }

            if (latestVersionCode < 502001) {
                // Runs only when the no-main-screen workouts list shortcut is enabled. The
                // open-main action, or any pair of actions that does not match one of the listed
                // combinations, turns on the legacy no-main-screen logic; matching pairs leave it
                // unset. For example, start-workout paired with start-workout changes nothing,
                // while edit paired with start-workout sets the legacy flag.
                if (AppPreferences.isShortcutWorkoutsListNoMainScreen()) {
                    final String workoutsListAction = AppPreferences.getWorkoutsListAction();
                    final String workoutsListNoMainScreenAction = AppPreferences.getWorkoutsListNoMainScreenAction();

                    if (AppPreferences.valueWorkoutsListActionOpenMain.equals(workoutsListAction)) {
                        AppPreferences.setUseLegacyNoMainScreenActionLogic(null, true);
                    } else if (AppPreferences.workoutsListActionMenu.equals(workoutsListAction) && AppPreferences.workoutsListNoMainScreenActionMenu.equals(workoutsListNoMainScreenAction)) {

                    } else if (AppPreferences.workoutsListActionStartWorkout.equals(workoutsListAction) && AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_START_WORKOUT_VALUE.equals(workoutsListNoMainScreenAction)) {

                    } else if (AppPreferences.workoutsListActionMenu.equals(workoutsListAction) && AppPreferences.workoutsListNoMainScreenActionMenu.equals(workoutsListNoMainScreenAction)) {

                    } else if (AppPreferences.workoutsListActionEditWorkout.equals(workoutsListAction) && AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE.equals(workoutsListNoMainScreenAction)) {

                    } else if (AppPreferences.workoutsListActionPreviewWorkout.equals(workoutsListAction) && AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE.equals(workoutsListNoMainScreenAction)) {

                    } else if (AppPreferences.WORKOUTS_LIST_ACTION_NO_VALUE.equals(workoutsListAction) && AppPreferences.WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_NO_VALUE.equals(workoutsListNoMainScreenAction)) {

                    } else {
                        AppPreferences.setUseLegacyNoMainScreenActionLogic(null, true);
                    }
                }

                //Migrate 'key_sound_metronome_half_volume' boolean value
                boolean metronomeHalfVolume = PreferenceHelper.getBoolean("key_sound_metronome_half_volume", false);
                // A half-volume flag becomes the 50 percent metronome volume value, globally and
                // for each workout that stored the old key; the old per-workout key is removed
                // either way.
                if (metronomeHalfVolume) {
                    AppPreferences.setMetronomeVolumePercent(ResourceUtils.getString(R.string.value_sound_media_stream_percent_50));
                }

                for (Tabata t : TabataStorage.getTabatas()) {
                    if (t == null || t.settings == null || t.settings.isEmpty()) continue;
                    if (t.settings.containsKey("key_workout_sound_metronome_half_volume")) {
                        if (Boolean.parseBoolean(t.settings.get("key_workout_sound_metronome_half_volume"))) {
                            AppPreferences.putSetting(t, AppPreferences.workoutSoundMetronomeVolumePercent, ResourceUtils.getString(R.string.value_sound_media_stream_percent_50));
                        }

                        AppPreferences.removeSetting(t, "key_workout_sound_metronome_half_volume");
                    }
                }
            }
        } catch (Throwable t) {
            // A Throwable ends the remaining blocks and is reported, and the method then returns
            // normally, so the caller still goes on to saveLatestVersionCode.
            Analytics.logException("285", t);
        }
    }

    /**
     * Maps the orientation preference to system (unspecified), portrait (sensor portrait) or
     * landscape (sensor landscape), and calls setRequestedOrientation only when the activity's
     * current request differs. For example, a portrait preference with an unspecified activity
     * sets sensor portrait, while an unknown preference value changes nothing.
     */
    public static void applyRequestedOrientation(Activity activity) {
        try {
            final int activityOrientation = activity.getRequestedOrientation();
            final String orientation = AppPreferences.getOrientation();

            if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && AppPreferences.orientationSystem.equals(orientation)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && AppPreferences.orientationPortrait.equals(orientation)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && AppPreferences.orientationLandscape.equals(orientation)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (Throwable t) {
            Analytics.logException("538", t);
        }
    }

    /**
     * Acts only when the preference is system: tablets are locked to sensor portrait and all other
     * devices to sensor landscape.
     */
    public static void applyOrientationForDevice(Activity activity) {
        try {
            if (AppPreferences.orientationSystem.equals(AppPreferences.getOrientation()) && activity != null) {
                if (ResourceUtils.isTablet(activity)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1115", t);
        }
    }

    /**
     * Also acts only under the system preference, and through applyRequestedOrientation returns
     * the activity to unspecified whenever it is not unspecified already, for example after
     * applyOrientationForDevice has locked it.
     */
    public static void reapplyRequestedOrientation(Activity activity) {
        if (AppPreferences.orientationSystem.equals(AppPreferences.getOrientation()) && activity != null) {
            applyRequestedOrientation(activity);
        }
    }

    public static boolean isSamsungDevice() {
        return samsungDevice;
    }

    public static void applyTextViewFont(TextView textView, int style) {
        try {
            Typeface typeface = textView.getTypeface();
            // A bold current typeface replaces the caller's style with 8; a null or non-bold
            // typeface keeps the style that was passed in.
            int fontStyle = typeface != null && typeface.isBold() ? 8 : style;

            com.devspark.robototextview.RobotoTypefaces.setUpTypeface(textView, fontStyle);
        } catch (Throwable t) {
            Analytics.logException("506", t);
        }
    }

    /**
     * Acts only when the embedded-font option is on. A null toolbar is reported and skipped. Only
     * direct TextView children get style 6; views nested deeper are not visited.
     */
    public static void applyToolbarFont(Toolbar toolbar) {
        if (AppPreferences.isEmbeddedFont()) {
            if (toolbar == null) {
                Logger.debug("toolbar == null");
                Analytics.logException("507", new Exception("toolbar == null"));
                return;
            }

            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    applyTextViewFont(((TextView) child), 6);
                }
            }
        }
    }

    /**
     * Returns true only when part of the view is on screen and the visible rectangle has the
     * view's full width and height. For example, a 100x50 view with a 100x30 visible rectangle
     * returns false; any exception, such as one from a null view, also returns false.
     */
    public static boolean isFullyVisible(View v) {
        try {
            boolean isVisible = false;
            Rect rect = new Rect();
            if (v.getGlobalVisibleRect(rect)) {
                isVisible = v.getHeight() == rect.height() && v.getWidth() == rect.width();
            }
            return isVisible;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The language always comes from the tts_language string resource, and only the country comes
     * from the default locale, with "" when that country is missing; for example, a default
     * country of "DE" gives a locale made of that language and "DE".
     */
    public static Locale getTtsLocale() {
        Locale locale = Locale.getDefault();
        String country = locale != null ? locale.getCountry() : null;

        if (AppUtils.isEmpty(country)) {
            country = "";
        }

        return new Locale(ResourceUtils.getString(R.string.tts_language), country);
    }

    /**
     * The country name is given in English through Locale.US, and "" is returned when the locale
     * is null or has no country.
     */
    public static String getCountryDisplayName() {
        Locale locale = Locale.getDefault();
        String countryName = locale != null ? locale.getDisplayCountry(Locale.US) : null;

        if (AppUtils.isEmpty(countryName)) {
            countryName = "";
        }

        return countryName;
    }

    /**
     * Builds a message that includes the method tag, writes it to the debug log and reports it
     * under a fixed code.
     */
    private static void logImpossibleCase(String method) {
        final String message = "should never happen in method " + method;
        Logger.debug(message);
        Analytics.logException("1544", new Exception(message));
    }

    /**
     * Counts 1 to 9 each map to their own icon; every other value, including 0, negatives and
     * anything above 9 such as 12, maps to the nine-plus icon.
     */
    public static int getIntervalsCountIcon(int intervalsCount) {
        switch (intervalsCount) {
            case 1:
                return R.drawable.ic_action_intervals_sets_count_1;
            case 2:
                return R.drawable.ic_action_intervals_sets_count_2;
            case 3:
                return R.drawable.ic_action_intervals_sets_count_3;
            case 4:
                return R.drawable.ic_action_intervals_sets_count_4;
            case 5:
                return R.drawable.ic_action_intervals_sets_count_5;
            case 6:
                return R.drawable.ic_action_intervals_sets_count_6;
            case 7:
                return R.drawable.ic_action_intervals_sets_count_7;
            case 8:
                return R.drawable.ic_action_intervals_sets_count_8;
            case 9:
                return R.drawable.ic_action_intervals_sets_count_9;
            default:
                return R.drawable.ic_action_intervals_sets_count_9_plus;
        }
    }

}
