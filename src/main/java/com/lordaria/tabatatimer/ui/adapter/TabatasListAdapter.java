/*
 * Shows stored workouts as cards in a RecyclerView. Each card has a title, a multi-line summary
 * and a total line. onBindViewHolder chooses one of three builders: a sequence of other workouts
 * looked up in TabataStorage, a custom interval list, or a plain prepare/work/rest setup. All
 * three builders end in appendTotal and updateCardState. The adapter and every ViewHolder share
 * one list instance, along with selection state and display flags derived from premium status.
 * Drag and swipe through ItemTouchAdapter change that list and TabataStorage by the same indexes
 * and then tell the OnItemActionListener. Failures are sent to Analytics instead of being thrown.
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
import androidx.recyclerview.widget.DiffUtil;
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
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.touch.ItemTouchAdapter;
import com.lordaria.tabatatimer.util.touch.ItemTouchHelperViewHolder;

import java.util.ArrayList;

public class TabatasListAdapter extends RecyclerView.Adapter<TabatasListAdapter.ViewHolder> implements ItemTouchAdapter {

    // limits for the text shown on a card
    final static int maxIntervalsCount;
    final static int maxIntervalsLength;

    static {
        // Read once in the static initializer, so every adapter instance uses the same card
        // limits.
        maxIntervalsCount = ResourceUtils.getInteger(R.integer.tabata_card_max_intervals_count);
        maxIntervalsLength = ResourceUtils.getInteger(R.integer.tabata_card_max_intervals_length);
    }

    /**
     * Scratch buffer handed to every TimeFormatter and summary call. One builder serves all
     * formatted times on all rows instead of a new one per line.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * This same instance goes to every ViewHolder. setTabatas and the move and dismiss handlers
     * change it in place and never replace it, so the holders always read the current rows.
     */
    private final ArrayList<Tabata> tabatas;
    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for later inflations.
     */
    private Context context;

    private boolean selectionMode;

    /**
     * Ids of checked workouts. The list is only used while selectionMode is true and is emptied on
     * every mode change.
     */
    private ArrayList<Long> selectedIds;

    /**
     * Mirrors premium status. Favorite stars are only shown when this is true.
     */
    private boolean showFavorites;
    /**
     * When true, the binders skip all per-item lines and a card shows only its title and total.
     */
    private boolean compactMode;
    /**
     * Remembers the last setTabatas argument. While it is true, onItemMove refuses drags.
     */
    private boolean animateChanges;

    private final OnItemActionListener listener;

    /**
     * Package-level bridges so the static ViewHolder can reach the private logging helpers.
     */
    static void reportNullTabata(String methodName) {
        logTabataNull(methodName);
    }

    static void reportNoClickedPosition(String methodName) {
        reportNoClickedPositionInMethod(methodName);
    }

    public TabatasListAdapter(ArrayList<Tabata> tabatas, OnItemActionListener listener) {
        // Kept by reference; the caller's list is the one that gets mutated later.
        this.tabatas = tabatas;
        this.listener = listener;

        this.selectedIds = new ArrayList<>();

        boolean premium = PurchaseManager.hasPremium();
        this.showFavorites = premium;

        // Compact cards need premium as well as the small-cards preference. Without premium the
        // preference is ignored.
        this.compactMode = premium && AppPreferences.isSmallCards();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        final View v = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
        // Each holder gets the shared list and the listener so it can resolve clicks and drag
        // highlights by position.
        return new ViewHolder(v, tabatas, listener);
    }

    @SuppressWarnings({"TryWithIdenticalCatches", "StatementWithEmptyBody"})
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Tabata tabata = tabatas.get(position);
        if (tabata != null) {
            // The checks run in order, so a workout that has both a sequence and intervals is
            // drawn as a sequence.
            if (tabata.hasSequence()) {
                bindSequence(holder, tabata);
            } else if (tabata.hasIntervals()) {
                bindIntervals(holder, tabata);
            } else {
                bindBasicTabata(holder, tabata);
            }
        } else {
            // A null entry is only logged. The recycled row keeps whatever it showed for its
            // previous item.
            logTabataNull("1");
        }
    }

    @SuppressWarnings({"UnusedAssignment", "UnnecessaryReturnStatement"})
    private void bindSequence(final ViewHolder holder, final Tabata tabata) {
        try {
            final ArrayList<Long> sequenceIds = tabata.sequenceIds;
            // An empty or missing sequence returns before any text is set, so the row keeps its
            // previous content.
            if (sequenceIds == null || sequenceIds.isEmpty()) {
                logNullSequence("1");
                return;
            }

            holder.title.setText(tabata.title);

            // The builder's capacity is only a size hint: small for compact cards, larger for the
            // full listing.
            final StringBuilder intervals = new StringBuilder(compactMode ? 40 : 300);

            if (!compactMode) {
                for (int i = 0, sequenceSize = sequenceIds.size(); i < sequenceSize; i++) {

                    // stop at the card's limits
                    if (i > (maxIntervalsCount - 1) || intervals.length() > maxIntervalsLength) {
                        // The limit checks run before each line is added. With a count limit of 5,
                        // items 0 to 4 are written and the loop stops at i = 5. Because length is
                        // checked before appending, the last line can push the text past
                        // maxIntervalsLength. The ellipsis is only added after at least one line.
                        if (intervals.length() > 0) {
                            intervals.append("\n");
                            intervals.append("\u2026");
                        }

                        break;
                    }

                    // Each child is resolved by id from storage. A missing child is logged and
                    // skipped, but its number is still used, so the visible numbering can have
                    // gaps.
                    final Tabata sequenceTabata = TabataStorage.getById(sequenceIds.get(i));
                    if (sequenceTabata != null) {
                        if (intervals.length() > 0) {
                            intervals.append("\n");
                        }

                        intervals.append(i + 1).append(". ");

                        int totalTime, totalReps, totalCount, intervalsSetsCount;

                        if (sequenceTabata.intervals == null || !sequenceTabata.hasIntervals()) {
                            // When skipping is enabled, every child except the first loses its
                            // prepare and every child except the last loses its cool-down. For
                            // three children, the first keeps prepare and drops cool-down, the
                            // middle drops both, and the last drops prepare and keeps cool-down.
                            final boolean skipPrepare = tabata.skipPrepareAndCoolDownBetweenWorkouts && i > 0 && sequenceTabata.prepare > 0;
                            final boolean skipCoolDown = tabata.skipPrepareAndCoolDownBetweenWorkouts && i != sequenceSize - 1 && sequenceTabata.coolDown > 0;
                            // A trimmed copy with zeroed prepare or cool-down is built only when
                            // something is actually skipped, so the stored child is never altered.
                            // Otherwise the child is used as is.
                            final Tabata t = skipPrepare || skipCoolDown ?
                                    new Tabata("", skipPrepare ? 0 : sequenceTabata.prepare,
                                            sequenceTabata.work, sequenceTabata.isWorkRepsMode,
                                            sequenceTabata.workReps, sequenceTabata.workBpm, sequenceTabata.workDescription, sequenceTabata.workUrl,
                                            sequenceTabata.rest, sequenceTabata.isRestRepsMode,
                                            sequenceTabata.restReps, sequenceTabata.restBpm, sequenceTabata.restDescription, sequenceTabata.restUrl,
                                            sequenceTabata.cycles, sequenceTabata.tabatasCount, sequenceTabata.restBetweenTabatas,
                                            skipCoolDown ? 0 : sequenceTabata.coolDown, 0, sequenceTabata.settings,
                                            sequenceTabata.setDescriptions, sequenceTabata.setUrls) :
                                    sequenceTabata;

                            // These flags are resolved from both the parent sequence and the
                            // possibly trimmed child, then passed unchanged to all three
                            // calculations so time, reps and count agree.
                            final boolean skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata, t);
                            final boolean isLastRestEnabled = AppPreferences.isLastRestEnabled(tabata, t);
                            final boolean legacyRestBetweenSets = AppPreferences.resolveLegacyRestBetweenSets(tabata, t);
                            totalTime = TabataIntervals.calculateTotalTime(
                                    t, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
                            totalReps = TabataIntervals.calculateTotalReps(
                                    t, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
                            totalCount = TabataIntervals.countTabataIntervals(
                                    t, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
                            intervalsSetsCount = t.tabatasCount;
                        } else {
                            // Copied so that dropping the first or last entry below does not
                            // change the stored child's interval list.
                            final ArrayList<Interval> sequenceIntervals = new ArrayList<>(sequenceTabata.intervals);
                            if (tabata.skipPrepareAndCoolDownBetweenWorkouts && !sequenceIntervals.isEmpty()) {
                                // first Prepare
                                if (i > 0) {
                                    final Interval firstInterval = sequenceIntervals.get(0);
                                    if (firstInterval != null) {
                                        if (firstInterval.type == 0) {
                                            sequenceIntervals.remove(0);
                                        }
                                    }
                                }
                                // last CoolDown
                                if (i != sequenceSize - 1 && !sequenceIntervals.isEmpty()) {
                                    // Recomputed after the possible removal above; the emptiness
                                    // check guards a list that became empty.
                                    final int lastIntervalIndex = sequenceIntervals.size() - 1;
                                    final Interval lastInterval = sequenceIntervals.get(lastIntervalIndex);
                                    if (lastInterval != null) {
                                        if (lastInterval.type == 4) {
                                            sequenceIntervals.remove(lastIntervalIndex);
                                        }
                                    }
                                }
                            }
                            // Skipping between workouts forces this flag on, even if the child
                            // itself would repeat its first and last entries.
                            final boolean doNotRepeatFirstPrepareAndLastCoolDown = sequenceTabata.doNotRepeatFirstPrepareAndLastCoolDown || tabata.skipPrepareAndCoolDownBetweenWorkouts;

                            totalTime = TabataIntervals.calculateIntervalsTime(sequenceIntervals, sequenceTabata.intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, sequenceTabata.skipLastRestInterval);
                            totalReps = TabataIntervals.calculateIntervalsReps(sequenceIntervals, sequenceTabata.intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, sequenceTabata.skipLastRestInterval);
                            totalCount = TabataIntervals.calculateIntervalsCount(sequenceIntervals, sequenceTabata.intervalsSetsCount, doNotRepeatFirstPrepareAndLastCoolDown, sequenceTabata.skipLastRestInterval);
                            intervalsSetsCount = sequenceTabata.intervalsSetsCount;
                        }
                        // A child that yields no intervals gets only its number and no summary,
                        // and the case is logged.
                        if (totalCount > 0) {
                            TabataIntervals.appendSummary(
                                    intervals, totalTime, timeBuilder, totalReps, totalCount, intervalsSetsCount, sequenceTabata.title, true, "11");
                        } else {
                            logNoIntervals("4");
                        }
                    } else {
                        logTabataNull("2");
                    }
                }

                // set and sequence options
                final boolean[] tabataOptions = TabataIntervals.getSequenceFlags(tabata);
                // Set-level options come from flags 0 and 1, sequence-level options from flags 2
                // and 3; either pair being set adds one combined label line.
                final boolean setOptions = tabataOptions[0] || tabataOptions[1];
                final boolean sequenceOptions = tabataOptions[2] || tabataOptions[3];

                if (tabata.intervalsSetsCount > 1) {
                    if (intervals.length() > 0) {
                        intervals.append("\n");
                    }

                    intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_tabatas_count, tabata.intervalsSetsCount));
                }

                if (setOptions || sequenceOptions) {
                    // The options label joins the sets-count line with a bullet when that line was
                    // written; otherwise it starts a new line.
                    if (tabata.intervalsSetsCount > 1) {
                        intervals.append(" \u2022 ");
                    } else {
                        intervals.append("\n");
                    }

                    if (setOptions && sequenceOptions) {
                        intervals.append(ResourceUtils.getString(R.string.workout_sets_and_sequence_options_card_label));
                    } else if (setOptions) {
                        intervals.append(ResourceUtils.getString(R.string.workout_set_options_card_label));
                    } else if (sequenceOptions) {
                        intervals.append(ResourceUtils.getString(R.string.workout_sequence_options_card_label));
                    }
                }

                appendOptionLabels(intervals, tabata);
            }

            // Totals come from the fully built sequence, so they also appear in compact mode,
            // where the per-child loop is skipped.
            final ArrayList<Interval> sequenceIntervals = WorkoutManager.buildIntervals(tabata, true, true, false);
            if (sequenceIntervals != null && !sequenceIntervals.isEmpty()) {
                final int totalTime = TabataIntervals.calculateIntervalsTime(sequenceIntervals, 1, false, false);
                final int totalReps = TabataIntervals.calculateIntervalsReps(sequenceIntervals, 1, false, false);
                final int totalCount = sequenceIntervals.size() - 1;
                appendTotal(intervals, totalTime, totalReps, totalCount, "1");
            } else {
                logNullIntervals("2");
            }

            holder.intervals.setText(intervals.toString());

            updateCardState(holder, tabata);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("541", e, R.string.message_unknown_error);
        }
    }

    private void bindIntervals(final ViewHolder holder, final Tabata tabata) {
        try {
            final ArrayList<Interval> intervalsList = tabata.intervals;
            // A null interval list is logged and leaves the whole row untouched.
            if (intervalsList != null) {
                holder.title.setText(tabata.title);

                final StringBuilder intervals = new StringBuilder(compactMode ? 40 : 300);

                if (!compactMode) {
                    for (int i = 0, intervalsListSize = intervalsList.size(); i < intervalsListSize; i++) {

                        // stop at the card's limits
                        if (i > (maxIntervalsCount - 1) || intervals.length() > maxIntervalsLength) {
                            if (intervals.length() > 0) {
                                intervals.append("\n");
                                intervals.append("\u2026");
                            }

                            break;
                        }

                        final Interval interval = intervalsList.get(i);
                        if (interval != null) {
                            // An id of 0 means the type has no row title. Such an entry is skipped
                            // silently but still uses up a number and a slot toward the count
                            // limit.
                            final int rowTitleId = WorkoutManager.getRowTitleRes(interval.type);
                            if (rowTitleId != 0) {
                                if (intervals.length() > 0) {
                                    intervals.append("\n");
                                }

                                intervals.append(i + 1).append(". ");

                                // Reps-mode entries show a reps count plus an estimated time when
                                // a bpm is set; other entries show their duration.
                                if (interval.isRepsMode) {
                                    intervals.append(ResourceUtils.getFormattedString(rowTitleId, TimeFormatter.formatRepsUnit(interval.reps)));
                                    if (interval.hasBpm()) {
                                        intervals.append(", ").append(TimeFormatter.formatRepsBpmTotalTime(timeBuilder, interval.reps, interval.bpm));
                                    }
                                } else {
                                    intervals.append(ResourceUtils.getFormattedString(rowTitleId, TimeFormatter.formatDuration(timeBuilder, interval.time)));
                                }

                                if (interval.hasDescription()) {
                                    intervals.append(" \u2022 ").append(interval.description);
                                }
                            }
                        } else {
                            logNullInterval("1");
                        }
                    }

                    if (tabata.intervalsSetsCount > 1) {
                        if (intervals.length() > 0) {
                            intervals.append("\n");
                        }

                        intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_tabatas_count, tabata.intervalsSetsCount));

                        // The set-options label is only considered when there is more than one
                        // set.
                        final boolean[] intervalFlags = TabataIntervals.getIntervalFlags(tabata);
                        if (intervalFlags[0] || intervalFlags[1]) {
                            intervals.append(" \u2022 ");
                            intervals.append(ResourceUtils.getString(R.string.workout_set_options_card_label));
                        }
                    }

                    appendOptionLabels(intervals, tabata);
                }

                // Totals are computed even in compact mode. The same three flags go to all three
                // calculations so the summary values agree.
                final int totalTime = TabataIntervals.calculateIntervalsTime(intervalsList, tabata.intervalsSetsCount, tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval);
                final int totalReps = TabataIntervals.calculateIntervalsReps(intervalsList, tabata.intervalsSetsCount, tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval);
                final int totalCount = TabataIntervals.calculateIntervalsCount(intervalsList, tabata.intervalsSetsCount, tabata.doNotRepeatFirstPrepareAndLastCoolDown, tabata.skipLastRestInterval);
                appendTotal(intervals, totalTime, totalReps, totalCount, "2");

                holder.intervals.setText(intervals.toString());

                updateCardState(holder, tabata);
            } else {
                logNullIntervals("1");
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("27", e, R.string.message_unknown_error);
        }
    }

    @SuppressWarnings({"StatementWithEmptyBody", "UnnecessaryReturnStatement"})
    private void bindBasicTabata(final ViewHolder holder, final Tabata tabata) {
        try {
            holder.title.setText(tabata.title);

            final StringBuilder intervals = new StringBuilder(compactMode ? 40 : 250);

            if (!compactMode) {
                // Each line appears only when its value applies. A workout with no prepare and no
                // cool-down shows just the work, rest and cycles lines.
                if (tabata.prepare > 0) {
                    intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_prepare, TimeFormatter.formatDuration(timeBuilder, tabata.prepare)));
                    intervals.append("\n");
                }

                // Work is shown for positive time or for reps mode; a workout with neither is
                // logged as impossible.
                if (tabata.work > 0 || tabata.isWorkRepsMode) {
                    if (tabata.isWorkRepsMode) {
                        intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_work, TimeFormatter.formatRepsUnit(tabata.workReps)));
                        if (tabata.hasWorkBpm()) {
                            intervals.append(", ").append(TimeFormatter.formatRepsBpmTotalTime(timeBuilder, tabata.workReps, tabata.workBpm));
                        }
                    } else {
                        intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_work, TimeFormatter.formatDuration(timeBuilder, tabata.work)));
                    }

                    if (tabata.hasWorkDescription()) {
                        intervals.append(" \u2022 ").append(tabata.workDescription);
                    }
                } else {
                    logShouldNeverHappen("6");
                }

                // The newline comes first because work always precedes rest.
                if (tabata.rest > 0 || tabata.isRestRepsMode) {
                    intervals.append("\n");
                    if (tabata.isRestRepsMode) {
                        intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_rest, TimeFormatter.formatRepsUnit(tabata.restReps)));
                        if (tabata.hasRestBpm()) {
                            intervals.append(", ").append(TimeFormatter.formatRepsBpmTotalTime(timeBuilder, tabata.restReps, tabata.restBpm));
                        }
                    } else {
                        intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_rest, TimeFormatter.formatDuration(timeBuilder, tabata.rest)));
                    }

                    if (tabata.hasRestDescription()) {
                        intervals.append(" \u2022 ").append(tabata.restDescription);
                    }
                }

                // Zero cycles, sets or work time is logged, but the cycles line is still written.
                if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
                    logShouldNeverHappen("7." + tabata.cycles + "," + tabata.tabatasCount + "," + tabata.work);
                }
                intervals.append("\n");
                intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_cycles, tabata.cycles));

                if (tabata.tabatasCount > 1) {
                    intervals.append("\n");
                    intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_tabatas_count, tabata.tabatasCount));
                }

                // Rest between sets only makes sense with more than one set, so a positive rest is
                // hidden for single-set workouts.
                if (tabata.tabatasCount > 1 && tabata.restBetweenTabatas > 0) {
                    intervals.append("\n");
                    intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_rest_between_tabatas, TimeFormatter.formatDuration(timeBuilder, tabata.restBetweenTabatas)));
                }

                if (tabata.coolDown > 0) {
                    intervals.append("\n");
                    intervals.append(ResourceUtils.getFormattedString(R.string.row_tabata_cool_down, TimeFormatter.formatDuration(timeBuilder, tabata.coolDown)));
                }

                appendOptionLabels(intervals, tabata);
            }

            // These preference flags are taken from this workout alone and shared by the three
            // calculations so the totals agree.
            final boolean skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata);
            final boolean isLastRestEnabled = AppPreferences.isSkipLastSetRest(tabata);
            final boolean legacyRestBetweenSets = AppPreferences.isLegacyRestBetweenSetsFor(tabata);
            final int totalTime = TabataIntervals.calculateTotalTime(
                    tabata, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
            final int totalReps = TabataIntervals.calculateTotalReps(
                    tabata, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
            final int totalCount = TabataIntervals.countTabataIntervals(
                    tabata, skipLastRestBeforeRestBetweenSets, isLastRestEnabled, legacyRestBetweenSets);
            appendTotal(intervals, totalTime, totalReps, totalCount, "3");

            holder.intervals.setText(intervals.toString());

            updateCardState(holder, tabata);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("26", e, R.string.message_unknown_error);
        }
    }

    /**
     * Appends at most three lines, in a fixed order: one for set descriptions and/or images (a
     * single combined label when both exist), one for settings and one for notes. Each line gets a
     * leading newline only when text is already present.
     */
    private void appendOptionLabels(StringBuilder intervals, Tabata tabata) {
        final boolean hasSetDescriptions = tabata.hasSetDescriptions();
        final boolean hasSetImages = tabata.hasSetImages();

        if (hasSetDescriptions && hasSetImages) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            intervals.append(ResourceUtils.getString(R.string.workout_set_descriptions_and_images_card_label));
        } else if (hasSetDescriptions) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            intervals.append(ResourceUtils.getString(R.string.workout_set_descriptions_card_label));
        } else if (hasSetImages) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            intervals.append(ResourceUtils.getString(R.string.workout_set_images_card_label));
        }

        if (tabata.hasSettings()) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            intervals.append(ResourceUtils.getString(R.string.workout_settings_card_label));
        }

        if (tabata.hasNotes()) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            intervals.append(ResourceUtils.getString(R.string.workout_notes_card_label));
        }
    }

    /**
     * Writes the total line through appendSummary, with a set count of 1 and the localized "total"
     * title. The messageId tells the three callers apart in logs. When the count is 0, nothing is
     * written and the case is logged.
     */
    private void appendTotal(StringBuilder intervals, int totalTime, int totalReps, int totalCount, String messageId) {
        if (totalCount > 0) {
            if (intervals.length() > 0) {
                intervals.append("\n");
            }

            TabataIntervals.appendSummary(
                    intervals, totalTime, timeBuilder, totalReps, totalCount, 1, ResourceUtils.getString(R.string.row_tabata_total), true, "12." + messageId);
        } else {
            logNoIntervals(messageId);
        }
    }

    /**
     * Applies the selection and favorite look after the text is set. In selection mode the start
     * and overflow buttons become INVISIBLE, keeping their space, while the checkbox and star use
     * GONE and free theirs.
     */
    private void updateCardState(final ViewHolder holder, final Tabata tabata) {
        boolean isCardSelected = false;

        if (selectionMode) {
            // The checkbox is only updated in selection mode; outside it the checkbox is hidden
            // anyway.
            isCardSelected = isSelected(tabata.id);
            holder.checkbox.setChecked(isCardSelected);
        }

        holder.card.setCardBackgroundColor(selectionMode && isCardSelected ?
                ColorHelper.getSelectedColor(tabata.colorId) : ColorHelper.getBgColor(tabata.colorId));
        holder.start.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
        holder.overflow.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
        holder.favorite.setVisibility(showFavorites && tabata.isFavorite ? View.VISIBLE : View.GONE);
        holder.checkbox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    public void setSelectionMode(boolean selectionMode) {
        // Setting the current mode again does nothing. A real change empties the selection and
        // rebinds every row so buttons and checkboxes switch.
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;

            if (this.selectedIds == null) {
                logShouldNeverHappen("3");
                this.selectedIds = new ArrayList<>();
            }
            this.selectedIds.clear();

            notifyDataSetChanged();
        }
    }

    public boolean isSelected(Long id) {
        // Always false outside selection mode, and such a call is logged.
        return checkSelectionMode("10") && selectedIds.contains(id);
    }

    public ArrayList<Long> getSelectedIds() {
        // Returns the live list, so changes by the caller affect the adapter.
        return selectedIds;
    }

    public void setSelectedIds(ArrayList<Long> selectedIds) {
        if (selectionMode) {
            if (selectedIds != null) {
                // The caller's list is adopted by reference, and only while in selection mode;
                // otherwise the call is logged and ignored.
                this.selectedIds = selectedIds;
            } else {
                logShouldNeverHappen("2");
            }
        } else {
            logShouldNeverHappen("1");
        }
    }

    public void updateSelection(int position, Long id, boolean checked) {
        if (checkSelectionMode("11")) {
            try {
                if (checked) {
                    // add does not check for duplicates. remove takes a Long, so it removes by
                    // value and drops one equal entry.
                    selectedIds.add(id);
                } else {
                    selectedIds.remove(id);
                }

                // Only this row is rebound, which updates its checkbox and background color.
                notifyItemChanged(position);
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("900", e, R.string.message_unknown_error);
            }
        } else {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    public int getSelectedCount() {
        // Reports 0 outside selection mode instead of a leftover size.
        return checkSelectionMode("12") ? selectedIds.size() : 0;
    }

    /**
     * Guard shared by the selection methods. It returns false outside selection mode and replaces
     * a null list with an empty one so callers can use selectedIds directly.
     */
    private boolean checkSelectionMode(String messageId) {
        if (!selectionMode) {
            logShouldNeverHappen(messageId + ".1");
            return false;
        }

        if (this.selectedIds == null) {
            logShouldNeverHappen(messageId + ".2");
            this.selectedIds = new ArrayList<>();
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return tabatas.size();
    }

    public boolean isEmpty() {
        return tabatas.isEmpty();
    }

    public ArrayList<Tabata> getTabatas() {
        return tabatas;
    }

    public void setTabatas(ArrayList<Tabata> newTabatas, boolean animateChanges) {
        // A null argument is treated as an empty list.
        if (newTabatas == null) {
            newTabatas = new ArrayList<>();
        }

        try {
            this.animateChanges = animateChanges;
            // An empty result skips diffing and does a full refresh.
            if (newTabatas.isEmpty()) {
                tabatas.clear();
                notifyDataSetChanged();
            } else {
                // The diff must be computed before clear and addAll. The callback holds the same
                // list object, so clearing first would make the old side look empty.
                final TabatasDiffCallback diffCallback = new TabatasDiffCallback(tabatas, newTabatas);
                final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
                tabatas.clear();
                tabatas.addAll(newTabatas);
                // Sends insert, remove and move events to the RecyclerView based on the diff.
                diffResult.dispatchUpdatesTo(this);
            }
        } catch (Throwable e) {
            Analytics.logException("764", e);
        }
    }

    public void refreshFavorites() {
        // Premium status is read again. Because compactMode depends on it, the small-cards case
        // goes through refreshCompactMode, which also triggers the rebind.
        this.showFavorites = PurchaseManager.hasPremium();
        if (AppPreferences.isSmallCards()) {
            refreshCompactMode();
        } else {
            notifyDataSetChanged();
        }
    }

    public void refreshCompactMode() {
        // showFavorites stands in for premium here, so call refreshFavorites first if premium may
        // have changed.
        this.compactMode = showFavorites && AppPreferences.isSmallCards();
        notifyDataSetChanged();
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    @Override
    public void onItemDismiss(int position) {
        final Tabata removedTabata;
        try {
            // An out-of-range position is caught and logged and nothing else happens. The row is
            // removed from the adapter list before storage is touched.
            removedTabata = tabatas.remove(position);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("757", e, R.string.message_unknown_error);
            return;
        }

        if (removedTabata != null) {
            // The storage index is found by id, because the adapter position need not match the
            // storage order.
            final int positionInStorage = TabataStorage.indexOfId(removedTabata.id);
            TabataStorage.remove(removedTabata, positionInStorage);
            // The listener gets both positions. The adapter sends no removal notification itself
            // here.
            listener.onItemRemoved(removedTabata, position, positionInStorage);
        } else {
            logTabataNull("8");
        }
    }

    @SuppressWarnings({"RedundantIfStatement", "StatementWithEmptyBody"})
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A move is applied to storage by the same indexes, so it is refused while the list may
        // differ from storage: during animated updates or when the sizes differ.
        if (animateChanges || tabatas.size() != TabataStorage.getCount()) {
            logShouldNeverHappen("5." + animateChanges);
            return false;
        }

        try {
            // Remove-then-insert moves one element. For [A,B,C] moved from 0 to 2, removing gives
            // [B,C] and inserting at 2 gives [B,C,A].
            tabatas.add(toPosition, tabatas.remove(fromPosition));
            TabataStorage.move(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            listener.onItemMoved(fromPosition, toPosition);
            return true;
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("758", e, R.string.message_unknown_error);
            return false;
        }
    }

    /**
     * Each log helper writes a debug line and sends an Exception to Analytics under a fixed code.
     * The argument is a short call-site tag, not a real method name.
     */
    private static void reportNoClickedPositionInMethod(String methodName) {
        String message = "clickedPosition == RecyclerView.NO_POSITION in method " + methodName;
        Logger.d(message);
        Analytics.logException("412", new Exception(message));
    }

    private static void logTabataNull(String methodName) {
        String message = "tabata null in method " + methodName;
        Logger.d(message);
        Analytics.logException("455", new Exception(message));
    }

    private static void logNullInterval(String methodName) {
        String message = "interval null in method " + methodName;
        Logger.d(message);
        Analytics.logException("456", new Exception(message));
    }

    private static void logNullIntervals(String methodName) {
        String message = "intervals null in method " + methodName;
        Logger.d(message);
        Analytics.logException("457", new Exception(message));
    }

    private static void logNullSequence(String methodName) {
        String message = "sequence null in method " + methodName;
        Logger.d(message);
        Analytics.logException("543", new Exception(message));
    }

    private static void logNoIntervals(String methodName) {
        String message = "no intervals in method " + methodName;
        Logger.d(message);
        Analytics.logException("478", new Exception(message));
    }

    /**
     * The only log helper that is not static, because it is only called from instance methods.
     */
    private void logShouldNeverHappen(String methodName) {
        String message = "should never happen in method " + methodName;
        Logger.d(message);

        Analytics.logException("539", new Exception(message));
    }

    /**
     * Callbacks for row clicks, drag moves and swipe removals. Positions are adapter positions.
     */
    public interface OnItemActionListener {
        void onOverflowClicked(int position, View v);

        void onItemMoved(int from, int to);

        void onItemRemoved(Tabata tabata, int position, int positionInStorage);

        void onStartClicked(int position);

        void onItemClicked(int position);
    }

    /**
     * Matches old and new rows by Tabata.equals. Contents always count as equal, so matched rows
     * get no change update from the diff and are not rebound by it.
     */
    static class TabatasDiffCallback extends DiffUtil.Callback {
        private final ArrayList<Tabata> oldList;
        private final ArrayList<Tabata> newList;

        TabatasDiffCallback(ArrayList<Tabata> oldList, ArrayList<Tabata> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            // A null list counts as size 0.
            return this.oldList != null ? this.oldList.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return this.newList != null ? this.newList.size() : 0;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // A null old entry never matches anything.
            return this.oldList.get(oldItemPosition) != null && this.oldList.get(oldItemPosition).equals(
                    this.newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return true;
        }
    }

    /**
     * Holds one card's views. It keeps the adapter's list to find the workout under a drag, and it
     * turns clicks into listener callbacks using its current adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        @BindView(R.id.cardView)
        CardView card;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.intervals)
        TextView intervals;

        @BindView(R.id.start)
        public ImageButton start;

        @BindView(R.id.overflow)
        public ImageButton overflow;

        @BindView(R.id.favorite)
        ImageView favorite;

        @BindView(R.id.checkbox)
        CheckBox checkbox;

        private final ArrayList<Tabata> tabatas;

        ViewHolder(View v, ArrayList<Tabata> tabatas, final OnItemActionListener listener) {
            super(v);

            // Binding must come first, because the lines below use start, overflow and favorite.
            ButterKnife.bind(this, v);

            this.tabatas = tabatas;

            // The whole card, the start button and the overflow button share one click handler,
            // which tells them apart by view id.
            setClickListeners(v, listener);

            start.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_start_workout));
            setClickListeners(start, listener);
            overflow.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_overflow));
            setClickListeners(overflow, listener);

            favorite.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_card_favorite));
        }

        private void setClickListeners(View v, final OnItemActionListener listener) {
            v.setOnClickListener(view -> handleClick(listener, view));
        }

        private void handleClick(OnItemActionListener listener, View view) {
            final int position = getAdapterPosition();
            // NO_POSITION occurs when the row is being removed or the layout is pending; such a
            // click is reported instead of forwarded.
            if (position != RecyclerView.NO_POSITION) {
                if (view.getId() == R.id.start) {
                    Analytics.logItemView("c_workout_start_button");
                    listener.onStartClicked(position);
                } else if (view.getId() == R.id.overflow) {
                    Analytics.logItemView("c_workout_actions_button");
                    // The overflow button is passed along, so the listener has the view that was
                    // clicked.
                    listener.onOverflowClicked(position, overflow);
                } else {
                    listener.onItemClicked(position);
                }
            } else {
                reportNoClickedPosition("1");
            }
        }

        @Override
        public void onItemSelected(int position) {
            // Called when a drag starts. The position is used directly, without the NO_POSITION
            // check that onItemClear has.
            final Tabata tabata = tabatas.get(position);
            if (tabata != null) {
                card.setCardBackgroundColor(ColorHelper.getSelectedColor(tabata.colorId));
            } else {
                reportNullTabata("6");
            }
        }

        @Override
        public void onItemClear(int position) {
            if (position != RecyclerView.NO_POSITION) {
                final Tabata tabata = tabatas.get(position);
                if (tabata != null) {
                    // Restores the normal color after a drag. The selected color from selection
                    // mode is not reapplied here.
                    card.setCardBackgroundColor(ColorHelper.getBgColor(tabata.colorId));
                } else {
                    reportNullTabata("7");
                }
            }
        }
    }
}
