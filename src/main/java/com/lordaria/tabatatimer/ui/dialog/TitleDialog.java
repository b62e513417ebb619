/*
 * Lets the user edit a title in an EditText and passes the trimmed text to the parent
 * CustomizeIntervalsFragment or EditSequenceFragment through setTitle. The starting text comes
 * from the saved instance state when present and from the title argument otherwise. A text watcher
 * keeps a length counter in step while the user types. OK and the keyboard Done action both go
 * through saveTitle, which skips empty and unchanged titles; Done also dismisses the dialog
 * itself. On Samsung devices, onStart and onStop apply and restore the activity's orientation
 * around the dialog's visible life.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditSequenceFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Edits a title and hands the trimmed result to the fragment returned by getParentFragment(). A
 * counter appears when the text nears the length limit.
 */
public class TitleDialog extends androidx.fragment.app.DialogFragment {

    private static final String ARG_TITLE = "1";
    private static final String ARG_CONTENT = "2";

    /**
     * Read once, from a resource integer, when the class is loaded.
     */
    private static final int MAX_TITLE_LENGTH =
            ResourceUtils.getInteger(R.integer.max_tabata_title_length);

    private EditText titleField;
    private TextView symbolsCountView;
    /**
     * Records whether the counter is showing, so that after the first call text below the
     * threshold only hides the view if the counter was shown.
     */
    private boolean symbolsCountVisible;

    public static TitleDialog newInstance(String editingTitle) {
        TitleDialog dialog = new TitleDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_TITLE, editingTitle);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String content;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.title_dialog, null);
        titleField = view.findViewById(R.id.titleField);
        symbolsCountView = view.findViewById(R.id.symbolsCount);

        // Saved content takes priority over the argument, so edits survive recreation; if the
        // saved value is null, the title argument is used.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_CONTENT)) {
            content = savedInstanceState.getString(ARG_CONTENT, getTitleArgument());
        } else {
            content = getTitleArgument();
        }
        titleField.setText(content);
        // force is true so that a short starting text hides the counter even though
        // symbolsCountVisible is still false.
        updateSymbolsCount(true);

        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both branches refresh the counter; a null sequence is also logged as unexpected.
                if (s == null) {
                    logUnexpectedCall("1");
                    updateSymbolsCount(false);
                } else {
                    updateSymbolsCount(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        titleField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId,
                event));

        androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                        .setTitle(R.string.action_title)
                        .setView(view)
                        .setPositiveButton(R.string.ok_button, (dlg, which) -> onOkClicked(dlg, which))
                        .setNegativeButton(R.string.dialog_cancel, (dlg, which) -> onCancelClicked(dlg, which))
                        .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done saves and then dismisses here, because an editor action does not close the
        // AlertDialog the way its buttons do. Returning true consumes the event; other actions
        // return false and get the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTitle();
            try {
                dismiss();
            } catch (Throwable tr) {
                Analytics.logException("1162", tr);
            }
            return true;
        }

        return false;
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // The AlertDialog closes itself after this button handler returns, so no dismiss call is
        // needed.
        saveTitle();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            AppUtils.hideKeyboard(titleField);
        } catch (Throwable tr) {
            Analytics.logException("1422", tr);
        }
    }

    private void updateSymbolsCount(boolean force) {
        if (titleField == null || symbolsCountView == null) {
            return;
        }
        // The counter shows from 20 characters below the limit, with the current length and the
        // limit as format arguments. Example: with a limit of 40, it appears at 20 characters and
        // hides again at 19.
        int show = MAX_TITLE_LENGTH - 20;
        if (titleField.length() >= show) {
            symbolsCountView.setText(ResourceUtils.getString(R.string.description_dialog_symbols_count,
                    new Object[]{titleField.length(), MAX_TITLE_LENGTH}));
            symbolsCountView.setVisibility(View.VISIBLE);
            symbolsCountVisible = true;
        } else if (symbolsCountVisible || force) {
            if (titleField.length() < show) {
                symbolsCountView.setVisibility(View.GONE);
                symbolsCountVisible = false;
            }
        }
    }

    private void saveTitle() {
        try {
            // An empty field gives a toast and hides the keyboard, and nothing is passed on; the
            // dialog still closes after OK or Done.
            if (AppUtils.isEmpty(titleField)) {
                ToastUtils.show(R.string.error_empty_title, true);
                AppUtils.hideKeyboard(titleField);
                return;
            }

            String oldTitle = getTitleArgument();
            // The text is trimmed before comparison, so "  Legs " counts as the same title as an
            // original "Legs".
            String title = titleField.getText().toString().trim();
            // Nothing is sent when the trimmed text equals the original title or when both are
            // empty.
            if ((AppUtils.isEmpty(title) && AppUtils.isEmpty(oldTitle)) ||
                    title.equals(oldTitle)) {
                AppUtils.hideKeyboard(titleField);
                return;
            }

            // Only the two parent types below accept the title; any other parent is logged and
            // reported, and a generic error toast is shown.
            Fragment fragment = getParentFragment();
            if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).setTitle(title);
            } else if (fragment instanceof EditSequenceFragment) {
                ((EditSequenceFragment) fragment).setTitle(title);
            } else {
                String error = "case for " + (fragment != null ? fragment.getClass() : "null") +
                        " is not defined";
                Logger.d(error);
                Analytics.logException("574", new Exception(error));
                ToastUtils.show(R.string.message_unknown_error);
            }

            AppUtils.hideKeyboard(titleField);
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("37", tr, R.string.message_unknown_error);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Samsung devices only. onStop() undoes this before calling super.onStop().
        if (App.isSamsungDevice()) {
            App.applyOrientationForDevice(requireActivity());
        }
        // The keyboard is shown 16 ms later through a posted call instead of here, and
        // showKeyboard rechecks titleField before using it.
        AppUtils.postDelayed(this::showKeyboard, 16L);
    }

    private void showKeyboard() {
        if (titleField != null) {
            AppUtils.showKeyboard(titleField);
        }
    }

    @Override
    public void onStop() {
        if (App.isSamsungDevice()) {
            App.reapplyRequestedOrientation(requireActivity());
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Text is saved only while the dialog exists. Otherwise recreation falls back to
            // the title argument.
            if (getDialog() != null) {
                outState.putString(ARG_CONTENT, titleField.getText().toString());
            }
        } catch (Throwable tr) {
            Analytics.logException("689", tr);
        }
    }

    private String getTitleArgument() {
        // "" when there are no arguments or the title key is missing.
        return getArguments() != null ? getArguments().getString(ARG_TITLE, "") : "";
    }

    private void logUnexpectedCall(String method) {
        // method is the label the caller passes; onTextChanged passes "1".
        String error = "should never happen in method " + method;
        Logger.d(error);
        Analytics.logException("1074", new Exception(error));
    }
}
