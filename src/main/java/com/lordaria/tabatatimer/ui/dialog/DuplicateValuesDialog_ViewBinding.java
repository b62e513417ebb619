/*
 * Connects DuplicateValuesDialog's eight view fields to the views of its inflated layout by id.
 * findRequiredViewAsType fails with a message naming the field when a view is missing or has the
 * wrong type. unbind later clears every field again.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class DuplicateValuesDialog_ViewBinding implements Unbinder {
    private DuplicateValuesDialog target;

    public DuplicateValuesDialog_ViewBinding(DuplicateValuesDialog target, View source) {
        this.target = target;

        target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", CheckBox.class);
        target.overrideReps = Utils.findRequiredViewAsType(source, R.id.overrideReps, "field 'overrideReps'", CheckBox.class);
        target.repsBpm = Utils.findRequiredViewAsType(source, R.id.repsBpm, "field 'repsBpm'", CheckBox.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", CheckBox.class);
        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", CheckBox.class);
        target.applyToRadioGroup = Utils.findRequiredViewAsType(source, R.id.applyToRadioGroup, "field 'applyToRadioGroup'", RadioGroup.class);
        target.applyToThisType = Utils.findRequiredViewAsType(source, R.id.applyToThisType, "field 'applyToThisType'", RadioButton.class);
        target.applyToAllTypes = Utils.findRequiredViewAsType(source, R.id.applyToAllTypes, "field 'applyToAllTypes'", RadioButton.class);
    }

    @Override
    public void unbind() {
        DuplicateValuesDialog target = this.target;
        // A second unbind call is rejected, so the bindings can be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so the instance no longer holds the dialog.
        this.target = null;

        target.time = null;
        target.overrideReps = null;
        target.repsBpm = null;
        target.description = null;
        target.image = null;
        target.applyToRadioGroup = null;
        target.applyToThisType = null;
        target.applyToAllTypes = null;
    }
}
