/*
 * Backs a reorderable RecyclerView of intervals with a mutable ArrayList that it shares with the
 * caller through getIntervals. Each row is a SetupInterval widget. Its ViewHolder binds the child
 * views, forwards clicks on icon, title, description, minutes and reps to the
 * IntervalActionListener with the row's adapter position, and starts a drag when the reorder
 * handle is pressed. Swipes and drags arrive through ItemTouchAdapter, which changes the list and
 * notifies the RecyclerView or the listeners. Totals and searches over the list are delegated to
 * TabataIntervals. Binding, lookup and mutation methods catch any Throwable and report it to
 * Analytics with an id instead of throwing.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.touch.DragStartListener;
import com.lordaria.tabatatimer.util.touch.ItemTouchAdapter;
import com.lordaria.tabatatimer.util.touch.ItemTouchHelperViewHolder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "UnusedParameters"})
public class SetupIntervalsAdapter extends RecyclerView.Adapter<SetupIntervalsAdapter.ViewHolder>
    implements ItemTouchAdapter {

  // Held by reference, not copied: getIntervals returns this same list. addInterval and
  // onItemDismiss change it without any notify call of their own.
  private final ArrayList<Interval> intervals;
  private final DragStartListener dragStartListener;
  private final CustomizeIntervalsAdapter.IntervalActionListener intervalListener;
  private final SetupItem.ValueChangedListener valueChangedListener;
  // Taken from the first parent seen in onCreateViewHolder and reused for every later row.
  private Context context;
  // Passed to every bind; setInMinutes does not notify, so rows already bound keep the old state
  // until they are bound again.
  private boolean inMinutes;

  public SetupIntervalsAdapter(ArrayList<Interval> intervals, DragStartListener dragStartListener,
      CustomizeIntervalsAdapter.IntervalActionListener intervalListener,
      SetupItem.ValueChangedListener valueChangedListener,
      boolean inMinutes) {
    this.intervals = intervals;
    this.dragStartListener = dragStartListener;
    this.intervalListener = intervalListener;
    this.valueChangedListener = valueChangedListener;
    this.inMinutes = inMinutes;
  }

  // Lets code elsewhere in the package report a click that arrived with no adapter position, under
  // the same Analytics id as the holder's own clicks.
  static void reportNoPosition(String id) {
    logNoPosition(id);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (context == null) {
      context = parent.getContext();
    }
    return new ViewHolder(new SetupInterval(context), dragStartListener, intervalListener,
        valueChangedListener);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    try {
      // The row view is the SetupInterval created in onCreateViewHolder, so the cast holds. A null
      // entry is only logged, and the recycled row keeps whatever it showed before.
      final Interval interval = intervals.get(position);
      if (interval != null) {
        ((SetupInterval) holder.itemView).setInterval(interval, position, inMinutes);
      } else {
        logNullInterval("1");
      }
    } catch (Throwable t) {
      // An out-of-range position or a failure inside setInterval ends here, and the row is left
      // unbound.
      Analytics.logExceptionWithResId("21", t, R.string.message_unknown_error);
    }
  }

  @Override
  public void onViewRecycled(ViewHolder holder) {
    try {
      ((SetupInterval) holder.itemView).clearIcon();
    } catch (Throwable t) {
      Analytics.logException("1861", t);
    }
    // super runs even when clearIcon fails, so the base recycling step still completes.
    super.onViewRecycled(holder);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
    try {
      // A position payload only refreshes the shown number
      if (payloads != null && !payloads.isEmpty()
          && CustomizeIntervalsAdapter.positionPayload.equals(payloads.get(0))) {
        // The position is zero-based, so index 2 shows 3. Only the first payload is checked, so a
        // batch that starts with another payload gets a full bind.
        holder.position.setText(String.valueOf(position + 1));
      } else {
        // The base implementation falls back to the two-argument onBindViewHolder, which does a
        // full bind.
        super.onBindViewHolder(holder, position, payloads);
      }
    } catch (Throwable t) {
      Analytics.logException("1170", t);
      // On any failure while handling the payload, the row still gets a full bind.
      super.onBindViewHolder(holder, position, payloads);
    }
  }

  @Override
  public int getItemCount() {
    return intervals.size();
  }

  public ArrayList<Interval> getIntervals() {
    return intervals;
  }

  // Returns null instead of throwing when the position is out of range, after logging the error.
  public Interval getInterval(int position) {
    Interval interval = null;

    try {
      interval = intervals.get(position);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("22", t, R.string.message_unknown_error);
    }

    return interval;
  }

  // Inserts without notifying the RecyclerView. A null interval is logged and ignored. An index
  // outside 0..size is caught and logged.
  public void addInterval(Interval interval, int position) {
    if (interval == null) {
      logNullInterval("3");
      return;
    }

    try {
      intervals.add(position, interval);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("23", t, R.string.message_unknown_error);
    }
  }

  // These three totals are computed by TabataIntervals over the list in its current order.
  // setsCount and both skip flags are passed through unchanged.
  public int calculateIntervalsTime(int setsCount, boolean skipPrepareAndCoolDown,
      boolean skipLastRest) {
    return TabataIntervals.calculateIntervalsTime(intervals, setsCount, skipPrepareAndCoolDown,
        skipLastRest);
  }

  public int calculateIntervalsReps(int setsCount, boolean skipPrepareAndCoolDown,
      boolean skipLastRest) {
    return TabataIntervals.calculateIntervalsReps(intervals, setsCount, skipPrepareAndCoolDown,
        skipLastRest);
  }

  public int calculateIntervalsCount(int setsCount, boolean skipPrepareAndCoolDown,
      boolean skipLastRest) {
    return TabataIntervals.calculateIntervalsCount(intervals, setsCount, skipPrepareAndCoolDown,
        skipLastRest);
  }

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

  public Interval findClosestInterval(int type, int positionToStart) {
    if (intervals.isEmpty()) return null;

    int closestInterval = -1;
    // The incoming position is moved back by one and then clamped into 0..size-1. With 5
    // intervals, 0 becomes -1 and then 0, and 9 becomes 8 and then 4.
    positionToStart -= 1;

    try {
      if (positionToStart < 0) {
        positionToStart = 0;
      } else if (positionToStart >= intervals.size()) {
        positionToStart = intervals.size() - 1;
      }

      int previousPosition =
          TabataIntervals.findLastIndexOfType(positionToStart, intervals, type);
      int nextPosition =
          TabataIntervals.findFirstIndexOfType(positionToStart, intervals, type);
      // Ties go to the later index. From 3, with matches at 1 and 5, both distances are 2, the
      // strict less-than fails, and 5 is chosen.
      if (previousPosition >= 0 && nextPosition >= 0) {
        closestInterval = Math.abs(positionToStart - previousPosition)
            < Math.abs(positionToStart - nextPosition)
            ? previousPosition
            : nextPosition;
      } else if (previousPosition >= 0 || nextPosition >= 0) {
        // Only one search found a match. The other result is negative, so max returns the found
        // index, as in max(-1, 4) = 4.
        closestInterval = Math.max(previousPosition, nextPosition);
      }
      if (closestInterval >= 0 && closestInterval < intervals.size()) {
        return getInterval(closestInterval);
      }
    } catch (Throwable t) {
      Analytics.logException("1503", t);
    }

    return null;
  }

  public void setInMinutes(boolean inMinutes) {
    this.inMinutes = inMinutes;
  }

  @Override
  public void onItemDismiss(int position) {
    try {
      // The listener receives the removed interval and its old position. This method itself sends
      // no notify call to the RecyclerView.
      final Interval interval = intervals.remove(position);
      intervalListener.onIntervalRemoved(interval, position);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("24", t, R.string.message_unknown_error);
    }
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    try {
      // Removing and then inserting shifts the items between the two indices by one: moving 0 to 2
      // in [A,B,C] gives [B,C,A].
      intervals.add(toPosition, intervals.remove(fromPosition));
      notifyItemMoved(fromPosition, toPosition);
      // Both end rows get the position payload, so their shown numbers update without a full
      // rebind. Rows lying between the two indices are not refreshed here.
      notifyItemChanged(fromPosition, CustomizeIntervalsAdapter.positionPayload);
      notifyItemChanged(toPosition, CustomizeIntervalsAdapter.positionPayload);
      valueChangedListener.onValueChanged();
      // True reports the move as done. False is returned after a failure, when the list may be
      // partly changed.
      return true;
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("25", t, R.string.message_unknown_error);
      return false;
    }
  }

  @Override
  public void onViewDetachedFromWindow(ViewHolder holder) {
    super.onViewDetachedFromWindow(holder);

    // Hides the keyboard when the row leaving the window holds input focus, so the keyboard does
    // not stay open for an EditText that is no longer shown.
    if (holder.field != null && holder.field.hasFocus()) {
      AppUtils.hideKeyboard(holder.field);
    }
  }

  // Writes a debug log and reports a new Exception under id 454, so the calling method's id
  // travels in the message.
  private static void logNullInterval(String id) {
    final String message = "interval null in method " + id;
    Logger.d(message);
    Analytics.logException("454", new Exception(message));
  }

  private static void logNoPosition(String id) {
    final String message = "clickedPosition == RecyclerView.NO_POSITION in method " + id;
    Logger.d(message);
    Analytics.logException("411", new Exception(message));
  }

  // All fields are filled by ButterKnife.bind in the constructor from the SetupInterval row view
  // passed to super.
  public static class ViewHolder extends RecyclerView.ViewHolder
      implements ItemTouchHelperViewHolder {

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

    ViewHolder(SetupInterval s, DragStartListener dragStartListener,
        CustomizeIntervalsAdapter.IntervalActionListener intervalListener,
        SetupItem.ValueChangedListener valueChangedListener) {
      super(s);

      // bind must run before the listener setup below, because it fills reorder, icon and the
      // other views those calls use. Without it they would be null.
      ButterKnife.bind(this, s);

      setupDragStart(dragStartListener);

      // All five views share one handler, which picks the callback by the clicked view's id.
      setupClickListener(icon, intervalListener);
      setupClickListener(title, intervalListener);
      setupClickListener(description, intervalListener);
      setupClickListener(minutes, intervalListener);
      setupClickListener(reps, intervalListener);

      s.setOnValueChangedListener(valueChangedListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragStart(final DragStartListener dragStartListener) {
      reorder.setOnTouchListener((v, event) -> onReorderTouch(dragStartListener, v, event));
    }

    private boolean onReorderTouch(DragStartListener dragStartListener, View v, MotionEvent event) {
      final int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        dragStartListener.onStartDrag(this);
      }
      // Returning false leaves the touch unconsumed, so the handle's normal touch handling still
      // runs after the drag has been started.
      return false;
    }

    private void setupClickListener(View view,
        CustomizeIntervalsAdapter.IntervalActionListener intervalListener) {
      view.setOnClickListener(v -> handleClick(intervalListener, v));
    }

    private void handleClick(CustomizeIntervalsAdapter.IntervalActionListener intervalListener,
        View v) {
      // The adapter position is NO_POSITION for a row that is pending removal or not yet laid out.
      // Such clicks are reported, not forwarded.
      final int clickedPosition = getAdapterPosition();

      if (clickedPosition != RecyclerView.NO_POSITION) {
        final int id = v.getId();
        if (id == R.id.icon) {
          intervalListener.onTypeMenuRequested(clickedPosition, typeMenu);
        } else if (id == R.id.title) {
          intervalListener.onTitleMenuRequested(clickedPosition, titleMenu);
        } else if (id == R.id.description) {
          intervalListener.onDescriptionClicked(clickedPosition);
        } else if (id == R.id.minutes || id == R.id.repsModeText) {
          intervalListener.onIntervalMinutesClicked(clickedPosition);
        }
      } else {
        reportNoPosition("1");
      }
    }

    // Implements ItemTouchHelperViewHolder

    @Override
    public void onItemSelected(int position) {
      if (itemView != null) {
        // Highlights the row while the touch helper holds it. onItemClear below removes the
        // highlight again.
        itemView.setBackgroundColor(ResourceUtils.getColor(R.color.primary_100));
      }
    }

    @Override
    public void onItemClear(int position) {
      if (itemView != null) {
        // A null background removes the highlight, leaving the row with no background at all
        // rather than restoring an earlier one.
        itemView.setBackground(null);
      }
    }
  }
}
