/*
 * Connects the layout's views to DescriptionDialog. The constructor finds the three required
 * views, stores them in the dialog's package-private fields, and forwards editor actions to
 * onEditorAction and every text change to valueChanged. unbind reverses all of this exactly once,
 * nulling the fields and detaching both listeners.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class DescriptionDialog_ViewBinding implements Unbinder {
    /**
     * This field becomes null after unbind, which is how a second call is detected.
     */
    private DescriptionDialog dialog;
    /**
     * Kept so unbind can detach the listeners from the same view.
     */
    private View descriptionView;
    /**
     * removeTextChangedListener needs this exact instance, so it is stored here.
     */
    private TextWatcher textWatcher;

    public DescriptionDialog_ViewBinding(final DescriptionDialog dialog, View view) {
        this.dialog = dialog;

        // The string names the field and methods that depend on this view, for use in the error
        // raised when the view is missing.
        View descriptionView =
                Utils.findRequiredView(view, R.id.descriptionField, "field 'descriptionField', method 'onEditorAction', and method 'valueChanged'");
        dialog.descriptionField =
                Utils.castView(descriptionView, R.id.descriptionField, "field 'descriptionField'", EditText.class);
        this.descriptionView = descriptionView;
        ((TextView) descriptionView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                return dialog.onEditorAction(actionId);
            }
        });
        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every edit, including programmatic setText calls, so
                // onCreateDialog's restore step also passes through valueChanged.
                dialog.valueChanged(s);
            }
        };
        ((TextView) descriptionView).addTextChangedListener(textWatcher);
        dialog.symbolsCount =
                Utils.findRequiredViewAsType(view, R.id.symbolsCount, "field 'symbolsCount'", TextView.class);
        dialog.recyclerView =
                Utils.findRequiredViewAsType(view, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        DescriptionDialog dialog = this.dialog;
        if (dialog == null) {
            // A second unbind fails loudly instead of doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.dialog = null;

        dialog.descriptionField = null;
        dialog.symbolsCount = null;
        dialog.recyclerView = null;

        ((TextView) descriptionView).setOnEditorActionListener(null);
        ((TextView) descriptionView).removeTextChangedListener(textWatcher);
        textWatcher = null;
        descriptionView = null;
    }
}
