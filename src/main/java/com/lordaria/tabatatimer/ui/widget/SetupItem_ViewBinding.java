/*
 * Connects a SetupItem to the views in its layout and to its handler methods, and undoes all of it
 * in unbind. The constructor finds each view by id, stores it in the target's fields and attaches
 * listeners that call back into the target. It also keeps its own reference to each view that
 * received a listener, so that unbind can detach them. Icon, title, both buttons, field and
 * minutes must exist; description, repsModeButton, repsModeText and titleMenu may be absent.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class SetupItem_ViewBinding implements Unbinder {
  private SetupItem target;

  /**
   * Views that received listeners, held here so unbind can detach them after the target's fields
   * have been cleared.
   */
  private View minusButtonView;
  private View plusButtonView;
  private TextWatcher fieldWatcher;
  private View fieldView;
  private View minutesView;
  private View descriptionView;
  private View repsModeButtonView;
  private View repsModeTextView;

  public SetupItem_ViewBinding(SetupItem target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the field when the id is missing or the
    // view has a different type.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    View view;
    // The minus and plus buttons share onLongClick and onTouch; the target tells them apart by the
    // view passed in.
    view = Utils.findRequiredView(source, R.id.leftButton, "field 'minusButton', method 'onMinusClick', method 'onLongClick', and method 'onTouch'");
    target.minusButton = Utils.castView(view, R.id.leftButton, "field 'minusButton'", ImageButton.class);
    minusButtonView = view;
    // DebouncingOnClickListener ignores further clicks until the next main-thread message is
    // handled, so a burst of taps reaches onMinusClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinusClick(p0);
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
    view = Utils.findRequiredView(source, R.id.rightButton, "field 'plusButton', method 'onPlusClick', method 'onLongClick', and method 'onTouch'");
    target.plusButton = Utils.castView(view, R.id.rightButton, "field 'plusButton'", ImageButton.class);
    plusButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlusClick(p0);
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
    view = Utils.findRequiredView(source, R.id.field, "field 'field' and method 'valueChanged'");
    target.field = Utils.castView(view, R.id.field, "field 'field'", EditText.class);
    fieldView = view;
    // The watcher is kept in a field because unbind must pass this same instance to
    // removeTextChangedListener; every text change passes the new text to valueChanged.
    fieldWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.valueChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(fieldWatcher);
    view = Utils.findRequiredView(source, R.id.minutes, "field 'minutes' and method 'onMinutesClick'");
    target.minutes = Utils.castView(view, R.id.minutes, "field 'minutes'", TextView.class);
    minutesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMinutesClick(p0);
      }
    });
    // Plain findViewById is used here: a missing view leaves the target field null, and no
    // listener is attached.
    view = source.findViewById(R.id.description);
    target.description = Utils.castView(view, R.id.description, "field 'description'", TextView.class);
    if (view != null) {
      descriptionView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDescriptionClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.repsModeButton);
    target.repsModeButton = Utils.castView(view, R.id.repsModeButton, "field 'repsModeButton'", ImageView.class);
    if (view != null) {
      repsModeButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRepsModeButtonClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.repsModeText);
    target.repsModeText = Utils.castView(view, R.id.repsModeText, "field 'repsModeText'", TextView.class);
    if (view != null) {
      repsModeTextView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRepsClick(p0);
        }
      });
    }
    // titleMenu is looked up as optional and receives no listener.
    target.titleMenu = Utils.findOptionalViewAsType(source, R.id.titleMenu, "field 'titleMenu'", ImageView.class);
  }

  @Override
  public void unbind() {
    SetupItem target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.minusButton = null;
    target.plusButton = null;
    target.field = null;
    target.minutes = null;
    target.description = null;
    target.repsModeButton = null;
    target.repsModeText = null;
    target.titleMenu = null;

    minusButtonView.setOnClickListener(null);
    minusButtonView.setOnLongClickListener(null);
    minusButtonView.setOnTouchListener(null);
    minusButtonView = null;
    plusButtonView.setOnClickListener(null);
    plusButtonView.setOnLongClickListener(null);
    plusButtonView.setOnTouchListener(null);
    plusButtonView = null;
    ((TextView) fieldView).removeTextChangedListener(fieldWatcher);
    fieldWatcher = null;
    fieldView = null;
    minutesView.setOnClickListener(null);
    minutesView = null;
    // Optional views are guarded because they may never have been found and so hold no listener.
    if (descriptionView != null) {
      descriptionView.setOnClickListener(null);
      descriptionView = null;
    }
    if (repsModeButtonView != null) {
      repsModeButtonView.setOnClickListener(null);
      repsModeButtonView = null;
    }
    if (repsModeTextView != null) {
      repsModeTextView.setOnClickListener(null);
      repsModeTextView = null;
    }
  }
}
