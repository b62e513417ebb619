/*
 * Looks up the toolbar and counter views in a given root view and assigns them to an
 * ImportActivity's fields. The constructor does the binding, and unbind clears both fields again
 * and may run only once afterwards.
 */
package com.lordaria.tabatatimer.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImportActivity_ViewBinding implements Unbinder {
    private ImportActivity target;

    public ImportActivity_ViewBinding(ImportActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.counter = Utils.findRequiredViewAsType(source, R.id.counter, "field 'counter'", TextView.class);
    }

    @Override
    public void unbind() {
        ImportActivity target = this.target;
        // A second unbind finds target already null and throws instead of clearing anything.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.counter = null;
    }
}
