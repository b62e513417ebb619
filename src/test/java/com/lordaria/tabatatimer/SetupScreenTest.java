package com.lordaria.tabatatimer;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.internal.DebouncingOnClickListener;

import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.WorkoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's setup screen: shown with its defaults, a value edited through its dialog, the start. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    /**
     * ButterKnife's click debouncer is static: a click turns it off and a runnable posted to the main looper turns it
     * on again. A test that ends in between (the looper is emptied after each test) leaves every later click of the
     * JVM ignored; a new process starts with it on.
     */
    @Before
    public void clicksOn() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /** Starts the activity that the manifest names for the launcher, as Android does, and lets it settle. */
    static AppCompatActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AppCompatActivity) activity;
    }

    static String text(Activity screen, int row, int view) {
        return ((TextView) screen.findViewById(row).findViewById(view)).getText().toString();
    }

    static String summary(Activity screen) {
        return ((TextView) screen.findViewById(R.id.toolbarWorkoutInfo)).getText().toString();
    }

    static Fragment setup(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void ok(androidx.fragment.app.DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheAppThroughTheManifestsLauncherAndFindsTheSetupScreensRowsWithTheDefaultValues() throws Exception {
        Recorded recorded = Recorded.mark();
        AppCompatActivity screen = launch();

        assertEquals("Setup", screen.getSupportActionBar().getTitle().toString());
        assertEquals("04:00 \u2022 16 intervals", summary(screen));
        int[] rows = {R.id.prepare, R.id.work, R.id.rest, R.id.cycles, R.id.tabatasCount, R.id.restBetweenTabatas, R.id.coolDown};
        String[] titles = {"Prepare", "Work", "Rest", "Cycles (work + rest)", "Sets (repeat all cycles)", "Rest between sets", "Cool down"};
        String[] values = {"10", "20", "10", "8", "1", "60", "0"};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(titles[i], screen.findViewById(rows[i]).isShown());
            assertEquals(titles[i], text(screen, rows[i], R.id.title));
            assertEquals(titles[i], values[i], text(screen, rows[i], R.id.field));
        }
        assertTrue(screen.findViewById(R.id.start).isShown());
        assertTrue("a dialog over the first launch", setup(screen).getChildFragmentManager().getFragments().isEmpty());
        recorded.assertNoException();
    }

    @Test
    public void tappingARowOpensItsDialogAndTheChosenValueIsShownAndStored() throws Exception {
        AppPreferences.setMinutes(true); // the rows show times, and a tap on one opens the time dialog
        AppCompatActivity screen = launch();
        Recorded recorded = Recorded.mark();

        screen.findViewById(R.id.work).findViewById(R.id.minutes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimeDialog dialog = (TimeDialog) setup(screen).getChildFragmentManager().findFragmentByTag("tag_time_dialog");
        NumberPicker minutes = dialog.getDialog().findViewById(R.id.number_picker_minutes);
        assertEquals(0, minutes.getValue());
        minutes.setValue(1); // 00:20 becomes 01:20
        ok(dialog);

        assertEquals("01:20", text(screen, R.id.work, R.id.minutes));
        assertEquals("12:00 \u2022 16 intervals", summary(screen));
        // Leaving the screen stores the setup (a first back press only closes the first-run hints).
        for (int i = 0; i < 3 && !screen.isFinishing(); i++) {
            screen.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals("01:20", text(launch(), R.id.work, R.id.minutes));
        recorded.assertNoException();
    }

    @Test
    public void theStartButtonSavesTheWorkoutStartsTheServiceAndOpensTheTimer() throws Exception {
        AppCompatActivity screen = launch();
        Recorded recorded = Recorded.mark();

        screen.findViewById(R.id.start).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<Interval> saved = WorkoutManager.getIntervals();
        assertEquals(17, saved.size()); // prepare, 8 work, 7 rest and the finish
        assertEquals(0, saved.get(0).type);
        assertEquals(10, saved.get(0).time);
        assertEquals(1, saved.get(1).type);
        assertEquals(20, saved.get(1).time);
        assertEquals(240, AppPreferences.getTimerStateTotalTime());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Intent timer = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        recorded.assertNoException();
    }
}
