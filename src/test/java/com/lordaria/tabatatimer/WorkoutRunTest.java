package com.lordaria.tabatatimer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.fitness.FitnessRecords;
import com.google.android.gms.fitness.data.Session;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.SoundPlayer2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout as the app runs it: the setup screen's start button saves it and starts the service and the timer
 * screen, the looper clock lets the countdown tick, and the screen and the notification are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<BackgroundService> service;
    private ActivityController<TimerActivity> timer;

    /** Shows the setup screen, presses start, and brings up the service and the timer screen it asked for. */
    private Recorded start() {
        Recorded recorded = Recorded.mark();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        idle();
        setup.get().findViewById(R.id.start).performClick();
        idle();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), serviceIntent.getComponent().getClassName());
        service = Robolectric.buildService(BackgroundService.class, serviceIntent).create().startCommand(0, 1);
        timer = Robolectric.buildActivity(TimerActivity.class, shadowOf(setup.get()).getNextStartedActivity()).setup();
        idle();
        return recorded;
    }

    /** The service and the timer screen register in static lists, the Fit stand-in keeps its sessions: all go. */
    @After
    public void stop() {
        if (timer != null) timer.pause().stop().destroy();
        if (service != null) service.destroy();
        FitnessRecords.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    private String screen() {
        return ((TextView) timer.get().findViewById(R.id.timer)).getText() + " "
                + ((TextView) timer.get().findViewById(R.id.title)).getText();
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(777);
    }

    /** Title (time), text (interval), sub text (position) and progress of the workout's notification. */
    private String shown() {
        Notification n = notification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " | "
                + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    private void press(int action) {
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        service.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void startedWorkoutCountsDownAndMovesOnToWorkWithOrWithoutItsScreen() {
        Recorded recorded = start();

        assertEquals("0:10 Prepare", screen());
        assertEquals("10 Prepare | Cycle 1 of 8 | 0/10", shown());
        seconds(3);
        assertEquals("0:07 Prepare", screen());
        assertEquals("7 Prepare | Cycle 1 of 8 | 3/10", shown());
        // the service goes on while the timer screen is left
        timer.pause().stop();
        seconds(8);
        assertEquals("19 Work | Cycle 1 of 8 | 1/20", shown());
        timer.restart().resume();
        idle();
        assertEquals("0:" + notification().extras.getCharSequence(Notification.EXTRA_TITLE) + " Work", screen());

        recorded.assertNoException();
    }

    @Test
    public void pauseAndResumeFromTheScreenAndTheNotification() {
        Recorded recorded = start();
        seconds(2);

        timer.get().findViewById(R.id.root).performClick();
        idle();
        seconds(3);
        assertEquals("0:08 Prepare", screen());
        assertEquals("Play", notification().actions[1].title.toString());
        timer.get().findViewById(R.id.root).performClick();
        idle();
        seconds(1);
        assertEquals("0:07 Prepare", screen());

        press(1);
        seconds(3);
        assertEquals("7 Prepare | Cycle 1 of 8 | 3/10", shown());
        assertTrue(AppPreferences.isTimerStatePaused());
        press(1);
        seconds(2);
        assertEquals("5 03:55 | Cycle 1 of 8 | 5/10", shown());
        assertEquals("0:05 03:55", screen());

        recorded.assertNoException();
    }

    @Test
    public void nextAndPreviousFromTheScreenAndTheNotification() {
        Recorded recorded = start();
        seconds(4);

        timer.get().findViewById(R.id.bottomRight).performClick();
        idle();
        assertEquals("0:20 Work", screen());
        press(2);
        assertEquals("10 Rest | Cycle 1 of 8 | 0/10", shown());
        seconds(4);
        press(0);
        assertEquals("10 Rest | Cycle 1 of 8 | 0/10", shown());
        timer.get().findViewById(R.id.bottomLeft).performClick();
        idle();
        assertEquals("0:20 Work", screen());
        seconds(1);
        assertEquals("19 Work | Cycle 1 of 8 | 1/20", shown());

        recorded.assertNoException();
    }

    @Test
    public void finishedWorkoutCountsPlaysRecordsItsFitSessionAndStops() throws Exception {
        AppPreferences.setGoogleFit(true);
        AppPreferences.setSound(true);
        AppPreferences.setPrepare(null, 2);
        AppPreferences.setWork(null, 3);
        AppPreferences.setRest(null, 2);
        AppPreferences.setCycles(null, 2);
        int finished = AppPreferences.getFinishedTabatasCount();
        int intervals = AppPreferences.getTotalIntervalsCount();
        int sessions = FitnessRecords.getSessions().size();
        Recorded recorded = start();
        Field pool = SoundPlayer2.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        shadowOf((SoundPool) pool.get(null)).clearPlayed();

        seconds(11);
        assertEquals("0:00 Finish", screen());
        assertEquals("Finish", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(finished + 1, AppPreferences.getFinishedTabatasCount());
        assertEquals(intervals + 4, AppPreferences.getTotalIntervalsCount());
        shadowOf((SoundPool) pool.get(null)).notifyResourceLoaded(R.raw.sound_claps, true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.sound_claps));
        assertEquals(sessions + 1, FitnessRecords.getSessions().size());
        Session session = FitnessRecords.getSessions().get(sessions);
        assertTrue(session.getIdentifier().startsWith(app.getPackageName() + ":"));
        assertFalse(session.isOngoing());
        seconds(3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(timer.get().isFinishing());

        service.destroy();
        service = null;
        assertNull(notification());
        recorded.assertNoException();
    }
}
