/*
 * Robolectric tests of one workout's own settings overriding the global preferences. saveWorkout
 * stores a workout with an empty settings map at the top of the list. openChangedSettings shows
 * that workout's changed-settings fragment inside the list activity, and rows() reads it back as
 * "title = value" strings. The tests set values through the settings screens or directly on the
 * map, then check the stored workout, the other workouts and the global values through
 * AppPreferences getters.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.ui.fragment.SoundSettingsFragment2;
import com.lordaria.tabatatimer.ui.fragment.WorkoutChangedSettingsFragment;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.FragmentHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.lordaria.tabatatimer.Steps.back;
import static com.lordaria.tabatatimer.Steps.choose;
import static com.lordaria.tabatatimer.Steps.confirm;
import static com.lordaria.tabatatimer.Steps.content;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.laidOut;
import static com.lordaria.tabatatimer.Steps.screen;
import static com.lordaria.tabatatimer.Steps.start;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.summary;
import static com.lordaria.tabatatimer.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One workout's own settings (tabata.settings), set on its settings screens and read through the (Tabata) getters.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSettingsTest {

    @Rule
    public final NewProcess process = new NewProcess();

    /** A saved workout, put first in the list. */
    private static Tabata saveWorkout(String title) {
        // Each call takes a fresh id from incrementUniqueId, so two saved workouts never share
        // one; the empty HashMap means that every setting of a new workout reads the global value
        // until one is put.
        Tabata tabata = new Tabata(AppPreferences.incrementUniqueId(), title, 10, 20, false, 0, 0, null, null,
                10, false, 0, 0, null, null, 8, 1, 60, 0, 0, null, 1, false, false,
                new HashMap<>(), null, null);
        // Inserted at index 0, so the workout saved last is first in the list.
        TabataStorage.insert(tabata, 0, false);
        return tabata;
    }

    /** The workout's changed-settings screen, opened in the workouts list as its card menu does. */
    private static WorkoutChangedSettingsFragment openChangedSettings(AppCompatActivity list, Tabata tabata) {
        FragmentHelper.replaceFragment(list.getSupportFragmentManager(), R.id.content,
                WorkoutChangedSettingsFragment.newInstance(tabata.id), null, R.anim.open_enter, 0, R.anim.close_enter, 0, true);
        // The looper is run before the fragment is read back from the content container.
        idle(100);
        return (WorkoutChangedSettingsFragment) content(list);
    }

    /** The rows of the changed-settings list, "title = value", after the header. */
    private static List<String> rows(WorkoutChangedSettingsFragment screen) {
        RecyclerView list = laidOut(screen.getView().findViewById(R.id.recyclerView));
        List<String> rows = new ArrayList<>();
        // Child 0 is the header holding discardAll, so rows start at 1; a list that is not VISIBLE
        // gives no rows, and only children that were laid out are read.
        for (int i = 1; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + " = "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.value)).getText());
        }
        return rows;
    }

    @Test
    public void workoutSoundBeatsTheGlobalOneForThatWorkoutOnly() {
        Recorded recorded = Recorded.mark();
        Tabata other = saveWorkout("Other");
        Tabata mine = saveWorkout("Mine");
        String global = AppPreferences.getSoundWork();
        // The stored value of the Glass entry; the screens show it as "Glass".
        String glass = string(R.string.entry_value_sound_glass);
        AppCompatActivity list = start(TabatasListActivity.class);
        WorkoutChangedSettingsFragment changed = openChangedSettings(list, mine);
        changed.getView().findViewById(R.id.settings).performClick();
        // The settings button starts WorkoutSettingsActivity for this workout, and the test starts
        // that activity itself with the same intent.
        Intent opened = shadowOf(list).getNextStartedActivity();
        Activity activity = start(WorkoutSettingsActivity.class, opened);
        idle(100);

        tap(activity, R.string.key_workout_setup_sound);
        assertTrue(screen(activity) instanceof SoundSettingsFragment2);
        choose(activity, AppPreferences.keyWorkoutSoundWork, glass);

        // Read back from storage, so the choice on the screen must have been saved to this
        // workout's map, not only to the screen.
        Tabata stored = TabataStorage.getById(mine.id);
        assertEquals(glass, stored.settings.get(AppPreferences.keyWorkoutSoundWork));
        assertEquals(glass, AppPreferences.getSoundWork(stored));
        // The other workout has an empty map, so it still reads the global sound.
        assertEquals(global, AppPreferences.getSoundWork(TabataStorage.getById(other.id)));
        assertEquals(global, AppPreferences.getSoundWork());
        assertEquals("Glass", summary(activity, AppPreferences.keyWorkoutSoundWork));
        back(activity);
        assertTrue(summary(activity, R.string.key_workout_setup_sound).toString().contains("Work sound: Glass"));

        // The result is delivered to the list by hand so the changed-settings screen refreshes and
        // shows the one new row.
        shadowOf(list).receiveResult(opened, shadowOf(activity).getResultCode(), null);
        idle(100);
        assertEquals(Collections.singletonList("Sound • Work sound = Glass"), rows(changed));
        recorded.assertNoException();
    }

    @Test
    public void discardAllGivesTheWorkoutTheGlobalValuesBack() {
        Recorded recorded = Recorded.mark();
        Tabata mine = saveWorkout("Mine");
        // Seeded directly in the map, without the screens; the rows then list both, Minutes first.
        AppPreferences.putSetting(mine, AppPreferences.keyWorkoutSoundWork, string(R.string.entry_value_sound_glass));
        AppPreferences.putSetting(mine, AppPreferences.workoutMinutes, "true");
        AppCompatActivity list = start(TabatasListActivity.class);
        WorkoutChangedSettingsFragment changed = openChangedSettings(list, mine);
        assertEquals(Arrays.asList("Minutes and seconds = On", "Sound • Work sound = Glass"), rows(changed));

        RecyclerView settings = changed.getView().findViewById(R.id.recyclerView);
        // Discard all sits on the header row and acts only after the confirmation dialog.
        settings.getChildAt(0).findViewById(R.id.discardAll).performClick();
        idle(100);
        confirm();
        idle(100);

        Tabata stored = TabataStorage.getById(mine.id);
        assertTrue(stored.settings.isEmpty());
        assertEquals(AppPreferences.getSoundWork(), AppPreferences.getSoundWork(stored));
        assertEquals(AppPreferences.isMinutes(), AppPreferences.isMinutes(stored));
        // With the map empty, the list holds no rows and the empty view is shown in its place.
        assertEquals(Collections.emptyList(), rows(changed));
        assertEquals(View.VISIBLE, changed.getView().findViewById(R.id.empty).getVisibility());
        recorded.assertNoException();
    }

    @Test
    public void workoutValueFirstThenGlobal() {
        // The maps below are changed only on these in-memory objects, and the getters read the
        // objects they are given.
        Tabata set = saveWorkout("Set"), unset = saveWorkout("Unset");

        // a sequence's own value, then its workout's, then the global one
        AppPreferences.setSkipLastRest(true);
        unset.settings.put(AppPreferences.keyWorkoutSkipLastRest, "false");
        // Global true, first workout unset, second "false": the second's false wins over the
        // global. Once the first is set to "true", it wins over both.
        assertFalse(AppPreferences.isSkipLastRest(set, unset));
        set.settings.put(AppPreferences.keyWorkoutSkipLastRest, "true");
        assertTrue(AppPreferences.isSkipLastRest(set, unset));
        assertTrue(AppPreferences.isSkipLastRest(null, null));

        // the workout's text-to-speech choice sets the range of its spoken countdown
        String lastSeconds = string(R.string.key_voice_last_seconds_each_time);
        AppPreferences.setVoiceTts(null, false);
        set.settings.put(AppPreferences.workoutVoiceTts, "true");
        // The same "99" is held to 60 when the workout's own TTS is on, and to 5 for the workout
        // that falls back to the global TTS, which is off.
        assertEquals(60, SettingsFragment.getValidValueForTabata(lastSeconds, "99", true, set));
        assertEquals(5, SettingsFragment.getValidValueForTabata(lastSeconds, "99", true, unset));
    }
}
