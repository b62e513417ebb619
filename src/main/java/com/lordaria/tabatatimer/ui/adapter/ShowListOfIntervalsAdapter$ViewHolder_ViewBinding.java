/*
 * Connects a ShowListOfIntervalsAdapter.ViewHolder to the views of one inflated row. The
 * constructor looks up each view by id and stores it in the matching holder field, and unbind sets
 * those fields back to null so the holder stops referencing the row's views.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ShowListOfIntervalsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ShowListOfIntervalsAdapter.ViewHolder target;

    public ShowListOfIntervalsAdapter$ViewHolder_ViewBinding(ShowListOfIntervalsAdapter.ViewHolder target, View source) {
        this.target = target;

        // Title, cycle and description must exist in the row layout, or the lookup throws. Layout
        // and image are optional and stay null when the inflated layout lacks them.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.cycle = Utils.findRequiredViewAsType(source, R.id.cycle, "field 'cycle'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.layout = Utils.findOptionalViewAsType(source, R.id.layout, "field 'layout'", ViewGroup.class);
        target.image = Utils.findOptionalViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    }

    @Override
    public void unbind() {
        ShowListOfIntervalsAdapter.ViewHolder target = this.target;
        // A second unbind finds target already null and throws rather than clearing again.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.cycle = null;
        target.description = null;
        target.layout = null;
        target.image = null;
    }
}
