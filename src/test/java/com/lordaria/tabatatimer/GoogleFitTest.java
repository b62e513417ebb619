package com.lordaria.tabatatimer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.ListView;

import com.google.android.gms.fitness.FitnessRecords;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.lordaria.tabatatimer.ui.activity.SetupActivity;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.fragment.GoogleFitSettingsFragment;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lordaria.tabatatimer.PurchasesTest.clickPreference;
import static com.lordaria.tabatatimer.PurchasesTest.idle;
import static com.lordaria.tabatatimer.PurchasesTest.openSettings;
import static com.lordaria.tabatatimer.PurchasesTest.string;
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

    @Before
    public void butterKnifeClicksEnabled() throws Exception {
        new PurchasesTest().butterKnifeClicksEnabled();
    }

    @Before
    @After
    public void forgetFit() {
        FitnessRecords.clear();
    }

    private static boolean fitSwitch(PreferenceFragment settings) {
        return ((TwoStatePreference) settings.findPreference(string(R.string.key_google_fit))).isChecked();
    }

    @Test
    public void enabledFitRecordsAFinishedWorkout() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Recorded recorded = Recorded.mark();

        PreferenceFragment settings = openSettings();
        clickPreference(settings, R.string.key_google_fit);
        assertTrue(AppPreferences.isGoogleFit());
        assertTrue(fitSwitch(settings));

        // "Set up Google Fit": the activity the sessions are recorded as
        clickPreference(settings, R.string.key_setup_google_fit);
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment fitSettings = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(fitSettings instanceof GoogleFitSettingsFragment);
        clickPreference(fitSettings, R.string.key_google_fit_activity);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] values = app.getResources().getStringArray(R.array.entry_values_google_fit_activity);
        int yoga = java.util.Arrays.asList(values).indexOf("yoga");
        choices.performItemClick(choices.getChildAt(yoga), yoga, yoga);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(app.getResources().getStringArray(R.array.entries_google_fit_activity)[yoga],
                fitSettings.findPreference(string(R.string.key_google_fit_activity)).getSummary().toString());

        // a short workout from the setup screen: 3 s prepare, 2 cycles of 4 s work and 2 s rest
        AppPreferences.setPrepare(null, 3);
        AppPreferences.setWork(null, 4);
        AppPreferences.setRest(null, 2);
        AppPreferences.setCycles(null, 2);
        AppPreferences.setTabatasCount(null, 1);
        AppPreferences.setCoolDown(null, 0);
        ActivityController<SetupActivity> setupScreen = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = setupScreen.get();
        idle();
        long before = System.currentTimeMillis();
        setup.findViewById(R.id.start).performClick();
        idle();
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityController<TimerActivity> timer =
                Robolectric.buildActivity(TimerActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
        idle();
        for (int s = 0; s < 60 && !shadowOf(service.get()).isStoppedBySelf(); s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // the user leaves: Android ends the stopped service and the screens
        service.destroy();
        timer.pause().stop().destroy();
        setupScreen.pause().stop().destroy();

        List<Session> sessions = FitnessRecords.getSessions();
        assertEquals(1, sessions.size());
        Session session = sessions.get(0);
        assertEquals("yoga", session.getActivity());
        assertEquals(string(R.string.default_google_fit_name), session.getName());
        assertTrue(session.getStartTime(TimeUnit.MILLISECONDS) >= before - 1);
        assertFalse("stopped at the end", session.isOngoing());
        assertTrue(session.getEndTime(TimeUnit.MILLISECONDS) >= session.getStartTime(TimeUnit.MILLISECONDS));
        assertFalse("the recording subscription ends with the session",
                FitnessRecords.getSubscriptions().contains(DataType.TYPE_ACTIVITY_SEGMENT));
        recorded.assertNoException();
    }

    @Test
    public void fitSwitchNeedsTheNetworkAndTurnsOffAgain() {
        idle();
        Recorded recorded = Recorded.mark();
        PreferenceFragment settings = openSettings();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickPreference(settings, R.string.key_google_fit);
        assertEquals(string(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isGoogleFit());
        assertFalse(fitSwitch(settings));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        clickPreference(settings, R.string.key_google_fit);
        assertTrue(AppPreferences.isGoogleFit());

        clickPreference(settings, R.string.key_google_fit);
        assertFalse(AppPreferences.isGoogleFit());
        assertFalse(fitSwitch(settings));
        assertTrue(settings.findPreference(string(R.string.key_google_fit)).isEnabled());
        // the channel a Fit error would be posted on, made at the app's start
        NotificationChannel errors = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("channel_google_fit_error");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, errors.getImportance());
        recorded.assertNoException();
    }
}
