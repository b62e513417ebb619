/*
 * Shows a popup menu anchored to a view, built on the appcompat menu helper so that items can show
 * icons. Item clicks on the menu are routed to a single click listener, and the helper's dismiss
 * event is forwarded with this wrapper as its argument.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;

public class PopupMenuWrapper {
    private final Context context;
    private final MenuPopupHelper popup;
    private final View anchorView;
    private final MenuBuilder menu;
    private OnMenuItemClickListener clickListener;
    private OnDismissListener dismissListener;

    public PopupMenuWrapper(Context context, View anchor, int gravity) {
        // Uses the theme's popupMenuStyle attribute and no fixed style resource.
        this(context, anchor, gravity, R.attr.popupMenuStyle, 0);
    }

    public PopupMenuWrapper(Context context, View anchor, int gravity, int popupStyleAttr,
            int popupStyleRes) {
        this.context = context;
        this.anchorView = anchor;
        this.menu = new MenuBuilder(context);
        // Selecting an item returns the listener's result; with no listener set it returns false,
        // which leaves the item unhandled.
        this.menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (PopupMenuWrapper.this.clickListener != null) {
                    return PopupMenuWrapper.this.clickListener.onMenuItemClick(item);
                }
                return false;
            }
        });

        this.popup = new MenuPopupHelper(context, this.menu, anchor, false, popupStyleAttr, popupStyleRes);
        // Icons are shown even where the popup would otherwise hide them.
        this.popup.setForceShowIcon(true);
        this.popup.setGravity(gravity);
        // Dismiss events go through dispatchDismiss, which passes this wrapper to the dismiss
        // listener when one is set.
        this.popup.setOnDismissListener(this::dispatchDismiss);
    }

    private void dispatchDismiss() {
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(PopupMenuWrapper.this);
        }
    }

    public boolean isShowing() {
        return this.popup.isShowing();
    }

    public Menu getMenu() {
        return this.menu;
    }

    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call; passing getMenu() to its inflate method fills
        // this popup's menu.
        return new androidx.appcompat.view.SupportMenuInflater(this.context);
    }

    public void dismiss() {
        this.popup.dismiss();
    }

    public void show() {
        try {
            // Any Throwable thrown while showing is reported to analytics instead of being thrown
            // to the caller.
            this.popup.show();
        } catch (Throwable e) {
            Analytics.logException("1164", e);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenuWrapper menu);
    }
}
