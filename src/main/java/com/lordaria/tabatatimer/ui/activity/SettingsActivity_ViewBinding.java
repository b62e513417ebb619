/*
 * Looks up the toolbar, settings container and counter views in a root view and assigns them to a
 * SettingsActivity's fields. Unbind nulls the same three fields and is allowed only once.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        // Each lookup fails if the id is missing from source or the view is not of the requested
        // type; the string names the field in that failure.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.settings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settings'", ViewGroup.class);
        target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'", TextView.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.settings = null;
        target.counter = null;
    }
}
