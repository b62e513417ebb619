/*
 * Runs the Google Fit settings and a short workout under Robolectric, then checks what the app
 * stored and what FitnessRecords kept. Each test idles the main looper, takes a Recorded mark and
 * works the preference screen through the Steps helpers. After each tap it reads both
 * AppPreferences and the switch widget, because the stored flag and the shown state are separate.
 * The first test chains the switch, the activity choice, a timed run and the session it leaves.
 * The second toggles the device's active network under the switch.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import com.google.android.gms.fitness.FitnessRecords;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.lordaria.tabatatimer.ui.fragment.GoogleFitSettingsFragment;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lordaria.tabatatimer.Steps.app;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.pref;
import static com.lordaria.tabatatimer.Steps.screen;
import static com.lordaria.tabatatimer.Steps.startSettings;
import static com.lordaria.tabatatimer.Steps.string;
import static com.lordaria.tabatatimer.Steps.summary;
import static com.lordaria.tabatatimer.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Fit through the sign-in and Fit stand-in: the settings switch signs in, and a workout run while Fit is
 * on leaves its session in the stand-in's memory.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {

    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Reads the widget's checked state rather than the stored flag, so a test can catch the two
     * drifting apart.
     */
    private static boolean fitSwitch(Activity settings) {
        return ((TwoStatePreference) pref(settings, R.string.key_google_fit)).isChecked();
    }

    @Test
    public void enabledFitRecordsAFinishedWorkout() {
        idle();
        // Taken before any screen starts, so the closing assertNoException covers the whole flow.
        Recorded recorded = Recorded.mark();

        Activity settings = startSettings();
        tap(settings, R.string.key_google_fit);
        assertTrue(AppPreferences.isGoogleFit());
        assertTrue(fitSwitch(settings));

        // "Set up Google Fit": the activity the sessions are recorded as
        tap(settings, R.string.key_setup_google_fit);
        // Fragment transactions commit asynchronously; without this, screen() would still return
        // the previous fragment.
        settings.getFragmentManager().executePendingTransactions();
        assertTrue(screen(settings) instanceof GoogleFitSettingsFragment);
        tap(settings, R.string.key_google_fit_activity);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries and entry values are parallel arrays, so the index of "yoga" serves as the list
        // position and also picks the label the summary should show.
        int yoga = Arrays.asList(app().getResources().getStringArray(R.array.entry_values_google_fit_activity)).indexOf("yoga");
        // Position and id are both the same index, as a tap on that row of the dialog's list would
        // pass them.
        choices.performItemClick(choices.getChildAt(yoga), yoga, yoga);
        // Gives the dialog's click handling time to store the choice and refresh the summary
        // before it is read.
        idle(100);
        assertEquals(app().getResources().getStringArray(R.array.entries_google_fit_activity)[yoga],
                summary(settings, R.string.key_google_fit_activity));

        // a short workout from the setup screen: 3 s prepare, 2 cycles of 4 s work and 2 s rest
        AppPreferences.setPrepare(null, 3);
        AppPreferences.setWork(null, 4);
        AppPreferences.setRest(null, 2);
        AppPreferences.setCycles(null, 2);
        AppPreferences.setTabatasCount(null, 1);
        AppPreferences.setCoolDown(null, 0);
        // With one tabata and no cool-down, the timer runs about 3 + 2×4 + 2×2 = 15 s in all.
        Steps.Run run = new Steps.Run();
        // Read just before the start, so the session's start time cannot be earlier; the check
        // allows one millisecond of slack.
        long before = System.currentTimeMillis();
        run.start().toTheEnd(60);
        run.leave();

        List<Session> sessions = FitnessRecords.getSessions();
        assertEquals(1, sessions.size());
        Session session = sessions.get(0);
        assertEquals("yoga", session.getActivity());
        assertEquals(string(R.string.default_google_fit_name), session.getName());
        // The session identifier begins with the app's package name followed by a colon.
        assertTrue(session.getIdentifier().startsWith(app().getPackageName() + ":"));
        assertTrue(session.getStartTime(TimeUnit.MILLISECONDS) >= before - 1);
        assertFalse("stopped at the end", session.isOngoing());
        assertTrue(session.getEndTime(TimeUnit.MILLISECONDS) >= session.getStartTime(TimeUnit.MILLISECONDS));
        // The activity-segment subscription must be gone once the session has stopped.
        assertFalse("the recording subscription ends with the session",
                FitnessRecords.getSubscriptions().contains(DataType.TYPE_ACTIVITY_SEGMENT));
        recorded.assertNoException();
    }

    @Test
    public void fitSwitchNeedsTheNetworkAndTurnsOffAgain() {
        idle();
        Recorded recorded = Recorded.mark();
        Activity settings = startSettings();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Kept so the connection can be restored after going offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network means no connection, so the tap is refused with a toast and both
        // the flag and the switch stay off.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(settings, R.string.key_google_fit);
        assertEquals(string(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isGoogleFit());
        assertFalse(fitSwitch(settings));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(settings, R.string.key_google_fit);
        assertTrue(AppPreferences.isGoogleFit());

        // A second tap turns Fit off again, and the preference stays enabled for further taps.
        tap(settings, R.string.key_google_fit);
        assertFalse(AppPreferences.isGoogleFit());
        assertFalse(fitSwitch(settings));
        assertTrue(pref(settings, R.string.key_google_fit).isEnabled());
        recorded.assertNoException();
    }
}
