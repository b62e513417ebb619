/*
 * Fills a WorkoutSettingsAdapter.ViewHolderSetting with the title and value text views and the
 * discard image button, each looked up by id in the row and cast to its type. All three views are
 * required. unbind() releases the holder and nulls its fields; a second call throws
 * IllegalStateException because target is already null.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class WorkoutSettingsAdapter$ViewHolderSetting_ViewBinding implements Unbinder {
  private WorkoutSettingsAdapter.ViewHolderSetting target;

  @UiThread
  public WorkoutSettingsAdapter$ViewHolderSetting_ViewBinding(
      WorkoutSettingsAdapter.ViewHolderSetting target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.value, "field 'value'", TextView.class);
    target.discard = Utils.findRequiredViewAsType(source, R.id.discard, "field 'discard'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkoutSettingsAdapter.ViewHolderSetting target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.value = null;
    target.discard = null;
  }
}
