/*
 * Shows the per-workout setting values stored in one workout's settings map, for the workout whose
 * id is in the fragment arguments, and lets the user remove one value (with a snackbar undo),
 * remove all of them, or open the full settings editor. fillSettingValues builds an
 * insertion-ordered map from preference key to title string id. buildSettingsList walks that map
 * in order, keeps the keys present in the workout's map, and labels each row with getSettingPrefix
 * and getSettingSummary. Every change to stored values goes through AppPreferences and is followed
 * by refreshTabataList, which re-saves sequence intervals and sets a result on the host when the
 * edited workout, or a sequence that holds it, matches AppPreferences.getId(). The host must be an
 * AppCompatActivity for the toolbar and a TabatasListActivity for results, and handleBackPress
 * drops sound and speech state cached for this workout.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.model.WorkoutSetting;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.adapter.WorkoutSettingsAdapter;
import com.lordaria.tabatatimer.ui.dialog.DiscardAllWorkoutSettingsDialog;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Acts as the adapter's listener for single and all-row discards and as the host's back-press
 * handler. Every callback first checks for a missing workout or adapter and reports through the
 * helpers at the end of the class instead of throwing, so most failures end in a log entry and,
 * for user actions, a generic error toast.
 */
public class WorkoutChangedSettingsFragment extends Fragment
        implements WorkoutSettingsAdapter.OnSettingsListener, BackPressHandler {

    /**
     * Loaded once in onCreate from TabataStorage and never reloaded. It stays null when the id
     * argument is negative or when an import removed the workout, and then onCreateView returns no
     * view and the other methods only report and return.
     */
    private Tabata tabata;
    /**
     * Created by updateSettingsList only when the workout has settings. Its list is edited in
     * place by onDiscard, undoRemoveSetting and resetSettings, which always pair list index i with
     * adapter position i + 1, so any new code that edits the list must keep that offset.
     */
    private WorkoutSettingsAdapter adapter;
    /**
     * Preference key to title string id, filled lazily by fillSettingValues and kept for the life
     * of the instance. Its insertion order is the order of rows on screen, and a key missing from
     * it never gets a row.
     */
    private LinkedHashMap<String, Integer> settingValues;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; null when
     * onCreateView returned before binding.
     */
    private Unbinder unbinder;
    /**
     * The latest undo snackbar. Kept so dismissSnackbar can close it before a reset, before the
     * editor opens and when the fragment pauses.
     */
    private Snackbar snackbar;
    /**
     * Set by the first undo tap and cleared each time showUndoSnackbar shows a new snackbar, so
     * one snackbar restores its setting at most once.
     */
    private boolean undoInProgress;
    /**
     * Wall-clock time in milliseconds of the latest settings-button click, accepted or dropped. It
     * starts at 0, so the first click is always accepted.
     */
    private long lastClickTime;

    /**
     * Bound by ButterKnife in onCreateView. These fields are null before binding and after unbind,
     * which is why scrollToPosition and undoRemoveSetting check recyclerView for null.
     */
    @BindView(R.id.snackbarContainer)
    CoordinatorLayout snackbarContainer;
    /**
     * Shown instead of the list when the workout has no settings; updateEmptyState keeps it and
     * recyclerView mutually exclusive.
     */
    @BindView(R.id.empty)
    ScrollView empty;
    /**
     * Text of the empty view, set in updateSettingsList with an extra part when a workout in this
     * workout's sequence has settings of its own.
     */
    @BindView(R.id.emptyText)
    TextView emptyText;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Opens the full settings editor through onSettingsButtonClick and gets its tooltip text in
     * updateSettingsList.
     */
    @BindView(R.id.settings)
    Button settings;

    /**
     * Stores the workout id under the same argument key that getTabataId reads. A one-entry Bundle
     * is enough because nothing else is passed. A negative id leads onCreate to report a missing
     * workout, and the fragment then shows no view.
     */
    public static WorkoutChangedSettingsFragment newInstance(long tabataId) {
        WorkoutChangedSettingsFragment fragment = new WorkoutChangedSettingsFragment();

        Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Resolves the workout before any view exists, because onCreateView returns no view when
     * tabata is null. setHasOptionsMenu is needed for the home item to reach
     * onOptionsItemSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getTabataId() >= 0) {
            // After an import the workout may no longer exist. The flag is cleared before the
            // lookup, so the check runs only once per flag. If the id no longer resolves, the host
            // is finished and tabata stays null.
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        // The return right after finish skips getById, so tabata remains null
                        // while the host closes. If finish throws, the error is logged and
                        // execution falls through to getById after the if block.
                        requireActivity().finish();
                        return;
                    } catch (Throwable throwable) {
                        Analytics.logExceptionWithResId("1334", throwable, R.string.message_unknown_error);
                    }
                }
            }
            // Reached when the id is non-negative and either the import flag was not set or the
            // workout still exists; getById may still return null, which later methods report.
            tabata = TabataStorage.getById(getTabataId());
        } else {
            // Negative id, from missing arguments or from newInstance with a negative value;
            // reported with a toast and tabata left null.
            reportNullTabata("1");
        }
    }

    /**
     * Repeats the import check each time the fragment starts. onCreate already cleared the flag
     * for the first start, so this block acts only if the flag has been set again since then.
     * Unlike onCreate it never touches tabata; it only finishes the host when the workout is gone.
     * The screen view is logged before the check.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreenView(getActivity(), "s_workout_changed_settings");

        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            AppPreferences.setImportUpdateWorkoutEditScreen(false);
            if (getTabataId() >= 0) {
                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        requireActivity().finish();
                    } catch (Throwable throwable) {
                        Analytics.logExceptionWithResId("1335", throwable, R.string.message_unknown_error);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when there are no arguments or no stored id. Every caller treats any negative
     * value as "no workout".
     */
    private long getTabataId() {
        return getArguments() != null ?
                getArguments().getLong("arg_tabata_id", -1L) :
                -1L;
    }

    /**
     * Returns null without inflating when the workout is missing, which leaves every bound view
     * and the unbinder null until the fragment is destroyed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (tabata == null) {
            reportNullTabata("2");
            return null;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_workout_settings, container, false);
        // Binding must happen before setupToolbar and updateSettingsList, because both write to
        // the bound views.
        unbinder = ButterKnife.bind(this, view);

        setupToolbar(tabata.title, tabata.colorId);
        updateSettingsList();

        return view;
    }

    /**
     * Titles and colors the host's support action bar for this workout and hides two host views
     * that do not belong on this screen. The window colors are set only when the action bar
     * exists. The cast requires an AppCompatActivity host.
     */
    private void setupToolbar(String title, int tabataColor) {
        if (getActivity() != null) {
            ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (toolbar != null) {
                // The title is the tabata_settings_title format with the workout title as its
                // argument.
                toolbar.setTitle(ResourceUtils.getString(R.string.tabata_settings_title, title));
                toolbar.setDisplayHomeAsUpEnabled(true);
                // The bar background and the window bars use two separate colors, both derived by
                // ColorHelper from the workout's color id.
                toolbar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabataColor)));

                setWindowColors(ColorHelper.getStatusBarColor(tabataColor));
            }

            // The two extra views are looked up only when the host layout contains
            // toolbarWithWorkoutInfo. Each one is hidden only if it exists and is not already
            // GONE, so calling this again changes nothing.
            if (getActivity().findViewById(R.id.toolbarWithWorkoutInfo) != null) {
                View viewToHide = getActivity().findViewById(R.id.toolbarWorkoutInfo);
                if (viewToHide != null && viewToHide.getVisibility() != View.GONE) {
                    viewToHide.setVisibility(View.GONE);
                }

                viewToHide = getActivity().findViewById(R.id.toolbarFilters);
                if (viewToHide != null && viewToHide.getVisibility() != View.GONE) {
                    viewToHide.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Applies the same color to both the status bar and the navigation bar; skipped when there is
     * no host or window.
     */
    private void setWindowColors(int statusBarColor) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(statusBarColor);
            getActivity().getWindow().setNavigationBarColor(statusBarColor);
        }
    }

    /**
     * Rebuilds the empty-state text, the visibility and the adapter from the current workout. It
     * is called from onCreateView and again from onActivityResult when the editor returns, so
     * every step must be repeatable on views that already hold content.
     */
    private void updateSettingsList() {
        if (tabata == null) {
            reportNullTabata("3");
            return;
        }

        boolean hasWorkoutSettingsWhenItIsSequence = false;
        // Stops at the first workout in the sequence that has settings. A null id is logged and
        // toasted, and a workout id that cannot be found is reported through reportNullTabata,
        // which also toasts. In both cases the loop goes on with the next id, so several toasts
        // can appear for one call.
        if (tabata.sequenceIds != null && tabata.hasSequence()) {
            for (Long item : tabata.sequenceIds) {
                if (item != null) {
                    Tabata linkedTabata = TabataStorage.getById(item);
                    if (linkedTabata != null) {
                        if (linkedTabata.hasSettings()) {
                            hasWorkoutSettingsWhenItIsSequence = true;
                            break;
                        }
                    } else {
                        reportNullTabata("9");
                    }
                } else {
                    reportNeverHappens("4");
                    ToastUtils.showToast(R.string.message_unknown_error);
                }
            }
        }

        if (hasWorkoutSettingsWhenItIsSequence) {
            // The sequence part is appended to the base text rather than replacing it, so the
            // empty view always starts with the same sentence.
            emptyText.setText(ResourceUtils.getString(R.string.workout_settings_text)
                    + ResourceUtils.getString(R.string.workout_settings_text_sequence_part));
        } else {
            emptyText.setText(R.string.workout_settings_text);
        }

        // Visibility is set before the adapter exists. When the workout has no settings the
        // adapter is not replaced: it stays null on a first load, and after a rebuild the previous
        // adapter stays attached but hidden.
        updateEmptyState();

        if (tabata.hasSettings()) {
            // A new adapter and layout manager are installed on every rebuild, so rows show the
            // values as they are in storage now, including edits made in the editor.
            recyclerView.setHasFixedSize(true);
            adapter = new WorkoutSettingsAdapter(buildSettingsList(), this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        // The tooltip is set on every rebuild, whether or not the workout has settings.
        TooltipCompat.setTooltipText(settings, ResourceUtils.getString(R.string.tooltip_workout_settings));
    }

    /**
     * Shows exactly one of the empty view and the list, based on tabata.hasSettings(). It runs
     * after every add, remove, reset and rebuild, so the screen switches to the empty view as soon
     * as the workout reports no settings. Any exception is logged.
     */
    private void updateEmptyState() {
        if (tabata == null) {
            reportNullTabata("4");
            return;
        }

        try {
            boolean hasSettings = tabata.hasSettings();

            // Example: with settings, the empty view is GONE and the list VISIBLE; without them,
            // the reverse. GONE is used rather than INVISIBLE so the hidden view takes no layout
            // space.
            empty.setVisibility(hasSettings ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(hasSettings ? View.VISIBLE : View.GONE);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1140", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Builds the rows in settingValues order, not in the order of the workout's map. Keys that the
     * workout stores but settingValues lacks produce no row, and neither do entries whose value is
     * null. Example: if the workout stores only the sound and background keys, the background row
     * comes first, because its key was put earlier in fillSettingValues.
     */
    private ArrayList<WorkoutSetting> buildSettingsList() {
        if (tabata != null && tabata.settings != null && !tabata.settings.isEmpty()) {
            ArrayList<WorkoutSetting> list = new ArrayList<>(tabata.settings.size());

            // Any exception while building a row is logged and the rows built so far are still
            // returned, so the list is cut short rather than the screen failing. This also catches
            // the IllegalStateException that getSettingSummary and getButtonLabel throw in debug
            // builds for unknown titles or button values.
            try {
                fillSettingValues();

                // fillSettingValues fills the map on its first call, so an empty map here means
                // the fill itself failed; the empty list is returned.
                if (settingValues == null || settingValues.isEmpty()) {
                    reportNeverHappens("3");
                    return list;
                }

                // Iteration follows settingValues, so a workout value without a known title is
                // skipped silently, with no log.
                for (String settingKey : settingValues.keySet()) {
                    if (tabata.settings.containsKey(settingKey)) {
                        String settingValue = tabata.settings.get(settingKey);
                        Integer title = settingValues.get(settingKey);
                        // Both the title id and the stored value must be non-null; a null value in
                        // the workout's map produces no row.
                        if (title != null && settingValue != null) {
                            list.add(new WorkoutSetting(
                                    settingKey,
                                    settingValue,
                                    getSettingPrefix(title),
                                    getSettingSummary(title, settingValue, tabata)
                            ));
                        }
                    }
                }
            } catch (Throwable throwable) {
                Analytics.logExceptionWithResId("1150", throwable, R.string.message_unknown_error);
            }

            return list;
        }

        // Reached when there is no workout or its map is null or empty; reported with a toast and
        // answered with an empty list.
        reportNullTabata("8");
        return new ArrayList<>();
    }

    /**
     * Builds the key-to-title map once per instance, and later calls return at once. The put order
     * below is the display order. A key added here also needs a case in getSettingSummary, or the
     * default case logs the title and then throws in debug builds or shows an empty summary in
     * release. A case in getSettingPrefix is optional and only chooses the category label.
     */
    private void fillSettingValues() {
        if (settingValues != null && !settingValues.isEmpty())
            return;

        // LinkedHashMap keeps insertion order, which the list relies on; the argument is only its
        // initial capacity.
        settingValues = new LinkedHashMap<>(139);
        settingValues.put(AppPreferences.workoutSkipLastRestBeforeRestBetweenSets, R.string.title_skip_last_rest_before_rest_between_sets);
        settingValues.put(AppPreferences.keyWorkoutSkipLastRest, R.string.title_skip_last_rest);
        settingValues.put(AppPreferences.KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC, R.string.title_use_legacy_rest_between_sets_logic);
        settingValues.put(AppPreferences.workoutMinutes, R.string.title_minutes);
        settingValues.put(AppPreferences.keyWorkoutBackground, R.string.title_background);
        settingValues.put(AppPreferences.workoutDontShowIntervalName, R.string.title_dont_show_interval_name);
        settingValues.put(AppPreferences.workoutDontShowIntervalNumber, R.string.title_dont_show_interval_number);
        settingValues.put(AppPreferences.workoutDisableIntervalsClick, R.string.title_disable_intervals_click);
        settingValues.put(AppPreferences.workoutHideIntervalsList, R.string.title_hide_intervals_list);
        settingValues.put(AppPreferences.workoutTimerSize, R.string.title_timer_size);
        settingValues.put(AppPreferences.workoutUseCondensedFont, R.string.title_use_condensed_font);
        settingValues.put(AppPreferences.workoutElapsedTime, R.string.title_elapsed_time);
        settingValues.put(AppPreferences.workoutElapsedTotalTime, R.string.title_elapsed_total_time);
        settingValues.put(AppPreferences.workoutElapsedReps, R.string.title_elapsed_reps);
        settingValues.put(AppPreferences.KEY_WORKOUT_TOP_LEFT_BUTTON, R.string.title_top_left_button);
        settingValues.put(AppPreferences.KEY_WORKOUT_TOP_RIGHT_BUTTON, R.string.title_top_right_button);
        settingValues.put(AppPreferences.KEY_WORKOUT_BOTTOM_LEFT_BUTTON, R.string.title_for_summary_bottom_left_button);
        settingValues.put(AppPreferences.KEY_WORKOUT_BOTTOM_RIGHT_BUTTON, R.string.title_for_summary_bottom_right_button);
        settingValues.put(AppPreferences.KEY_WORKOUT_TAP_ON_SCREEN_ACTION, R.string.title_tap_on_screen_action);
        settingValues.put(AppPreferences.workoutLongPress, R.string.title_long_press);
        settingValues.put(AppPreferences.workoutLockNotificationButtons, R.string.title_lock_notification_buttons);
        settingValues.put(AppPreferences.workoutPauseAfterEachInterval, R.string.title_pause_after_each_interval);
        settingValues.put(AppPreferences.workoutPrevNextDelay, R.string.title_prev_next_delay);
        settingValues.put(AppPreferences.workoutPrevNextDelayTime, R.string.title_prev_next_delay_time);
        settingValues.put(AppPreferences.workoutPrevNextDelayIgnoreReps, R.string.title_prev_next_delay_ignore_reps);
        settingValues.put(AppPreferences.workoutPrevNextDelayCountdown, R.string.title_prev_next_delay_countdown);
        settingValues.put(AppPreferences.workoutCyclesForCustomIntervals, R.string.title_cycles_for_custom_intervals);
        settingValues.put(AppPreferences.KEY_WORKOUT_CANCEL_TABATA_DIALOG, R.string.title_cancel_tabata_dialog);
        settingValues.put(AppPreferences.workoutShowProgressBar, R.string.title_show_progress_bar);
        settingValues.put(AppPreferences.workoutOpenTimerScreenAfterFinish, R.string.title_open_timer_screen_after_finish);
        // From the sound master key down to the sound pause key, every title has the sound
        // category prefix except title_sound itself, which falls to the prefix default.
        settingValues.put(AppPreferences.keyWorkoutSound, R.string.title_sound);
        settingValues.put(AppPreferences.keyWorkoutSoundPrepare, R.string.title_sound_prepare);
        settingValues.put(AppPreferences.keyWorkoutSoundWork, R.string.title_sound_work);
        settingValues.put(AppPreferences.WORKOUT_SOUND_REST_KEY, R.string.title_sound_rest);
        settingValues.put(AppPreferences.keyWorkoutSoundRestBetweenTabatas, R.string.title_sound_rest_between_tabatas);
        settingValues.put(AppPreferences.keyWorkoutSoundCoolDown, R.string.title_sound_cool_down);
        settingValues.put(AppPreferences.keyWorkoutSoundPrevNext, R.string.title_sound_prev_next);
        settingValues.put(AppPreferences.keyWorkoutSoundFinish, R.string.title_sound_finish);
        settingValues.put(AppPreferences.keyWorkoutSoundLastSecondsEach, R.string.title_for_summary_sound_last_seconds_each);
        settingValues.put(AppPreferences.keyWorkoutSoundLastSecondsEachTime, R.string.title_for_summary_sound_last_seconds_each_time);
        settingValues.put(AppPreferences.keyWorkoutSoundLastSecondsWork, R.string.title_sound_last_seconds_work);
        settingValues.put(AppPreferences.keyWorkoutSoundLastSecondsWorkTime, R.string.title_sound_last_seconds_work_time);
        settingValues.put(AppPreferences.workoutSoundHalfwayEachKey, R.string.title_for_summary_sound_halfway_each);
        settingValues.put(AppPreferences.workoutSoundHalfwayWorkKey, R.string.title_sound_halfway_work);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeLeftEach, R.string.title_for_summary_time_left_each);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeLeftEachTime, R.string.title_for_summary_sound_time_left_each_time);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeLeftWork, R.string.title_sound_time_left_work);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeLeftWorkTime, R.string.title_sound_time_left_work_time);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeEveryEach, R.string.title_for_summary_time_every_each);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeEveryEachTime, R.string.title_for_summary_sound_time_every_each_time);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeEveryWork, R.string.title_sound_time_every_work);
        settingValues.put(AppPreferences.keyWorkoutSoundTimeEveryWorkTime, R.string.title_sound_time_every_work_time);
        settingValues.put(AppPreferences.workoutSoundRandomEachKey, R.string.title_for_summary_random_each);
        settingValues.put(AppPreferences.workoutSoundRandomEachTime, R.string.title_for_summary_sound_random_each_time);
        settingValues.put(AppPreferences.workoutSoundRandomWork, R.string.title_sound_random_work);
        settingValues.put(AppPreferences.workoutSoundRandomWorkTime, R.string.title_sound_random_work_time);
        settingValues.put(AppPreferences.workoutSoundMetronomeEach, R.string.title_for_summary_metronome_each);
        settingValues.put(AppPreferences.workoutSoundMetronomeEachBpm, R.string.title_for_summary_sound_metronome_each_bpm);
        settingValues.put(AppPreferences.workoutSoundMetronomeWork, R.string.title_sound_metronome_work);
        settingValues.put(AppPreferences.workoutSoundMetronomeWorkBpm, R.string.title_for_summary_sound_metronome_work_bpm);
        settingValues.put(AppPreferences.workoutSoundMetronomeFast, R.string.title_sound_metronome_fast);
        settingValues.put(AppPreferences.workoutSoundMetronomeVolumePercent, R.string.title_sound_metronome_volume_percent);
        settingValues.put(AppPreferences.keyWorkoutSoundEverySecondEach, R.string.title_for_summary_every_second_each);
        settingValues.put(AppPreferences.workoutSoundEverySecondWorkKey, R.string.title_sound_every_second_work);
        settingValues.put(AppPreferences.keyWorkoutSoundPause, R.string.title_sound_pause);
        // The voice master key title_sound_voice gets no prefix, while each voice key after it
        // down to the voice pause key gets the voice category.
        settingValues.put(AppPreferences.workoutSoundVoice, R.string.title_sound_voice);
        settingValues.put(AppPreferences.workoutVoiceTts, R.string.title_voice_tts);
        settingValues.put(AppPreferences.workoutVoiceCurrentInterval, R.string.title_voice_current_interval);
        settingValues.put(AppPreferences.workoutVoiceCurrentIntervalNumber, R.string.title_voice_current_interval_number);
        settingValues.put(AppPreferences.keyWorkoutVoiceCurrentIntervalTime, R.string.title_voice_current_interval_time);
        settingValues.put(AppPreferences.keyWorkoutVoiceCurrentIntervalDescription, R.string.title_voice_current_interval_description);
        settingValues.put(AppPreferences.workoutVoiceCurrentIntervalDontPronounceName, R.string.title_voice_current_interval_dont_pronounce_name);
        settingValues.put(AppPreferences.workoutVoiceCurrentIntervalAnnounceOnlyIfHasDescription, R.string.title_voice_current_interval_announce_only_if_has_description);
        settingValues.put(AppPreferences.workoutVoiceCurrentIntervalWorkoutTitle, R.string.title_voice_current_interval_workout_title);
        settingValues.put(AppPreferences.workoutVoiceCurrentIntervalSetDescription, R.string.title_voice_current_interval_set_description);
        settingValues.put(AppPreferences.workoutVoiceCurrentSet, R.string.title_voice_current_set);
        settingValues.put(AppPreferences.workoutVoiceCurrentCycle, R.string.title_voice_current_cycle);
        settingValues.put(AppPreferences.workoutVoiceLastCycle, R.string.title_voice_last_cycle);
        settingValues.put(AppPreferences.workoutVoicePrevNext, R.string.title_voice_prev_next);
        settingValues.put(AppPreferences.workoutVoiceFinish, R.string.title_voice_finish);
        settingValues.put(AppPreferences.workoutVoiceNextInterval, R.string.title_voice_next_interval);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalNumber, R.string.title_voice_next_interval_number);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalTime, R.string.title_voice_next_interval_time);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalDescription, R.string.title_voice_next_interval_description);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalDontPronounceName, R.string.title_voice_next_interval_dont_pronounce_name);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalAnnounceOnlyIfHasDescription, R.string.title_voice_next_interval_announce_only_if_has_description);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalWorkoutTitle, R.string.title_voice_next_interval_workout_title);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalSetDescription, R.string.title_voice_next_interval_set_description);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalUpNextTime, R.string.title_voice_next_interval_up_next_time);
        settingValues.put(AppPreferences.workoutVoiceNextIntervalAddNextWork, R.string.title_voice_next_interval_add_next_work);
        settingValues.put(AppPreferences.workoutVoiceLastSecondsEach, R.string.title_for_summary_voice_last_seconds_each);
        settingValues.put(AppPreferences.workoutVoiceLastSecondsEachTime, R.string.title_for_summary_voice_last_seconds_each_time_tts);
        settingValues.put(AppPreferences.workoutVoiceLastSecondsWork, R.string.title_voice_last_seconds_work);
        settingValues.put(AppPreferences.workoutVoiceLastSecondsWorkTime, R.string.title_voice_last_seconds_work_time_tts);
        settingValues.put(AppPreferences.workoutVoiceHalfwayEach, R.string.title_voice_halfway_each);
        settingValues.put(AppPreferences.workoutVoiceHalfwayWork, R.string.title_voice_halfway_work);
        settingValues.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_EACH_KEY, R.string.title_for_summary_voice_time_left_each);
        settingValues.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_EACH_TIME_KEY, R.string.title_for_summary_voice_time_left_each_time);
        settingValues.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_WORK_KEY, R.string.title_voice_time_left_work);
        settingValues.put(AppPreferences.WORKOUT_VOICE_TIME_LEFT_WORK_TIME_KEY, R.string.title_voice_time_left_work_time);
        settingValues.put(AppPreferences.workoutVoiceTimeEveryEach, R.string.title_for_summary_voice_time_every_each);
        settingValues.put(AppPreferences.workoutVoiceTimeEveryEachTime, R.string.title_for_summary_voice_time_every_each_time);
        settingValues.put(AppPreferences.WORKOUT_VOICE_TIME_EVERY_WORK_KEY, R.string.title_voice_time_every_work);
        settingValues.put(AppPreferences.workoutVoiceTimeEveryWorkTime, R.string.title_voice_time_every_work_time);
        settingValues.put(AppPreferences.workoutVoiceEverySecondEach, R.string.title_voice_every_second_each);
        settingValues.put(AppPreferences.workoutVoiceEverySecondWork, R.string.title_voice_every_second_work);
        settingValues.put(AppPreferences.workoutVoiceCountRepsEach, R.string.title_voice_count_reps_each);
        settingValues.put(AppPreferences.workoutVoiceCountRepsWork, R.string.title_voice_count_reps_work);
        settingValues.put(AppPreferences.workoutVoicePause, R.string.title_voice_pause);
        // Same pattern for vibration: title_vibration has no prefix and each later vibration title
        // has the vibration category.
        settingValues.put(AppPreferences.workoutVibration, R.string.title_vibration);
        settingValues.put(AppPreferences.workoutVibrationStates, R.string.title_vibration_states);
        settingValues.put(AppPreferences.workoutVibrationPrevNext, R.string.title_vibration_prev_next);
        settingValues.put(AppPreferences.workoutVibrationFinish, R.string.title_vibration_finish);
        settingValues.put(AppPreferences.workoutVibrationLastSecondsEach, R.string.title_for_summary_vibration_last_seconds_each);
        settingValues.put(AppPreferences.workoutVibrationLastSecondsEachTime, R.string.title_for_summary_vibration_last_seconds_each_time);
        settingValues.put(AppPreferences.workoutVibrationLastSecondsWork, R.string.title_vibration_last_seconds_work);
        settingValues.put(AppPreferences.workoutVibrationLastSecondsWorkTime, R.string.title_vibration_last_seconds_work_time);
        settingValues.put(AppPreferences.workoutVibrationHalfwayEach, R.string.title_vibration_halfway_each);
        settingValues.put(AppPreferences.workoutVibrationHalfwayWork, R.string.title_vibration_halfway_work);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeLeftEach, R.string.title_for_summary_vibration_time_left_each);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeLeftEachTime, R.string.title_for_summary_vibration_time_left_each_time);
        settingValues.put(AppPreferences.workoutVibrationTimeLeftWork, R.string.title_vibration_time_left_work);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeLeftWorkTime, R.string.title_vibration_time_left_work_time);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeEveryEach, R.string.title_for_summary_vibration_time_every_each);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeEveryEachTime, R.string.title_for_summary_vibration_time_every_each_time);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeEveryWork, R.string.title_vibration_time_every_work);
        settingValues.put(AppPreferences.keyWorkoutVibrationTimeEveryWorkTime, R.string.title_vibration_time_every_work_time);
        settingValues.put(AppPreferences.workoutVibrationEverySecondEach, R.string.title_vibration_every_second_each);
        settingValues.put(AppPreferences.workoutVibrationEverySecondWork, R.string.title_vibration_every_second_work);
        settingValues.put(AppPreferences.workoutVibrationPause, R.string.title_vibration_pause);
        // title_music gets no prefix; the five phase-specific music titles after it get the music
        // category.
        settingValues.put(AppPreferences.workoutMusic, R.string.title_music);
        settingValues.put(AppPreferences.workoutMusicPrepare, R.string.title_music_prepare);
        settingValues.put(AppPreferences.workoutMusicWork, R.string.title_music_work);
        settingValues.put(AppPreferences.workoutMusicRest, R.string.title_music_rest);
        settingValues.put(AppPreferences.workoutMusicRestBetweenTabatas, R.string.title_music_rest_between_tabatas);
        settingValues.put(AppPreferences.workoutMusicCoolDown, R.string.title_music_cool_down);
        settingValues.put(AppPreferences.workoutAndroidWear, R.string.title_android_wear);
        // title_google_fit gets no prefix, while title_google_fit_activity gets the Google Fit
        // category; the wear title above has none.
        settingValues.put(AppPreferences.workoutGoogleFitKey, R.string.title_google_fit);
        settingValues.put(AppPreferences.workoutGoogleFitActivityKey, R.string.title_google_fit_activity);
    }

    /**
     * Returns the title text, preceded by a category label and " • " when the title id is in one
     * of the listed groups. Example: title_music_rest gives the music category label, then " • ",
     * then the text of title_music_rest. Titles not listed, including the group switches
     * title_sound, title_sound_voice, title_vibration, title_music and title_google_fit and the
     * tap-on-screen action, get no prefix.
     */
    private String getSettingPrefix(int title) {
        String prefix;

        switch (title) {
            case R.string.title_music_work:
            case R.string.title_music_rest_between_tabatas:
            case R.string.title_music_rest:
            case R.string.title_music_prepare:
            case R.string.title_music_cool_down:
                prefix = LocalizedStrings.musicCategory + " • ";
                break;
            case R.string.title_vibration_time_left_work_time:
            case R.string.title_vibration_time_left_work:
            case R.string.title_vibration_time_every_work_time:
            case R.string.title_vibration_time_every_work:
            case R.string.title_for_summary_vibration_time_left_each_time:
            case R.string.title_for_summary_vibration_time_left_each:
            case R.string.title_for_summary_vibration_time_every_each_time:
            case R.string.title_for_summary_vibration_time_every_each:
            case R.string.title_vibration_last_seconds_work_time:
            case R.string.title_vibration_last_seconds_work:
            case R.string.title_for_summary_vibration_last_seconds_each_time:
            case R.string.title_for_summary_vibration_last_seconds_each:
            case R.string.title_vibration_halfway_work:
            case R.string.title_vibration_halfway_each:
            case R.string.title_vibration_finish:
            case R.string.title_vibration_prev_next:
            case R.string.title_vibration_every_second_work:
            case R.string.title_vibration_every_second_each:
            case R.string.title_vibration_states:
            case R.string.title_vibration_pause:
                prefix = LocalizedStrings.vibrationCategory + " • ";
                break;
            case R.string.title_google_fit_activity:
                prefix = LocalizedStrings.googleFitCategory + " • ";
                break;
            case R.string.title_voice_tts:
            case R.string.title_voice_pause:
            case R.string.title_voice_current_cycle:
            case R.string.title_voice_current_set:
            case R.string.title_voice_last_cycle:
            case R.string.title_voice_prev_next:
            case R.string.title_voice_finish:
            case R.string.title_voice_last_seconds_work:
            case R.string.title_voice_last_seconds_work_time_tts:
            case R.string.title_for_summary_voice_last_seconds_each:
            case R.string.title_for_summary_voice_last_seconds_each_time_tts:
            case R.string.title_voice_halfway_work:
            case R.string.title_voice_halfway_each:
            case R.string.title_voice_count_reps_work:
            case R.string.title_voice_count_reps_each:
            case R.string.title_voice_next_interval_up_next_time:
            case R.string.title_voice_next_interval_add_next_work:
            case R.string.title_voice_next_interval_workout_title:
            case R.string.title_voice_next_interval_set_description:
            case R.string.title_voice_next_interval_time:
            case R.string.title_voice_next_interval_description:
            case R.string.title_voice_next_interval_dont_pronounce_name:
            case R.string.title_voice_next_interval_announce_only_if_has_description:
            case R.string.title_voice_next_interval_number:
            case R.string.title_voice_next_interval:
            case R.string.title_voice_current_interval_workout_title:
            case R.string.title_voice_current_interval_set_description:
            case R.string.title_voice_current_interval_time:
            case R.string.title_voice_current_interval_description:
            case R.string.title_voice_current_interval_dont_pronounce_name:
            case R.string.title_voice_current_interval_announce_only_if_has_description:
            case R.string.title_voice_current_interval_number:
            case R.string.title_voice_current_interval:
            case R.string.title_voice_time_every_work_time:
            case R.string.title_voice_time_every_work:
            case R.string.title_for_summary_voice_time_every_each_time:
            case R.string.title_for_summary_voice_time_every_each:
            case R.string.title_voice_time_left_work_time:
            case R.string.title_voice_time_left_work:
            case R.string.title_for_summary_voice_time_left_each_time:
            case R.string.title_for_summary_voice_time_left_each:
            case R.string.title_voice_every_second_work:
            case R.string.title_voice_every_second_each:
                prefix = LocalizedStrings.voiceCategory + " • ";
                break;
            case R.string.title_sound_rest_between_tabatas:
            case R.string.title_sound_rest:
            case R.string.title_sound_prev_next:
            case R.string.title_sound_prepare:
            case R.string.title_sound_pause:
            case R.string.title_sound_metronome_volume_percent:
            case R.string.title_sound_metronome_fast:
            case R.string.title_for_summary_sound_metronome_work_bpm:
            case R.string.title_sound_metronome_work:
            case R.string.title_for_summary_sound_metronome_each_bpm:
            case R.string.title_for_summary_metronome_each:
            case R.string.title_sound_random_work_time:
            case R.string.title_sound_random_work:
            case R.string.title_for_summary_sound_random_each_time:
            case R.string.title_for_summary_random_each:
            case R.string.title_sound_work:
            case R.string.title_sound_time_left_work_time:
            case R.string.title_sound_time_left_work:
            case R.string.title_for_summary_sound_time_left_each_time:
            case R.string.title_for_summary_time_left_each:
            case R.string.title_sound_time_every_work_time:
            case R.string.title_sound_time_every_work:
            case R.string.title_for_summary_sound_time_every_each_time:
            case R.string.title_for_summary_time_every_each:
            case R.string.title_sound_halfway_work:
            case R.string.title_for_summary_sound_halfway_each:
            case R.string.title_sound_last_seconds_work_time:
            case R.string.title_sound_last_seconds_work:
            case R.string.title_for_summary_sound_last_seconds_each_time:
            case R.string.title_for_summary_sound_last_seconds_each:
            case R.string.title_sound_finish:
            case R.string.title_sound_cool_down:
            case R.string.title_sound_every_second_work:
            case R.string.title_for_summary_every_second_each:
                prefix = LocalizedStrings.soundCategory + " • ";
                break;
            // Only the four fixed screen buttons get the button label; the tap-on-screen action is
            // not in this group.
            case R.string.title_top_left_button:
            case R.string.title_top_right_button:
            case R.string.title_for_summary_bottom_left_button:
            case R.string.title_for_summary_bottom_right_button:
                prefix = LocalizedStrings.buttonLabel + " • ";
                break;
            default:
                prefix = "";
        }

        // The prefix is chosen before the title lookup, so an unlisted title still yields its
        // plain text.
        return prefix + ResourceUtils.getString(title);
    }

    /**
     * Turns one stored string value into the text shown under its row, choosing the format by
     * title id. It is static and takes the workout, so it can read other values of the same
     * workout through AppPreferences getters. Four shapes recur: toggles through
     * Boolean.parseBoolean, which is true only for "true" in any letter case and false for null;
     * list values mapped to entry text by findEntryForValue, with a silent label when the entry is
     * empty; second counts formatted as plurals; and button values through getButtonLabel.
     */
    static String getSettingSummary(int title, String value, Tabata tabata) {
        switch (title) {
            case R.string.title_sound:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Sound lists use their own entries and values arrays and fall back to the plain
            // silent label when the lookup gives an empty entry.
            case R.string.title_sound_rest_between_tabatas: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_rest_between_tabatas, R.array.entry_values_sound_rest_between_tabatas);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            case R.string.title_sound_rest: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_rest, R.array.entry_values_sound_rest);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            case R.string.title_sound_prev_next:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_sound_prepare: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_prepare, R.array.entry_values_sound_prepare);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // The pause sound is looked up in the halfway entries and values, not in arrays of its
            // own.
            case R.string.title_sound_pause: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Shown as the raw value plus a percent sign, for example "80" becomes "80%"; the
            // value is not parsed or range-checked.
            case R.string.title_sound_metronome_volume_percent:
                return value + "%";
            case R.string.title_sound_metronome_fast: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_metronome_fast, R.array.entry_values_sound_metronome_fast);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // The bpm is shown only when the work metronome sound for this workout is not silent.
            // The value is then resolved by getValueOrDefault against the resource minimum and
            // maximum and formatted by TimeFormatter. Otherwise the row says that each interval's
            // own tempo is used.
            case R.string.title_for_summary_sound_metronome_work_bpm:
                if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundMetronomeWork(tabata))) {
                    return TimeFormatter.formatMetronomeBpm(
                            SettingsFragment.getValueOrDefault(
                                    ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                                    value,
                                    ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                                    ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value)
                            )
                    );
                }
                return LocalizedStrings.useEachIntervalTempoSummary;
            // Work-only sound variants fall back to the silent work label instead of the plain
            // silent label. This one pairs the work entries with the shared metronome values
            // array.
            case R.string.title_sound_metronome_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_metronome_work, R.array.entry_values_sound_metronome);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            // The each-interval bpm has no dependency check and is always formatted from the
            // value.
            case R.string.title_for_summary_sound_metronome_each_bpm:
                return TimeFormatter.formatMetronomeBpm(
                        SettingsFragment.getValueOrDefault(
                                ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                                value,
                                ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                                ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value)
                        )
                );
            case R.string.title_for_summary_metronome_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_metronome, R.array.entry_values_sound_metronome);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Same dependency rule as the work bpm: the range text from RandomSoundTimePreference
            // is shown only while the random work sound is not silent, otherwise the each-interval
            // range label.
            case R.string.title_sound_random_work_time:
                if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomWork(tabata))) {
                    return RandomSoundTimePreference.getSummaryText(
                            ResourceUtils.getString(R.string.key_sound_random_work_time),
                            value
                    );
                }
                return LocalizedStrings.useEachIntervalRangeSummary;
            case R.string.title_sound_random_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_random_work, R.array.entry_values_sound_random);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            case R.string.title_for_summary_sound_random_each_time:
                return RandomSoundTimePreference.getSummaryText(
                        ResourceUtils.getString(R.string.key_sound_random_each_time),
                        value
                );
            case R.string.title_for_summary_random_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_random, R.array.entry_values_sound_random);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // The main work sound uses the plain silent label, unlike the timing-specific work
            // variants around it.
            case R.string.title_sound_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_work, R.array.entry_values_sound_work);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Time-left seconds for work are shown only when this workout's time-left work sound
            // is not silent. The count is both the plural quantity and the format argument, so a
            // value that resolves to 1 picks the singular form. If the plural lookup throws, the
            // exception is logged and the fallback string for the same key is formatted with the
            // count twice.
            case R.string.title_sound_time_left_work_time:
                if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftWork(tabata))) {
                    String key = ResourceUtils.getString(R.string.key_sound_time_left_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_sound_time_left_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1576", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            // Time-left and time-every work sounds use the halfway work entries together with the
            // plain halfway values.
            case R.string.title_sound_time_left_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            // Variables declared under a case label without braces are in scope for the rest of
            // the switch block, which is why these cases use numbered names key1 to key11 and
            // seconds1 to seconds11; a plain key or seconds here would clash with the locals of
            // the later work cases. The each-interval variants have no dependency check.
            case R.string.title_for_summary_sound_time_left_each_time:
                String key1 = ResourceUtils.getString(R.string.key_sound_time_left_each_time);
                int seconds1 = SettingsFragment.getValueOrDefault(key1, value,
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_sound_time_left_time, seconds1, seconds1);
                } catch (Throwable throwable) {
                    Analytics.logException("1577", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key1), seconds1, seconds1);
                }
            // The each-interval time-left and time-every sounds use the halfway arrays and the
            // plain silent label.
            case R.string.title_for_summary_time_left_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Same pattern as the time-left work seconds, with the time-every work sound as the
            // dependency and the time-every plurals.
            case R.string.title_sound_time_every_work_time:
                if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryWork(tabata))) {
                    String key = ResourceUtils.getString(R.string.key_sound_time_every_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_sound_time_every_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1578", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_sound_time_every_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            case R.string.title_for_summary_sound_time_every_each_time:
                String key2 = ResourceUtils.getString(R.string.key_sound_time_every_each_time);
                int seconds2 = SettingsFragment.getValueOrDefault(key2, value,
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_sound_time_every_time, seconds2, seconds2);
                } catch (Throwable throwable) {
                    Analytics.logException("1579", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key2), seconds2, seconds2);
                }
            case R.string.title_for_summary_time_every_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            case R.string.title_sound_halfway_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            case R.string.title_for_summary_sound_halfway_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Same pattern again, with the last-seconds work sound as the dependency and the
            // last-seconds plurals; its own minimum and maximum come from integer resources.
            case R.string.title_sound_last_seconds_work_time:
                if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsWork(tabata))) {
                    String key = ResourceUtils.getString(R.string.key_sound_last_seconds_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_sound_last_seconds_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1574", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            // Last-seconds work uses its own work entries with the shared last-seconds values.
            case R.string.title_sound_last_seconds_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_last_seconds_work, R.array.entry_values_sound_last_seconds);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            case R.string.title_for_summary_sound_last_seconds_each_time:
                String key3 = ResourceUtils.getString(R.string.key_sound_last_seconds_each_time);
                int seconds3 = SettingsFragment.getValueOrDefault(key3, value,
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_sound_last_seconds_time, seconds3, seconds3);
                } catch (Throwable throwable) {
                    Analytics.logException("1575", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key3), seconds3, seconds3);
                }
            case R.string.title_for_summary_sound_last_seconds_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_last_seconds, R.array.entry_values_sound_last_seconds);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Finish, cool-down and every-second sounds follow the list pattern; the every-second
            // work variant uses the silent work label.
            case R.string.title_sound_finish: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_finish, R.array.entry_values_sound_finish);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            case R.string.title_sound_cool_down: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_cool_down, R.array.entry_values_sound_cool_down);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            case R.string.title_sound_every_second_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_every_second_work, R.array.entry_values_sound_every_second);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentWorkSoundEntry : entry;
            }
            case R.string.title_for_summary_every_second_each: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_sound_every_second, R.array.entry_values_sound_every_second);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentSoundEntry : entry;
            }
            // Background, vibration and its states, prev/next and finish flags are plain toggles
            // showing the enabled or disabled label.
            case R.string.title_background:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_states:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_prev_next:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_finish:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Vibration and voice work timings depend on a boolean getter instead of a sound
            // entry: the seconds are shown only while that work toggle is on for this workout,
            // otherwise the each-interval time label.
            case R.string.title_vibration_last_seconds_work_time:
                if (AppPreferences.getVibrationLastSecondsWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_vibration_last_seconds_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1587", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            // For the vibration and voice work toggles, false reads as "use each interval's value"
            // rather than disabled, matching the fallback of their time rows. Example: "false"
            // gives useEachIntervalValueSummary, "true" gives the enabled label.
            case R.string.title_vibration_last_seconds_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            // The each-interval vibration seconds have no dependency check, unlike the work
            // variant above.
            case R.string.title_for_summary_vibration_last_seconds_each_time:
                String key4 = ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time);
                int seconds4 = SettingsFragment.getValueOrDefault(key4, value,
                        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_vibration_last_seconds_time, seconds4, seconds4);
                } catch (Throwable throwable) {
                    Analytics.logException("1588", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key4), seconds4, seconds4);
                }
            // The each-interval vibration toggles read false as plain disabled, unlike the work
            // toggles.
            case R.string.title_for_summary_vibration_last_seconds_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_halfway_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_halfway_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Same dependency rule for vibration time-left, on getVibrationTimeLeftWork.
            case R.string.title_vibration_time_left_work_time:
                if (AppPreferences.getVibrationTimeLeftWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_vibration_time_left_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_vibration_time_left_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1589", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_vibration_time_left_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            case R.string.title_for_summary_vibration_time_left_each_time:
                String key5 = ResourceUtils.getString(R.string.key_vibration_time_left_each_time);
                int seconds5 = SettingsFragment.getValueOrDefault(key5, value,
                        ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_vibration_time_left_time, seconds5, seconds5);
                } catch (Throwable throwable) {
                    Analytics.logException("1590", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key5), seconds5, seconds5);
                }
            case R.string.title_for_summary_vibration_time_left_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Same dependency rule for vibration time-every, on getVibrationTimeEveryWork.
            case R.string.title_vibration_time_every_work_time:
                if (AppPreferences.getVibrationTimeEveryWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_vibration_time_every_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_vibration_time_every_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1591", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_vibration_time_every_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            case R.string.title_for_summary_vibration_time_every_each_time:
                String key6 = ResourceUtils.getString(R.string.key_vibration_time_every_each_time);
                int seconds6 = SettingsFragment.getValueOrDefault(key6, value,
                        ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_vibration_time_every_time, seconds6, seconds6);
                } catch (Throwable throwable) {
                    Analytics.logException("1592", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key6), seconds6, seconds6);
                }
            case R.string.title_for_summary_vibration_time_every_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_every_second_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_every_second_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_vibration_pause:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_music:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Music lists fall back to the silent music label.
            case R.string.title_music_prepare: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_music_prepare, R.array.entry_values_music_prepare);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentMusicEntry : entry;
            }
            case R.string.title_music_work: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_music_work, R.array.entry_values_music_work);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentMusicEntry : entry;
            }
            case R.string.title_music_rest: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_music_rest, R.array.entry_values_music_rest);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentMusicEntry : entry;
            }
            // Music between workouts and music for cool-down both look up the music rest arrays.
            case R.string.title_music_rest_between_tabatas: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_music_rest, R.array.entry_values_music_rest);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentMusicEntry : entry;
            }
            case R.string.title_music_cool_down: {
                String entry = SettingsFragment.findEntryForValue(value,
                        R.array.entries_music_rest, R.array.entry_values_music_rest);
                return AppUtils.isEmpty(entry) ? LocalizedStrings.silentMusicEntry : entry;
            }
            // The voice master switch and the voice announcement flags below are plain toggles.
            case R.string.title_sound_voice:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_tts:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_pause:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_cycle:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_set:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_last_cycle:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_prev_next:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_finish:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // The up-next time has no dependency check and uses the next-interval plurals.
            case R.string.title_voice_next_interval_up_next_time:
                String key7 = ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time);
                int seconds7 = SettingsFragment.getValueOrDefault(key7, value,
                        ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_voice_next_interval_time, seconds7, seconds7);
                } catch (Throwable throwable) {
                    Analytics.logException("1580", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key7), seconds7, seconds7);
                }
            case R.string.title_voice_next_interval_add_next_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_workout_title:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_set_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_time:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_dont_pronounce_name:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_announce_only_if_has_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval_number:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_next_interval:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_workout_title:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_set_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_time:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_dont_pronounce_name:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_announce_only_if_has_description:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval_number:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_current_interval:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // The maximum passed to getValueOrDefault is the TTS one when isVoiceTts(tabata) is
            // true and the plain one otherwise; the seconds are shown only while voice
            // last-seconds work is on for this workout.
            case R.string.title_voice_last_seconds_work_time_tts:
                if (AppPreferences.isVoiceLastSecondsWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_voice_last_seconds_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
                                    R.integer.voice_time_last_seconds_work_max_value_tts : R.integer.voice_time_last_seconds_work_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_voice_last_seconds_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1581", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_voice_last_seconds_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            // The each-interval variant picks its maximum from isVoiceTts(tabata) in the same way,
            // but has no dependency check.
            case R.string.title_for_summary_voice_last_seconds_each_time_tts:
                String key8 = ResourceUtils.getString(R.string.key_voice_last_seconds_each_time);
                int seconds8 = SettingsFragment.getValueOrDefault(key8, value,
                        ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
                                R.integer.voice_time_last_seconds_each_max_value_tts : R.integer.voice_time_last_seconds_each_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_voice_last_seconds_time, seconds8, seconds8);
                } catch (Throwable throwable) {
                    Analytics.logException("1582", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key8), seconds8, seconds8);
                }
            case R.string.title_for_summary_voice_last_seconds_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_halfway_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_halfway_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Same dependency rule for voice time-left, on isVoiceTimeLeftWork.
            case R.string.title_voice_time_left_work_time:
                if (AppPreferences.isVoiceTimeLeftWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_voice_time_left_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_voice_time_left_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1583", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_voice_time_left_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            case R.string.title_for_summary_voice_time_left_each_time:
                String key9 = ResourceUtils.getString(R.string.key_voice_time_left_each_time);
                int seconds9 = SettingsFragment.getValueOrDefault(key9, value,
                        ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_voice_time_left_time, seconds9, seconds9);
                } catch (Throwable throwable) {
                    Analytics.logException("1584", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key9), seconds9, seconds9);
                }
            case R.string.title_for_summary_voice_time_left_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Same dependency rule for voice time-every, on isVoiceTimeEveryWork.
            case R.string.title_voice_time_every_work_time:
                if (AppPreferences.isVoiceTimeEveryWork(tabata)) {
                    String key = ResourceUtils.getString(R.string.key_voice_time_every_work_time);
                    int seconds = SettingsFragment.getValueOrDefault(key, value,
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                            ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value));
                    try {
                        return ResourceUtils.getQuantityString(R.plurals.summary_voice_time_every_time, seconds, seconds);
                    } catch (Throwable throwable) {
                        Analytics.logException("1585", throwable);
                        return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key), seconds, seconds);
                    }
                }
                return LocalizedStrings.useEachIntervalTimeSummary;
            case R.string.title_voice_time_every_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.useEachIntervalValueSummary;
            case R.string.title_for_summary_voice_time_every_each_time:
                String key10 = ResourceUtils.getString(R.string.key_voice_time_every_each_time);
                int seconds10 = SettingsFragment.getValueOrDefault(key10, value,
                        ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_voice_time_every_time, seconds10, seconds10);
                } catch (Throwable throwable) {
                    Analytics.logException("1586", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key10), seconds10, seconds10);
                }
            case R.string.title_for_summary_voice_time_every_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_every_second_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_every_second_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_count_reps_work:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_voice_count_reps_each:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // From here on the display and behaviour keys are plain toggles, except timer size,
            // condensed font, the buttons and tap action, the prev/next delay time and the two
            // Google Fit keys.
            case R.string.title_minutes:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_dont_show_interval_name:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_dont_show_interval_number:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Timer size and Google Fit activity use findEntryForValueUnchecked, and its result is
            // returned without a silent-label fallback.
            case R.string.title_timer_size:
                return SettingsFragment.findEntryForValueUnchecked(value,
                        R.array.entries_timer_size, R.array.entry_values_timer_size);
            // The enabled label gets a " • " note when a condensed font is chosen but
            // AppPreferences.isEmbeddedFont() is false. Example: "true" with isEmbeddedFont false
            // gives the enabled label, " • " and the not-used text; "false" gives only the
            // disabled label.
            case R.string.title_use_condensed_font:
                boolean condensedFont = Boolean.parseBoolean(value);
                return (condensedFont ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled) +
                        (condensedFont && !AppPreferences.isEmbeddedFont() ? " • " + ResourceUtils.getString(R.string.workout_settings_condensed_font_not_used) : "");
            case R.string.title_elapsed_reps:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_elapsed_time:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_elapsed_total_time:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // The four screen buttons pass false, so the no-action value reads as "no button";
            // only the tap-on-screen action passes true.
            case R.string.title_top_left_button:
                return getButtonLabel(value, false);
            case R.string.title_top_right_button:
                return getButtonLabel(value, false);
            case R.string.title_for_summary_bottom_left_button:
                return getButtonLabel(value, false);
            case R.string.title_for_summary_bottom_right_button:
                return getButtonLabel(value, false);
            case R.string.title_tap_on_screen_action:
                return getButtonLabel(value, true);
            case R.string.title_lock_notification_buttons:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_pause_after_each_interval:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // The delay time has no dependency check and uses the generic summary_time plurals
            // with the same fallback on failure.
            case R.string.title_prev_next_delay_time:
                String key11 = ResourceUtils.getString(R.string.key_prev_next_delay_time);
                int seconds11 = SettingsFragment.getValueOrDefault(key11, value,
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value));
                try {
                    return ResourceUtils.getQuantityString(R.plurals.summary_time, seconds11, seconds11);
                } catch (Throwable throwable) {
                    Analytics.logException("1573", throwable);
                    return ResourceUtils.getString(SettingsFragment.getSummaryFallbackResId(key11), seconds11, seconds11);
                }
            case R.string.title_prev_next_delay_ignore_reps:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_prev_next_delay_countdown:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_prev_next_delay:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_show_progress_bar:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Same pattern as the condensed font: an enabled value gets the not-used note while
            // the global AppPreferences.isGoogleFit() is false.
            case R.string.title_google_fit:
                boolean googleFit = Boolean.parseBoolean(value);
                return (googleFit ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled) +
                        (googleFit && !AppPreferences.isGoogleFit() ? " • " + ResourceUtils.getString(R.string.workout_settings_google_fit_not_used) : "");
            // The activity row carries the not-used note whenever global Google Fit is off,
            // whatever the activity value is.
            case R.string.title_google_fit_activity:
                return SettingsFragment.findEntryForValueUnchecked(value,
                        R.array.entries_google_fit_activity, R.array.entry_values_google_fit_activity) +
                        (!AppPreferences.isGoogleFit() ? " • " + ResourceUtils.getString(R.string.workout_settings_google_fit_not_used) : "");
            case R.string.title_skip_last_rest_before_rest_between_sets:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_skip_last_rest:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_use_legacy_rest_between_sets_logic:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_open_timer_screen_after_finish:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_hide_intervals_list:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_cycles_for_custom_intervals:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_long_press:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_disable_intervals_click:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_cancel_tabata_dialog:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            case R.string.title_android_wear:
                return Boolean.parseBoolean(value) ? LocalizedStrings.workoutSettingsEnabled : LocalizedStrings.workoutSettingsDisabled;
            // Reached for a title with no case: the title id is logged and sent to analytics, then
            // debug builds throw and release builds show an empty summary. buildSettingsList
            // catches the debug throw, so the list ends at that row.
            default:
                String message = "summary for workout preference " + title + " is not defined";
                Logger.debug(message);

                Analytics.logException("1149",
                        new IllegalStateException(message));

                if (AppUtils.isDebug()) {
                    throw new IllegalStateException(message);
                } else {
                    return "";
                }
        }
    }

    /**
     * Maps a stored button value to its entry text by comparing it with the AppPreferences
     * constants in turn; the first equal constant wins. isActionRequired only changes the wording
     * for the no-action value. Null is reported and yields an empty label. An unknown value is
     * logged to debug only, then throws in debug builds or yields an empty label in release,
     * without the analytics report that the summary default sends.
     */
    private static String getButtonLabel(String value, boolean isActionRequired) {
        if (value == null) {
            reportNeverHappens("5");
            return "";
        } else if (AppPreferences.valueButtonPrevious.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_previous);
        } else if (AppPreferences.pauseButton.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_pause);
        } else if (AppPreferences.nextButton.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_next);
        } else if (AppPreferences.soundsButton.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_sounds);
        } else if (AppPreferences.buttonVoiceValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_voice);
        } else if (AppPreferences.buttonMuteValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_mute);
        } else if (AppPreferences.buttonVibrationValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_vibration);
        } else if (AppPreferences.buttonMusicValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_music);
        } else if (AppPreferences.buttonElapsedTimeValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_elapsed_time);
        } else if (AppPreferences.buttonElapsedTotalTimeValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_elapsed_total_time);
        } else if (AppPreferences.elapsedRepsButton.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_elapsed_reps);
        } else if (AppPreferences.orientationLockButton.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_orientation_lock);
        } else if (AppPreferences.VALUE_BUTTON_ORIENTATION_CHANGE.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_orientation_change);
        } else if (AppPreferences.VALUE_BUTTON_KEEP_SCREEN_ON.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_keep_screen_on);
        } else if (AppPreferences.VALUE_BUTTON_LONG_PRESS.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_long_press);
        } else if (AppPreferences.VALUE_BUTTON_LOCK.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_lock);
        } else if (AppPreferences.VALUE_BUTTON_REWIND_5_SEC.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_rewind_5_sec);
        } else if (AppPreferences.VALUE_BUTTON_REWIND_10_SEC.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_rewind_10_sec);
        } else if (AppPreferences.VALUE_BUTTON_REWIND_30_SEC.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_rewind_30_sec);
        } else if (AppPreferences.buttonForward5SecValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_forward_5_sec);
        } else if (AppPreferences.buttonForward10SecValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_forward_10_sec);
        } else if (AppPreferences.buttonForward30SecValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_forward_30_sec);
        } else if (AppPreferences.buttonAdd3SecValue.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_add_3_sec);
        } else if (AppPreferences.valueButtonAdd10Sec.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_add_10_sec);
        } else if (AppPreferences.buttonReplay.equals(value)) {
            return ResourceUtils.getString(R.string.entry_button_replay);
        } else if (AppPreferences.valueButtonNoAction.equals(value)) {
            return ResourceUtils.getString(isActionRequired ?
                    R.string.entry_button_no_action : R.string.entry_button_no_button);
        } else {
            String message = "button value " + value + " is not defined";
            Logger.debug(message);
            if (AppUtils.isDebug()) {
                throw new IllegalStateException(message);
            } else {
                return "";
            }
        }
    }

    /**
     * Called by the adapter with the adapter position of the discarded row; the list index is one
     * less, so position 3 removes element 2. The row is removed from the list before the stored
     * value, so a bad position ends the call with storage untouched. After removal the stored
     * value is deleted, the adapter notified, dependents refreshed and an undo snackbar shown for
     * the removed setting.
     */
    @Override
    public void onDiscard(int position) {
        if (tabata == null) {
            reportNullTabata("5");
            return;
        }

        if (adapter == null || adapter.getSettings() == null) {
            reportNullAdapter(true, "1");
            return;
        }

        WorkoutSetting setting;
        try {
            // remove throws for an index out of range, for example position 0 asks for index -1;
            // that is logged and nothing else changes.
            setting = adapter.getSettings().remove(position - 1);
        } catch (Throwable throwable) {
            // The logging call is itself wrapped, so a failure while reporting is logged under a
            // second code instead of escaping the callback.
            try {
                Analytics.logExceptionWithResId("1139", throwable, R.string.message_unknown_error);
            } catch (Throwable throwable1) {
                Analytics.logExceptionWithResId("553", throwable1, R.string.message_unknown_error);
            }
            return;
        }

        try {
            if (setting == null) {
                reportNeverHappens("1");
                ToastUtils.showToast(R.string.message_unknown_error);
                return;
            }

            // refreshTabataList runs after removeSetting, so any sequence intervals it re-saves
            // are computed after the deletion. updateEmptyState runs last and switches to the
            // empty view once the workout reports no settings.
            AppPreferences.removeSetting(tabata, setting.key);
            // Notifies the adapter position, not the list index used for remove.
            adapter.notifyItemRemoved(position);
            refreshTabataList();

            showUndoSnackbar(setting, position);
            updateEmptyState();
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("553", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Shows a long snackbar titled with the removed row's title, tinted with the workout color,
     * whose undo action restores that setting at the same position. It resets undoInProgress so
     * this snackbar's undo can run once. When the adapter count after removal equals the removed
     * position, the list is scrolled to that position on the UI thread.
     */
    private void showUndoSnackbar(WorkoutSetting setting, final int position) {
        if (setting == null) {
            reportNeverHappens("2");
            return;
        }
        try {
            snackbar = Snackbar.make(snackbarContainer, setting.title, Snackbar.LENGTH_LONG);
            if (tabata != null) {
                snackbar.getView().setBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
            }
            // The lambda captures this setting and position, so each snackbar restores exactly the
            // row it was shown for.
            snackbar.setAction(R.string.action_undo, view -> undoRemoveSetting(setting, position, view))
                    .setActionTextColor(Color.WHITE)
                    .show();

            // Cleared only after show, so the new snackbar's undo works even if the previous one
            // was already used.
            undoInProgress = false;

            if (adapter == null) {
                reportNullAdapter(false, "4");
                return;
            }
            if (adapter.getItemCount() == position) {
                AppUtils.runOnUiThread(() -> scrollToPosition(position));
            }
        } catch (Throwable throwable) {
            Analytics.logException("1143", throwable);
        }
    }

    /**
     * Writes the saved key and value back to the workout, refreshes dependents, reinserts the row
     * at index position - 1 and notifies position, reversing onDiscard step by step. A second tap
     * while undoInProgress is set is logged as a fast double tap and ignored. Any exception,
     * including an out-of-range index when the list has changed since removal, is logged.
     */
    private void undoRemoveSetting(WorkoutSetting setting, int position, View v) {
        try {
            if (undoInProgress) {
                logFastUndoClick("1");
                return;
            }

            if (adapter == null || adapter.getSettings() == null) {
                reportNullAdapter(true, "3");
                return;
            }

            // Set before any write, so a repeated tap during this call is ignored; it stays set
            // until the next snackbar clears it.
            undoInProgress = true;

            AppPreferences.putSetting(tabata, setting.key, setting.value);
            refreshTabataList();
            // The index assumes the list is as it was when the row was removed.
            adapter.getSettings().add(position - 1, setting);
            adapter.notifyItemInserted(position);
            updateEmptyState();
            if (recyclerView != null)
                recyclerView.scrollToPosition(position);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1142", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Guarded because recyclerView is null whenever the views are unbound.
     */
    private void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.scrollToPosition(position);
    }

    /**
     * Does nothing when no snackbar was shown or it is already gone; a failing dismiss is logged.
     */
    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShownOrQueued()) {
            try {
                snackbar.dismiss();
            } catch (Throwable throwable) {
                Analytics.logException("545", throwable);
            }
        }
    }

    /**
     * Either asks for confirmation through DiscardAllWorkoutSettingsDialog or, when AppPreferences
     * says the dialog is not needed, resets at once. On the dialog path nothing is cleared here.
     */
    @Override
    public void onDiscardAll() {
        if (AppPreferences.getNeedToShowDiscardAllTabataSettingsDialog()) {
            showResetDialog();
        } else {
            resetSettings();
        }
    }

    private void showResetDialog() {
        try {
            DiscardAllWorkoutSettingsDialog.newInstance().show(getChildFragmentManager(), null);
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1147", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Public entry point for clearing every value of this workout; requires a loaded workout and
     * an adapter. The snackbar is dismissed first so its undo cannot put one value back after
     * everything was cleared. Storage is cleared before refreshTabataList, then the adapter list
     * is emptied and fully redrawn, and updateEmptyState switches to the empty view.
     */
    public void resetSettings() {
        if (tabata == null) {
            reportNullTabata("6");
            return;
        }

        if (adapter == null || adapter.getSettings() == null) {
            reportNullAdapter(true, "2");
            return;
        }

        dismissSnackbar();

        try {
            AppPreferences.clearSettings(tabata);
            refreshTabataList();

            // The list is cleared in place and notifyDataSetChanged redraws everything, since
            // every position changes at once.
            adapter.getSettings().clear();
            adapter.notifyDataSetChanged();

            updateEmptyState();
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1138", throwable, R.string.message_unknown_error);
        }
    }

    /**
     * Keeps stored sequence intervals and the host's result in line with a settings change. When
     * AppPreferences.getId() is this workout, its sequence intervals are re-saved if it is a
     * sequence, and the host is told through setWorkoutFinishedResult. When it names another
     * workout whose sequence contains this one, that parent's intervals are re-saved and the host
     * told. With no stored id, or any other id, nothing happens.
     */
    private void refreshTabataList() {
        if (tabata == null) {
            reportNullTabata("7");
            return;
        }

        if (AppPreferences.hasId()) {
            if (AppPreferences.getId() == tabata.id) {
                if (tabata.hasSequence()) {
                    TabataIntervals.saveSequenceIntervals(tabata, "19");
                }
                // The host cast happens here; a ClassCastException from another host type is
                // caught by the try blocks in onDiscard, undoRemoveSetting and resetSettings.
                if (getActivity() != null) {
                    ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
                } else {
                    reportNullActivity(false, "1");
                }
            } else {
                // Example: stored id 7 names a sequence with ids [3, 5] and this workout has id 5,
                // so the parent's intervals are re-saved. If this workout had id 4, nothing would
                // happen.
                Tabata parentTabata = TabataStorage.getById(AppPreferences.getId());
                if (parentTabata != null && parentTabata.sequenceIds != null && parentTabata.hasSequence() && parentTabata.sequenceIds.contains(tabata.id)) {
                    TabataIntervals.saveSequenceIntervals(parentTabata, "20");
                    if (getActivity() != null) {
                        ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
                    } else {
                        reportNullActivity(false, "2");
                    }
                }
            }
        }
    }

    /**
     * Opens the full settings editor for this workout with request code 45, which onActivityResult
     * checks. Clicks that come too soon after the previous one are dropped, and the snackbar is
     * dismissed before leaving.
     */
    @OnClick(R.id.settings)
    void onSettingsButtonClick() {
        try {
            long time = System.currentTimeMillis();
            // ignore repeated clicks within 500 ms
            if (lastClickTime > time - 500L) {
                // The time is stored even for a dropped click, so a burst of taps keeps being
                // ignored until a 500 ms gap. Example: clicks at 1000, 1300 and 1700 ms: the
                // second and third are dropped (1000 > 800, 1300 > 1200); a click at 2300 ms
                // passes because 1700 > 1800 is false.
                lastClickTime = time;
                logFastDoubleClick("1");
                return;
            }
            lastClickTime = time;

            // Closing the snackbar removes its undo action before the editor opens;
            // updateSettingsList rebuilds the list on return.
            dismissSnackbar();
            WorkoutSettingsActivity.startForResult(this, 45, getTabataId());
        } catch (Throwable throwable) {
            Analytics.logExceptionWithResId("1130", throwable, R.string.message_unknown_error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the request started in onSettingsButtonClick are handled. Both result
        // codes rebuild the list; only 43 also calls setWorkoutFinishedResult.
        if (requestCode == 45 && (resultCode == 43 || resultCode == 46)) {
            updateSettingsList();
            if (resultCode == 43) {
                if (getActivity() != null) {
                    ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
                } else {
                    reportNullActivity(false, "3");
                }
            }
        }
    }

    /**
     * Dismissed before super.onPause, so the undo action is no longer offered once the user leaves
     * the screen.
     */
    @Override
    public void onPause() {
        dismissSnackbar();
        super.onPause();
    }

    /**
     * Returns false on every path, so the press is never reported as handled here; the method only
     * clears state cached for this workout. When the sound player's current workout is this one,
     * its sounds are reloaded with null and its music ids reloaded. The speech manager's current
     * workout is cleared when it is this one. Its cached voiceEnabled is reset to null when this
     * workout stores its own voice TTS value of true. Errors are logged.
     */
    @Override
    public boolean handleBackPress() {
        if (tabata == null) {
            reportNeverHappens("6");
            return false;
        }

        try {
            if (SoundPlayer2.getCurrentTabata() != null && SoundPlayer2.getCurrentTabata().id == tabata.id) {
                SoundPlayer2.loadCurrentSounds(null);
                SoundPlayer2.loadMusicIds();
            }

            if (TextToSpeechManager.currentTabata != null && TextToSpeechManager.currentTabata.id == tabata.id) {
                TextToSpeechManager.currentTabata = null;
            }

            // Example: a stored "true" resets voiceEnabled; "false", or no such key, leaves it
            // unchanged.
            if (TextToSpeechManager.voiceEnabled != null && tabata.settings != null && !tabata.settings.isEmpty() && tabata.settings.containsKey(AppPreferences.workoutVoiceTts)) {
                boolean hasCustomTtsSettings = Boolean.parseBoolean(tabata.settings.get(AppPreferences.workoutVoiceTts));
                if (hasCustomTtsSettings) {
                    TextToSpeechManager.voiceEnabled = null;
                }
            }
        } catch (Throwable throwable) {
            Analytics.logException("1153", throwable);
        }

        return false;
    }

    /**
     * The up arrow enabled in setupToolbar is routed to the host's onBackPressed, so it takes the
     * same back path as the system button; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "4");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Releases the ButterKnife bindings, which sets the bound view fields back to null. When
     * onCreateView returned early the unbinder is null, and the resulting exception is caught and
     * logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            unbinder.unbind();
        } catch (Throwable throwable) {
            Analytics.logException("1125", throwable);
        }
    }

    /**
     * Sends the call-site tag to the debug log and to analytics, and always shows the generic
     * error toast.
     */
    private void reportNullTabata(String method) {
        String message = "tabata == null in method " + method;
        Logger.debug(message);

        Analytics.logException("1123", new Exception(message));

        ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Like reportNullTabata, but the toast is optional: onDiscard, resetSettings and
     * undoRemoveSetting pass true, showUndoSnackbar passes false.
     */
    private void reportNullAdapter(boolean isToastShowingNeeded, String method) {
        String message = "adapter == null in method " + method;
        Logger.debug(message);

        Analytics.logException("1137", new Exception(message));

        if (isToastShowingNeeded) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Same shape; refreshTabataList and onActivityResult pass false, onOptionsItemSelected passes
     * true.
     */
    private void reportNullActivity(boolean isToastShowingNeeded, String method) {
        String message = "activity == null in method " + method;
        Logger.debug(message);

        Analytics.logException("1126", new Exception(message));

        if (isToastShowingNeeded) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Static so the static getButtonLabel can use it. It logs only and shows no toast, so callers
     * that want one show it themselves, as updateSettingsList and onDiscard do.
     */
    private static void reportNeverHappens(String method) {
        String message = "should never happen in method " + method;
        Logger.debug(message);

        Analytics.logException("1135", new Exception(message));
    }

    /**
     * Sends a rapid second undo tap to analytics as an exception whose message marks it as
     * harmless when rare; nothing is shown to the user.
     */
    private void logFastUndoClick(String method) {
        String message = "not an error if happens rarely, fast undo double click in method " + method;
        Logger.debug(message);

        Analytics.logException("1141", new Exception(message));
    }

    /**
     * Same for a settings-button click dropped by the 500 ms check in onSettingsButtonClick.
     */
    private void logFastDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.debug(message);

        Analytics.logException("1496", new Exception(message));
    }
}
