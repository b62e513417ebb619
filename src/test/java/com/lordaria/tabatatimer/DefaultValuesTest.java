package com.lordaria.tabatatimer;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.lordaria.tabatatimer.SettingsTest.startSettings;
import static com.lordaria.tabatatimer.SettingsTest.summary;
import static com.lordaria.tabatatimer.SettingsTest.tap;
import static com.lordaria.tabatatimer.SettingsTest.type;
import static com.lordaria.tabatatimer.SetupScreenTest.launch;
import static com.lordaria.tabatatimer.SetupScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings › Default values and the setup screen's current workout are two stores: only "Restore default values" joins them. */
@RunWith(RobolectricTestRunner.class)
public class DefaultValuesTest {

    /** ButterKnife's static click debouncer (see SetupScreenTest). */
    @Before
    public void clicksOn() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    static Activity defaultValues() {
        Activity settings = startSettings();
        tap(settings, R.string.key_default_values);
        return settings;
    }

    static void click(Activity screen, int row, int view) {
        screen.findViewById(row).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStartedWorkoutLeavesTheDefaultValueAndRestoreDefaultValuesBringsItBack() throws Exception {
        Recorded recorded = Recorded.mark();
        type(defaultValues(), R.string.key_work, "45");

        AppCompatActivity setup = launch();
        assertEquals("the current workout is not the default values", "20", text(setup, R.id.work, R.id.field));
        click(setup, R.id.work, R.id.rightButton);
        assertEquals("21", text(setup, R.id.work, R.id.field));
        click(setup, R.id.start, R.id.start);
        assertEquals("45 sec", summary(defaultValues(), R.string.key_work));

        shadowOf(setup).clickMenuItem(R.id.menu_restore);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45", text(setup, R.id.work, R.id.field));
        assertEquals("kept for the next start of the screen", "45", text(launch(), R.id.work, R.id.field));
        assertEquals("45 sec", summary(defaultValues(), R.string.key_work));
        recorded.assertNoException();
    }
}
