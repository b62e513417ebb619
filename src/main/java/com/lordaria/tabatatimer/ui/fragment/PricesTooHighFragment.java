/*
 * Shows a screen inflated from a layout, with a titled action bar whose up button goes back.
 * ButterKnife binds the view in onCreateView, the binding is released in onDestroyView, and each
 * resume logs a screen view.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class PricesTooHighFragment extends Fragment {

    /**
     * Holds the binding made in onCreateView; it stays null until then.
     */
    private Unbinder unbinder;

    public static PricesTooHighFragment newInstance() {
        return new PricesTooHighFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the up button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prices_too_high, container, false);
        unbinder = ButterKnife.bind(this, view);

        setupToolbar();
        setupContent();

        return view;
    }

    private void setupContent() {

    }

    private void setupToolbar() {
        // requireActivity throws if the fragment is not attached, unlike the getActivity null
        // check in onOptionsItemSelected.
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.get_premium_prices_too_high_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_prices_too_high");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "1");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // If unbind fails, for instance when onCreateView never ran and unbinder is still
            // null, the error is logged instead of thrown.
            unbinder.unbind();
        } catch (Throwable e) {
            Analytics.logException("1550", e);
        }
    }

    /**
     * methodName is a short call-site code placed in the logged exception message; the toast
     * appears only when displayErrorMessage is true.
     */
    private void reportNullActivity(boolean displayErrorMessage, String methodName) {
        String msg = "activity == null in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1551", new Exception(msg));
        if (displayErrorMessage) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

}
