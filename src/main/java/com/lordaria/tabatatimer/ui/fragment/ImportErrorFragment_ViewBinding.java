/*
 * Binds ImportErrorFragment's error text view and wires its close button to onCloseClick. unbind
 * nulls the field and removes the close button's listener. The close view is kept here only so
 * that its listener can be removed.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImportErrorFragment_ViewBinding implements Unbinder {
  private ImportErrorFragment target;

  private View closeView;

  public ImportErrorFragment_ViewBinding(final ImportErrorFragment target, View source) {
    this.target = target;

    View view;
    target.error = Utils.findRequiredViewAsType(source, R.id.error, "field 'error'", TextView.class);
    // The close button is needed only for its listener, so it is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.close, "method 'onCloseClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    ImportErrorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a repeated call fails the check.
    this.target = null;

    target.error = null;

    // Detaching the listener drops the button's reference to the fragment.
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
