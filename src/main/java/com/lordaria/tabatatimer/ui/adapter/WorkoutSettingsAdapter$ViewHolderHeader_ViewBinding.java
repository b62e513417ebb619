/*
 * Looks up the header row's discardAll view by id and stores it in a
 * WorkoutSettingsAdapter.ViewHolderHeader. unbind() sets that field and the stored holder to null,
 * and throws if called a second time. The view is required, so binding a row without it fails.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class WorkoutSettingsAdapter$ViewHolderHeader_ViewBinding implements Unbinder {
  private WorkoutSettingsAdapter.ViewHolderHeader target;

  @UiThread
  public WorkoutSettingsAdapter$ViewHolderHeader_ViewBinding(
      WorkoutSettingsAdapter.ViewHolderHeader target, View source) {
    this.target = target;

    target.discardAll = Utils.findRequiredView(source, R.id.discardAll, "field 'discardAll'");
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkoutSettingsAdapter.ViewHolderHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.discardAll = null;
  }
}
