/*
 * Checks under Robolectric that the default values edited in Settings and the current workout of
 * the setup screen are kept apart. Changing a default updates its own row and the summary of the
 * Default values row. Changes on the setup screen leave the defaults alone. Only the Restore
 * default values menu copies the defaults into the setup screen, after a confirmation, and keeps
 * them for the next launch.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.ui.fragment.DefaultValuesFragment;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lordaria.tabatatimer.Steps.back;
import static com.lordaria.tabatatimer.Steps.click;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.launch;
import static com.lordaria.tabatatimer.Steps.screen;
import static com.lordaria.tabatatimer.Steps.startSettings;
import static com.lordaria.tabatatimer.Steps.summary;
import static com.lordaria.tabatatimer.Steps.tap;
import static com.lordaria.tabatatimer.Steps.text;
import static com.lordaria.tabatatimer.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings › Default values, shown on their rows and on the settings screen, and the setup screen's current workout
 * are two stores: only "Restore default values" joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultValuesTest {

    @Rule
    public final NewProcess process = new NewProcess();

    private static Activity defaultValues() {
        // Opens settings and taps the Default values row; the returned activity then shows
        // DefaultValuesFragment.
        Activity settings = startSettings();
        tap(settings, R.string.key_default_values);
        return settings;
    }

    @Test
    public void aStartedWorkoutLeavesTheDefaultValueAndRestoreDefaultValuesBringsItBack() throws Exception {
        Recorded recorded = Recorded.mark();
        Activity settings = defaultValues();
        assertTrue(screen(settings) instanceof DefaultValuesFragment);
        // Typing 45 stores it at once, shows "45 sec" on the row, and after going back shows
        // "Work: 45 sec" in the parent row's summary.
        type(settings, R.string.key_work, "45");
        assertEquals("45", AppPreferences.getWork2());
        assertEquals("45 sec", summary(settings, R.string.key_work));
        back(settings);
        assertTrue(summary(settings, R.string.key_default_values).toString(),
                summary(settings, R.string.key_default_values).toString().contains("Work: 45 sec"));

        AppCompatActivity setup = launch();
        // The setup screen still shows 20, not the new default of 45.
        assertEquals("the current workout is not the default values", "20", text(setup, R.id.work, R.id.field));
        // The right button raises work from 20 to 21, and starting the workout must not write 21
        // into the defaults.
        click(setup, R.id.work, R.id.rightButton);
        assertEquals("21", text(setup, R.id.work, R.id.field));
        click(setup, R.id.start, R.id.start);
        assertEquals("45 sec", summary(defaultValues(), R.string.key_work));

        // The restore menu asks first; only after confirm does the field become 45. A new launch
        // of the setup screen also shows 45.
        shadowOf(setup).clickMenuItem(R.id.menu_restore);
        idle();
        assertEquals("asked first", "21", text(setup, R.id.work, R.id.field));
        Steps.confirm();
        idle();
        assertEquals("45", text(setup, R.id.work, R.id.field));
        assertEquals("kept for the next start of the screen", "45", text(launch(), R.id.work, R.id.field));
        assertEquals("45 sec", summary(defaultValues(), R.string.key_work));
        recorded.assertNoException();
    }
}
