/*
 * Looks up the toolbar and counter views in the given root and stores them in the activity's
 * fields. unbind nulls them and throws on a second call, because it clears its target the first
 * time.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class TabatasListActivity_ViewBinding implements Unbinder {
    private TabatasListActivity target;

    public TabatasListActivity_ViewBinding(TabatasListActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if an id is missing or has another type, so the layout
        // must contain both.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'", TextView.class);
    }

    @Override
    public void unbind() {
        TabatasListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.counter = null;
    }
}
