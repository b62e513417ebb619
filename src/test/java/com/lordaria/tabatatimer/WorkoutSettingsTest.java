package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.DialogInterface;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.lordaria.tabatatimer.SettingsTest.back;
import static com.lordaria.tabatatimer.SettingsTest.choose;
import static com.lordaria.tabatatimer.SettingsTest.idle;
import static com.lordaria.tabatatimer.SettingsTest.k;
import static com.lordaria.tabatatimer.SettingsTest.screen;
import static com.lordaria.tabatatimer.SettingsTest.summary;
import static com.lordaria.tabatatimer.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One workout's own settings (tabata.settings), set on its settings screens and read through the (Tabata) getters.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSettingsTest {

    /** A saved workout, put first in the list. */
    static Tabata saveWorkout(String title) {
        Tabata tabata = new Tabata(AppPreferences.incrementUniqueId(), title, 10, 20, false, 0, 0, null, null,
                10, false, 0, 0, null, null, 8, 1, 60, 0, 0, null, 1, false, false,
                new HashMap<>(), null, null);
        TabataStorage.insert(tabata, 0, false);
        return tabata;
    }

    /** The workout's changed-settings screen, opened in the workouts list as its card menu does. */
    static WorkoutChangedSettingsFragment openChangedSettings(AppCompatActivity list, Tabata tabata) {
        FragmentHelper.replaceFragment(list.getSupportFragmentManager(), R.id.content,
                WorkoutChangedSettingsFragment.newInstance(tabata.id), null, R.anim.open_enter, 0, R.anim.close_enter, 0, true);
        idle();
        return (WorkoutChangedSettingsFragment) list.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The rows of the changed-settings list, "title = value", after the header. */
    static List<String> rows(WorkoutChangedSettingsFragment screen) {
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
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
        String glass = k(R.string.entry_value_sound_glass);
        AppCompatActivity list = Robolectric.buildActivity(TabatasListActivity.class).setup().get();
        WorkoutChangedSettingsFragment changed = openChangedSettings(list, mine);
        changed.getView().findViewById(R.id.settings).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(WorkoutSettingsActivity.class, opened).setup().get();
        idle();

        tap(activity, R.string.key_workout_setup_sound);
        assertTrue(screen(activity) instanceof SoundSettingsFragment2);
        choose(activity, AppPreferences.keyWorkoutSoundWork, glass);

        Tabata stored = TabataStorage.getById(mine.id);
        assertEquals(glass, stored.settings.get(AppPreferences.keyWorkoutSoundWork));
        assertEquals(glass, AppPreferences.getSoundWork(stored));
        assertEquals(global, AppPreferences.getSoundWork(TabataStorage.getById(other.id)));
        assertEquals(global, AppPreferences.getSoundWork());
        assertEquals("Glass", summary(activity, AppPreferences.keyWorkoutSoundWork));
        back(activity);
        assertTrue(summary(activity, R.string.key_workout_setup_sound).toString().contains("Work sound: Glass"));

        shadowOf(list).receiveResult(opened, shadowOf(activity).getResultCode(), null);
        idle();
        assertEquals(Collections.singletonList("Sound • Work sound = Glass"), rows(changed));
        recorded.assertNoException();
    }

    @Test
    public void discardAllGivesTheWorkoutTheGlobalValuesBack() {
        Recorded recorded = Recorded.mark();
        Tabata mine = saveWorkout("Mine");
        AppPreferences.putSetting(mine, AppPreferences.keyWorkoutSoundWork, k(R.string.entry_value_sound_glass));
        AppPreferences.putSetting(mine, AppPreferences.workoutMinutes, "true");
        AppCompatActivity list = Robolectric.buildActivity(TabatasListActivity.class).setup().get();
        WorkoutChangedSettingsFragment changed = openChangedSettings(list, mine);
        assertEquals(Arrays.asList("Minutes and seconds = On", "Sound • Work sound = Glass"), rows(changed));

        RecyclerView settings = changed.getView().findViewById(R.id.recyclerView);
        settings.getChildAt(0).findViewById(R.id.discardAll).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Tabata stored = TabataStorage.getById(mine.id);
        assertTrue(stored.settings.isEmpty());
        assertEquals(AppPreferences.getSoundWork(), AppPreferences.getSoundWork(stored));
        assertEquals(AppPreferences.isMinutes(), AppPreferences.isMinutes(stored));
        assertEquals(Collections.emptyList(), rows(changed));
        assertEquals(View.VISIBLE, changed.getView().findViewById(R.id.empty).getVisibility());
        recorded.assertNoException();
    }

    @Test
    public void workoutValueFirstThenGlobal() {
        Tabata set = saveWorkout("Set"), unset = saveWorkout("Unset");
        set.settings.put(AppPreferences.workoutMinutes, "false");

        AppPreferences.setMinutes(true);
        assertFalse(AppPreferences.isMinutes(set));
        assertTrue(AppPreferences.isMinutes(unset));
        assertTrue(AppPreferences.isMinutes(null));
        set.settings.put(AppPreferences.keyWorkoutSoundWork, "sound_glass");
        assertEquals("sound_glass", AppPreferences.getSoundWork(set));
        assertEquals(AppPreferences.getSoundWork(), AppPreferences.getSoundWork(unset));

        // a sequence's own value, then its workout's, then the global one
        AppPreferences.setSkipLastRest(true);
        unset.settings.put(AppPreferences.keyWorkoutSkipLastRest, "false");
        assertFalse(AppPreferences.isSkipLastRest(set, unset));
        set.settings.put(AppPreferences.keyWorkoutSkipLastRest, "true");
        assertTrue(AppPreferences.isSkipLastRest(set, unset));
        assertTrue(AppPreferences.isSkipLastRest(null, null));

        // the workout's text-to-speech choice sets the range of its spoken countdown
        String lastSeconds = k(R.string.key_voice_last_seconds_each_time);
        AppPreferences.setVoiceTts(null, false);
        set.settings.put(AppPreferences.workoutVoiceTts, "true");
        assertEquals(60, SettingsFragment.getValidValueForTabata(lastSeconds, "99", true, set));
        assertEquals(5, SettingsFragment.getValidValueForTabata(lastSeconds, "99", true, unset));

        // dropping the workout's values leaves the global ones
        AppPreferences.clearSettings(set);
        assertTrue(AppPreferences.isMinutes(set));
        assertEquals(AppPreferences.getSoundWork(), AppPreferences.getSoundWork(set));
        assertTrue(TabataStorage.getById(set.id).settings.isEmpty());
    }
}
