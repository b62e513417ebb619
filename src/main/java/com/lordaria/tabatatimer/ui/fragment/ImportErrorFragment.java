/*
 * Shows an import error screen whose text contains a numeric error id. The id is passed in through
 * the arguments bundle, and the text is filled in when the view is created. A close button
 * finishes the host activity, and taps closer together than 500 ms are dropped. Views are bound in
 * onCreateView and released in onDestroyView.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ImportErrorFragment extends Fragment {

    /**
     * Filled by the generated binding; null outside the view's lifetime.
     */
    @BindView(R.id.error)
    TextView error;

    /**
     * Starts at 0, so the first tap always passes the 500 ms check.
     */
    private long lastClickTime;

    private Unbinder unbinder;

    /**
     * Stores the id under "arg_error_id", the key getErrorId reads.
     */
    public static ImportErrorFragment newInstance(int importError) {
        ImportErrorFragment fragment = new ImportErrorFragment();
        Bundle args = new Bundle(1);
        args.putInt("arg_error_id", importError);
        fragment.setArguments(args);
        return fragment;
    }

    private int getErrorId() {
        // Gives -1 when getArguments() is null or the key is absent, and that -1 is then shown in the error
        // text.
        return getArguments() != null ? getArguments().getInt("arg_error_id", -1) : -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_error, container, false);
        // Binding must precede showError, which writes into the bound error view.
        unbinder = ButterKnife.bind(this, view);

        setupToolbar();
        showError();

        return view;
    }

    private void setupToolbar() {
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.import_error);

            // No up arrow here; the close button is the way out.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void showError() {
        // The string resource is formatted with the id, for example 3 when newInstance(3) was
        // used.
        error.setText(ResourceUtils.getString(R.string.import_error_text, getErrorId()));
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_import_error");
    }

    @OnClick(R.id.close)
    void onCloseClick() {
        // Without a host activity, the tap is only logged and a toast is shown.
        if (getActivity() != null) {
            long clickTime = System.currentTimeMillis();

            // A tap less than 500 ms after the previous one is dropped, and lastClickTime still
            // moves forward to it.
            if (lastClickTime > clickTime - 500) {
                lastClickTime = clickTime;
                logDoubleClick("1");
                return;
            }

            lastClickTime = clickTime;

            // Ends the whole host activity, not just this fragment.
            getActivity().finish();

        } else {
            logNullActivity(true, "1");
        }
    }

    // Releases the view bindings.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // A missing unbinder or a second unbind is caught and logged.
            unbinder.unbind();
        } catch (Throwable e) {
            Analytics.logException("1237", e);
        }
    }

    /**
     * Reports a missing host activity and optionally shows the generic error toast.
     */
    private void logNullActivity(boolean showError, String method) {
        String msg = "activity == null in method " + method;
        Logger.debug(msg);
        Analytics.logException("1232", new Exception(msg));
        if (showError) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Reports a tap that the 500 ms filter dropped.
     */
    private void logDoubleClick(String method) {
        String msg = "not an error if happens rarely, fast double click in method " + method;
        Logger.debug(msg);
        Analytics.logException("1493", new Exception(msg));
    }

}
