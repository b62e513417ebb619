/*
 * Screen that hosts the purchases fragment under a toolbar, applies the app's screen-on,
 * lock-screen and orientation preferences on creation, and hands billing results back to
 * PurchaseManager. PurchaseManager is marked paused from onCreate until onDestroy. In debug builds
 * with frame monitoring enabled, a self-rescheduling task runs between onResume and onPause and
 * marks the counter view when frame performance is poor.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.PurchasesFragment;
import com.lordaria.tabatatimer.util.ActivityFrameMetricsMonitor;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;

public class PurchasesActivity extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.counter)
    TextView counter;

    /**
     * Created once and reused so that cancelCounter removes the same instance that was posted.
     */
    private Runnable counterTask;

    /**
     * Launches the screen from the given activity; any failure to start is logged to analytics
     * instead of propagating.
     */
    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, PurchasesActivity.class);
            activity.startActivity(intent);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("625", e, R.string.message_unknown_error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initializes AppUtils before super.onCreate when no context is set yet, so the helpers
        // used below have one.
        if (AppUtils.getContext() == null) AppUtils.init(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_fragment);

        if (AppPreferences.keepScreenOnAllScreens.equals(AppPreferences.getKeepScreenOn())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (AppPreferences.valueDisableKeyguardAllScreens.equals(AppPreferences.getDisableKeyguard())) {
            // From Oreo MR1 on, the activity method is used; older releases get the window flags
            // instead, which also dismiss the keyguard.
            if (AppUtils.isOreoMr1OrLater()) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                );
            }
        }

        App.applyRequestedOrientation(this);
        SoundPlayer2.setVolumeControlStream(this);

        // Binding must come before setSupportActionBar, because toolbar stays null until then.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        App.applyToolbarFont(toolbar);

        PurchaseManager.getInstance().setPaused(true);

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentHelper.replaceFragment(getSupportFragmentManager(), R.id.content, PurchasesFragment.newInstance(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that PurchaseManager claims are processed. A leftover async flag is reset
        // first, then inventory is queried; if the flag is still set after the reset, the case is
        // logged instead of querying.
        if (PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            if (PurchaseManager.getInstance().isAsyncInProgress()) PurchaseManager.getInstance().resetAsyncInProgress();
            if (!PurchaseManager.getInstance().isAsyncInProgress()) {
                PurchaseManager.getInstance().queryInventory(false, "4");
            } else {
                reportAsyncError("1");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ActivityFrameMetricsMonitor.isEnabled() && AppUtils.isDebug()) {
            scheduleCounter(5000);
        }
    }

    @Override
    protected void onPause() {
        cancelCounter();
        super.onPause();
    }

    private void scheduleCounter(long delay) {
        if (!ActivityFrameMetricsMonitor.isSampleFull()) {
            if (counterTask == null) counterTask = () -> updateCounter();
            AppUtils.postDelayed(counterTask, delay);
        }
    }

    private void updateCounter() {
        if (counter != null) {
            boolean isPerformancePoor = ActivityFrameMetricsMonitor.isPerformancePoor();
            if (isPerformancePoor) counter.setText("1");
            // Reschedules itself every 80 ms while performance is poor and every 30 s otherwise;
            // scheduleCounter ends the loop once the monitor's sample is full, and a null counter
            // ends it too.
            scheduleCounter(isPerformancePoor ? 80 : 30000);
        }
    }

    private void cancelCounter() {
        if (counterTask != null) AppUtils.removeCallbacks(counterTask);
    }

    @Override
    protected void onDestroy() {
        PurchaseManager.getInstance().setPaused(false);
        super.onDestroy();
    }

    private void reportAsyncError(@SuppressWarnings("SameParameterValue") String method) {
        String message = "not an error if happens rarely, async in progress in method " + method;
        Logger.d(message);
        Analytics.logException("682", new Exception(message));
    }
}
