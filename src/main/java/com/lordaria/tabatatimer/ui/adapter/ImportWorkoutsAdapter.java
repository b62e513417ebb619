/*
 * Renders read-only preview cards for the workouts in an import list. onBindViewHolder sends each
 * entry to one of three binders: a sequence of other workouts, a custom interval list, or a
 * classic prepare/work/rest workout. Each binder sets the title and builds a multi-line preview in
 * a StringBuilder; in compact mode it skips the detail lines. It then appends a total line, sets
 * the text and calls updateCard, which hides the start, overflow and checkbox controls.
 * formatBuilder is shared scratch space for every formatting call. Problems are logged through
 * Analytics with a short call-site tag instead of being thrown.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;

public class ImportWorkoutsAdapter extends RecyclerView.Adapter<ImportWorkoutsAdapter.ViewHolderTabata> {

    /**
     * Also used to look up sequence members by id, so a sequence can only show members that are in
     * this same list; missing members are reported as null.
     */
    private final ArrayList<Tabata> tabatas;
    /**
     * Only decides whether the favorite icon can appear; see updateCard.
     */
    private final boolean showFavorites;

    /**
     * One buffer is reused by every TimeFormatter and appendSummary call instead of allocating a
     * new one per row.
     */
    private final StringBuilder formatBuilder = new StringBuilder(8);

    /**
     * When true, each binder builds only the title and the total line, with no per-interval
     * detail.
     */
    private boolean compact = false;
    /**
     * Taken from the first parent seen and reused for all later inflations.
     */
    private Context context;

    public ImportWorkoutsAdapter(ArrayList<Tabata> tabatas, boolean showFavorites) {
        this.tabatas = tabatas;
        this.showFavorites = showFavorites;
    }

    @Override
    public ViewHolderTabata onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        return new ViewHolderTabata(v);
    }

    @Override
    public void onBindViewHolder(ViewHolderTabata holder, int position) {
        // A null entry is only reported, so a recycled holder keeps the text of whatever row it
        // showed before.
        Tabata t = tabatas.get(position);
        if (t != null) {
            // The sequence check comes first, so an entry with both a sequence and intervals is
            // shown as a sequence.
            if (t.hasSequence()) {
                bindSequence(holder, t);
            } else if (t.hasIntervals()) {
                bindIntervals(holder, t);
            } else {
                bindWorkout(holder, t);
            }
        } else {
            reportTabataNull("1");
        }
    }

    /**
     * Lists each member workout with its own summary, adds the set and option labels, and ends
     * with a total computed over the whole built sequence.
     */
    private void bindSequence(ViewHolderTabata holder, Tabata t) {
        try {
            final ArrayList<Long> sequenceIds = t.sequenceIds;
            // Returns before the title is set, so the holder is left unchanged.
            if (sequenceIds == null || sequenceIds.isEmpty()) {
                reportSequenceNull("1");
                return;
            }

            holder.title.setText(t.title);

            StringBuilder sb;
            // This is only the initial capacity; the preview is limited by the checks in the loop.
            final int maxSize = compact ? 40 : 300;
            sb = new StringBuilder(maxSize);

            if (!compact) {
                final int sequenceSize = sequenceIds.size();
                for (int i = 0; i < sequenceSize; i++) {
                    // The length is checked before each entry is appended, so the text can exceed
                    // maxIntervalsLength by one entry before the ellipsis line is added.
                    if (i > TabatasListAdapter.maxIntervalsCount - 1
                            || sb.length() > TabatasListAdapter.maxIntervalsLength) { // limit the preview length
                        if (sb.length() > 0) {
                            sb.append("\n");
                            sb.append("…");
                        }
                        break;
                    }

                    final long id = sequenceIds.get(i);
                    final Tabata tabata = ImportActivity.findTabataById(id, tabatas);
                    if (tabata != null) {
                        if (sb.length() > 0) sb.append("\n");
                        // Numbering follows the position in the sequence, so an unresolved id
                        // leaves a gap in the numbers.
                        sb.append(i + 1);
                        sb.append(". ");

                        int totalTime = 0;
                        int totalReps = 0;
                        int intervalsCount = 0;
                        int repeatCount;

                        if (tabata.intervals != null && tabata.hasIntervals()) {
                            // The list is copied, so the removals below do not change the member's
                            // stored intervals.
                            final ArrayList<Interval> list = new ArrayList<>(tabata.intervals);
                            // With the skip option, every member except the first loses a leading
                            // prepare, and every member except the last loses a trailing cool
                            // down. For three members: the first keeps only its prepare, the
                            // middle one loses both, and the last keeps only its cool down.
                            if (t.skipPrepareAndCoolDownBetweenWorkouts && !list.isEmpty()) {
                                if (i > 0) {
                                    final Interval interval = list.get(0);
                                    if (interval != null && interval.type == 0) { // prepare
                                        list.remove(0);
                                    }
                                }
                                if (i != sequenceSize - 1 && !list.isEmpty()) {
                                    final int index = list.size() - 1;
                                    Interval interval = list.get(index);
                                    if (interval != null && interval.type == 4) { // cool down
                                        list.remove(index);
                                    }
                                }
                            }

                            // The sequence-wide skip also counts as not repeating the first
                            // prepare and last cool down within each member's sets.
                            boolean doNotRepeatFirstAndLast = tabata.doNotRepeatFirstPrepareAndLastCoolDown
                                    || t.skipPrepareAndCoolDownBetweenWorkouts;

                            totalTime = TabataIntervals.calculateIntervalsTime(list, tabata.intervalsSetsCount,
                                    doNotRepeatFirstAndLast, tabata.skipLastRestInterval);
                            totalReps = TabataIntervals.calculateIntervalsReps(list, tabata.intervalsSetsCount,
                                    doNotRepeatFirstAndLast, tabata.skipLastRestInterval);
                            intervalsCount = TabataIntervals.calculateIntervalsCount(list, tabata.intervalsSetsCount,
                                    doNotRepeatFirstAndLast, tabata.skipLastRestInterval);
                            repeatCount = tabata.intervalsSetsCount;
                        } else {
                            // Classic members follow the same skip rule, but by zeroing prepare or
                            // coolDown on a copy. The stored member is not changed, and a copy is
                            // made only when something is skipped.
                            boolean skipPrepare = false;
                            boolean skipCoolDown = false;
                            if (t.skipPrepareAndCoolDownBetweenWorkouts) {
                                if (i > 0 && tabata.prepare > 0) {
                                    skipPrepare = true;
                                }
                                if (i != sequenceSize - 1 && tabata.coolDown > 0) {
                                    skipCoolDown = true;
                                }
                            }
                            Tabata adjusted = tabata;
                            if (skipPrepare || skipCoolDown) {
                                adjusted = new Tabata("",
                                        skipPrepare ? 0 : tabata.prepare,
                                        tabata.work,
                                        tabata.isWorkRepsMode,
                                        tabata.workReps,
                                        tabata.workBpm,
                                        tabata.workDescription,
                                        tabata.workUrl,
                                        tabata.rest,
                                        tabata.isRestRepsMode,
                                        tabata.restReps,
                                        tabata.restBpm,
                                        tabata.restDescription,
                                        tabata.restUrl,
                                        tabata.cycles,
                                        tabata.tabatasCount,
                                        tabata.restBetweenTabatas,
                                        skipCoolDown ? 0 : tabata.coolDown,
                                        0,
                                        tabata.settings,
                                        tabata.setDescriptions,
                                        tabata.setUrls
                                );
                            }

                            // These preference helpers are given both the sequence and the
                            // adjusted member.
                            boolean skipLastRestBeforeRest = AppPreferences.isSkipLastRestBeforeRestBetweenSets(t, adjusted);
                            boolean lastRestEnabled = AppPreferences.isLastRestEnabled(t, adjusted);
                            boolean legacyRestBetweenSets = AppPreferences.resolveLegacyRestBetweenSets(t, adjusted);
                            totalTime = TabataIntervals.calculateTotalTime(adjusted, skipLastRestBeforeRest,
                                    lastRestEnabled, legacyRestBetweenSets);
                            totalReps = TabataIntervals.calculateTotalReps(adjusted, skipLastRestBeforeRest,
                                    lastRestEnabled, legacyRestBetweenSets);
                            intervalsCount = TabataIntervals.countTabataIntervals(adjusted, skipLastRestBeforeRest,
                                    lastRestEnabled, legacyRestBetweenSets);
                            repeatCount = adjusted.tabatasCount;
                        }

                        // When the count is zero, the line keeps only its "n. " prefix and the
                        // problem is reported under tag "4".
                        if (intervalsCount > 0) {
                            TabataIntervals.appendSummary(
                                    sb,
                                    totalTime,
                                    formatBuilder,
                                    totalReps,
                                    intervalsCount,
                                    repeatCount,
                                    tabata.title,
                                    true,
                                    "3"
                            );
                        } else {
                            reportNoIntervals("4");
                        }
                    } else {
                        reportTabataNull("2");
                    }
                }

                // Flags 0 and 1 mark set options and flags 2 and 3 mark sequence options; the code
                // combines them into one label.
                final boolean[] sequenceFlags = TabataIntervals.getSequenceFlags(tabatas, t);
                boolean hasSetOptions = sequenceFlags[0] || sequenceFlags[1];
                boolean hasSequenceOptions = sequenceFlags[2] || sequenceFlags[3];
                if (t.intervalsSetsCount > 1) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(ResourceUtils.formatString(R.string.row_tabata_tabatas_count, t.intervalsSetsCount));
                }
                if (hasSetOptions || hasSequenceOptions) {
                    // The label goes after a bullet on the sets-count line when that line was
                    // written, and on a new line otherwise.
                    sb.append(t.intervalsSetsCount > 1 ? " • " : "\n");
                    if (hasSetOptions && hasSequenceOptions) {
                        sb.append(ResourceUtils.getString(R.string.workout_sets_and_sequence_options_card_label));
                    } else if (hasSetOptions) {
                        sb.append(ResourceUtils.getString(R.string.workout_set_options_card_label));
                    } else if (hasSequenceOptions) {
                        sb.append(ResourceUtils.getString(R.string.workout_sequence_options_card_label));
                    }
                }
                appendOptionLabels(sb, t);
            }

            // The total is computed from the interval list WorkoutManager builds for the whole
            // sequence. It is passed 1 set with both skip flags off, so this call adds no repeats
            // or skips of its own.
            final ArrayList<Interval> intervals = WorkoutManager.buildIntervalsFromTabata(
                    tabatas, t, true, true, false);
            if (intervals != null && !intervals.isEmpty()) {
                final int totalTime = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);
                final int totalReps = TabataIntervals.calculateIntervalsReps(intervals, 1, false, false);
                // One less than the list size is passed as the count. A built list with a single
                // interval gives 0, so appendTotal reports it instead of writing a total.
                appendTotal(sb, totalTime, totalReps, intervals.size() - 1, "1");
            } else {
                reportIntervalsNull("2");
            }

            holder.intervals.setText(sb.toString());

            updateCard(holder, t);
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1239", tr, R.string.message_unknown_error);
        }
    }

    /**
     * Previews a custom interval list one numbered line per interval, then adds the sets count,
     * set-option label, option labels and a total that includes the set repeats.
     */
    private void bindIntervals(ViewHolderTabata holder, Tabata t) {
        try {
            final ArrayList<Interval> intervals = t.intervals;
            // Only null stops here; an empty list still binds, and appendTotal then reports no
            // intervals.
            if (intervals == null) {
                reportIntervalsNull("1");
                return;
            }

            holder.title.setText(t.title);

            StringBuilder sb;
            final int maxSize = compact ? 40 : 300;
            sb = new StringBuilder(maxSize);

            if (!compact) {
                final int intervalSize = intervals.size();
                for (int i = 0; i < intervalSize; i++) {
                    if (i > TabatasListAdapter.maxIntervalsCount - 1
                            || sb.length() > TabatasListAdapter.maxIntervalsLength) { // limit the preview length
                        if (sb.length() > 0) {
                            sb.append("\n");
                            sb.append("…");
                        }
                        break;
                    }

                    final Interval interval = intervals.get(i);
                    if (interval != null) {
                        // An interval type with no row title gives 0 and is skipped silently, but
                        // its position still uses a number.
                        final int titleResId = WorkoutManager.getRowTitleRes(interval.type);
                        if (titleResId != 0) {
                            if (sb.length() > 0) sb.append("\n");
                            sb.append(i + 1);
                            sb.append(". ");
                            // Reps intervals show a reps count, and a time estimate when a bpm is
                            // set; timed intervals show a formatted duration.
                            if (interval.isRepsMode) {
                                sb.append(ResourceUtils.formatString(titleResId, TimeFormatter.formatRepsUnit(interval.reps)));
                                if (interval.hasBpm()) {
                                    sb.append(", ");
                                    sb.append(TimeFormatter.formatRepsBpmTotalTime(formatBuilder, interval.reps, interval.bpm));
                                }
                            } else {
                                sb.append(ResourceUtils.formatString(titleResId, TimeFormatter.formatDuration(formatBuilder, interval.time)));
                            }
                            if (interval.hasDescription()) {
                                sb.append(" • ");
                                sb.append(interval.description);
                            }
                        }
                    } else {
                        reportIntervalNull("1");
                    }
                }

                if (t.intervalsSetsCount > 1) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(ResourceUtils.formatString(R.string.row_tabata_tabatas_count, t.intervalsSetsCount));
                    // The set-options label is checked only when there is more than one set, so a
                    // single-set workout never shows it.
                    final boolean[] intervalFlags = TabataIntervals.getIntervalFlags(t);
                    if (intervalFlags[0] || intervalFlags[1]) {
                        sb.append(" • ");
                        sb.append(ResourceUtils.getString(R.string.workout_set_options_card_label));
                    }
                }

                appendOptionLabels(sb, t);
            }

            // Unlike the sequence total, these totals apply the workout's own set count and both
            // skip flags.
            final int totalTime = TabataIntervals.calculateIntervalsTime(intervals, t.intervalsSetsCount,
                    t.doNotRepeatFirstPrepareAndLastCoolDown, t.skipLastRestInterval);
            final int totalReps = TabataIntervals.calculateIntervalsReps(intervals, t.intervalsSetsCount,
                    t.doNotRepeatFirstPrepareAndLastCoolDown, t.skipLastRestInterval);
            appendTotal(
                    sb,
                    totalTime,
                    totalReps,
                    TabataIntervals.calculateIntervalsCount(intervals, t.intervalsSetsCount,
                            t.doNotRepeatFirstPrepareAndLastCoolDown, t.skipLastRestInterval),
                    "2"
            );

            holder.intervals.setText(sb.toString());

            updateCard(holder, t);
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1240", tr, R.string.message_unknown_error);
        }
    }

    /**
     * Previews a classic workout, one line per phase that is present, and uses the classic total
     * calculators for the last line.
     */
    private void bindWorkout(ViewHolderTabata holder, Tabata t) {
        try {
            holder.title.setText(t.title);

            StringBuilder sb;
            final int maxSize = compact ? 40 : 250;
            sb = new StringBuilder(maxSize);

            if (!compact) {
                if (t.prepare > 0) {
                    sb.append(ResourceUtils.formatString(R.string.row_tabata_prepare, TimeFormatter.formatDuration(formatBuilder, t.prepare)));
                    sb.append("\n");
                }

                // A time-mode work phase of zero is reported as unexpected and gets no work line.
                if (t.work > 0 || t.isWorkRepsMode) {
                    if (t.isWorkRepsMode) {
                        sb.append(ResourceUtils.formatString(R.string.row_tabata_work, TimeFormatter.formatRepsUnit(t.workReps)));
                        if (t.hasWorkBpm()) {
                            sb.append(", ");
                            sb.append(TimeFormatter.formatRepsBpmTotalTime(formatBuilder, t.workReps, t.workBpm));
                        }
                    } else {
                        sb.append(ResourceUtils.formatString(R.string.row_tabata_work, TimeFormatter.formatDuration(formatBuilder, t.work)));
                    }
                    if (t.hasWorkDescription()) {
                        sb.append(" • ");
                        sb.append(t.workDescription);
                    }
                } else {
                    reportUnexpected("1");
                }

                // The rest line starts with its own newline because the work line ends without
                // one.
                if (t.rest > 0 || t.isRestRepsMode) {
                    sb.append("\n");
                    if (t.isRestRepsMode) {
                        sb.append(ResourceUtils.formatString(R.string.row_tabata_rest, TimeFormatter.formatRepsUnit(t.restReps)));
                        if (t.hasRestBpm()) {
                            sb.append(", ");
                            sb.append(TimeFormatter.formatRepsBpmTotalTime(formatBuilder, t.restReps, t.restBpm));
                        }
                    } else {
                        sb.append(ResourceUtils.formatString(R.string.row_tabata_rest, TimeFormatter.formatDuration(formatBuilder, t.rest)));
                    }
                    if (t.hasRestDescription()) {
                        sb.append(" • ");
                        sb.append(t.restDescription);
                    }
                }

                // The values are built into the tag; for example cycles 8, count 1, work 0 gives
                // "2.8,1,0".
                if (t.cycles == 0 || t.tabatasCount == 0 || t.work == 0) {
                    reportUnexpected("2." + t.cycles + "," + t.tabatasCount + "," + t.work);
                }

                // The cycles line is always written, even after the unexpected-value report above.
                sb.append("\n").append(ResourceUtils.formatString(R.string.row_tabata_cycles, t.cycles));
                if (t.tabatasCount > 1) {
                    sb.append("\n").append(ResourceUtils.formatString(R.string.row_tabata_tabatas_count, t.tabatasCount));
                }
                // Rest between tabatas is shown only when there is more than one tabata to rest
                // between.
                if (t.tabatasCount > 1 && t.restBetweenTabatas > 0) {
                    sb.append("\n").append(ResourceUtils.formatString(R.string.row_tabata_rest_between_tabatas,
                            TimeFormatter.formatDuration(formatBuilder, t.restBetweenTabatas)));
                }
                if (t.coolDown > 0) {
                    sb.append("\n").append(ResourceUtils.formatString(R.string.row_tabata_cool_down,
                            TimeFormatter.formatDuration(formatBuilder, t.coolDown)));
                }

                appendOptionLabels(sb, t);
            }

            boolean skipLastRestBeforeRest = AppPreferences.isSkipLastRestBeforeRestBetweenSets(t);
            boolean lastRestEnabled = AppPreferences.isSkipLastSetRest(t);
            boolean legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSetsFor(t);
            appendTotal(
                    sb,
                    TabataIntervals.calculateTotalTime(t, skipLastRestBeforeRest, lastRestEnabled, legacyRestBetweenSets),
                    TabataIntervals.calculateTotalReps(t, skipLastRestBeforeRest, lastRestEnabled, legacyRestBetweenSets),
                    TabataIntervals.countTabataIntervals(t, skipLastRestBeforeRest, lastRestEnabled, legacyRestBetweenSets),
                    "3"
            );

            holder.intervals.setText(sb.toString());

            updateCard(holder, t);
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1241", tr, R.string.message_unknown_error);
        }
    }

    /**
     * Adds at most one set label, which covers descriptions, images or both, and then separate
     * lines for settings and notes. Each line is preceded by a newline only when text already
     * exists.
     */
    private void appendOptionLabels(StringBuilder sb, Tabata t) {
        boolean hasDescriptions = t.hasSetDescriptions();
        boolean hasImages = t.hasSetImages();
        if (hasDescriptions && hasImages) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ResourceUtils.getString(R.string.workout_set_descriptions_and_images_card_label));
        } else if (hasDescriptions) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ResourceUtils.getString(R.string.workout_set_descriptions_card_label));
        } else if (hasImages) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ResourceUtils.getString(R.string.workout_set_images_card_label));
        }
        if (t.hasSettings()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ResourceUtils.getString(R.string.workout_settings_card_label));
        }
        if (t.hasNotes()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(ResourceUtils.getString(R.string.workout_notes_card_label));
        }
    }

    /**
     * Writes the final summary titled with the total string and with a repeat count of 1. The tag
     * reaches appendSummary as "4."+method, but reportNoIntervals gets the plain tag. A zero count
     * writes nothing.
     */
    private void appendTotal(StringBuilder sb, int totalTime, int totalReps, int intervalsCount, String method) {
        if (intervalsCount > 0) {
            if (sb.length() > 0) sb.append("\n");
            TabataIntervals.appendSummary(
                    sb,
                    totalTime,
                    formatBuilder,
                    totalReps,
                    intervalsCount,
                    1,
                    ResourceUtils.getString(R.string.row_tabata_total),
                    true,
                    "4." + method
            );
        } else {
            reportNoIntervals(method);
        }
    }

    /**
     * start and overflow use INVISIBLE, which keeps their layout space, while checkbox and
     * favorite use GONE, which removes it. The favorite icon appears only when showFavorites is on
     * and the workout is a favorite.
     */
    private void updateCard(ViewHolderTabata holder, Tabata t) {
        holder.card.setCardBackgroundColor(ColorHelper.getBgColor(t.colorId));
        holder.start.setVisibility(View.INVISIBLE);
        holder.overflow.setVisibility(View.INVISIBLE);
        holder.favorite.setVisibility(showFavorites && t.isFavorite ? View.VISIBLE : View.GONE);
        holder.checkbox.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // The count includes null entries; onBindViewHolder reports them instead of skipping them.
        return tabatas.size();
    }

    /**
     * The view fields are filled by the binding class for this holder, so they must stay
     * non-private.
     */
    static class ViewHolderTabata extends RecyclerView.ViewHolder {

        @BindView(R.id.cardView)
        CardView card;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.intervals)
        TextView intervals;

        @BindView(R.id.start)
        ImageButton start;

        @BindView(R.id.overflow)
        ImageButton overflow;

        @BindView(R.id.favorite)
        ImageView favorite;

        @BindView(R.id.checkbox)
        CheckBox checkbox;

        ViewHolderTabata(View v) {
            super(v);

            // Binding must happen before the drawable calls below, because those calls use the
            // bound fields.
            ButterKnife.bind(this, v);

            start.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_start_workout));
            overflow.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_overflow));
            favorite.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_card_favorite));
        }
    }

    /**
     * Each report helper writes a debug log and sends an Exception to Analytics under a fixed code
     * for its kind of problem; the method argument identifies the call site.
     */
    private static void reportTabataNull(String method) {
        String message = "tabata null in method " + method;
        Logger.d(message);
        Analytics.logException("1243", new Exception(message));
    }

    private static void reportIntervalNull(String method) {
        String message = "interval null in method " + method;
        Logger.d(message);
        Analytics.logException("1244", new Exception(message));
    }

    private static void reportIntervalsNull(String method) {
        String message = "intervals null in method " + method;
        Logger.d(message);
        Analytics.logException("1245", new Exception(message));
    }

    private static void reportSequenceNull(String method) {
        String message = "sequence null in method " + method;
        Logger.d(message);
        Analytics.logException("1246", new Exception(message));
    }

    private static void reportNoIntervals(String method) {
        String message = "no intervals in method " + method;
        Logger.d(message);
        Analytics.logException("1247", new Exception(message));
    }

    /**
     * Unlike the other helpers this one is an instance method, but it follows the same
     * log-then-report pattern under its own code.
     */
    private void reportUnexpected(String method) {
        String message = "should never happen in method " + method;
        Logger.d(message);
        Analytics.logException("1248", new Exception(message));
    }
}
