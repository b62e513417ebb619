/*
 * Connects EditTabataFragment to its layout: a scroll view, the title field, seven SetupItem rows
 * and the customize button. The button is both a field and a click target: it is found once, cast
 * for the field, and given a listener that calls onCustomizeIntervalsClick. unbind nulls every
 * field and removes that listener through the view kept in customizeView.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.widget.SetupItem;

public class EditTabataFragment_ViewBinding implements Unbinder {
  private EditTabataFragment target;

  /**
   * Kept apart from target.customize so the listener can still be removed after the fragment field
   * is nulled.
   */
  private View customizeView;

  public EditTabataFragment_ViewBinding(final EditTabataFragment target, View source) {
    this.target = target;

    View view;
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    // The field named title is bound to the id titleField.
    target.title = Utils.findRequiredViewAsType(source, R.id.titleField, "field 'title'", EditText.class);
    // Each SetupItem lookup throws if the id is missing or the view is not a SetupItem.
    target.prepare = Utils.findRequiredViewAsType(source, R.id.prepare, "field 'prepare'", SetupItem.class);
    target.work = Utils.findRequiredViewAsType(source, R.id.work, "field 'work'", SetupItem.class);
    target.rest = Utils.findRequiredViewAsType(source, R.id.rest, "field 'rest'", SetupItem.class);
    target.cycles = Utils.findRequiredViewAsType(source, R.id.cycles, "field 'cycles'", SetupItem.class);
    target.tabatasCount = Utils.findRequiredViewAsType(source, R.id.tabatasCount, "field 'tabatasCount'", SetupItem.class);
    target.restBetweenTabatas = Utils.findRequiredViewAsType(source, R.id.restBetweenTabatas, "field 'restBetweenTabatas'", SetupItem.class);
    target.coolDown = Utils.findRequiredViewAsType(source, R.id.coolDown, "field 'coolDown'", SetupItem.class);
    // Looked up once as a plain view, so the same object can serve both as the typed field and as
    // the listener host.
    view = Utils.findRequiredView(source, R.id.customize, "field 'customize' and method 'onCustomizeIntervalsClick'");
    // castView throws if the view at this id is not a Button.
    target.customize = Utils.castView(view, R.id.customize, "field 'customize'", Button.class);
    customizeView = view;
    // Debounced by ButterKnife before the fragment's handler runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCustomizeIntervalsClick();
      }
    });
  }

  @Override
  public void unbind() {
    EditTabataFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled first, so a repeated unbind hits the check above.
    this.target = null;

    target.scrollView = null;
    target.title = null;
    target.prepare = null;
    target.work = null;
    target.rest = null;
    target.cycles = null;
    target.tabatasCount = null;
    target.restBetweenTabatas = null;
    target.coolDown = null;
    target.customize = null;

    // Done after the field is cleared, through the saved reference rather than target.customize.
    customizeView.setOnClickListener(null);
    customizeView = null;
  }
}
