/*
 * Connects one list row's views to a TabatasListAdapter.ViewHolder and disconnects them later. The
 * constructor looks up seven views by id in the row view, checks their types and stores them in
 * the holder's fields. unbind clears those fields again. Each lookup passes a field name, and
 * Butterknife uses that name in the error it raises when the view is missing or has the wrong
 * type.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class TabatasListAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Set to null by the first unbind; this null is how unbind detects a second call.
     */
    private TabatasListAdapter.ViewHolder holder;

    public TabatasListAdapter$ViewHolder_ViewBinding(TabatasListAdapter.ViewHolder holder, View source) {
        this.holder = holder;
        holder.card = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'card'", CardView.class);
        holder.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        holder.intervals = Utils.findRequiredViewAsType(source, R.id.intervals, "field 'intervals'", TextView.class);
        holder.start = Utils.findRequiredViewAsType(source, R.id.start, "field 'start'", ImageButton.class);
        holder.overflow = Utils.findRequiredViewAsType(source, R.id.overflow, "field 'overflow'", ImageButton.class);
        holder.favorite = Utils.findRequiredViewAsType(source, R.id.favorite, "field 'favorite'", ImageView.class);
        holder.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
    }

    @Override
    public void unbind() {
        // Only one unbind is allowed per binding. A second call finds the holder reference already
        // cleared and throws.
        TabatasListAdapter.ViewHolder target = this.holder;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The reference is dropped before the fields are nulled, so a repeat call fails even if
        // clearing the fields were interrupted.
        this.holder = null;

        target.card = null;
        target.title = null;
        target.intervals = null;
        target.start = null;
        target.overflow = null;
        target.favorite = null;
        target.checkbox = null;
    }
}
