/*
 * Connects the dialog's inflated layout to its fields and handler methods. The constructor looks
 * up each required view by id, assigns the matching field on the dialog and attaches listeners
 * that forward to its methods. unbind then clears those fields and listeners. Views without
 * handlers, the minutes and reps texts, only get their fields set.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

/**
 * Keeps the bound views and the text watcher so that unbind can detach exactly what the
 * constructor attached.
 */
public class RestBetweenWorkoutsDialog_ViewBinding implements Unbinder {
    private RestBetweenWorkoutsDialog dialog;
    private View minusView;
    private View plusView;
    private View valueFieldView;
    private TextWatcher valueWatcher;
    private View repsModeView;

    public RestBetweenWorkoutsDialog_ViewBinding(RestBetweenWorkoutsDialog target, View view) {
        this.dialog = target;
        View view2 = Utils.findRequiredView(view, R.id.leftButton, "field 'minusButton', method 'onMinusClick', method 'onLongClick', and method 'onTouch'");
        target.minusButton = Utils.castView(view2, R.id.leftButton, "field 'minusButton'", ImageButton.class);
        minusView = view2;
        // Debounced listener: a second click arriving in quick succession is dropped instead of
        // stepping twice.
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view6) {
                target.onMinusClick();
            }
        });
        // Forwards the dialog's true result, which consumes the long press so that no click
        // follows on release.
        view2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view6) {
                return target.onLongClick(view6);
            }
        });
        // The dialog's handler returns false, so click and long-click detection still see these
        // events.
        view2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view6, MotionEvent motionEvent) {
                return target.onTouch(view6, motionEvent);
            }
        });
        View view3 = Utils.findRequiredView(view, R.id.rightButton, "field 'plusButton', method 'onPlusClick', method 'onLongClick', and method 'onTouch'");
        target.plusButton = Utils.castView(view3, R.id.rightButton, "field 'plusButton'", ImageButton.class);
        plusView = view3;
        // The plus button gets the same three listeners as the minus button, since the shared
        // handlers pick the timer by view id.
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view6) {
                target.onPlusClick();
            }
        });
        view3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view6) {
                return target.onLongClick(view6);
            }
        });
        view3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view6, MotionEvent motionEvent) {
                return target.onTouch(view6, motionEvent);
            }
        });
        View view4 = Utils.findRequiredView(view, R.id.valueField, "field 'valueField', method 'onEditorAction', and method 'valueChanged'");
        target.valueField = Utils.castView(view4, R.id.valueField, "field 'valueField'", EditText.class);
        valueFieldView = view4;
        TextView textView = (TextView) view4;
        // Only the action id is passed on; the dialog treats Done as send and dismiss.
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                return target.onEditorAction(i);
            }
        });
        // Only onTextChanged forwards to the dialog. The watcher is kept in a field so that unbind
        // can remove this exact instance.
        valueWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                target.valueChanged(charSequence);
            }
        };
        textView.addTextChangedListener(valueWatcher);
        target.minutes = Utils.findRequiredViewAsType(view, R.id.minutes, "field 'minutes'", TextView.class);
        View view6 = Utils.findRequiredView(view, R.id.repsModeButton, "field 'repsModeButton' and method 'onRepsModeButtonClick'");
        target.repsModeButton = Utils.castView(view6, R.id.repsModeButton, "field 'repsModeButton'", ImageView.class);
        repsModeView = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view6) {
                target.onRepsModeButtonClick();
            }
        });
        target.repsModeText = Utils.findRequiredViewAsType(view, R.id.repsModeText, "field 'repsModeText'", TextView.class);
    }

    /**
     * Nulls the dialog's view fields, which the dialog's null checks then catch, and detaches
     * every listener added in the constructor.
     */
    @Override
    public void unbind() {
        RestBetweenWorkoutsDialog target = this.dialog;
        if (target != null) {
            this.dialog = null;
            target.minusButton = null;
            target.plusButton = null;
            target.valueField = null;
            target.minutes = null;
            target.repsModeButton = null;
            target.repsModeText = null;
            minusView.setOnClickListener(null);
            minusView.setOnLongClickListener(null);
            minusView.setOnTouchListener(null);
            minusView = null;
            plusView.setOnClickListener(null);
            plusView.setOnLongClickListener(null);
            plusView.setOnTouchListener(null);
            plusView = null;
            ((TextView) valueFieldView).setOnEditorActionListener(null);
            ((TextView) this.valueFieldView).removeTextChangedListener(valueWatcher);
            valueWatcher = null;
            valueFieldView = null;
            repsModeView.setOnClickListener(null);
            repsModeView = null;
            return;
        }
        // A second unbind finds the target already cleared and throws.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
