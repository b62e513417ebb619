/*
 * Backs the editable list of workout intervals in a RecyclerView: one SetupInterval row per entry
 * in the intervals list, followed by a single discard button row that is present even when the
 * list is empty. The adapter changes the order of that list through drag moves and swipe
 * dismissals, reports each change to IntervalActionListener, and offers lookups and totals over it
 * via TabataIntervals. Row clicks, value edits and the discard button each report to their own
 * listener. Position-number labels are refreshed with a marker payload instead of full rebinds,
 * and most failures are logged to Analytics rather than thrown.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.ui.widget.SetupInterval;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.lordaria.tabatatimer.util.touch.ItemTouchAdapter;
import com.lordaria.tabatatimer.util.touch.ItemTouchHelperViewHolder;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomizeIntervalsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchAdapter {

    /**
     * Marker payload for notifyItemChanged; when it is the first payload, a row only updates its
     * position number instead of rebinding the whole interval.
     */
    public static final Integer positionPayload = 42;

    private Context context;
    private final DragStartListener dragStarter;
    private final ArrayList<Interval> intervals;
    private final SetupItem.ValueChangedListener valueListener;
    private final DiscardListener discardListener;
    private final IntervalActionListener listener;
    /**
     * newTabata chooses the discard button label; editable is passed to every SetupInterval bind.
     */
    private final boolean newTabata;
    private final boolean editable;

    /**
     * The interval list is kept by reference and changed in place by moves, dismissals and
     * addInterval.
     */
    public CustomizeIntervalsAdapter(ArrayList<Interval> intervalList, DragStartListener dragStarter,
                                     IntervalActionListener listener, SetupItem.ValueChangedListener valueListener,
                                     DiscardListener discardListener, boolean newTabata, boolean editable) {
        this.intervals = intervalList;
        this.dragStarter = dragStarter;
        this.listener = listener;
        this.valueListener = valueListener;
        this.discardListener = discardListener;
        this.newTabata = newTabata;
        this.editable = editable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }

        RecyclerView.ViewHolder result;
        // Type 1 is an interval row built as a new SetupInterval in code, and type 2 is the
        // inflated discard row; unknown types are logged and built as interval rows.
        switch (viewType) {
            case 1: {
                result = new ViewHolderInterval(
                        new SetupInterval(context), dragStarter, listener, valueListener);
                break;
            }

            case 2: {
                result = new ViewHolderDiscardButton(
                        LayoutInflater.from(context).inflate(R.layout.row_discard_button, parent, false), discardListener, newTabata);
                break;
            }

            default: {
                logUnknownViewType(viewType, "1");
                result = new ViewHolderInterval(
                        new SetupInterval(context), dragStarter, listener, valueListener);
                break;
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The discard row needs no binding because its label and click handler are set once in its
        // constructor.
        try {
            switch (holder.getItemViewType()) {
                case 1: {
                    bindInterval(holder, position);
                    break;
                }

                case 2: {
                    break;
                }

                default: {
                    logUnknownViewType(holder.getItemViewType(), "2");
                    bindInterval(holder, position);
                    break;
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("16", t, R.string.message_unknown_error);
        }
    }

    /**
     * Adapter positions map straight to list indices because the only extra row comes last.
     */
    private void bindInterval(RecyclerView.ViewHolder holder, int position) {
        final Interval interval = intervals.get(position);
        if (interval != null) {
            ((SetupInterval) holder.itemView).setInterval(interval, position, editable);
        } else {
            // A null entry leaves the row's views untouched and is only logged.
            logNullInterval("1");
        }
    }

    /**
     * Calls clearIcon on interval rows before the view goes back to the pool; the discard row has
     * nothing to reset.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        try {
            switch (holder.getItemViewType()) {
                case 1: {
                    ((SetupInterval) holder.itemView).clearIcon();
                    break;
                }

                case 2: {
                    break;
                }

                default: {
                    logUnknownViewType(holder.getItemViewType(), "5");
                    ((SetupInterval) holder.itemView).clearIcon();
                    break;
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1759", t);
        }

        super.onViewRecycled(holder);
    }

    /**
     * RecyclerView calls this payload-aware bind, and the base implementation it falls back to
     * runs the full two-argument bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        switch (holder.getItemViewType()) {
            case 1: {
                updatePosition(holder, position, payloads);
                break;
            }

            case 2: {
                super.onBindViewHolder(holder, position, payloads);
                break;
            }

            default: {
                logUnknownViewType(holder.getItemViewType(), "3");
                updatePosition(holder, position, payloads);
                break;
            }
        }
    }

    /**
     * Example: a position payload at adapter position 0 sets the label to "1", since labels are
     * one-based; an empty or different payload list falls through to a full bind.
     */
    private void updatePosition(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        try {
            if (payloads != null && !payloads.isEmpty() && positionPayload.equals(payloads.get(0))) {
                // just update a position
                ((ViewHolderInterval) holder).position.setText(String.valueOf(position + 1));
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        } catch (Throwable t) {
            Analytics.logException("1171", t);
            // If the quick update throws, a full rebind still brings the row up to date.
            super.onBindViewHolder(holder, position, payloads); // graceful fall back
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the interval count for the trailing discard row, so the count is 1
        // when the list is empty.
        return intervals.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the discard row: with 3 intervals, positions 0 to 2 are type 1 and
        // position 3 is type 2.
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it need a matching
     * notify call.
     */
    public ArrayList<Interval> getIntervals() {
        return intervals;
    }

    /**
     * Returns null instead of throwing when the index is out of range; the failure is logged.
     */
    public Interval getInterval(int position) {
        Interval result;
        try {
            result = intervals.get(position);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("17", t, R.string.message_unknown_error);
            result = null;
        }
        return result;
    }

    /**
     * Inserts into the list only and sends no notify, so the caller has to announce the insertion;
     * a null interval or a bad index is logged and ignored.
     */
    public void addInterval(Interval interval, int position) {
        if (interval == null) {
            logNullInterval("3");
            return;
        }

        try {
            intervals.add(position, interval);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("18", t, R.string.message_unknown_error);
        }
    }

    /**
     * Each total is computed by TabataIntervals from the current list on every call, so it
     * reflects any move or removal already made.
     */
    public int calculateIntervalsTime(int setsCount, boolean skipPrepareAndCoolDown, boolean skipLastRest) {
        return TabataIntervals.calculateIntervalsTime(intervals, setsCount, skipPrepareAndCoolDown, skipLastRest);
    }
    public int calculateIntervalsReps(int setsCount, boolean skipPrepareAndCoolDown, boolean skipLastRest) {return TabataIntervals.calculateIntervalsReps(intervals, setsCount, skipPrepareAndCoolDown, skipLastRest);}
    public int calculateIntervalsCount(int setsCount, boolean skipPrepareAndCoolDown, boolean skipLastRest) {
        return TabataIntervals.calculateIntervalsCount(intervals, setsCount, skipPrepareAndCoolDown, skipLastRest);
    }

    /**
     * These checks scan the current list through TabataIntervals with the given type and value.
     */
    public boolean hasRepsIntervals() {
        return TabataIntervals.hasRepsIntervals(intervals);
    }
    public boolean hasRepsIntervalOfType(int type) {
        return TabataIntervals.hasRepsIntervalOfType(intervals, type);
    }
    public boolean hasDescriptionOfType(int type, String description) {
        return TabataIntervals.hasDescriptionOfType(intervals, type, description);
    }
    public boolean hasImageOfType(int type, String url) {
        return TabataIntervals.hasImageOfType(intervals, type, url);
    }

    /**
     * Returns an interval of the given type near referencePoint, or null for an empty list or when
     * neither search finds one.
     */
    public Interval findClosestInterval(int type, int referencePoint) {
        Interval result = null;
        if (intervals.isEmpty()) {
            return result;
        }
        // referencePoint is shifted down by one and clamped into the list: with 5 intervals, 0
        // maps to index 0, 3 to 2 and 9 to 4.
        int fromIndex = referencePoint - 1;
        try {
            if (fromIndex < 0) {
                fromIndex = 0;
            } else if (fromIndex >= intervals.size()) {
                fromIndex = intervals.size() - 1;
            }
            int indexUp = TabataIntervals.findLastIndexOfType(fromIndex, intervals, type);
            int indexDown = TabataIntervals.findFirstIndexOfType(fromIndex, intervals, type);
            int index = -1;
            if (indexUp >= 0 && indexDown >= 0) {
                // With both found, the nearer index wins and a tie goes to indexDown: from 4, up 2
                // and down 5 pick 5, and up 3 and down 5 also pick 5.
                index = Math.abs(fromIndex - indexUp) < Math.abs(fromIndex - indexDown) ? indexUp : indexDown;
            } else if (indexUp >= 0 || indexDown >= 0) {
                // With exactly one found, the other is negative, so Math.max returns the found
                // index.
                index = Math.max(indexUp, indexDown);
            }

            if (index >= 0 && index < intervals.size()) {
                result = getInterval(index);
            }
        } catch (Throwable t) {
            Analytics.logException("1504", t);
        }
        return result;
    }

    /**
     * Removes the swiped interval and hands it, with its old position, to the listener; the
     * adapter sends no removal notification here, and a bad index is only logged.
     */
    @Override
    public void onItemDismiss(int position) {
        try {
            listener.onIntervalRemoved(intervals.remove(position), position);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("19", t, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean result;
        try {
            // Moving by remove then insert shifts the entries in between: moving index 1 to 3 in A
            // B C D E yields A C D B E.
            intervals.add(toPosition, intervals.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            // update a position number
            notifyItemChanged(fromPosition, positionPayload);
            notifyItemChanged(toPosition, positionPayload);
            // The listener hears about the move only after the list and the view have changed; any
            // exception makes the method return false instead.
            listener.onItemMoved(fromPosition, toPosition);
            result = true;
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("20", t, R.string.message_unknown_error);
            result = false;
        }
        return result;
    }

    /**
     * Hides the soft keyboard when an interval row whose text field has focus leaves the window,
     * so it does not stay open for a row that is off screen.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        switch (holder.getItemViewType()) {
            case 1: {
                final ViewHolderInterval h = (ViewHolderInterval) holder;
                if (h.field != null && h.field.hasFocus()) {
                    AppUtils.hideKeyboard(h.field);
                }
                break;
            }

            case 2: {
                break;
            }

            default: {
                logUnknownViewType(holder.getItemViewType(), "4");
                final ViewHolderInterval h = (ViewHolderInterval) holder;
                if (h.field != null && h.field.hasFocus()) {
                    AppUtils.hideKeyboard(h.field);
                }
                break;
            }
        }
    }

    /**
     * Footer row; its label depends on whether the tabata is new, and its click goes to
     * DiscardListener.onDiscardClicked.
     */
    static class ViewHolderDiscardButton extends RecyclerView.ViewHolder {

        @BindView(R.id.discard)
        Button discard;

        ViewHolderDiscardButton(View v, DiscardListener listener, boolean newTabata) {
            super(v);
            ButterKnife.bind(this, v);
            discard.setText(newTabata ? R.string.button_discard_new_tabata : R.string.button_discard_customizations);
            bindDiscardClick(discard, listener);
        }

        private void bindDiscardClick(View discard, DiscardListener listener) {
            discard.setOnClickListener(v -> onDiscardButtonClicked(listener, v));
        }

        private static void onDiscardButtonClicked(DiscardListener listener, View view) {
            listener.onDiscardClicked();
        }
    }

    /**
     * Wraps one SetupInterval view; ButterKnife finds its child views by id, then the constructor
     * wires the drag handle, five clickable parts and the value listener.
     */
    public static class ViewHolderInterval extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        @BindView(R.id.icon)
        View icon;
        @BindView(R.id.typeMenu)
        View typeMenu;
        @BindView(R.id.titleMenu)
        View titleMenu;
        @BindView(R.id.title)
        View title;
        @BindView(R.id.reorder)
        View reorder;
        @BindView(R.id.position)
        TextView position;
        @BindView(R.id.description)
        View description;
        @BindView(R.id.minutes)
        View minutes;
        @BindView(R.id.repsModeText)
        View reps;
        @BindView(R.id.field)
        EditText field;

        ViewHolderInterval(SetupInterval interval, DragStartListener dragStarter,
                           IntervalActionListener listener, SetupItem.ValueChangedListener valueListener) {
            super(interval);
            ButterKnife.bind(this, interval);
            setupDragStart(dragStarter);
            bindClickListeners(icon, listener);
            bindClickListeners(title, listener);
            bindClickListeners(description, listener);
            bindClickListeners(minutes, listener);
            bindClickListeners(reps, listener);
            interval.setOnValueChangedListener(valueListener);
        }

        private void setupDragStart(DragStartListener dragStarter) {
            reorder.setOnTouchListener((v, event) -> onReorderTouch(dragStarter, v, event));
        }

        /**
         * A drag starts as soon as the reorder handle is pressed, and returning false leaves the
         * touch event unconsumed for other handlers.
         */
        private boolean onReorderTouch(DragStartListener dragStarter, View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStarter.onStartDrag(this);
            }
            return false;
        }

        private void bindClickListeners(View clickable, IntervalActionListener listener) {
            clickable.setOnClickListener(v -> onElementClicked(listener, v));
        }

        private void onElementClicked(IntervalActionListener listener, View view) {
            // Positions here are list indices, since no row comes before the intervals;
            // NO_POSITION is only logged.
            int clickedPosition = getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                int id = view.getId();
                if (id == R.id.icon) {
                    // typeMenu and titleMenu are passed as anchors rather than the clicked view
                    // itself.
                    listener.onTypeMenuRequested(clickedPosition, typeMenu);
                } else if (id == R.id.title) {
                    listener.onTitleMenuRequested(clickedPosition, titleMenu);
                } else if (id == R.id.description) {
                    listener.onDescriptionClicked(clickedPosition);
                } else if (id == R.id.minutes || id == R.id.repsModeText) {
                    listener.onIntervalMinutesClicked(clickedPosition);
                }
            } else {
                logNoPosition("1");
            }
        }

        /**
         * Colours the row background while it is selected; onItemClear resets it to no background.
         */
        @Override
        public void onItemSelected(int position) {
            if (itemView != null) {
                itemView.setBackgroundColor(ResourceUtils.getColor(R.color.primary_100));
            }
        }

        @Override
        public void onItemClear(int position) {
            if (itemView != null) {
                itemView.setBackground(null);
            }
        }
    }

    public interface DiscardListener {
        void onDiscardClicked();
    }

    /**
     * Receives row-level requests from interval rows and list changes from moves and dismissals,
     * all with list indices.
     */
    public interface IntervalActionListener {
        void onTypeMenuRequested(int position, View anchor);
        void onTitleMenuRequested(int position, View anchor);
        void onIntervalMinutesClicked(int position);
        void onDescriptionClicked(int position);
        void onIntervalRemoved(Interval interval, int position);
        void onItemMoved(int fromPosition, int toPosition);
    }

    private static void logNoPosition(String where) {
        String message = "clickedPosition == RecyclerView.NO_POSITION in method " + where;
        Logger.d(message);
        Analytics.logException("409", new Exception(message));
    }

    private static void logNullInterval(String where) {
        String message = "interval null in method " + where;
        Logger.d(message);
        Analytics.logException("453", new Exception(message));
    }

    /**
     * Logs an unexpected view type with a tag naming the caller; callers then fall back to
     * interval-row handling.
     */
    private static void logUnknownViewType(int type, String where) {
        String message = "view type " + type + " is not defined in method " + where;
        Logger.d(message);
        Analytics.logException("410", new Exception(message));
    }
}
