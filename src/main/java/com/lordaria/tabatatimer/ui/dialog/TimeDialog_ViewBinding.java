/*
 * Binds TimeDialog's picker, colon and arrow fields to views in the inflated layout and routes
 * arrow clicks to onPreviousClick and onNextClick; unbind reverses all of this. The constructor
 * fails if a required view is missing or of the wrong type, and unbind may run only once.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

/**
 * Keeps the target and both clickable views so that unbind can null the fields and detach the
 * listeners it set.
 */
public class TimeDialog_ViewBinding implements Unbinder {

    private TimeDialog target;

    private View nextClickView;
    private View prevClickView;

    @Override
    public void unbind() {
        final TimeDialog target = this.target;
        // Clearing target first makes a second call throw rather than touch already cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.hoursPicker = null;
        target.minutesPicker = null;
        target.secondsPicker = null;
        target.colon1 = null;
        target.colon2 = null;
        target.previous = null;
        target.next = null;

        prevClickView.setOnClickListener(null);
        prevClickView = null;

        nextClickView.setOnClickListener(null);
        nextClickView = null;
    }

    public TimeDialog_ViewBinding(final TimeDialog target, final View source) {
        this.target = target;

        target.hoursPicker =
            Utils.findRequiredViewAsType(source, R.id.number_picker_hours, "field 'hoursPicker'", NumberPicker.class);
        target.minutesPicker =
            Utils.findRequiredViewAsType(source, R.id.number_picker_minutes, "field 'minutesPicker'", NumberPicker.class);
        target.secondsPicker =
            Utils.findRequiredViewAsType(source, R.id.number_picker_seconds, "field 'secondsPicker'", NumberPicker.class);
        target.colon1 = Utils.findRequiredViewAsType(source, R.id.colon1, "field 'colon1'", TextView.class);
        target.colon2 = Utils.findRequiredViewAsType(source, R.id.colon2, "field 'colon2'", TextView.class);

        // One lookup serves both the field and the click listener, and the view is kept for
        // unbind.
        final View prev = Utils.findRequiredView(source, R.id.prev, "field 'previous' and method 'onPreviousClick'");
        target.previous = Utils.castView(prev, R.id.prev, "field 'previous'", ImageButton.class);
        prevClickView = prev;
        // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap does not step
        // twice.
        prev.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onPreviousClick();
            }
        });

        final View next = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onNextClick'");
        target.next = Utils.castView(next, R.id.next, "field 'next'", ImageButton.class);
        nextClickView = next;
        next.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p) {
                target.onNextClick();
            }
        });
    }
}
