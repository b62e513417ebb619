/*
 * Looks up the toolbar, settings container and counter in the given root and assigns them to the
 * activity's @BindView fields. unbind nulls all three and works only once, since it clears its
 * target and throws if called again.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class WorkoutSettingsActivity_ViewBinding implements Unbinder {
    private WorkoutSettingsActivity target;

    public WorkoutSettingsActivity_ViewBinding(WorkoutSettingsActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so the bound
        // layout must contain all three.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.settings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settings'", ViewGroup.class);
        target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'", TextView.class);
    }

    @Override
    public void unbind() {
        WorkoutSettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.settings = null;
        target.counter = null;
    }
}
