/*
 * Shows and edits the Android Wear settings: four vibration patterns, a do-not-vibrate switch kept
 * only on devices with a vibrator, an every-second switch, a max-priority switch, an inline-action
 * list, a restore-defaults entry and, for users without premium, a premium entry showing a trial
 * workout count. onCreate inflates the preference hierarchy, onCreateView looks up and wires the
 * entries and fills their summaries, and onDestroyView unhooks and nulls them. Value changes
 * arrive in onPreferenceChange, which updates summaries and, on Android 8 and later when a wear
 * notification group exists, schedules a deferred rebuild of wear notification channels. The
 * deferred tasks either null-check fields or use only copied keys and static calls, so they still
 * run without error after the view is gone. Opening the purchase screen sets a flag that onStart
 * consumes to refresh the menu and banner.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * The same instance is registered as change or click listener on the wired entries in
 * initPreferences and removed from them in releasePreferenceListeners.
 */
public class SetupAndroidWearFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Stays false unless the vibrator lookup in initPreferences succeeds and reports hardware;
     * false removes the do-not-vibrate entry and makes onPreferenceChange skip that key.
     */
    private boolean hasVibrator;
    /**
     * Milliseconds of the most recent menu click, handled or swallowed, used by
     * onOptionsItemSelected to drop clicks closer than 500 ms.
     */
    private long lastClickTime;
    /**
     * Set just before the purchase screen opens; onStart reads and clears it so a purchase made
     * there shows up in the menu and banner.
     */
    private boolean needsRefresh;

    /**
     * Assigned only when the user lacks premium; otherwise the entry is removed and this stays
     * null.
     */
    private Preference premiumPreference;
    private VibrationPreference prepareVibration;
    private VibrationPreference workVibration;
    private VibrationPreference restVibration;
    private VibrationPreference finishVibration;
    /**
     * Null when the device has no vibrator, because the entry is then removed instead of looked
     * up; every later use checks for null.
     */
    private TwoStatePreference doNotVibrateOnDevice;
    /**
     * Has no change listener, so its changes are stored by the framework but start no channel
     * work.
     */
    private TwoStatePreference everySecond;
    private TwoStatePreference maxPriority;
    private ListPreference inlineAction;
    private Preference restorePreference;

    public static SetupAndroidWearFragment newInstance() {
        return new SetupAndroidWearFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_android_wear); // important to do before other methods

        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The superclass builds the list view; it is returned even when wiring fails, in which
        // case the failure is only logged and reported.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The host activity must be an AppCompatActivity, since setupActionBar casts it without a
        // check and this call sits outside the try.
        setupActionBar();

        try {
            // Must come before bindVibrationSummaries, which dereferences the fields this call
            // assigns.
            initPreferences();
            bindVibrationSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("805", t, R.string.message_unknown_error);
        }

        return rootView;
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar =
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_android_wear);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Looks up each entry by its string-resource key in the hierarchy inflated in onCreate and
     * attaches this fragment as listener; entries are removed rather than wired when premium is
     * owned or no vibrator exists.
     */
    private void initPreferences() {
        if (!PurchaseManager.hasPremium()) {
            premiumPreference = findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_premium));

            int started = AppPreferences.getAndroidWearTrialWorkouts();
            // A negative stored count is reported and shown as 0, so the summary never displays a
            // negative number.
            if (started < 0) {
                reportUnexpectedState("1");
                started = 0;
            }

            premiumPreference.setSummary(
                    ResourceUtils.getString(R.string.summary_setup_android_wear_premium,
                            new Object[]{started}));
        } else {
            removePremiumPreference();
        }

        prepareVibration =
                (VibrationPreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_prepare));
        prepareVibration.setOnPreferenceChangeListener(this);

        workVibration =
                (VibrationPreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_work));
        workVibration.setOnPreferenceChangeListener(this);

        restVibration =
                (VibrationPreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_rest));
        restVibration.setOnPreferenceChangeListener(this);

        finishVibration = (VibrationPreference) findPreference(
                ResourceUtils.getString(R.string.key_setup_android_wear_finish));
        finishVibration.setOnPreferenceChangeListener(this);

        try {
            // On any failure here hasVibrator keeps its current value, which is false on a fresh
            // instance, so the do-not-vibrate entry is removed.
            Vibrator vibrator =
                    (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrator = vibrator != null && vibrator.hasVibrator();
        } catch (Throwable t) {
            Analytics.logException("1039", t);
        }
        if (hasVibrator) {
            doNotVibrateOnDevice = (TwoStatePreference) findPreference(
                    ResourceUtils.getString(R.string.key_setup_android_wear_do_not_vibrate_on_this_device));
            doNotVibrateOnDevice.setOnPreferenceChangeListener(this);
        } else {
            removeDoNotVibratePreference();
        }

        everySecond =
                (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_every_second));

        maxPriority = (TwoStatePreference) findPreference(
                ResourceUtils.getString(R.string.key_setup_android_wear_max_priority));
        maxPriority.setOnPreferenceChangeListener(this);

        inlineAction = (ListPreference) findPreference(
                ResourceUtils.getString(R.string.key_setup_android_wear_inline_action));
        inlineAction.setOnPreferenceChangeListener(this);

        restorePreference = findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_restore));
        restorePreference.setOnPreferenceClickListener(this);
    }

    /**
     * Summaries come from the stored values in AppPreferences, not from the widgets, which is why
     * refreshAfterRestore can reuse this after defaults are written; first to fourth map to
     * prepare, work, rest and finish in that order.
     */
    private void bindVibrationSummaries() {
        VibrationPreference.updateSummary(prepareVibration, AppPreferences.getVibrationFirst());
        VibrationPreference.updateSummary(workVibration, AppPreferences.getVibrationSecond());
        VibrationPreference.updateSummary(restVibration, AppPreferences.getVibrationThird());
        VibrationPreference.updateSummary(finishVibration, AppPreferences.getVibrationFourth());

        // Android 8 and later gets its own summary text for this switch.
        everySecond.setSummary(AppUtils.isAtLeastOreo() ?
                R.string.summary_setup_android_wear_every_second_android_8 :
                R.string.summary_setup_android_wear_every_second);

        updateInlineActionSummary();
    }

    private void updateInlineActionSummary() {
        try {
            // getEntry gives the label of the currently stored value, so this summary lags a
            // change until the framework has stored it; failures are logged and leave the old
            // summary.
            inlineAction.setSummary(
                    ResourceUtils.getString(R.string.summary_setup_android_wear_inline_action,
                            new Object[]{inlineAction.getEntry()}));
        } catch (Throwable t) {
            Analytics.logException("956", t);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs when returning from the purchase screen: invalidating the menu triggers
        // onPrepareOptionsMenu, which hides the premium item and removes the premium entry if a
        // purchase happened.
        if (needsRefresh) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ((SettingsActivity) getActivity()).clearBannerIfPaid();
            }
            needsRefresh = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning from another screen counts as a new view.
        Analytics.logScreenView(getActivity(), "s_settings_wear");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the change, so the framework does not store a null value.
        if (newValue == null) {
            Logger.log("newValue == null");
            return false;
        }

        try {
            String key = preference.getKey();
            if (key.equals(prepareVibration.getKey()) ||
                    key.equals(workVibration.getKey()) ||
                    key.equals(restVibration.getKey()) ||
                    key.equals(finishVibration.getKey())) {

                String val = newValue.toString();
                // The summary shows the incoming value at once, before the framework stores it.
                VibrationPreference.updateSummary(preference, val);

                // getSavedValue still holds the old value here, so channels are rebuilt only for a
                // real change, only on Android 8 and later, and only while attached to an
                // activity.
                if (!((VibrationPreference) preference).getSavedValue().equals(val) &&
                        AppUtils.isAtLeastOreo() && getActivity() != null) {
                    NotificationManager manager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null && Notifications.hasWearGroup(manager)) {
                        // The keys are copied into locals because onDestroyView may null these
                        // fields before the deferred task runs.
                        String finalKey = key;
                        String wearPrepareKey = prepareVibration.getKey();
                        String wearWorkKey = workVibration.getKey();
                        String wearRestKey = restVibration.getKey();
                        String wearFinishKey = finishVibration.getKey();
                        // Deferred through AppUtils.postDelayed so it runs after this callback
                        // returns true and the framework has stored the new value that the channel
                        // rebuild reads.
                        AppUtils.postDelayed(() -> {
                            applyVibrationToNotifications(finalKey, wearPrepareKey, wearWorkKey,
                                    wearRestKey, wearFinishKey);
                        }, 32);
                    }
                }
            } else if ((hasVibrator && doNotVibrateOnDevice != null &&
                    key.equals(doNotVibrateOnDevice.getKey())) ||
                    key.equals(maxPriority.getKey())) {

                // Reached for the do-not-vibrate key, only when that entry exists, or the
                // max-priority key; both rebuild all wear channels through
                // createWearChannels(true), deferred and only when a wear group exists.
                if (AppUtils.isAtLeastOreo() && getActivity() != null) {
                    NotificationManager manager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null && Notifications.hasWearGroup(manager)) {
                        AppUtils.postDelayed(() -> {
                            applyDoNotDisturb();
                        }, 32);
                    }
                }
            } else if (key.equals(inlineAction.getKey())) {
                // Deferred because a ListPreference stores its new value only after this listener
                // returns, and the summary reads the stored entry.
                AppUtils.postDelayed(() -> updateInlineSummaryIfNeeded(), 32);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("806", t, R.string.message_unknown_error);
        }

        // Returns true even when the work above threw, so the new value is always stored.
        return true;
    }

    /**
     * Static so the deferred task holds no fragment state; prepare rebuilds channels 0, 3 and 4,
     * work 1, rest 2, finish 5, and any other key does nothing.
     */
    private static void applyVibrationToNotifications(String key, String wearPrepareKey,
            String wearWorkKey, String wearRestKey, String wearFinishKey) {
        if (key.equals(wearPrepareKey)) {
            Notifications.recreateWearChannel(0);
            Notifications.recreateWearChannel(3);
            Notifications.recreateWearChannel(4);
        } else if (key.equals(wearWorkKey)) {
            Notifications.recreateWearChannel(1);
        } else if (key.equals(wearRestKey)) {
            Notifications.recreateWearChannel(2);
        } else if (key.equals(wearFinishKey)) {
            Notifications.recreateWearChannel(5);
        }
    }

    private static void applyDoNotDisturb() {
        Notifications.createWearChannels(true);
    }

    private void updateInlineSummaryIfNeeded() {
        // may be null if the view has been destroyed in the meantime
        if (inlineAction != null) {
            updateInlineActionSummary();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();
            // The restore entry is the only one with this click listener; returning true marks the
            // click as handled.
            if (key.equals(restorePreference.getKey())) {
                restoreDefaults();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("926", t, R.string.message_unknown_error);
        }

        return true;
    }

    private void restoreDefaults() {
        // Decided before the reset, since afterwards every stored value equals its default; for
        // example a stored max priority of true against a default of false sets it to true, while
        // all-default values skip the channel rebuild.
        boolean needsVibrationChannelUpdate = false;

        try {
            if (AppUtils.isAtLeastOreo() &&
                    (!AppPreferences.getVibrationFirst().equals(VibrationPreference
                            .getDefaultValue(ResourceUtils.getString(R.string.key_setup_android_wear_prepare)))
                            ||
                            !AppPreferences.getVibrationSecond().equals(VibrationPreference
                                    .getDefaultValue(ResourceUtils.getString(R.string.key_setup_android_wear_work)))
                            ||
                            !AppPreferences.getVibrationThird().equals(VibrationPreference
                                    .getDefaultValue(ResourceUtils.getString(R.string.key_setup_android_wear_rest)))
                            ||
                            !AppPreferences.getVibrationFourth().equals(VibrationPreference
                                    .getDefaultValue(ResourceUtils.getString(R.string.key_setup_android_wear_finish)))
                            ||
                            AppPreferences.isWearDoNotVibrate() != ResourceUtils.getBoolean(
                                    R.bool.setup_android_wear_do_not_vibrate_on_this_device_default_value)
                            ||
                            AppPreferences.isWearMaxPriority() != ResourceUtils.getBoolean(
                                    R.bool.setup_android_wear_max_priority_default_value))) {
                needsVibrationChannelUpdate = true;
            }

            // The four reset calls write defaults into one editor, committed asynchronously by
            // apply; a null editor leaves storage untouched while the widgets below are still set.
            SharedPreferences.Editor editor = AppPreferences.newEditor();
            AppPreferences.resetWearVibrationPatterns(editor);
            AppPreferences.resetWearVibrationOptions(editor);
            AppPreferences.resetWearNotificationOptions(editor);
            AppPreferences.resetWearActionOptions(editor);
            if (editor != null) {
                editor.apply();
            }

            // Setting the widgets keeps the visible state in step with storage; these programmatic
            // sets do not call onPreferenceChange, so channel work is done separately in
            // refreshAfterRestore.
            if (doNotVibrateOnDevice != null) {
                doNotVibrateOnDevice.setChecked(ResourceUtils.getBoolean(
                        R.bool.setup_android_wear_do_not_vibrate_on_this_device_default_value));
            }
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_every_second)))
                    .setChecked(ResourceUtils
                            .getBoolean(R.bool.setup_android_wear_every_second_default_value));
            ((TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_max_priority)))
                    .setChecked(ResourceUtils.getBoolean(R.bool.setup_android_wear_max_priority_default_value));
            inlineAction.setValue(ResourceUtils.getString(R.string.default_setup_android_wear_inline_action));

            boolean finalNeedsVibrationChannelUpdate = needsVibrationChannelUpdate;
            // The flag is copied to an effectively final local for the lambda; deferring lets the
            // stored defaults be read back when summaries are rebound.
            AppUtils.postDelayed(() -> refreshAfterRestore(finalNeedsVibrationChannelUpdate), 32);

            ToastUtils.show(R.string.message_defaults_restored);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("872", t, R.string.message_unknown_error);
        }
    }

    /**
     * A null prepareVibration means onDestroyView already ran, so summaries are skipped; the
     * channel rebuild runs at most once however many settings changed.
     */
    private void refreshAfterRestore(boolean needsVibrationChannelUpdate) {
        try {
            if (prepareVibration != null) {
                bindVibrationSummaries();
            }

            if (needsVibrationChannelUpdate && AppUtils.isAtLeastOreo() && getActivity() != null) {
                NotificationManager manager = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && Notifications.hasWearGroup(manager)) {
                    Notifications.createWearChannels(true);
                }
            }
        } catch (Throwable t) {
            Analytics.logException("818", t);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated once; item visibility is decided in onPrepareOptionsMenu, which runs again
        // after each invalidateOptionsMenu.
        inflater.inflate(R.menu.menu_android_wear, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem getPremium = menu.findItem(R.id.menu_get_premium);
            if (getPremium != null) {
                // Hides the get-premium item once premium is owned and shows it otherwise.
                boolean premium = PurchaseManager.hasPremium();

                getPremium.setVisible(!premium);

                if (premium) {
                    // we do that here as well and not just in onCreateView because
                    // we can return from PurchasesActivity if a user has already bought
                    removePremiumPreference();
                }
            }
        }
    }

    /**
     * Looks the entry up afresh and removes it only if still present, so repeated calls from
     * onPrepareOptionsMenu do nothing; it is removed from the root screen, so it must be a direct
     * child there.
     */
    private void removePremiumPreference() {
        try {
            Preference premiumPreference = findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_premium));
            if (premiumPreference != null) {
                getPreferenceScreen().removePreference(premiumPreference);
            }
        } catch (Throwable t) {
            Analytics.logException("820", t);
        }
    }

    /**
     * The entry must be removed from the vibration category that holds it, since a group removes
     * only its direct children; a missing category or entry leaves the screen unchanged.
     */
    private void removeDoNotVibratePreference() {
        try {
            PreferenceCategory category = (PreferenceCategory) findPreference(
                    ResourceUtils.getString(R.string.key_category_vibration));
            if (category != null) {
                Preference doNotVibratePreference =
                        findPreference(ResourceUtils.getString(R.string.key_setup_android_wear_do_not_vibrate_on_this_device));
                if (doNotVibratePreference != null) {
                    category.removePreference(doNotVibratePreference);
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1037", t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long now = System.currentTimeMillis();
        // A click within 500 ms of the last one is swallowed; for example last 1000 and now 1300
        // gives 1000 > 800, so it is ignored and the time moves to 1300, which keeps a rapid
        // series ignored.
        if (lastClickTime > now - 500) {
            lastClickTime = now;
            reportFastDoubleClick("1");
            return true;
        }
        lastClickTime = now;

        int id = item.getItemId();
        switch (id) {
            // The up arrow behaves like back; with no activity the error is reported and a toast
            // shown.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "1");
                }
                return true;
            case R.id.menu_get_premium:
                // The event carries the started workouts count formatted into a string resource.
                Analytics.logEventWithName("c_get_premium_menu",
                        ResourceUtils.getString(R.string.event_started_tabatas_count,
                                new Object[]{AppPreferences.getStartedTabatasCount()}));

                // Set before starting the purchase screen so onStart refreshes the menu when the
                // user comes back.
                needsRefresh = true;
                PurchasesActivity.start(getActivity());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are removed and fields nulled here so deferred tasks see the null fields and
        // skip view work.
        releasePreferenceListeners();
    }

    /**
     * If any step throws, the remaining steps are skipped and the error is only logged;
     * premiumPreference and everySecond have no listener and are just nulled.
     */
    private void releasePreferenceListeners() {
        try {
            premiumPreference = null;
            prepareVibration.setOnPreferenceChangeListener(null);
            prepareVibration = null;
            workVibration.setOnPreferenceChangeListener(null);
            workVibration = null;
            restVibration.setOnPreferenceChangeListener(null);
            restVibration = null;
            finishVibration.setOnPreferenceChangeListener(null);
            finishVibration = null;

            if (doNotVibrateOnDevice != null) {
                doNotVibrateOnDevice.setOnPreferenceChangeListener(null);
                doNotVibrateOnDevice = null;
            }

            everySecond = null;
            maxPriority.setOnPreferenceChangeListener(null);
            maxPriority = null;
            inlineAction.setOnPreferenceChangeListener(null);
            inlineAction = null;
            restorePreference.setOnPreferenceClickListener(null);
            restorePreference = null;
        } catch (Throwable t) {
            Analytics.logException("807", t);
        }
    }

    /**
     * Logs and reports the missing activity under the given method tag, and shows an error toast
     * only when needsMessage is true.
     */
    private void reportNullActivity(boolean needsMessage, String methodName) {
        String message = "activity == null in method " + methodName;
        Logger.log(message);
        Analytics.logException("808", new Exception(message));

        if (needsMessage) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Logs and reports a state the caller did not expect; the caller decides how to recover.
     */
    private void reportUnexpectedState(String method) {
        String message = "should never happen in method " + method;
        Logger.log(message);
        Analytics.logException("821", new Exception(message));
    }

    /**
     * Reported for the double-click guard in onOptionsItemSelected, tagged with the given method
     * name.
     */
    private void reportFastDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.log(message);
        Analytics.logException("1488", new Exception(message));
    }
}
