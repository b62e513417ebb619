/*
 * Shows one number field for a reps interval's metronome tempo and hands the value back to the
 * parent fragment that opened it. The arguments hold the title resource, a list position (-1 for a
 * setup row) and the starting bpm. OK parses the value, clamps it to the resource range and drops
 * it if unchanged, then routes it by the parent's type. An optional help button opens HelpDialog
 * as a child, which can later hide that button.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Sets the metronome tempo of a reps interval: the beats per minute, 0 for none. The result goes
 * to the host fragment, by title for the simple setup rows and by position for a list interval.
 */
public class RepsMetronomeBpmDialog extends DialogFragment {

    /**
     * The range bounds come from integer resources, read once when the class loads; the input
     * filter uses them and OK clamps to them.
     */
    private static final int minValue = ResourceUtils.getInteger(R.integer.interval_reps_bpm_min_value);
    private static final int maxValue = ResourceUtils.getInteger(R.integer.interval_reps_bpm_max_value);

    private EditText bpmField;

    /**
     * For a setup row named by its title; position -1 sends the result to the title-based setters.
     */
    public static RepsMetronomeBpmDialog newInstance(int titleResId, int bpm) {
        return newInstanceWithPosition(titleResId, -1, bpm);
    }

    public static RepsMetronomeBpmDialog newInstanceWithPosition(int titleResId, int position, int bpm) {
        RepsMetronomeBpmDialog dialog = new RepsMetronomeBpmDialog();

        // Keys "1" to "3" hold title, position and bpm; the getters below read the same keys.
        Bundle args = new Bundle(3);
        args.putInt("1", titleResId);
        args.putInt("2", position);
        args.putInt("3", bpm);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * A negative position means the dialog edits the row named by the title, not a list interval.
     */
    public int getPosition() {
        // Falls back to -1 when the argument or the bundle is missing, which counts as a
        // title-named row.
        return getArguments() != null ? getArguments().getInt("2", -1) : -1;
    }

    private int getTitleResId() {
        return getArguments() != null ? getArguments().getInt("1") : 0;
    }

    private int getBpm() {
        return getArguments() != null ? getArguments().getInt("3") : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 20 dp in pixels: at density 3 the padding is 60 px, with 30 px at the top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);

        bpmField = new EditText(requireContext());
        // With an id the field keeps what was typed when the dialog is recreated.
        bpmField.setId(R.id.field);
        bpmField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bpmField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The filter takes the same bounds as the clamp on OK.
        bpmField.setFilters(new InputFilter[]{new NumberRangeInputFilter(minValue, maxValue)});
        bpmField.setHint(ResourceUtils.getString(R.string.row_bpm_short, 0));
        // Only on first creation; after recreation the field keeps its restored text. A bpm of 0
        // leaves the field empty so the hint shows.
        if (savedInstanceState == null) {
            bpmField.setText(getBpm() > 0 ? String.valueOf(getBpm()) : "");
            // The cursor goes to the end of the prefilled value.
            bpmField.setSelection(bpmField.length());
        }

        FrameLayout container = new FrameLayout(requireContext());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(bpmField);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(R.string.set_tempo)
                .setView(container)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> onOkClicked(dialog, which))
                .setNegativeButton(R.string.dialog_cancel, null);
        // The help button is added only while its preference is on, so after a hide it no longer
        // comes back on recreation.
        if (AppPreferences.isHelpSetTempo()) {
            builder.setNeutralButton(R.string.dialog_help, null);
        }
        AlertDialog dialog = builder.create();
        // The help button opens the help over this dialog instead of closing it.
        dialog.setOnShowListener(d -> onDialogShown(dialog));
        return dialog;
    }

    private void onDialogShown(AlertDialog dialog) {
        // getButton returns null when the help button was not added. Setting the click listener
        // after show replaces the one that would close the dialog.
        Button help = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (help != null) {
            help.setOnClickListener(v -> HelpDialog.newInstance().show(getChildFragmentManager(), null));
        }
        // The keyboard is shown once the dialog is visible and the field is attached to its
        // window.
        AppUtils.showKeyboard(bpmField);
    }

    /**
     * Called by HelpDialog when the user asks not to see the help again.
     */
    public void hideNeutralButton() {
        // getDialog is null when the dialog is not showing, so the call does nothing then.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button help = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (help != null) {
                help.setVisibility(View.GONE);
            }
        }
    }

    private void onOkClicked(DialogInterface dialogInterface, int which) {
        try {
            // An empty field means 0. The value is then clamped, so 0 becomes minValue when
            // minValue is above 0, and anything over maxValue becomes maxValue.
            int bpm = AppUtils.isEmpty(bpmField) ? 0 : Integer.parseInt(bpmField.getText().toString());
            bpm = Math.max(minValue, Math.min(maxValue, bpm));
            AppUtils.hideKeyboard(bpmField);
            // An unchanged value reaches no parent, so no update runs.
            if (bpm == getBpm()) {
                return;
            }

            Fragment fragment = getParentFragment();
            // Routed by the parent's type: the custom list sets by position, and the setup screen
            // by position or title.
            if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).setIntervalBpm(getPosition(), bpm);
            } else if (fragment instanceof SetupFragment) {
                // SetupFragment edits either a list interval (position 0 or more) or a row named
                // by its title.
                if (getPosition() >= 0) {
                    ((SetupFragment) fragment).setIntervalBpm(getPosition(), bpm);
                } else {
                    ((SetupFragment) fragment).setBpm(getTitleResId(), bpm);
                }
            } else if (fragment instanceof EditTabataFragment) {
                ((EditTabataFragment) fragment).setBpm(getTitleResId(), bpm);
            } else {
                // An unknown parent is logged and reported, and the user sees an error message.
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1901", new Exception(message));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            // Any failure goes to Analytics with the unknown-error message resource instead of
            // escaping the click handler.
            Analytics.logExceptionWithResId("1902", t, R.string.message_unknown_error);
        }
    }
}
