/*
 * Robolectric tests that run a workout end to end through the real service and timer screen. Each
 * test calls start(), which sets run, then moves the clock with seconds() and reads state back as
 * strings. screen() gives the timer screen's time and title, and shown() gives the notification's
 * title, text, sub text and progress, so one assertEquals checks a whole moment. press() replays a
 * notification button straight into the service. The last test drives TickTimer alone, without a
 * run.
 */
package com.lordaria.tabatatimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TickTimer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.press;
import static com.lordaria.tabatatimer.Steps.screen;
import static com.lordaria.tabatatimer.Steps.seconds;
import static com.lordaria.tabatatimer.Steps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout as the app runs it: the setup screen's start button saves it and starts the service and the timer
 * screen, the looper clock lets the countdown tick, and the screen and the notification are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRunTest {

    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Taken from the app context once per test instance; shadowOf on it exposes the notifications
     * the service has posted.
     */
    private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set only by start(); screen(), press() and the tests read run.timer and run.service, so they
     * fail with a NullPointerException if start() was not called first.
     */
    private Steps.Run run;

    /** Shows the setup screen, presses start, and brings up the service and the timer screen it asked for. */
    private Recorded start() {
        // Marked before Steps.Run is built, so the assertNoException at the end of a test also
        // spans the start itself.
        Recorded recorded = Recorded.mark();
        run = new Steps.Run().start();
        return recorded;
    }

    private String screen() {
        // Time then title, as in "0:07 Prepare"; the title is not always the interval name, as the
        // pause test's "0:05 03:55" shows.
        return ((TextView) run.timer.get().findViewById(R.id.timer)).getText() + " "
                + ((TextView) run.timer.get().findViewById(R.id.title)).getText();
    }

    private Notification notification() {
        // getNotification looks up by id, so the service must post under 777; once the service is
        // stopped this gives null, which the finish test asserts.
        return shadowOf(notifications).getNotification(777);
    }

    /** Title (time), text (interval), sub text (position) and progress of the workout's notification. */
    private String shown() {
        // Throws if nothing is posted under 777. Progress is elapsed over length: three seconds
        // into a ten-second Prepare reads "7 Prepare | Cycle 1 of 8 | 3/10".
        Notification n = notification();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " | "
                + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    }

    private static SoundPool soundPool() {
        // Looked up by field name, so renaming SoundPlayer2's static pool breaks these tests when
        // they run, not when they compile.
        return ReflectionHelpers.getStaticField(SoundPlayer2.class, "soundPool");
    }

    private void press(int action) {
        // The action's PendingIntent is unwrapped to the intent it was built from and handed
        // directly to the service; in these tests index 0 goes back, 1 pauses or resumes, and 2
        // skips ahead.
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        run.service.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void startedWorkoutCountsDownAndMovesOnToWorkWithOrWithoutItsScreen() {
        Recorded recorded = start();

        assertEquals("0:10 Prepare", screen());
        // The defaults give a ten-second Prepare, eight cycles and a twenty-second Work, as the
        // later 1/20 shows.
        assertEquals("10 Prepare | Cycle 1 of 8 | 0/10", shown());
        seconds(3);
        assertEquals("0:07 Prepare", screen());
        assertEquals("7 Prepare | Cycle 1 of 8 | 3/10", shown());
        // the service goes on while the timer screen is left
        run.timer.pause().stop();
        // Seven seconds finish Prepare and one more passes in the twenty-second Work, hence "19"
        // and "1/20" with no screen to show it.
        seconds(8);
        assertEquals("19 Work | Cycle 1 of 8 | 1/20", shown());
        run.timer.restart().resume();
        idle();
        // Built from the notification's title so that the screen is checked against the service's
        // own second rather than a fixed value.
        assertEquals("0:" + notification().extras.getCharSequence(Notification.EXTRA_TITLE) + " Work", screen());

        recorded.assertNoException();
    }

    @Test
    public void pauseAndResumeFromTheScreenAndTheNotification() {
        Recorded recorded = start();
        seconds(2);

        run.timer.get().findViewById(R.id.root).performClick();
        idle();
        // The click on root paused the countdown at 8, so three seconds pass with no change on the
        // screen and the notification offers Play.
        seconds(3);
        assertEquals("0:08 Prepare", screen());
        assertEquals("Play", notification().actions[1].title.toString());
        run.timer.get().findViewById(R.id.root).performClick();
        idle();
        seconds(1);
        assertEquals("0:07 Prepare", screen());

        press(1);
        // Paused from the notification at 7, so three seconds leave it at 7 and 3/10, and the
        // paused state is also saved in AppPreferences.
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

        run.timer.get().findViewById(R.id.bottomRight).performClick();
        idle();
        assertEquals("0:20 Work", screen());
        press(2);
        assertEquals("10 Rest | Cycle 1 of 8 | 0/10", shown());
        seconds(4);
        // Back in the middle of Rest restarts that Rest (10 again, 0/10) rather than returning to
        // Work; only a second back at its start reaches Work.
        press(0);
        assertEquals("10 Rest | Cycle 1 of 8 | 0/10", shown());
        run.timer.get().findViewById(R.id.bottomLeft).performClick();
        idle();
        assertEquals("0:20 Work", screen());
        seconds(1);
        assertEquals("19 Work | Cycle 1 of 8 | 1/20", shown());

        recorded.assertNoException();
    }

    @Test
    public void finishedWorkoutCountsPlaysAndStops() {
        AppPreferences.setSound(true);
        // Prepare 2, work 3, rest 2 and two cycles: 2 + 3 + 2 + 3 is 10 seconds, so eleven seconds
        // land in Finish, with no rest after the last work.
        AppPreferences.setPrepare(null, 2);
        AppPreferences.setWork(null, 3);
        AppPreferences.setRest(null, 2);
        AppPreferences.setCycles(null, 2);
        int finished = AppPreferences.getFinishedTabatasCount();
        int intervals = AppPreferences.getTotalIntervalsCount();
        Recorded recorded = start();
        // Cleared after the start, so any sound counted below was played during the run.
        shadowOf(soundPool()).clearPlayed();

        seconds(11);
        assertEquals("0:00 Finish", screen());
        assertEquals("Finish", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(finished + 1, AppPreferences.getFinishedTabatasCount());
        assertEquals(intervals + 4, AppPreferences.getTotalIntervalsCount());
        // The claps clip plays only once the pool reports it loaded, so the load is signalled
        // before the check.
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.sound_claps, true);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.sound_claps));
        // Three more seconds after Finish let the service stop itself and the timer screen finish.
        seconds(3);
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
        assertTrue(run.timer.get().isFinishing());

        // Stopping the service removes its notification, so the lookup by id then gives null.
        Steps.stop(run.service);
        assertNull(notification());
        recorded.assertNoException();
    }

    @Test
    public void repsWithATempoCountDownOnTheBeatAndTheWorkoutGoesOnToItsFinish() throws Exception {
        AppPreferences.setSound(true);
        AppPreferences.setPrepare(null, 3);
        AppPreferences.setWorkRepsMode(null, true);
        AppPreferences.setWorkRepsCount(null, 4);
        AppPreferences.setWorkRepsBpm(null, 120);
        AppPreferences.setRest(null, 2);
        AppPreferences.setCycles(null, 2);
        Recorded recorded = start();
        // the metronome's sounds load as they do on a device
        SoundPool metronome = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        // The metronome plays only after this sound is reported loaded, as on a device; without
        // the notify, wasResourcePlayed would stay false.
        int beat = ReflectionHelpers.getStaticField(SoundPlayer.class, "startSoundId");
        shadowOf(metronome).notifyResourceLoaded(beat, true);

        seconds(3);
        // the metronome beats twice a second in real time, a rep a beat
        Steps.waitFor("the reps to count down", () -> screen().endsWith("1 rep Work"));
        Steps.waitFor("the rest after the last rep", () -> screen().endsWith("Rest"));
        // Two seconds cover the two-second Rest before the second work's reps.
        seconds(2);
        Steps.waitFor("the second work's reps and the finish", () -> screen().equals("0:00 Finish"));
        assertTrue(shadowOf(metronome).wasResourcePlayed(beat));
        run.toTheEnd(5);
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());

        recorded.assertNoException();
    }

    @Test
    public void theLastSecondsOfWorkAreCountedAloudByTheirOwnSetting() {
        AppPreferences.setVoice(true);
        AppPreferences.setVoiceTts(null, false);
        AppPreferences.setVoiceLastSecondsEach(false);
        AppPreferences.setVoiceLastSecondsWork(true);
        AppPreferences.setVoiceLastSecondsWorkTime("3");
        AppPreferences.setPrepare(null, 2);
        AppPreferences.setWork(null, 5);
        Recorded recorded = start();

        // Work starts at second 2 and lasts 5, so three seconds are left at second 4; by second 6
        // the "three" clip has been asked for.
        seconds(6);
        // the clip is loaded when it is first asked for, and played once loaded
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.voice_three, true);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.voice_three));
        recorded.assertNoException();
    }

    @Test
    public void aCountdownCancelledFromItsTickAndStartedAgainTicksOncePerSecond() {
        List<Long> ticks = new ArrayList<>();
        // 999 ms ticks: one tick from the cancelled start, one from the restart, then three over
        // three seconds, which makes five; a chain left running by the cancel would add more.
        TickTimer timer = new TickTimer(10_000L, 999L) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
                if (ticks.size() == 1) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
        idle();
        timer.start();
        seconds(3);
        // the tick of each start, then one a second: no second chain left behind by the cancel
        assertEquals(5, ticks.size());
    }
}
