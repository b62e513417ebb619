/*
 * Robolectric tests of the settings screen. Some tests drive the preference rows through the Steps
 * helpers (tap, choose, type, back) and then check AppPreferences, the row summaries, toasts and
 * the window flags. Others call SettingsFragment's static helpers directly and check the clamping,
 * defaults, summary joining and plural choice that the rows rely on. Tests that drive the screen
 * mark Recorded first and assert at the end that the app reported no caught exception.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.WindowManager;

import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.VibrationPreferencesFragment;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.back;
import static com.lordaria.tabatatimer.Steps.choose;
import static com.lordaria.tabatatimer.Steps.pref;
import static com.lordaria.tabatatimer.Steps.screen;
import static com.lordaria.tabatatimer.Steps.startSettings;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.summary;
import static com.lordaria.tabatatimer.Steps.tap;
import static com.lordaria.tabatatimer.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The global settings screen and its sub-screens, driven through their preference rows and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Turns a stored value into the label the user sees. It finds the value's index in the values
     * array and takes the entry at that same index, so the two arrays must list the same items in
     * the same order. A value missing from the values array gives index -1, and the array access
     * throws.
     */
    private static String entry(int entriesRes, int valuesRes, String value) {
        Context context = app();
        int index = Arrays.asList(context.getResources().getStringArray(valuesRes)).indexOf(value);
        return context.getResources().getStringArray(entriesRes)[index];
    }

    // ---- jobs ----

    @Test
    public void keepScreenOnForAllScreensReachesTheOpenWindow() {
        Recorded recorded = Recorded.mark();
        Activity activity = startSettings();

        // Picking "all_screens" while settings are open must reach the stored preference, the row
        // summary and the settings window itself.
        choose(activity, R.string.key_keep_screen_on, "all_screens");

        assertEquals("all_screens", AppPreferences.getKeepScreenOn());
        assertEquals(entry(R.array.entries_keep_screen_on, R.array.entry_values_keep_screen_on, "all_screens"),
                summary(activity, R.string.key_keep_screen_on));
        // The flag is read from the open settings activity's own window, so the choice takes
        // effect without reopening the screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        recorded.assertNoException();
    }

    @Test
    public void restoreOnTheVibrationScreenBringsBackTheDefaults() {
        Recorded recorded = Recorded.mark();
        Activity activity = startSettings();
        // Tapping the row opens the vibration sub-screen as the current screen.
        tap(activity, R.string.key_setup_vibration);
        assertTrue(screen(activity) instanceof VibrationPreferencesFragment);
        // The finish switch is turned off and the last-seconds value set to 9, so that restore has
        // something to undo.
        tap(activity, R.string.key_vibration_finish);
        type(activity, R.string.key_vibration_last_seconds_each_time, "9");
        assertFalse(AppPreferences.getVibrationFinish());
        assertEquals("9", AppPreferences.getVibrationLastSecondsEachTime());

        // Restore brings back the defaults in the stored values, the checkbox and the summary:
        // finish on, last seconds "3", shown as "Last 3 seconds". It also shows its toast.
        tap(activity, R.string.key_vibration_restore);

        assertTrue(AppPreferences.getVibrationFinish());
        assertTrue(((TwoStatePreference) pref(activity, R.string.key_vibration_finish)).isChecked());
        assertEquals("3", AppPreferences.getVibrationLastSecondsEachTime());
        assertEquals("Last 3 seconds", summary(activity, R.string.key_vibration_last_seconds_each_time));
        assertEquals(string(R.string.message_defaults_restored), ShadowToast.getTextOfLatestToast());
        recorded.assertNoException();
    }

    @Test
    public void timerScreenSummariesTellWhatIsShownAndTheCondensedFontComesWithTheEmbeddedFont() {
        Recorded recorded = Recorded.mark();
        Activity activity = startSettings();
        // The embedded font is turned on under the other settings first. The test goes back before
        // opening the timer screen, where the condensed font row depends on it.
        tap(activity, R.string.key_other_settings);
        tap(activity, R.string.key_embedded_font);
        assertTrue(AppPreferences.isEmbeddedFont());
        back(activity);
        tap(activity, R.string.key_setup_timer_screen);

        assertEquals("Interval name and number are shown", summary(activity, R.string.key_dont_show_interval_name));
        // Hiding the interval name changes the summary of the number row, not only its own row.
        tap(activity, R.string.key_dont_show_interval_name);
        assertEquals("Only the interval number is shown", summary(activity, R.string.key_dont_show_interval_number));
        // With the embedded font on, the condensed font row is enabled and its tap is stored.
        assertTrue(pref(activity, R.string.key_use_condensed_font).isEnabled());
        tap(activity, R.string.key_use_condensed_font);
        assertTrue(AppPreferences.isUseCondensedFont());
        recorded.assertNoException();
    }

    // ---- rules these rest on ----

    @Test
    public void validValueIsClampedAndBadInputRepaired() {
        startSettings();
        String work = string(R.string.key_work), coolDown = string(R.string.key_cool_down);
        Context context = app();
        int min = context.getResources().getInteger(R.integer.work_min_value);
        int max = context.getResources().getInteger(R.integer.work_max_value);

        // Out-of-range numbers are clamped to the key's bounds: 99999 to the maximum and 0 to the
        // minimum. Inner spaces are dropped, so " 4 5" reads as 45.
        assertEquals(max, SettingsFragment.getValidValue(work, "99999", true));
        assertEquals(min, SettingsFragment.getValidValue(work, "0", true));
        assertEquals(45, SettingsFragment.getValidValue(work, " 4 5", true));

        // not a number: the key's default, with a message
        assertEquals(context.getResources().getInteger(R.integer.work_default_value),
                SettingsFragment.getValidValue(work, "abc", true));
        // The unparseable input leaves the error toast behind as the latest one.
        assertEquals(string(R.string.message_some_error_default_values_will_be_set), ShadowToast.getTextOfLatestToast());

        // empty: the minimum, told as "too small", or as "cannot be empty" where the minimum is 0
        assertEquals(min, SettingsFragment.getValidValue(work, "", false));
        assertEquals(string(R.string.message_minimum_value), ShadowToast.getTextOfLatestToast());
        // The cool down's minimum is 0, so the same empty input yields 0 and the other message.
        assertEquals(0, SettingsFragment.getValidValue(coolDown, "", false));
        assertEquals(string(R.string.message_can_not_be_empty), ShadowToast.getTextOfLatestToast());

        // caller-given bounds
        assertEquals(5, SettingsFragment.getValueOrDefault(work, "", 5, 9));
        assertEquals(9, SettingsFragment.getValueOrDefault(work, "12", 5, 9));
        assertEquals(5, SettingsFragment.getValueOrDefault(work, 3, 5, 9));
    }

    @Test
    public void defaultValuesSummaryShowsRepsTempoAndDescriptionOnlyWhenSet() {
        // Reps mode with 12 reps at 90 BPM and a description, plus a work time far over the limit,
        // so the summary shows every part together.
        AppPreferences.setWorkRepsMode(true);
        AppPreferences.putWorkRepsCount(null, "12");
        AppPreferences.putWorkRepsBpm(null, "90");
        AppPreferences.setWorkDescription("Squats");
        AppPreferences.putWork(null, "99999");
        String summary = summary(startSettings(), R.string.key_default_values).toString();
        // The work line joins reps and tempo with a comma and adds the description after a bullet.
        // The summary opens with the Prepare line and has no newline after its last line.
        assertTrue(summary, summary.contains("Work: 12 reps, 90 BPM • Squats\n"));
        assertTrue(summary, summary.startsWith("Prepare: 10 sec\n"));
        assertFalse(summary, summary.endsWith("\n"));

        // no tempo without a bpm; the time (clamped to its maximum) when reps mode is off
        AppPreferences.putWorkRepsBpm(null, "0");
        // The summary is rebuilt by starting the settings again after each change.
        summary = summary(startSettings(), R.string.key_default_values).toString();
        assertTrue(summary, summary.contains("Work: 12 reps • Squats\n"));
        // With reps mode off and no description, the work line falls back to a time.
        AppPreferences.setWorkRepsMode(false);
        AppPreferences.setWorkDescription("");
        summary = summary(startSettings(), R.string.key_default_values).toString();
        assertTrue(summary, summary.contains("Work: 9:59:59\n"));
    }

    @Test
    public void tapActionCopiesIntoTheUnsetNoMainScreenActionOnly() {
        Recorded recorded = Recorded.mark();
        Activity activity = startSettings();
        // Clearing the no-main-screen action makes the copy rule start from unset.
        AppPreferences.setWorkoutsListNoMainScreenAction(null);

        // "open on the main screen" has no counterpart: nothing is copied
        choose(activity, R.string.key_workouts_list_action, "menu");
        // "menu" was copied into the unset second action. The next choice, "open_main", leaves
        // that copy in place.
        choose(activity, R.string.key_workouts_list_action, "open_main");
        assertEquals("open_main", AppPreferences.getWorkoutsListAction());
        assertEquals("menu", AppPreferences.getWorkoutsListNoMainScreenAction());
        // After clearing it again, choosing "open_main" still leaves no second action.
        AppPreferences.setWorkoutsListNoMainScreenAction(null);
        assertFalse(AppPreferences.hasSecondAction());
        choose(activity, R.string.key_workouts_list_action, "open_main");
        assertFalse(AppPreferences.hasSecondAction());

        // "preview_workout" fills the unset second action, and the row summary shows its label.
        choose(activity, R.string.key_workouts_list_action, "preview_workout");
        assertEquals("preview_workout", AppPreferences.getWorkoutsListNoMainScreenAction());
        assertEquals(entry(R.array.entries_workouts_list_action, R.array.entry_values_workouts_list_action, "preview_workout"),
                summary(activity, R.string.key_workouts_list_action));

        // once set, a later choice leaves it alone
        choose(activity, R.string.key_workouts_list_action, "edit_workout");
        // The second action keeps "preview_workout" after "edit_workout" is chosen.
        assertEquals("preview_workout", AppPreferences.getWorkoutsListNoMainScreenAction());
        recorded.assertNoException();
    }

    @Test
    public void voiceWorkTimeRowShowsItsOwnTimeOnlyWhileItsSwitchIsOn() {
        Activity activity = startSettings();
        tap(activity, R.string.key_setup_voice);
        String eachInterval = string(R.string.summary_use_each_interval_time);
        // While the work switch is off, the time row says that each interval's own time is used.
        assertEquals(eachInterval, summary(activity, R.string.key_voice_time_left_work_time));

        // Turning the switch on shows the row's own "10 seconds left", and turning it off again
        // brings back the other text.
        tap(activity, R.string.key_voice_time_left_work);
        assertEquals("10 seconds left", summary(activity, R.string.key_voice_time_left_work_time));
        tap(activity, R.string.key_voice_time_left_work);
        assertEquals(eachInterval, summary(activity, R.string.key_voice_time_left_work_time));
    }

    @Test
    public void legacyRestBetweenSetsSwitchDisablesSkippingTheRestBeforeIt() {
        Recorded recorded = Recorded.mark();
        Activity activity = startSettings();
        // The skip-last-rest row starts enabled.
        assertTrue(pref(activity, R.string.key_skip_last_rest_before_rest_between_sets).isEnabled());

        tap(activity, R.string.key_other_settings);
        // The legacy switch lives under the other settings; going back shows the main screen
        // again.
        tap(activity, R.string.key_use_legacy_rest_between_sets_logic);
        assertTrue(AppPreferences.isLegacyRestBetweenSets());
        back(activity);

        // With legacy logic on, that row is disabled and its summary changes to explain why.
        assertFalse(pref(activity, R.string.key_skip_last_rest_before_rest_between_sets).isEnabled());
        assertEquals(string(R.string.summary_skip_last_rest_before_rest_between_sets_disabled),
                summary(activity, R.string.key_skip_last_rest_before_rest_between_sets));
        recorded.assertNoException();
    }

    @Test
    public void summaryRowsAreJoinedAndMappedFromStoredValues() {
        startSettings();
        StringBuilder sb = new StringBuilder();
        // appendItem adds nothing when its flag is false, and the builder stays empty.
        SettingsFragment.appendItem(sb, false, R.string.title_sound_work, "Bell");
        assertEquals("", sb.toString());
        SettingsFragment.appendItem(sb, true, R.string.title_sound_work, "Bell");
        // appendItemWithTime clamps "999" to the key's maximum and appends ", <max> sec". Items
        // are joined by "\n", with no newline after the last one.
        SettingsFragment.appendItemWithTime(sb, true, R.string.title_for_summary_sound_last_seconds_each, "Click",
                R.string.key_sound_last_seconds_each_time, "999");
        int max = app().getResources().getInteger(R.integer.sound_time_last_seconds_each_max_value);
        assertEquals(string(R.string.title_sound_work) + ": Bell\n" + string(R.string.title_for_summary_sound_last_seconds_each) + ": Click, " + max + " sec",
                sb.toString());

        // a stored sound value shows its entry; silent and unknown values show nothing
        assertEquals("Bell", SettingsFragment.findEntryForValue(string(R.string.entry_value_sound_bell),
                R.array.entries_sound_work, R.array.entry_values_sound_work));
        assertEquals("", SettingsFragment.findEntryForValue(string(R.string.entry_value_sound_silent),
                R.array.entries_sound_work, R.array.entry_values_sound_work));
        assertEquals("", SettingsFragment.findEntryForValue("no_such_sound",
                R.array.entries_sound_work, R.array.entry_values_sound_work));

        // counts pick the plural of their key
        Preference cycles = new Preference(app());
        cycles.setKey(string(R.string.key_cycles));
        SettingsFragment.setSummaryForKey(cycles, 1);
        assertEquals("1 cycle", cycles.getSummary());
        SettingsFragment.setSummaryForKey(cycles, 8);
        assertEquals("8 cycles", cycles.getSummary());
        // A null key falls back to the time plural, and the vibration last-seconds key maps to
        // another plural.
        assertNotEquals(R.plurals.summary_time, SettingsFragment.getSummaryPluralResId(string(R.string.key_vibration_time_left_each_time)));
        assertEquals(R.plurals.summary_time, SettingsFragment.getSummaryPluralResId(null));
    }
}
