package com.lordaria.tabatatimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.seconds;
import static com.lordaria.tabatatimer.Steps.startService;
import static com.lordaria.tabatatimer.Steps.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workout service on its own: its restart by the system (START_STICKY, the timer state in preferences), and
 * the commands that shift the current interval.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    @Rule
    public final NewProcess process = new NewProcess();

    private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Time, interval and progress on the workout's notification. */
    private String shown() {
        Notification n = shadowOf(notifications).getNotification(777);
        return n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    /** A command of the timer screen. */
    private static void command(int command) {
        TimerListenerRegistry.notifyState(command);
        idle();
    }

    /** Prepare 5, then work 10 and rest 5 twice, saved and started as the setup screen does. */
    private static ServiceController<BackgroundService> start() throws Exception {
        save(new Tabata("", 5, 10, false, 0, 0, null, null, 5, false, 0, 0, null, null, 2, 1, 0, 0, 0, null, null, null), true);
        return started();
    }

    private static void save(Tabata tabata, boolean keepLastRest) throws Exception {
        WorkoutManager.saveWorkout(TabataIntervals.createIntervals(tabata, false, keepLastRest, false, true), 1, false, false,
                false, false, true, null, null, false);
        BackgroundService.startService();
    }

    private static ServiceController<BackgroundService> started() {
        ServiceController<BackgroundService> service = startService(shadowOf(app()).getNextStartedService());
        idle();
        return service;
    }

    /**
     * The system stops the service and its process: what the process held in memory is gone, the preferences
     * stay, and START_STICKY brings the service back with no intent.
     */
    private static ServiceController<BackgroundService> restart(ServiceController<BackgroundService> service) {
        stop(service);
        ReflectionHelpers.setStaticField(WorkoutManager.class, "intervals", null);
        ServiceController<BackgroundService> restarted = NewProcess.track(Robolectric.buildService(BackgroundService.class).create());
        restarted.get().onStartCommand(null, 0, 1);
        idle();
        return restarted;
    }

    @Test
    public void restartGoesOnFromTheSavedIntervalTimeAndPause() throws Exception {
        Recorded recorded = Recorded.mark();
        ServiceController<BackgroundService> service = start();
        seconds(7);
        assertEquals("8 Work 2/10", shown());

        service = restart(service);
        assertEquals("8 Work 2/10", shown());
        seconds(3);
        assertEquals("5 00:25 5/10", shown());
        assertTrue(AppPreferences.isTimerStateServiceRestarted());

        command(10);
        service = restart(service);
        assertEquals("Play", shadowOf(notifications).getNotification(777).actions[1].title.toString());
        seconds(3);
        assertEquals("5 00:25 5/10", shown());
        command(10);
        seconds(5);
        assertEquals("5 Rest 0/5", shown());
        recorded.assertNoException();
    }

    @Test
    public void startOrRestartEndsAWorkoutThatWasCancelledOrFinished() throws Exception {
        // the timer screen was closed before the service got its start
        save(new Tabata("", 0, 3, false, 0, 0, null, null, 0, false, 0, 0, null, null, 1, 1, 0, 0, 0, null, null, null), false);
        TimerListenerRegistry.notifyState(14);
        ServiceController<BackgroundService> service = started();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(AppPreferences.getTimerStateIntervals());
        assertFalse(WorkoutManager.isProcessing());

        // killed after the finish, before it stopped
        service = start();
        seconds(35);
        service = restart(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(WorkoutManager.isProcessing());
    }

    @Test
    public void timeButtonsShiftWhatIsLeftOfTheInterval() throws Exception {
        Recorded recorded = Recorded.mark();
        start();
        seconds(7);

        command(26); // +10 s
        assertEquals("18 Work 2/20", shown());
        assertEquals(45, AppPreferences.getTimerStateTotalTime());
        command(32); // forward 10 s
        assertEquals("8 00:28 12/20", shown());
        command(30); // back 30 s: the whole interval again
        assertEquals("20 Work 0/20", shown());
        command(33); // forward 30 s: the next interval
        assertEquals("5 Rest 0/5", shown());
        recorded.assertNoException();
    }

    @Test
    public void otherAppsMusicIsLoweredForTheWholeRest() throws Exception {
        AppPreferences.setVoice(false);
        AppPreferences.setLowerMusicVolumeWholeRest(true);
        Recorded recorded = Recorded.mark();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        start();

        seconds(15);
        assertEquals("5 Rest 0/5", shown());
        seconds(5);
        assertEquals("10 Work 0/10", shown());
        // the audio focus taken in the rest is held to its end and let go a little later
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        seconds(2);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        recorded.assertNoException();
    }
}
