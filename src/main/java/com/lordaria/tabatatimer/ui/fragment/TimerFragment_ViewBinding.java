/*
 * Wires the timer layout to TimerFragment. It finds the root, progress bar, title, timer text,
 * interval list and counter. It turns the cycle label and four corner image buttons into click and
 * long-click sources that call matching fragment methods. The divider is optional and is looked up
 * without a check. unbind clears the fields, then removes both listeners from each of the five
 * tappable views.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.widget.AutoFitRobotoTextView;
import com.lordaria.tabatatimer.ui.widget.AutoFitRobotoTextViewWithHeightCalculation;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class TimerFragment_ViewBinding implements Unbinder {

  private TimerFragment target;

  /**
   * Kept, like the four corner-button fields after it, only so that unbind can remove both
   * listeners from this view.
   */
  private View cycleView;

  private View topLeftView;

  private View topRightView;

  private View bottomLeftView;

  private View bottomRightView;

  public TimerFragment_ViewBinding(final TimerFragment target, View source) {
    this.target = target;

    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'",
        MaterialProgressBar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'",
        AutoFitRobotoTextViewWithHeightCalculation.class);
    target.timer = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timer'",
        AutoFitRobotoTextView.class);
    View view;
    // The description names the field and both handlers so that a missing R.id.cycle reports all
    // three in one error.
    view = Utils.findRequiredView(source, R.id.cycle, "field 'cycle', method 'onCycleClick', and method 'onCycleLongClick'");
    target.cycle = Utils.castView(view, R.id.cycle, "field 'cycle'", TextView.class);
    cycleView = view;
    // Only the click is debounced; taps arriving before the listener's re-enable post has run are
    // dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCycleClick();
      }
    });
    // A plain long-click listener with no debouncing. It returns the fragment's result, and on
    // Android a true return consumes the long press so that no ordinary click follows on release.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onCycleLongClick();
      }
    });
    // The four corner buttons repeat the cycle pattern: cast to ImageButton, a debounced click and
    // a long click whose boolean result comes from the fragment.
    view = Utils.findRequiredView(source, R.id.topLeft, "field 'topLeft', method 'onTopLeftButtonClick', and method 'onTopLeftButtonLongClick'");
    target.topLeft = Utils.castView(view, R.id.topLeft, "field 'topLeft'", ImageButton.class);
    topLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTopLeftButtonClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onTopLeftButtonLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.topRight, "field 'topRight', method 'onTopRightButtonClick', and method 'onTopRightButtonLongClick'");
    target.topRight = Utils.castView(view, R.id.topRight, "field 'topRight'", ImageButton.class);
    topRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTopRightButtonClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onTopRightButtonLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.bottomLeft, "field 'bottomLeft', method 'onBottomLeftButtonClick', and method 'onBottomLeftButtonLongClick'");
    target.bottomLeft = Utils.castView(view, R.id.bottomLeft, "field 'bottomLeft'", ImageButton.class);
    bottomLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBottomLeftButtonClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onBottomLeftButtonLongClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.bottomRight, "field 'bottomRight', method 'onBottomRightButtonClick', and method 'onBottomRightButtonLongClick'");
    target.bottomRight = Utils.castView(view, R.id.bottomRight, "field 'bottomRight'", ImageButton.class);
    bottomRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBottomRightButtonClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onBottomRightButtonLongClick();
      }
    });
    // Bound from R.id.recyclerView into a field named intervalsList, so layout ids and field names
    // do not match here.
    target.intervalsList = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'intervalsList'",
        RecyclerView.class);
    // Plain findViewById with no check, so landscapeDivider is null when the layout has no
    // R.id.divider. Fragment code must handle that case.
    target.landscapeDivider = source.findViewById(R.id.divider);
    target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'",
        TextView.class);
  }

  @Override
  public void unbind() {
    // Taken into a local and this.target is cleared before cleanup, so a second unbind throws
    // instead of repeating it.
    TimerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting landscapeDivider to null is harmless even if the lookup found nothing.
    target.root = null;
    target.progress = null;
    target.title = null;
    target.timer = null;
    target.cycle = null;
    target.topLeft = null;
    target.topRight = null;
    target.bottomLeft = null;
    target.bottomRight = null;
    target.intervalsList = null;
    target.landscapeDivider = null;
    target.counter = null;

    // Both listeners on each view capture target, so both are removed before the stored View is
    // dropped.
    cycleView.setOnClickListener(null);
    cycleView.setOnLongClickListener(null);
    cycleView = null;
    topLeftView.setOnClickListener(null);
    topLeftView.setOnLongClickListener(null);
    topLeftView = null;
    topRightView.setOnClickListener(null);
    topRightView.setOnLongClickListener(null);
    topRightView = null;
    bottomLeftView.setOnClickListener(null);
    bottomLeftView.setOnLongClickListener(null);
    bottomLeftView = null;
    bottomRightView.setOnClickListener(null);
    bottomRightView.setOnLongClickListener(null);
    bottomRightView = null;
  }
}
