/*
 * Fills NotesFragment's scrollView and notes fields from the given layout and forwards each text
 * change of notes to valueChanged. unbind clears both fields and detaches the watcher.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class NotesFragment_ViewBinding implements Unbinder {
  private NotesFragment fragment;

  private View view;

  private TextWatcher textWatcher;

  public NotesFragment_ViewBinding(final NotesFragment fragment, View source) {
    this.fragment = fragment;

    fragment.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    // Fails with a message naming the field and method if the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.notes, "field 'notes' and method 'valueChanged'");
    fragment.notes = Utils.castView(view, R.id.notes, "field 'notes'", EditText.class);
    textWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Runs on every change, including setText calls from search highlighting, so the counter
        // refreshes then too.
        fragment.valueChanged(sequence);
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(textWatcher);
  }

  @Override
  public void unbind() {
    NotesFragment fragment = this.fragment;
    // A second unbind throws here.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.scrollView = null;
    fragment.notes = null;
    ((TextView) view).removeTextChangedListener(textWatcher);
    textWatcher = null;
    view = null;
  }
}
