/*
 * Wires the two buttons in CancelSubscriptionFragment's layout to the fragment's click handlers
 * and detaches them again. The constructor finds each view by id and installs a listener that
 * calls the handler. The views are kept in fields so unbind can clear their listeners after the
 * target is dropped.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class CancelSubscriptionFragment_ViewBinding implements Unbinder {
  private CancelSubscriptionFragment target;

  private View openSubscriptionsView;

  private View openAppPageView;

  public CancelSubscriptionFragment_ViewBinding(final CancelSubscriptionFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no view with this id; the message names the handler that needed it.
    view = Utils.findRequiredView(source, R.id.openSubscriptions, "method 'onOpenSubscriptionsClick'");
    openSubscriptionsView = view;
    // ButterKnife's debouncing listener filters repeated clicks before the fragment's own 500 ms
    // check runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpenSubscriptionsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.openAppPage, "method 'onOpenAppPageClick'");
    openAppPageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpenAppPageClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws. The fragment catches this in onDestroyView.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so any later call fails the null check above.
    target = null;

    // Removing the listener breaks the view's reference to the fragment through the anonymous
    // class.
    openSubscriptionsView.setOnClickListener(null);
    openSubscriptionsView = null;
    openAppPageView.setOnClickListener(null);
    openAppPageView = null;
  }
}
