/*
 * Connects a SetsCountDialog to its layout views. The constructor looks up each required view by
 * id, stores it in the dialog's field, and attaches listeners that forward clicks, long clicks,
 * touches, editor actions and text edits to the dialog's handler methods. It also keeps its own
 * references to the views that got listeners, and to the text watcher, so unbind can detach them
 * later. unbind may run only once, after the constructor; it nulls the dialog's view fields,
 * removes each listener the constructor added, and drops its own references.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class SetsCountDialog_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind runs; unbind sets it to null, so a second unbind call fails its null
   * check.
   */
  private SetsCountDialog target;

  private View minusButtonView;
  private View plusButtonView;
  private View countFieldView;
  /**
   * Kept so that unbind can pass this same instance to removeTextChangedListener.
   */
  private TextWatcher valueWatcher;
  private View restBetweenWorkoutsView;

  public SetsCountDialog_ViewBinding(final SetsCountDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if source has no view with this id; the description string names the
    // field and methods that need it, for the error message.
    view = Utils.findRequiredView(source, R.id.leftButton,
        "field 'minusButton', method 'onMinusClick', method 'onLongClick', and method 'onTouch'");
    target.minusButton = Utils.castView(view, R.id.leftButton, "field 'minusButton'", ImageButton.class);
    minusButtonView = view;
    // ButterKnife's debouncing listener filters out rapid repeat clicks, so onMinusClick runs once
    // per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinusClick();
      }
    });
    // The plus button shares these long-click and touch handlers, so the view is passed on to let
    // the dialog tell the buttons apart. The boolean result decides whether the event is consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.rightButton,
        "field 'plusButton', method 'onPlusClick', method 'onLongClick', and method 'onTouch'");
    target.plusButton = Utils.castView(view, R.id.rightButton, "field 'plusButton'", ImageButton.class);
    plusButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlusClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onLongClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.countField,
        "field 'countField', method 'onEditorAction', and method 'valueChanged'");
    target.countField = Utils.castView(view, R.id.countField, "field 'countField'", EditText.class);
    countFieldView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the action id is forwarded; the TextView and KeyEvent are dropped.
        return target.onEditorAction(p1);
      }
    });
    valueWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Runs on every change to the field, passing the whole new text rather than just the
        // edited part.
        target.valueChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(valueWatcher);
    // These check boxes have no handlers, so they are found and cast in one call, and unbind only
    // nulls their fields.
    target.doNotRepeatFirstPrepareAndLastCoolDown = Utils.findRequiredViewAsType(source, R.id.doNotRepeatFirstPrepareAndLastCoolDown, "field 'doNotRepeatFirstPrepareAndLastCoolDown'", CheckBox.class);
    target.skipLastRestInterval = Utils.findRequiredViewAsType(source, R.id.skipLastRestInterval, "field 'skipLastRestInterval'", CheckBox.class);
    target.skipPrepareAndCoolDownBetweenWorkouts = Utils.findRequiredViewAsType(source, R.id.skipPrepareAndCoolDownBetweenWorkouts, "field 'skipPrepareAndCoolDownBetweenWorkouts'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.restBetweenWorkouts, "field 'restBetweenWorkouts' and method 'onRestBetweenWorkoutsClick'");
    target.restBetweenWorkouts = Utils.castView(view, R.id.restBetweenWorkouts, "field 'restBetweenWorkouts'", CheckBox.class);
    restBetweenWorkoutsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestBetweenWorkoutsClick();
      }
    });
  }

  @Override
  public void unbind() {
    SetsCountDialog target = this.target;
    // Throws on a second unbind call, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.minusButton = null;
    target.plusButton = null;
    target.countField = null;
    target.doNotRepeatFirstPrepareAndLastCoolDown = null;
    target.skipLastRestInterval = null;
    target.skipPrepareAndCoolDownBetweenWorkouts = null;
    target.restBetweenWorkouts = null;

    // Each listener is an anonymous class that holds the dialog. Detaching them stops these views
    // from keeping the dialog reachable.
    minusButtonView.setOnClickListener(null);
    minusButtonView.setOnLongClickListener(null);
    minusButtonView.setOnTouchListener(null);
    minusButtonView = null;
    plusButtonView.setOnClickListener(null);
    plusButtonView.setOnLongClickListener(null);
    plusButtonView.setOnTouchListener(null);
    plusButtonView = null;
    ((TextView) countFieldView).setOnEditorActionListener(null);
    ((TextView) countFieldView).removeTextChangedListener(valueWatcher);
    valueWatcher = null;
    countFieldView = null;
    restBetweenWorkoutsView.setOnClickListener(null);
    restBetweenWorkoutsView = null;
  }
}
