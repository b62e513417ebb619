/*
 * Shows a screen with two buttons that open external pages: the subscriptions link, or the app's
 * own page, which falls back to a market link. Each button sets openingExternalLink before
 * leaving. When the user comes back, onStart sees the flag and asks PurchaseManager to refresh its
 * inventory. onStart also refreshes while prices were never stored. The flag survives recreation:
 * saveState copies it into a nested bundle, onSaveInstanceState writes that bundle, and onCreate
 * reads it back. Both buttons share one 500 ms tap filter through lastClickTime.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Needs an AppCompatActivity host, because setupToolbar casts requireActivity() to that type.
 */
public class CancelSubscriptionFragment extends Fragment {

    /**
     * Shared by both click handlers, so a tap on one button within 500 ms of a tap on the other is
     * dropped as well.
     */
    private long lastClickTime;

    /**
     * Holds the flag under key "1". It is filled by saveState and read in onCreate and
     * onSaveInstanceState.
     */
    private Bundle savedState;

    /**
     * True from a button tap until the next onStart that finds it set; onStart then clears it
     * whether or not the query ran.
     */
    private boolean openingExternalLink;

    /**
     * Set in onCreateView and released in onDestroyView; it is null if no view was ever created.
     */
    private Unbinder unbinder;

    /**
     * Sets no arguments, since the screen needs no input.
     */
    public static CancelSubscriptionFragment newInstance() {
        return new CancelSubscriptionFragment();
    }

    // Restores the external-link flag from the saved state.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The nested bundle is keyed by the class simple name, the same key onSaveInstanceState writes under.
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
        }

        // False on a fresh start, or when the nested bundle lacks key "1".
        openingExternalLink = savedState != null && savedState.getBoolean("1", false);

        // Required so that the up arrow enabled in setupToolbar reaches onOptionsItemSelected as
        // android.R.id.home.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_subscription, container, false);
        // Binding must happen before the views are used; the returned unbinder is kept so
        // onDestroyView can detach the click listeners.
        unbinder = ButterKnife.bind(this, view);

        setupToolbar();
        initViews();

        return view;
    }

    private void setupToolbar() {
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.get_premium_manage_subscriptions);

            // The resulting up arrow is handled in onOptionsItemSelected as a back press.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViews() {
    }

    // Refreshes the purchase inventory after an external page was opened or while prices are unset.
    @Override
    public void onStart() {
        super.onStart();

        // Also runs on a first visit while no prices are stored, not only after returning from an
        // external page.
        if (openingExternalLink
                || !AppPreferences.hasPricesBeenSet()) {
            // The query runs only when no async operation is in progress; the other branch just logs.
            if (!PurchaseManager.getInstance().isAsyncInProgress()) {
                // True when prices are unset, or when more than one day (86400000 ms) has passed
                // since the stored rate-error time. For example, with that time at 1,000,000 and
                // now at 87,400,001, 87,400,001 > 87,400,000 gives true.
                boolean queryPrices = !AppPreferences.hasPricesBeenSet()
                        || System.currentTimeMillis() > AppPreferences.getRateError() + 86400000L;
                PurchaseManager.getInstance().queryInventory(queryPrices, "5");

            } else {
                logAsyncInProgress("1");
            }

            // Cleared even when the query was skipped, so a busy PurchaseManager means no refresh
            // until the next external link.
            openingExternalLink = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, including returns from the external page.
        Analytics.logScreenView(getActivity(), "s_cancel_subscription");
    }

    @OnClick(R.id.openSubscriptions)
    void onOpenSubscriptionsClick() {
        try {
            long clickTime = System.currentTimeMillis();

            // Drops a tap less than 500 ms after the previous one but still moves lastClickTime.
            // With taps at 1000, 1400 and 1800, the second is dropped (1000 > 900), and so is the
            // third (1400 > 1300).
            if (lastClickTime > clickTime - 500) {
                lastClickTime = clickTime;
                logDoubleClick("1");
                return;
            }

            lastClickTime = clickTime;

            Analytics.logItemView("c_cancel_subscription_open_account_button");

            // Set before starting the activity so the check in onStart sees it on return. It stays
            // true if no app can handle the intent.
            openingExternalLink = true;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL comes from a string resource and is opened by whatever app handles
            // ACTION_VIEW for it.
            intent.setData(Uri.parse(ResourceUtils.getString(R.string.get_premium_subscriptions_link)));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Analytics.logException("635", e);
            ToastUtils.showToast(R.string.message_no_apps_error, true);

        } catch (Throwable e) {
            Analytics.logExceptionWithResId("858", e, R.string.message_unknown_error);
        }
    }

    @OnClick(R.id.openAppPage)
    void onOpenAppPageClick() {
        try {
            long clickTime = System.currentTimeMillis();

            if (lastClickTime > clickTime - 500) {
                lastClickTime = clickTime;
                logDoubleClick("2");
                return;
            }

            lastClickTime = clickTime;

            Analytics.logItemView("c_cancel_subscription_open_app_page_button");

            // Set before the launch attempt, so it stays true even if both the page link and the
            // market fallback fail.
            openingExternalLink = true;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The link resource is formatted with the app's package name.
            intent.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName())));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When nothing handles the first link, a second link built from the same package name
            // is tried.
            Logger.error(e);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_market_link, AppUtils.getPackageName())));
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Analytics.logException("634", e2);
                ToastUtils.showToast(R.string.message_no_apps_error, true);
            } catch (Throwable e2) {
                Analytics.logExceptionWithResId("860", e2, R.string.message_unknown_error);
            }

        } catch (Throwable e) {
            Analytics.logExceptionWithResId("859", e, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true even when no activity is attached, so the home event is consumed either
        // way.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            } else {
                logNullActivity(true, "1");
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Writes the external-link flag into the outgoing state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // saveState rebuilds the bundle only when getView() is non-null. Otherwise the copy captured
            // earlier in onDestroyView is written, which may be null.
            saveState();
            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable e) {
            // Failures are only logged, and the outgoing state then lacks the nested bundle.
            Analytics.logException("671", e);
        }
    }

    /**
     * Copies the current flag only while a view exists; otherwise the earlier copy is kept.
     */
    private void saveState() {
        if (getView() != null) {
            try {
                // Builds a fresh bundle each time, so the copy always holds the flag value of the
                // latest call.
                savedState = new Bundle(1);
                savedState.putBoolean("1", openingExternalLink);
            } catch (Throwable e) {
                Analytics.logException("670", e);
            }
        }
    }

    // Captures the state before releasing the view bindings.
    @Override
    public void onDestroyView() {
        // Done before unbinding so a later onSaveInstanceState still has the flag when getView() is null.
        saveState();

        super.onDestroyView();

        try {
            // If onCreateView never ran, unbinder is null and the resulting exception is caught
            // here too.
            unbinder.unbind();
        } catch (Throwable e) {
            Analytics.logException("631", e);
        }
    }

    /**
     * Reports a non-fatal exception that carries the caller tag, so skipped inventory queries show
     * up in analytics.
     */
    private void logAsyncInProgress(String method) {
        String msg = "not an error if happens rarely, async in progress in method " + method;
        Logger.debug(msg);
        Analytics.logException("667", new Exception(msg));
    }

    /**
     * Logs a missing host activity and shows the generic error toast only when showError is true.
     */
    private void logNullActivity(boolean showError, String method) {
        String msg = "activity == null in method " + method;
        Logger.debug(msg);
        Analytics.logException("1234", new Exception(msg));
        if (showError) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Reports a tap dropped by the 500 ms filter, tagged with the calling handler.
     */
    private void logDoubleClick(String method) {
        String msg = "not an error if happens rarely, fast double click in method " + method;
        Logger.debug(msg);
        Analytics.logException("1494", new Exception(msg));
    }

}
