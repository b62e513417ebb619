package com.lordaria.tabatatimer.ui.fragment;

import android.os.Bundle;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.TimeDialogItem;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.DescriptionDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.callback.DragStartListener;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Setup screen: edits the fixed items (prepare, work, rest, cool down, cycles, sets, rest between
 * sets) and a list of custom intervals, and opens the dialogs that change them. Every handler
 * catches Throwable and logs it, so a failed dialog or edit never escapes to the caller.
 */
public class SetupFragment extends Fragment implements
        GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener,
        SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener,
        SetupItem.OnResetListener,
        BackPressHandler,
        DragStartListener {
    @BindView(R.id.simpleUI) ScrollView simpleUI;
    @BindView(R.id.prepare) SetupItem prepare;
    @BindView(R.id.work) SetupItem work;
    @BindView(R.id.rest) SetupItem rest;
    @BindView(R.id.coolDown) SetupItem coolDown;
    @BindView(R.id.cycles) SetupItem cycles;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.tabatasCount) SetupItem tabatasCount;
    @BindView(R.id.restBetweenTabatas) SetupItem restBetweenTabatas;
    private boolean doNotRepeatDefault;
    private SetupIntervalsAdapter intervalsAdapter;
    /**
     * Adapter-loss recovery is escalated once per flag. The first time the adapter is null, state
     * is restored from savedState. The second time, the fatal handler runs. After that, calls just
     * return. Nothing here clears either flag.
     */
    private boolean hasErrorShown;
    private boolean hasFatalErrorShown;
    /**
     * One debounce timestamp is shared by every click handler, so a tap on one control also
     * swallows a tap on a different control within 500 ms.
     */
    private long lastClickTime2;
    /**
     * Despite the name, this holds the cached minimum interval time
     * (R.integer.interval_min_value), not a position.
     */
    private int lastPosition;
    /**
     * Despite the name, this holds the cached maximum interval time
     * (R.integer.interval_max_value).
     */
    private int reloadCount;
    /**
     * -1 means the reps limits are not loaded yet. They are filled in by createIntervalTimeItem.
     */
    private int intervalMinReps = -1;
    private int intervalMaxReps = -1;
    /**
     * Used only to rebuild the screen when the intervals adapter turns out to be null.
     */
    private Bundle savedState;
    private HashMap<Integer, String> descriptionsById;
    private HashMap<Integer, String> imagesById;
    private int descriptionIndex;
    private int imageIndex;
    private boolean animateScroll = isCustomDurations;

    @Override public void onDescriptionClicked(int titleResId, String description) {
        long now = System.currentTimeMillis();
        // Ignores repeated taps that come within 500 ms of the previous one.
        if (lastClickTime2 > now - 500) {
            // A rejected tap also moves the window, so taps 300 ms apart keep being dropped until
            // a 500 ms gap occurs.
            lastClickTime2 = now;
            logFastDoubleClick("5");
            return;
        }
        lastClickTime2 = now;

        try {
            ArrayList<Suggestion> suggestions = new ArrayList<>();
            // The suggestion kind is 1 for the work title and 2 for any other title, including
            // rest.
            TabataStorage.collectSuggestions(false, suggestions, new LinkedHashSet<Suggestion>(),
                    titleResId == R.string.title_work ? 1 : 2, description);
            DescriptionDialog.newInstance(titleResId, description, suggestions)
                    .a(y(), null);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("167", t, R.string.message_unknown_error);
        }
    }

    /**
     * Only work and rest carry descriptions. Any other title id is logged and ignored. An empty
     * description is stored as null.
     */
    public void setTitleDescription(int titleResId, String description) {
        if (AppUtils.isEmpty(description)) {
            description = null;
        }

        switch (titleResId) {
            case R.string.title_work:
                work.setDescription(description);
                break;
            case R.string.title_rest:
                rest.setDescription(description);
                break;
            default:
                logMissingTitleResId(titleResId, "1");
                break;
        }
    }

    /**
     * Same title rules as setTitleDescription: only work and rest take an image, and an empty url
     * becomes null.
     */
    public void setTitleImage(int titleResId, String url) {
        if (AppUtils.isEmpty(url)) {
            url = null;
        }

        switch (titleResId) {
            case R.string.title_work:
                work.setImage(url);
                break;
            case R.string.title_rest:
                rest.setImage(url);
                break;
            default:
                logMissingTitleResId(titleResId, "5");
                break;
        }
    }

    @Override public void onIntervalDescriptionClicked(int position) {
        Analytics.logItemView("c_interval_add_description");
        try {
            // The adapter is checked before the debounce, so adapter-loss recovery runs even on
            // rapid repeated taps.
            if (intervalsAdapter == null) {
                logAdapterNull(true, "6");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("18");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            long now = System.currentTimeMillis();
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("4");
                return;
            }
            lastClickTime2 = now;

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "1");
                return;
            }

            DescriptionDialog.newInstanceWithSetIndex(
                    WorkoutManager.getTitleResId(interval.type), position, interval.description,
                    buildSuggestions(false, position, interval.type, interval.description))
                    .a(y(), "tag_description_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("168", t, R.string.message_unknown_error);
        }
    }

    public void setIntervalDescription(int position, String description) {
        // A negative position is rejected before the try block, so it is only logged and never
        // reaches the adapter.
        if (position < 0) {
            logNegativePosition(position, true, "2");
            return;
        }

        try {
            if (AppUtils.isEmpty(description)) {
                description = null;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(true, "7");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("19");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "5");
                return;
            }

            // The interval is changed in place, then redrawn and reported. descriptionIndex
            // records which row was last edited.
            interval.description = description;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
            descriptionIndex = position;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("169", t, R.string.message_unknown_error);
        }
    }

    private void showImageDialog(Interval interval, int setIndex) {
        try {
            Analytics.logItemView("c_interval_title_action_add_image");
            ImageDialog.newInstance(
                    WorkoutManager.getTitleResId(interval.type), setIndex, interval.url,
                    buildSuggestions(true, setIndex, interval.type, interval.url))
                    .a(y(), "tag_image_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1727", t, R.string.message_unknown_error);
        }
    }

    public void setIntervalImage(int position, String url) {
        if (position < 0) {
            logNegativePosition(position, true, "5");
            return;
        }

        try {
            if (AppUtils.isEmpty(url)) {
                url = null;
            }

            if (intervalsAdapter == null) {
                logAdapterNull(true, "19");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("31");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "16");
                return;
            }

            // Same order as setIntervalDescription: change in place, redraw the row, report the
            // change, then remember the row in imageIndex.
            interval.url = url;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
            imageIndex = position;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1722", t, R.string.message_unknown_error);
        }
    }

    /**
     * An empty map is turned into null, so a later null check covers both cases. For example, an
     * empty map becomes null, a null map stays null, and {3 -> "x"} is kept as is. Listeners are
     * notified even when both maps end up null.
     */
    public void setSuggestionMaps(HashMap<Integer, String> descriptions,
            HashMap<Integer, String> images) {
        descriptionsById = (descriptions == null || !descriptions.isEmpty()) ? descriptions : null;
        imagesById = (images == null || !images.isEmpty()) ? images : null;
        onValueChanged();
    }

    @Override public void onMinutesClicked(int titleResId) {
        try {
            long now = System.currentTimeMillis();
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("6");
                return;
            }
            lastClickTime2 = now;

            TimeDialogItem item = createTimeDialogItem(titleResId, false, "10");
            if (item != null) {
                TimeDialog.newInstance(item).a(y(), "tag_time_dialog");
            } else {
                logUnexpected("17");
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("170", t, R.string.message_unknown_error);
        }
    }

    public TimeDialogItem createTimeDialogItem(int titleResId, boolean canScroll, String postfix) {
        // A zero title id is rejected before the switch and logged separately from unknown ids.
        if (titleResId == 0) {
            logUnexpected("18");
            return null;
        }

        try {
            switch (titleResId) {
                case R.string.title_work:
                    if (canScroll && !App.isFullyVisible(work)) {
                        scrollToItem(true, work.getTop());
                    }
                    // In reps mode the dialog edits the rep count within the reps limits.
                    // Otherwise it edits time within the item's own limits. A bpm is passed only
                    // when reps mode is on with at least one rep; in every other case it is 0.
                    return new TimeDialogItem(!work.isRepsModeOn(), titleResId,
                            work.isRepsModeOn() ? intervalMinReps : work.getMinValue(),
                            work.isRepsModeOn() ? intervalMaxReps : work.getMaxValue(),
                            work.isRepsModeOn() ? work.getRepsCount() : work.getValue(),
                            work.isRepsModeOn() && work.getRepsCount() > 0
                                    ? work.getBpm() : 0,
                            true, true);

                case R.string.title_rest:
                    if (canScroll && !App.isFullyVisible(rest)) {
                        scrollToItem(true, rest.getTop());
                    }
                    return new TimeDialogItem(!rest.isRepsModeOn(), titleResId,
                            rest.isRepsModeOn() ? intervalMinReps : rest.getMinValue(),
                            rest.isRepsModeOn() ? intervalMaxReps : rest.getMaxValue(),
                            rest.isRepsModeOn() ? rest.getRepsCount() : rest.getValue(),
                            rest.isRepsModeOn() && rest.getRepsCount() > 0
                                    ? rest.getBpm() : 0,
                            true, true);

                case R.string.title_prepare:
                    if (canScroll && !App.isFullyVisible(prepare)) {
                        scrollToItem(true, prepare.getTop());
                    }
                    return new TimeDialogItem(!prepare.isRepsModeOn(), titleResId,
                            prepare.isRepsModeOn() ? intervalMinReps : prepare.getMinValue(),
                            prepare.isRepsModeOn() ? intervalMaxReps : prepare.getMaxValue(),
                            prepare.isRepsModeOn() ? prepare.getRepsCount() : prepare.getValue(),
                            prepare.isRepsModeOn() && prepare.getRepsCount() > 0
                                    ? prepare.getBpm() : 0,
                            false, true);

                case R.string.cool_down:
                    if (canScroll && !App.isFullyVisible(coolDown)) {
                        scrollToItem(true, coolDown.getTop());
                    }
                    return new TimeDialogItem(!coolDown.isRepsModeOn(), titleResId,
                            coolDown.isRepsModeOn() ? intervalMinReps : coolDown.getMinValue(),
                            coolDown.isRepsModeOn() ? intervalMaxReps : coolDown.getMaxValue(),
                            coolDown.isRepsModeOn() ? coolDown.getRepsCount() : coolDown.getValue(),
                            coolDown.isRepsModeOn() && coolDown.getRepsCount() > 0
                                    ? coolDown.getBpm() : 0,
                            true, false);

                // Both cycles titles produce an item titled R.string.title_cycles. This is why
                // setValue2 only needs to handle the plain id. The same applies to the two sets
                // titles below.
                case R.string.title_cycles:
                case R.string.title_cycles_with_help_text:
                    if (canScroll && !App.isFullyVisible(cycles)) {
                        scrollToItem(true, cycles.getTop());
                    }
                    // Cycles and sets are always plain counts: never reps mode, and bpm is always
                    // 0.
                    return new TimeDialogItem(false, R.string.title_cycles,
                            cycles.getMinValue(), cycles.getMaxValue(), cycles.getValue(),
                            0, true, true);

                case R.string.sets_with_help_text:
                case R.string.sets:
                    if (canScroll && !App.isFullyVisible(tabatasCount)) {
                        scrollToItem(true, tabatasCount.getTop());
                    }
                    return new TimeDialogItem(false, R.string.sets,
                            tabatasCount.getMinValue(), tabatasCount.getMaxValue(),
                            tabatasCount.getValue(), 0, true, true);

                case R.string.rest_between_tabatas:
                    if (canScroll && !App.isFullyVisible(restBetweenTabatas)) {
                        scrollToItem(true, restBetweenTabatas.getTop());
                    }
                    return new TimeDialogItem(!restBetweenTabatas.isRepsModeOn(), titleResId,
                            restBetweenTabatas.isRepsModeOn()
                                    ? intervalMinReps : restBetweenTabatas.getMinValue(),
                            restBetweenTabatas.isRepsModeOn()
                                    ? intervalMaxReps : restBetweenTabatas.getMaxValue(),
                            restBetweenTabatas.isRepsModeOn()
                                    ? restBetweenTabatas.getRepsCount() : restBetweenTabatas.getValue(),
                            restBetweenTabatas.isRepsModeOn() && restBetweenTabatas.getRepsCount() > 0
                                    ? restBetweenTabatas.getBpm() : 0,
                            true, true);

                default:
                    logMissingTitleResId(titleResId, "2");
                    return null;
            }
        } catch (Throwable t) {
            // Any failure is logged under "1613." plus the caller's postfix, and null is returned.
            // Callers treat null as an error.
            Analytics.logException("1613." + postfix, t);
        }
        return null;
    }

    private void scrollToItem(boolean otherViewOutsideScreen, int targetTop) {
        if (otherViewOutsideScreen && simpleUI != null) {
            // The scroll is posted so it runs after the current message. targetTop is read before
            // posting, not when the scroll runs.
            simpleUI.post(() -> smoothScrollTo(targetTop));
        }
    }

    private void smoothScrollTo(int targetTop) {
        if (simpleUI != null) {
            try {
                simpleUI.smoothScrollTo(0, targetTop);
            } catch (Throwable t) {
                Analytics.logException("1616", t);
            }
        }
    }

    /**
     * Applies a value picked in TimeDialog, keyed by the title id the dialog item carries. For
     * work and rest in reps mode, the value is a rep count and the current bpm is kept. Every
     * other title always takes the value through setValue.
     */
    public void setValue2(int titleResId, int newValue) {
        switch (titleResId) {
            case R.string.title_work:
                if (!App.isFullyVisible(work)) {
                    scrollToItem(true, work.getTop());
                }

                if (work.isRepsModeOn()) {
                    work.setRepsMode(true, newValue, work.getBpm(), animateScroll);
                } else {
                    work.setValue(newValue);
                }
                break;

            case R.string.title_rest:
                if (!App.isFullyVisible(rest)) {
                    scrollToItem(true, rest.getTop());
                }

                if (rest.isRepsModeOn()) {
                    rest.setRepsMode(true, newValue, rest.getBpm(), animateScroll);
                } else {
                    rest.setValue(newValue);
                }
                break;

            case R.string.title_prepare:
                if (!App.isFullyVisible(prepare)) {
                    scrollToItem(true, prepare.getTop());
                }

                prepare.setValue(newValue);
                break;

            case R.string.cool_down:
                if (!App.isFullyVisible(coolDown)) {
                    scrollToItem(true, coolDown.getTop());
                }

                coolDown.setValue(newValue);
                break;

            case R.string.title_cycles:
                if (!App.isFullyVisible(cycles)) {
                    scrollToItem(true, cycles.getTop());
                }

                cycles.setValue(newValue);
                break;

            case R.string.sets:
                if (!App.isFullyVisible(tabatasCount)) {
                    scrollToItem(true, tabatasCount.getTop());
                }

                tabatasCount.setValue(newValue);
                break;

            case R.string.rest_between_tabatas:
                if (!App.isFullyVisible(restBetweenTabatas)) {
                    scrollToItem(true, restBetweenTabatas.getTop());
                }

                restBetweenTabatas.setValue(newValue);
                break;

            default:
                logMissingTitleResId(titleResId, "3");
                break;
        }
    }

    /**
     * Only the bpm changes. The item's reps mode and rep count are passed back unchanged. Only
     * work and rest accept a bpm.
     */
    public void setBpm(int titleResId, int newBpm) {
        switch (titleResId) {
            case R.string.title_work:
                work.setRepsMode(work.isRepsModeOn(), work.getRepsCount(), newBpm, animateScroll);
                break;

            case R.string.title_rest:
                rest.setRepsMode(rest.isRepsModeOn(), rest.getRepsCount(), newBpm, animateScroll);
                break;

            default:
                logMissingTitleResId(titleResId, "4");
                break;
        }
    }

    private void showBpmDialog(Interval interval, int setIndex) {
        try {
            Analytics.logItemView("c_interval_title_action_set_tempo");
            RepsMetronomeBpmDialog.newInstanceWithPosition(
                    WorkoutManager.getTitleResId(interval.type), setIndex, interval.bpm)
                    .a(y(), "tag_reps_metronome_bpm_dialog");
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1684", t, R.string.message_unknown_error);
        }
    }

    /**
     * The interval is checked here and then checked again inside createIntervalTimeItem. A null
     * item from there shows the generic error toast.
     */
    @Override public void onMinutesClicked2(int position) {
        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "8");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("20");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            long now = System.currentTimeMillis();
            if (lastClickTime2 > now - 500) {
                lastClickTime2 = now;
                logFastDoubleClick("7");
                return;
            }
            lastClickTime2 = now;

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "7");
                return;
            }

            TimeDialogItem item = createIntervalTimeItem(position, false, "10");
            if (item != null) {
                TimeDialog.newInstance(item).a(y(), "tag_time_dialog");
            } else {
                logUnexpected("12");
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("171", t, R.string.message_unknown_error);
        }
    }

    /**
     * Returns null, after logging, when the adapter is missing, the position is outside
     * 0..count-1, the interval is null, or anything throws. The postfix only tags those log
     * entries.
     */
    public TimeDialogItem createIntervalTimeItem(int position,
            boolean scrollToPosition, String postfix) {
        try {
            if (intervalsAdapter == null) {
                logAdapterNull(false, "17");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("26");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return null;
            }
            if (position < 0) {
                logUnexpected("15." + postfix);
                return null;
            }
            if (position >= intervalsAdapter.getItemCount()) {
                logUnexpected("16." + postfix);
                return null;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(false, "12." + postfix);
                return null;
            }

            if (scrollToPosition && recyclerView != null) {
                recyclerView.d(position);
            }

            // Limits are read from resources once and then cached.
            if (lastPosition == 0 || reloadCount == 0 || intervalMinReps == -1
                    || intervalMaxReps == -1) {
                lastPosition = ResourceUtils.getInteger(R.integer.interval_min_value);
                reloadCount = ResourceUtils.getInteger(R.integer.interval_max_value);
                intervalMinReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
                intervalMaxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);
            }

            // The last two flags say whether a neighbour exists before and after this row. For
            // example, with 5 intervals, position 0 gives (false, true) and position 4 gives
            // (true, false).
            return new TimeDialogItem(position, !interval.isRepsMode,
                    WorkoutManager.getTitleResId(interval.type), interval.isRepsMode
                    ? intervalMinReps : lastPosition,
                    interval.isRepsMode ? intervalMaxReps : reloadCount,
                    interval.isRepsMode ? interval.reps : interval.time,
                    interval.isRepsMode && interval.reps > 0 ? interval.bpm : 0,
                    position > 0, position < intervalsAdapter.getItemCount() - 1);

        } catch (Throwable t) {
            Analytics.logException("1609." + postfix, t);
        }
        return null;
    }

    /**
     * The same value is written to reps or to time depending on the interval's current mode. The
     * caller must pass a number in the matching unit.
     */
    public void setIntervalReps(int position, int newValue) {
        if (position < 0) {
            logNegativePosition(position, true, "3");
            return;
        }

        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "9");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("21");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "4");
                return;
            }

            // Only the field for the current mode changes. The other field keeps its old value for
            // when the mode is switched back.
            if (interval.isRepsMode) {
                interval.reps = newValue;
            } else {
                interval.time = newValue;
            }
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("172", t, R.string.message_unknown_error);
        }
    }

    /**
     * The bpm is stored even when the interval is not in reps mode. createIntervalTimeItem only
     * passes it on while reps mode is on with at least one rep.
     */
    public void setIntervalBpm(int position, int newBpm) {
        if (position < 0) {
            logNegativePosition(position, true, "4");
            return;
        }

        try {
            if (intervalsAdapter == null) {
                logAdapterNull(true, "27");
                if (!hasErrorShown) {
                    hasErrorShown = true;
                    restoreState(savedState, true);
                    logRestoreAttempt("28");
                } else if (!hasFatalErrorShown) {
                    hasFatalErrorShown = true;
                    handleFatalError();
                }
                return;
            }

            Interval interval = intervalsAdapter.getInterval(position);
            if (interval == null) {
                logIntervalNull(true, "15");
                return;
            }

            interval.bpm = newBpm;
            intervalsAdapter.notifyItemChanged(position);
            onValueChanged();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1685", t, R.string.message_unknown_error);
        }
    }

}
