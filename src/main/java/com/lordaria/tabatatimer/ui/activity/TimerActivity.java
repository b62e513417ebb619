/*
 * Full-screen host for TimerFragment. onCreate initialises AppUtils if needed, applies the
 * keep-screen-on and lock-screen preferences, records a notification click, sets the orientation,
 * adds the fragment on first creation and routes volume keys through SoundPlayer2. Back presses go
 * to the fragment first when it implements BackPressHandler. The start, stop and destroy callbacks
 * log any exception from the superclass instead of letting it propagate.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TimerFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;

public class TimerActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, TimerActivity.class));
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("15", t, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize the app utils if they are not initialized yet
        if (AppUtils.getContext() == null) {
            // Runs before super.onCreate and every other step, so later code in this method finds
            // AppUtils initialised.
            AppUtils.init(this, false);
        }

        super.onCreate(savedInstanceState);

        // prevent screen from going into sleep unless it is disabled in the AppPreferences
        if (!AppPreferences.getDimScreen() &&
                !AppPreferences.keepScreenOnDisabled.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // enable visibility over lock screen (in case it is not disabled in the AppPreferences)
        if (!AppPreferences.valueDisableKeyguardOff.equals(AppPreferences.getDisableKeyguard())) {
            // FLAG_DISMISS_KEYGUARD and FLAG_SHOW_WHEN_LOCKED are deprecated in API level 27
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        // report notification click
        handleNotificationIntent();

        App.applyRequestedOrientation(this);

        // After recreation the fragment manager restores the existing TimerFragment, so replacing
        // it again would discard that instance.
        if (savedInstanceState == null) {
            FragmentHelper.replaceFragment(getSupportFragmentManager(), android.R.id.content, TimerFragment.newInstance(), null);
        }

        SoundPlayer2.setVolumeControlStream(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // report notification click
        handleNotificationIntent();
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();
        // The action is cleared after logging, so a later call that sees the same intent object
        // does not log the click twice.
        if (intent != null && "com.lordaria.tabatatimer.ui.service.action.5".equals(intent.getAction())) {
            Analytics.logItemView("c_notification");
            intent.setAction(null);
        }
    }

    @Override
    public void onBackPressed() {
        // If the current fragment consumes the press, it is not passed on; while finishing, the
        // default handling runs directly.
        if (!isFinishing()) {
            Fragment fragment = FragmentHelper.findFragmentById(getSupportFragmentManager(), android.R.id.content);
            if (FragmentHelper.isFragmentAdded(fragment) &&
                    BackPressHandler.class.isAssignableFrom(fragment.getClass())) {
                if (((BackPressHandler) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Throwable t) {
            Analytics.logException("655", t);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable t) {
            Analytics.logException("633", t);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable t) {
            Analytics.logException("107", t);
        }
    }
}
