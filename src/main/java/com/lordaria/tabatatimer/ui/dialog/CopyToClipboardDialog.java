/*
 * Offers three ways to copy a workout to the clipboard as plain text: a one-line header, the
 * header with totals, or a full listing with one row per interval. onCreateDialog reads the
 * arguments and preferences into fields and works out the value width and whether set and cycle
 * headers apply. The text builders read only those fields, so they rely on onCreateDialog having
 * run first. onCopyOptionSelected checks the inputs, picks a builder by item position and hands
 * its text to copyToClipboard, and each builder catches any throwable, reports it and returns an
 * empty string.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.adapter.ShowListOfIntervalsAdapter;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CopyToClipboardDialog extends androidx.fragment.app.DialogFragment {
    private Tabata tabata;
    private boolean showMinutes;
    private ArrayList<Interval> intervals;
    private boolean showCycles;
    private boolean showSets;
    /**
     * These start from the global preferences and are replaced by the workout's own values in
     * onCreateDialog when tabata.hasSettings() is true.
     */
    private boolean dontShowIntervalName = AppPreferences.isDontShowIntervalName();
    private boolean dontShowIntervalNumber = AppPreferences.isDontShowIntervalNumber();
    private boolean elapsedTotalTime = AppPreferences.isElapsedTotalTime();
    /**
     * Holds calculateIntervalsTime(intervals, 1, false, false) and is passed as the width to every
     * summary and row formatter; it stays 0 when the list is empty.
     */
    private int maxValueWidth;
    /**
     * One scratch buffer, reused by the adapter formatters for every row of buildFullText.
     */
    private final StringBuilder textBuffer = new StringBuilder(8);
    private HashMap<Integer, String> setNames;

    /**
     * Keys "1" to "4" are read back by the getters below: a missing tabata reads as null, missing
     * intervals as an empty list and missing set names as an empty map.
     */
    public static CopyToClipboardDialog newInstance(Tabata tabata, boolean showMinutes, ArrayList<Interval> intervals, HashMap<Integer, String> setNames) {
        CopyToClipboardDialog dialog = new CopyToClipboardDialog();
        Bundle args = new Bundle(4);
        args.putParcelable("1", tabata); // required
        args.putBoolean("2", showMinutes);
        args.putParcelableArrayList("3", intervals); // required
        args.putSerializable("4", setNames);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        tabata = getTabataArg();
        if (tabata != null) {
            if (tabata.hasSettings()) {
                dontShowIntervalName = AppPreferences.isDontShowIntervalNameFor(tabata);
                dontShowIntervalNumber = AppPreferences.isDontShowIntervalNumberFor(tabata);
                elapsedTotalTime = AppPreferences.isElapsedTotalTime(tabata);
            }
        } else {
            // The dialog is still shown without a workout; onCopyOptionSelected then refuses every
            // choice.
            logShouldNeverHappen("1", true);
        }

        showMinutes = getShowMinutesArg();
        intervals = getIntervalsArg();
        setNames = getSetNamesArg();

        if (intervals.isEmpty() == false) {
            maxValueWidth = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
            Interval firstInterval = intervals.get(0);
            if (firstInterval != null) {
                // Only the first interval decides. For example, hasCycles with cyclesCount 3 turns
                // cycle headers on, while a cyclesCount of 1 leaves them off.
                showCycles = firstInterval.hasCycles() && firstInterval.cyclesCount > 1;
                showSets = firstInterval.hasSets() && firstInterval.tabatasCount > 1;
            } else {
                logNullInterval("1");
                showCycles = false;
                showSets = false;
            }
        } else {
            logShouldNeverHappen("2", true);
            showCycles = false;
            showSets = false;
        }

        // The item position in R.array.entries_copy_to_clipboard becomes the which value that
        // onCopyOptionSelected maps to cases 0 to 2.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_copy_to_clipboard_title)
                .setItems(R.array.entries_copy_to_clipboard, (dialog1, which) -> onCopyOptionSelected(dialog1, which))
                .create();

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Nothing is copied unless the workout, its title and a non-empty interval list are all
     * present. Each missing input is reported under its own method code with an error toast.
     */
    private void onCopyOptionSelected(DialogInterface dialog, int which) {
        if (tabata == null) {
            logShouldNeverHappen("3", true);
            return;
        }

        if (AppUtils.isEmpty(tabata.title)) {
            logShouldNeverHappen("4", true);
            return;
        }

        if (intervals == null || intervals.isEmpty()) {
            logShouldNeverHappen("5", true);
            return;
        }

        switch (which) {
            case 0:
                copyToClipboard(tabata.title, getHeaderText());
                break;

            case 1:
                copyToClipboard(tabata.title, buildIntervalsListText());
                break;

            case 2:
                copyToClipboard(tabata.title, buildFullText());
                break;

            default:
                logUnknownState(which, "1");
                break;
        }
    }

    /**
     * The interval count passed is intervals.size() - 1, so nine intervals give 8. The result is
     * the title, a colon and the summary, or empty on failure.
     */
    private String getHeaderText() {
        try {
            int totalReps = TabataIntervals.calculateIntervalsReps(intervals, 1, false, false);
            String summary = TabataIntervals.appendSummary(null, maxValueWidth, null, totalReps, intervals.size() - 1, 1, null, false, "16").toString();
            return tabata.title + ": " + summary;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1712", t, R.string.message_unknown_error);
        }

        return "";
    }

    private String buildIntervalsListText() {
        try {
            StringBuilder sb = new StringBuilder(200);
            sb.append(getHeaderText());
            sb.append("\n");

            // The adapter appends the totals section straight into sb after the header line.
            ShowListOfIntervalsAdapter.appendTotals(sb, tabata, intervals);
            return sb.toString();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1713", t, R.string.message_unknown_error);
        }

        return "";
    }

    private String buildFullText() {
        try {
            // Initial capacity of 50 characters per interval; the builder grows past it if needed.
            StringBuilder sb = new StringBuilder(intervals.size() * 50);
            sb.append(tabata.title);

            // Workouts with a sequence or intervals take their set count from intervalsSetsCount
            // and plain ones from tabatasCount, and the count must be above 1. For example,
            // tabatasCount 4 with neither feature prints the sets line with 4. A sequence with one
            // set instead adds a single newline when any of its sequence flags is true.
            if (tabata.intervalsSetsCount > 1 && (tabata.hasSequence() || tabata.hasIntervals())) {
                sb.append("\n\n");
                sb.append(ResourceUtils.getString(R.string.row_tabata_number_of_sets, tabata.intervalsSetsCount));
            } else if (tabata.tabatasCount > 1 && !tabata.hasSequence() && !tabata.hasIntervals()) {
                sb.append("\n\n");
                sb.append(ResourceUtils.getString(R.string.row_tabata_number_of_sets, tabata.tabatasCount));
            } else if (tabata.hasSequence()) {
                boolean[] showTabatas = TabataIntervals.getSequenceFlags(tabata);
                for (boolean showTabata : showTabatas) {
                    if (showTabata) {
                        sb.append("\n");
                        break;
                    }
                }
            }

            ShowListOfIntervalsAdapter.appendSequenceNotes(sb, tabata, textBuffer);

            int totalReps = TabataIntervals.calculateIntervalsReps(intervals, 1, false, false);
            // The same summary as the header, but with the total label and the true flag, placed
            // after a blank line.
            String total = TabataIntervals.appendSummary(null, maxValueWidth, null, totalReps, intervals.size() - 1, 1, ResourceUtils.getString(R.string.row_tabata_total), true, "16").toString();
            sb.append("\n\n");
            sb.append(total);

            ShowListOfIntervalsAdapter.appendTotals(sb, tabata, intervals);
            sb.append("\n");

            // Rows of type 5 are formatted by describeRest and get no set or cycle headers; other
            // rows get their headers first. Null entries add no row and are reported.
            for (int i = 0; i < intervals.size(); ++i) {
                Interval interval = intervals.get(i);
                if (interval != null) {
                    String row;
                    if (interval.type != 5) {
                        appendSetAndCycleHeaders(sb, i, interval);
                        row = ShowListOfIntervalsAdapter.describeInterval(intervals, i, interval, showMinutes, dontShowIntervalName, dontShowIntervalNumber, elapsedTotalTime, maxValueWidth, textBuffer);
                    } else {
                        row = ShowListOfIntervalsAdapter.describeRest(interval, elapsedTotalTime, maxValueWidth, textBuffer);
                    }

                    sb.append("\n");
                    sb.append(row);
                } else {
                    logNullInterval("2");
                }
            }

            return sb.toString();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1714", t, R.string.message_unknown_error);
        }

        return "";
    }

    /**
     * A header is written for row 0, or when the set or cycle number differs from the previous
     * row, with the set header before the cycle header. For example, set numbers 1, 1, 2 give set
     * headers before rows 0 and 2. A null previous row suppresses both headers, and a non-empty
     * set name is appended after a bullet.
     */
    private void appendSetAndCycleHeaders(StringBuilder sb, int i, Interval interval) {
        if (showSets || showCycles) {
            Interval prevInterval = null;
            if (i > 0) {
                prevInterval = intervals.get(i - 1);
            }

            boolean showSetHeader = showSets && (i == 0 || (prevInterval != null && interval.tabata != prevInterval.tabata));
            boolean showCycleHeader = showCycles && (i == 0 || (prevInterval != null && interval.cycle != prevInterval.cycle));
            if (showSetHeader) {
                String setHeader = ResourceUtils.getString(R.string.show_list_of_intervals_set, interval.tabata);
                if (setNames != null && !setNames.isEmpty()) {
                    String setName = setNames.get(interval.tabata);
                    if (!AppUtils.isEmpty(setName)) {
                        setHeader += " \u2022 " + setName;
                    }
                }

                sb.append("\n");
                sb.append(setHeader);
            }

            if (showCycleHeader) {
                sb.append("\n");
                sb.append(ResourceUtils.getString(R.string.show_list_of_intervals_cycle, interval.cycle));
            }
        }
    }

    /**
     * The workout title is the clip label. The toast appears only after the clip is set, and any
     * failure is reported instead of thrown.
     */
    private void copyToClipboard(String clipLabel, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(clipLabel, text));
                ToastUtils.show(R.string.toast_copied_to_clipboard);
            } else {
                logShouldNeverHappen("6", true);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1709", t, R.string.message_unknown_error);
        }
    }

    private Tabata getTabataArg() {
        return getArguments() != null ? (Tabata) getArguments().getParcelable("1") : null;
    }

    private boolean getShowMinutesArg() {
        // If arguments exist but key "2" is absent, the global minutes preference is used; with no
        // arguments at all the result is false.
        return getArguments() != null && getArguments().getBoolean("2", AppPreferences.isMinutes());
    }

    private ArrayList<Interval> getIntervalsArg() {
        ArrayList<Interval> list = getArguments() != null ? getArguments().getParcelableArrayList("3") : null;
        return list != null ? list : new ArrayList<>();
    }

    private HashMap<Integer, String> getSetNamesArg() {
        HashMap<Integer, String> list = getArguments() != null ? (HashMap<Integer, String>) getArguments().getSerializable("4") : null;
        return list != null ? list : new HashMap<>();
    }

    /**
     * Reports an item position outside 0 to 2 under "1708"; methodName is the short code passed by
     * the caller.
     */
    private void logUnknownState(int which, String methodName) {
        String msg = "state " + which + " is not defined in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1708", new Exception(msg));
    }

    /**
     * Shared guard reporter: logs, reports under "1710", and shows the generic error toast when
     * toast is true.
     */
    private void logShouldNeverHappen(String methodName, boolean toast) {
        String msg = "should never happen in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1710", new Exception(msg));
        if (toast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Reports a null interval under "1711" and shows no toast, so the caller simply skips that
     * entry.
     */
    private static void logNullInterval(String methodName) {
        String msg = "interval null in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1711", new Exception(msg));
    }
}
