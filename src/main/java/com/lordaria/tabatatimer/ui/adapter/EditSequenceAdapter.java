/*
 * Shows an ordered list of stored workouts, identified by ids, as cards in a sequence editor, and
 * derives a combined summary for the whole sequence. Each bind loads its workout from
 * TabataStorage by the id at that position, then writes either a per-interval listing or a
 * prepare/work/rest listing followed by a total line. Inserts and moves edit the shared ids list
 * and then rebind the shifted rows with the position payload, which rewrites only the numbered
 * title. buildSummary must run to update the values the two total getters return, and it shows
 * each over-limit warning toast at most once per adapter.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.touch.ItemTouchAdapter;
import com.lordaria.tabatatimer.util.touch.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EditSequenceAdapter extends RecyclerView.Adapter<EditSequenceAdapter.ViewHolder> implements ItemTouchAdapter {

    /**
     * Read once when the class loads; buildSummary compares the sequence's total time and last
     * interval index against these two limits.
     */
    private static final int maxTotalTime = ResourceUtils.getInteger(R.integer.max_workout_total_time);

    private static final int maxIntervalsCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);

    /**
     * Workout ids in display order. The caller's list is kept by reference and handed to every
     * ViewHolder, so moves and inserts made here are what the holders see when they load a workout
     * by position.
     */
    private final ArrayList<Long> ids;

    private final TabatasListAdapter.OnItemActionListener listener;

    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for all later inflations.
     */
    private Context context;

    /**
     * One scratch buffer handed to every TimeFormatter and appendSummary call, instead of a new
     * one per formatted value.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * The sequence being edited. buildSummary uses its color, settings, set descriptions and set
     * urls, and the basic-workout bind passes it to the AppPreferences rest lookups.
     */
    private final Tabata workout;

    /**
     * Results of the latest buildSummary call; both stay 0 until it has run.
     */
    private int totalTime;
    private int lastIntervalIndex;

    /**
     * Each flag stops its toast from repeating once it has been shown; nothing in this class
     * clears them.
     */
    private boolean totalTimeWarningShown;
    private boolean intervalsWarningShown;

    public EditSequenceAdapter(Tabata workout, TabatasListAdapter.OnItemActionListener listener, ArrayList<Long> ids) {
        this.workout = workout;
        this.listener = listener;
        this.ids = ids;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is cached only once, so every row is inflated with the context of the first
        // parent.
        if (context == null) {
            context = parent.getContext();
        }
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_card, parent, false), ids, listener);
    }

    /**
     * A workout with its own interval list gets the per-interval layout, any other workout the
     * prepare/work/rest layout. If the id no longer resolves, the method returns early and the
     * recycled row keeps its previous text.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tabata tabata = loadTabata(ids, position, "10");
        if (tabata == null) {
            return;
        }

        if (tabata.hasIntervals()) {
            bindIntervals(holder, tabata, position);
        } else {
            bindBasicTabata(holder, tabata, position);
        }
    }

    /**
     * A partial bind follows inserts and moves. When the first payload is the position payload,
     * only the numbered title is rewritten; for example, a row shifted from index 2 to 3 now shows
     * number 4. Any other payload, or an exception, goes to the superclass, which performs a full
     * bind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        try {
            if (payloads != null && !payloads.isEmpty()
                    && CustomizeIntervalsAdapter.positionPayload.equals(payloads.get(0))) {
                Tabata tabata = loadTabata(ids, position, "13");
                if (tabata == null) {
                    return;
                }
                holder.title.setText(ResourceUtils.getString(R.string.row_sequence_title, position + 1, tabata.title));
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        } catch (Throwable e) {
            Analytics.logException("1429", e);
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Lists each interval as a numbered line with reps or duration and an optional description. It
     * then adds the set count, a set-content label and the total line, and colors the card.
     */
    private void bindIntervals(ViewHolder holder, Tabata tabata, int position) {
        try {
            ArrayList<Interval> intervals = tabata.intervals;
            if (intervals == null) {
                reportNullIntervals("1");
                return;
            }

            holder.title.setText(ResourceUtils.getString(R.string.row_sequence_title, position + 1, tabata.title));

            StringBuilder builder = new StringBuilder(300);
            Interval interval;
            int intervalTitleRes;
            // The printed number is i + 1, the index in the full list, so skipped entries leave
            // gaps in the numbering.
            for (int i = 0, size = intervals.size(); i < size; i++) {
                // the row shows only a limited part of a long list
                if (i > TabatasListAdapter.maxIntervalsCount - 1
                        || builder.length() > TabatasListAdapter.maxIntervalsLength) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                        builder.append("\u2026");
                    }
                    break;
                }

                interval = intervals.get(i);
                if (interval == null) {
                    reportNullInterval("1");
                    continue;
                }

                intervalTitleRes = WorkoutManager.getRowTitleRes(interval.type);
                // An interval whose type gets 0 from getRowTitleRes is left out of the text, but
                // its index still counts toward numbering and toward the cut-off above.
                if (intervalTitleRes == 0) {
                    continue;
                }

                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(i + 1);
                builder.append(". ");
                // In reps mode the line shows the rep count, plus a time derived from reps and bpm
                // when a bpm is set; otherwise it shows the fixed duration.
                if (interval.isRepsMode) {
                    builder.append(ResourceUtils.getString(intervalTitleRes, TimeFormatter.formatRepsUnit(interval.reps)));
                    if (interval.hasBpm()) {
                        builder.append(", ");
                        builder.append(
                                TimeFormatter.formatRepsBpmTotalTime(timeBuilder, interval.reps, interval.bpm));
                    }
                } else {
                    builder.append(ResourceUtils.getString(intervalTitleRes,
                            TimeFormatter.formatDuration(timeBuilder, interval.time)));
                }
                if (interval.hasDescription()) {
                    builder.append(" \u2022 ");
                    builder.append(interval.description);
                }
            }

            // The set count appears only for more than one set. The set-options label is added
            // when either of the first two flags from getIntervalFlags is true.
            if (tabata.intervalsSetsCount > 1) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.row_tabata_tabatas_count, tabata.intervalsSetsCount));
                boolean[] intervalFlags = TabataIntervals.getIntervalFlags(tabata);
                if (intervalFlags[0] || intervalFlags[1]) {
                    builder.append(" \u2022 ");
                    builder.append(ResourceUtils.getString(R.string.workout_set_options_card_label));
                }
            }

            boolean hasSetDescriptions = tabata.hasSetDescriptions();
            boolean hasSetImages = tabata.hasSetImages();
            // At most one of the three labels is added, and the combined label takes precedence
            // over the single ones.
            if (hasSetDescriptions && hasSetImages) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_descriptions_and_images_card_label));
            } else if (hasSetDescriptions) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_descriptions_card_label));
            } else if (hasSetImages) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_images_card_label));
            }

            // All three totals receive the same set count and skip options, so time, reps and
            // interval count are computed over the same expansion. appendTotal writes the line
            // only when the count is positive.
            appendTotal(builder, TabataIntervals.calculateIntervalsTime(intervals, tabata.intervalsSetsCount,
                            tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval),
                    TabataIntervals.calculateIntervalsReps(intervals, tabata.intervalsSetsCount,
                            tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval),
                    TabataIntervals.calculateIntervalsCount(intervals, tabata.intervalsSetsCount,
                            tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval),
                    "2");

            holder.intervals.setText(builder.toString());

            holder.card.setCardBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
        } catch (Throwable e) {
            // On any failure the row can stay partly filled; the error is only logged together
            // with the message resource.
            Analytics.logExceptionWithResId("589", e, R.string.message_unknown_error);
        }
    }

    /**
     * Builds the card for a workout without its own interval list: prepare, work and rest lines,
     * then cycles, set count, rest between sets, cool-down, a set-content label and the total
     * line.
     */
    private void bindBasicTabata(ViewHolder holder, Tabata tabata, int position) {
        try {
            holder.title.setText(ResourceUtils.getString(R.string.row_sequence_title, position + 1, tabata.title));

            StringBuilder builder = new StringBuilder(250);
            // The prepare line ends with its own newline, while every later line is prefixed with
            // one, so the work line follows directly.
            if (tabata.prepare > 0) {
                builder.append(ResourceUtils.getString(R.string.row_tabata_prepare,
                        TimeFormatter.formatDuration(timeBuilder, tabata.prepare)));
                builder.append("\n");
            }

            // Work is written when it has a duration or is in reps mode. If neither holds, the
            // case is only reported and no work line is written.
            if (tabata.work > 0 || tabata.isWorkRepsMode) {
                if (tabata.isWorkRepsMode) {
                    builder.append(
                            ResourceUtils.getString(R.string.row_tabata_work, TimeFormatter.formatRepsUnit(tabata.workReps)));
                    if (tabata.hasWorkBpm()) {
                        builder.append(", ");
                        builder.append(
                                TimeFormatter.formatRepsBpmTotalTime(timeBuilder, tabata.workReps, tabata.workBpm));
                    }
                } else {
                    builder.append(ResourceUtils.getString(R.string.row_tabata_work,
                            TimeFormatter.formatDuration(timeBuilder, tabata.work)));
                }
                if (tabata.hasWorkDescription()) {
                    builder.append(" \u2022 ");
                    builder.append(tabata.workDescription);
                }
            } else {
                reportShouldNeverHappen("1");
            }

            // The rest line starts with a newline because the work line never ends with one.
            if (tabata.rest > 0 || tabata.isRestRepsMode) {
                builder.append("\n");
                if (tabata.isRestRepsMode) {
                    builder.append(
                            ResourceUtils.getString(R.string.row_tabata_rest, TimeFormatter.formatRepsUnit(tabata.restReps)));
                    if (tabata.hasRestBpm()) {
                        builder.append(", ");
                        builder.append(
                                TimeFormatter.formatRepsBpmTotalTime(timeBuilder, tabata.restReps, tabata.restBpm));
                    }
                } else {
                    builder.append(ResourceUtils.getString(R.string.row_tabata_rest,
                            TimeFormatter.formatDuration(timeBuilder, tabata.rest)));
                }
                if (tabata.hasRestDescription()) {
                    builder.append(" \u2022 ");
                    builder.append(tabata.restDescription);
                }
            }

            // These zero values are reported, but rendering continues, so a row can still show a
            // cycles count of 0. The tag carries the values; for example, cycles 8, set count 1
            // and work 0 give "2.8,1,0".
            if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
                reportShouldNeverHappen("2." + tabata.cycles + "," + tabata.tabatasCount + "," + tabata.work);
            }

            builder.append("\n");
            builder.append(ResourceUtils.getString(R.string.row_tabata_cycles, tabata.cycles));
            if (tabata.tabatasCount > 1) {
                builder.append("\n");
                builder.append(ResourceUtils.getString(R.string.row_tabata_tabatas_count, tabata.tabatasCount));
            }
            // Rest between sets is listed only when there is more than one set and the rest is
            // positive.
            if (tabata.tabatasCount > 1 && tabata.restBetweenTabatas > 0) {
                builder.append("\n");
                builder.append(ResourceUtils.getString(R.string.row_tabata_rest_between_tabatas,
                        TimeFormatter.formatDuration(timeBuilder, tabata.restBetweenTabatas)));
            }
            if (tabata.coolDown > 0) {
                builder.append("\n");
                builder.append(ResourceUtils.getString(R.string.row_tabata_cool_down,
                        TimeFormatter.formatDuration(timeBuilder, tabata.coolDown)));
            }

            boolean hasSetDescriptions = tabata.hasSetDescriptions();
            boolean hasSetImages = tabata.hasSetImages();
            if (hasSetDescriptions && hasSetImages) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_descriptions_and_images_card_label));
            } else if (hasSetDescriptions) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_descriptions_card_label));
            } else if (hasSetImages) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(ResourceUtils.getString(R.string.workout_set_images_card_label));
            }

            // The three rest options are resolved from the edited sequence and this workout, and
            // are passed unchanged to all three totals so that they agree with each other.
            boolean skipLastRestBeforeRestBetweenSets
                    = AppPreferences.isSkipLastRestBeforeRestBetweenSets(workout, tabata);
            boolean isAddLastRestAfterAllSets = AppPreferences.isLastRestEnabled(workout, tabata);
            boolean isLegacyAddRestBetweenSets = AppPreferences.resolveLegacyRestBetweenSets(workout, tabata);

            appendTotal(builder, TabataIntervals.calculateTotalTime(tabata, skipLastRestBeforeRestBetweenSets,
                            isAddLastRestAfterAllSets, isLegacyAddRestBetweenSets),
                    TabataIntervals.calculateTotalReps(tabata, skipLastRestBeforeRestBetweenSets,
                            isAddLastRestAfterAllSets, isLegacyAddRestBetweenSets),
                    TabataIntervals.countTabataIntervals(tabata, skipLastRestBeforeRestBetweenSets,
                            isAddLastRestAfterAllSets, isLegacyAddRestBetweenSets),
                    "3");

            holder.intervals.setText(builder.toString());

            holder.card.setCardBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("590", e, R.string.message_unknown_error);
        }
    }

    /**
     * Adds the total line, preceded by a newline if the text is not empty, only when the workout
     * yields at least one interval. A count of 0 or less writes nothing and is reported with
     * logMsg as the tag. The tag passed on is prefixed with "1.", so "3" becomes "1.3".
     */
    private void appendTotal(
            StringBuilder builder, int time, int reps, int intervalsCount, String logMsg) {
        if (intervalsCount > 0) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            TabataIntervals.appendSummary(builder, time, timeBuilder, reps, intervalsCount, 1,
                    ResourceUtils.getString(R.string.row_tabata_total), true, "1." + logMsg);
        } else {
            reportNoIntervals(logMsg);
        }
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }

    public ArrayList<Long> getIds() {
        return ids;
    }

    /**
     * After the append, getItemCount() - position is 1, so the range update refreshes only the new
     * row's title.
     */
    public void addId(long id) {
        ids.add(id);

        int position = ids.size() - 1;

        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
    }

    /**
     * Every row from position onward moves down one. For example, with 5 ids and an insert at
     * index 1, the size becomes 6 and rows 1 to 5 are rebound with their new numbers.
     */
    public void insertId(long id, int position) {
        ids.add(position, id);

        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount() - position, CustomizeIntervalsAdapter.positionPayload);
    }

    /**
     * Removes the id without notifying the RecyclerView, and returns whatever storage gives for
     * that id, without a null check.
     */
    public Tabata removeAt(int position) {
        return TabataStorage.getById(ids.remove(position).longValue());
    }

    /**
     * Returns null when the id is missing or loading fails; either case is logged.
     */
    public Tabata getTabataAt(int position) {
        return loadTabata(ids, position, "14");
    }

    /**
     * Builds a temporary sequence with id -1 from the current editor options, the ids and the
     * edited workout's color, settings and set content. It expands that sequence into one flat
     * interval list and derives total time, reps and the last interval index from it. An empty id
     * list gives all zeros.
     */
    public String buildSummary(String sequenceName,
            int intervalsSetsCount, boolean doNotRepeatFirstPrepareAndLastCoolDown,
            boolean skipLastRestInterval, boolean skipPrepareAndCoolDownBetweenWorkouts,
            int restBetweenWorkoutsTime, boolean restBetweenWorkoutsRepsMode, int restBetweenWorkoutsReps) {
        try {
            int totalTime = 0;
            int totalReps = 0;
            int totalIntervals = 0;
            if (!ids.isEmpty()) {
                Tabata newSequence = new Tabata(-1L,
                        sequenceName, workout.colorId, intervalsSetsCount,
                        doNotRepeatFirstPrepareAndLastCoolDown, skipLastRestInterval,
                        ids, skipPrepareAndCoolDownBetweenWorkouts, restBetweenWorkoutsTime,
                        restBetweenWorkoutsRepsMode, restBetweenWorkoutsReps,
                        workout.settings, workout.setDescriptions, workout.setUrls);

                ArrayList<Interval> intervals = WorkoutManager.buildIntervals(newSequence, true, true, false);
                if (intervals != null && !intervals.isEmpty()) {
                    totalTime = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
                    totalReps = TabataIntervals.calculateIntervalsReps(intervals, 1, false, false);
                    // The stored value is size minus one. For example, 12 built intervals give 11,
                    // and that figure is both compared with maxIntervalsCount and passed to
                    // appendSummary as the interval count.
                    totalIntervals = intervals.size() - 1;
                } else {
                    reportNullIntervals("2");
                }
            }
            this.totalTime = totalTime;
            this.lastIntervalIndex = totalIntervals;

            // Because of the else-if, at most one toast appears per call, and the time warning
            // wins. If it fires, the interval warning can only appear on a later call.
            if (!totalTimeWarningShown && this.totalTime > maxTotalTime) {
                ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_time,
                        TimeFormatter.formatDuration(null, this.totalTime)));
                totalTimeWarningShown = true;
            } else if (!intervalsWarningShown && lastIntervalIndex > maxIntervalsCount) {
                String formattedIntervals;
                // If the plural lookup throws, the plain string resource with the number is used
                // instead.
                try {
                    formattedIntervals
                            = ResourceUtils.getQuantityString(R.plurals.intervals, totalIntervals, totalIntervals);
                } catch (Throwable e) {
                    Analytics.logException("661", e);
                    formattedIntervals = ResourceUtils.getString(R.string.intervals_fallback, totalIntervals);
                }
                ToastUtils.show(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
                        formattedIntervals));
                intervalsWarningShown = true;
            }

            // The summary carries the sequence name as its title and the real set count; null asks
            // appendSummary for a new builder.
            return TabataIntervals.appendSummary(null, totalTime, timeBuilder, totalReps, totalIntervals,
                    intervalsSetsCount, sequenceName, false, "2").toString();
        } catch (Throwable e) {
            // Any failure returns just the name, so the caller always gets a title. The two total
            // fields may already have been updated earlier in this call.
            Analytics.logException("895", e);
            return sequenceName;
        }
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getLastIntervalIndex() {
        return lastIntervalIndex;
    }

    @Override
    public void onItemDismiss(int position) {
        try {
            listener.onItemRemoved(removeAt(position), position, RecyclerView.NO_POSITION);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("566", e, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            ids.add(toPosition, ids.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1,
                    CustomizeIntervalsAdapter.positionPayload);

            // The listener is told only after the list and the notifications are updated; an
            // exception returns false.
            listener.onItemMoved(fromPosition, toPosition);
            return true;
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("567", e, R.string.message_unknown_error);
            return false;
        }
    }

    /**
     * Any exception from the id lookup or storage is logged and treated like a missing workout. A
     * null result is reported with message + ".1" as the tag, for example "10.1".
     */
    private static Tabata loadTabata(ArrayList<Long> ids, int position, String message) {
        Tabata tabata = null;
        try {
            tabata = TabataStorage.getById(ids.get(position));
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("563", e, R.string.message_unknown_error);
        }

        if (tabata == null) {
            reportTabataNull(message + ".1");
        }
        return tabata;
    }

    /**
     * Package-visible entry point that lets other classes in this package report a missing adapter
     * position.
     */
    static void reportNoPosition(String methodName) {
        reportNoClickedPosition(methodName);
    }

    private static void reportNoClickedPosition(String methodName) {
        String message = "clickedPosition == RecyclerView.NO_POSITION in method " + methodName;
        Logger.d(message);
        Analytics.logException("561", new Exception(message));
    }

    private static void reportTabataNull(String methodName) {
        String message = "tabata null in method " + methodName;
        Logger.d(message);
        Analytics.logException("555", new Exception(message));
    }

    private static void reportNullInterval(String methodName) {
        String message = "interval null in method " + methodName;
        Logger.d(message);
        Analytics.logException("557", new Exception(message));
    }

    private static void reportNullIntervals(String methodName) {
        String message = "intervals null in method " + methodName;
        Logger.d(message);
        Analytics.logException("558", new Exception(message));
    }

    private static void reportNoIntervals(String methodName) {
        String message = "no intervals in method " + methodName;
        Logger.d(message);
        Analytics.logException("559", new Exception(message));
    }

    /**
     * Records states the bind code does not expect, with the caller's tag in the message;
     * reporting does not stop rendering.
     */
    private void reportShouldNeverHappen(String methodName) {
        String message = "should never happen in method " + methodName;
        Logger.d(message);
        Analytics.logException("1058", new Exception(message));
    }

    /**
     * One card row. It keeps the adapter's ids list so that the drag highlight can load the
     * workout for the position it is given.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private final ArrayList<Long> ids;

        @BindView(R.id.cardView) CardView card;
        @BindView(R.id.title) TextView title;
        @BindView(R.id.intervals) TextView intervals;
        @BindView(R.id.overflow) ImageButton overflow;

        /**
         * Fields are bound before overflow is used. The whole row and the overflow button get the
         * same click handler.
         */
        ViewHolder(View itemView, ArrayList<Long> ids, TabatasListAdapter.OnItemActionListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.ids = ids;
            overflow.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_overflow));
            bindClick(itemView, listener);
            bindClick(overflow, listener);
        }

        private void bindClick(View button, TabatasListAdapter.OnItemActionListener listener) {
            button.setOnClickListener((v) -> onItemClicked(listener, v));
        }

        /**
         * Whichever view was tapped, the listener receives the overflow button as the anchor. A
         * click while the holder has no adapter position is only reported.
         */
        private void onItemClicked(TabatasListAdapter.OnItemActionListener listener, View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                Analytics.logItemView("c_sequence_actions_button");
                listener.onOverflowClicked(position, overflow);
            } else {
                reportNoPosition("1");
            }
        }

        /**
         * When a drag starts, the card switches to the workout's selected color; onItemClear
         * restores the normal background.
         */
        @Override
        public void onItemSelected(int position) {
            Tabata tabata = loadTabata(ids, position, "11");
            if (tabata != null) {
                card.setCardBackgroundColor(ColorHelper.getSelectedColor(tabata.colorId));
            }
        }

        @Override
        public void onItemClear(int position) {
            // A cleared holder that has no position keeps its current color, because no workout
            // can be loaded for it.
            if (position != RecyclerView.NO_POSITION) {
                Tabata tabata = loadTabata(ids, position, "12");
                if (tabata != null) {
                    card.setCardBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
                }
            }
        }

    }

}
