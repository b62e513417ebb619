/*
 * Stand-in for com.tooltip.Tooltip (the com.github.vihtarb:tooltip library), which no registry
 * serves: a small working tooltip. show() pops a PopupWindow holding the text, in the given
 * colours, beside its anchor on the side the gravity names (TOP, BOTTOM, LEFT/START, RIGHT/END).
 * A cancelable tooltip is dismissed by a touch outside it; with dismissOnClick a click on it
 * dismisses it (after its OnClickListener has heard the click). It is also dismissed when its
 * anchor leaves the window.
 */
package com.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private final View anchorView;
    private final int gravity;
    private final boolean dismissOnClick;
    private final PopupWindow popupWindow;
    private final TextView contentView;
    private final OnClickListener onClickListener;

    private final View.OnAttachStateChangeListener anchorDetachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            dismiss();
        }
    };

    private Tooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        dismissOnClick = builder.isDismissOnClick;
        onClickListener = builder.onClickListener;

        Context context = anchorView.getContext();
        Resources res = context.getResources();
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics()));

        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(builder.cornerRadius);

        contentView = new TextView(context);
        contentView.setText(builder.text);
        contentView.setTextColor(builder.textColor);
        if (builder.textSize > 0) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.textSize);
        }
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setBackground(background);
        contentView.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(Tooltip.this);
            }
            if (dismissOnClick) {
                dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets the window hear touches outside it, so a cancelable tooltip can close on them.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.isCancelable);
        popupWindow.setOnDismissListener(() -> anchorView.removeOnAttachStateChangeListener(anchorDetachListener));
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /** Shows the tooltip once its anchor has been laid out, unless the anchor is not on screen. */
    public void show() {
        if (isShowing()) {
            return;
        }
        anchorView.post(() -> {
            if (isShowing() || !anchorView.isShown() || anchorView.getWindowToken() == null) {
                return;
            }
            int[] position = computePosition();
            anchorView.addOnAttachStateChangeListener(anchorDetachListener);
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, position[0], position[1]);
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /** Screen position of the tooltip's top left corner, beside the anchor on the gravity's side. */
    private int[] computePosition() {
        int screenWidth = anchorView.getResources().getDisplayMetrics().widthPixels;
        contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();

        int[] anchor = new int[2];
        anchorView.getLocationOnScreen(anchor);
        int left = anchor[0];
        int top = anchor[1];
        int right = left + anchorView.getWidth();
        int bottom = top + anchorView.getHeight();

        int x = (left + right - width) / 2;
        int y = (top + bottom - height) / 2;
        switch (Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = left - width;
                break;
            case Gravity.RIGHT:
                x = right;
                break;
            default:
                y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? top - height : bottom;
                break;
        }
        x = Math.max(0, Math.min(x, screenWidth - width));
        return new int[] {x, Math.max(0, y)};
    }

    public interface OnClickListener {
        void onClick(Tooltip tooltip);
    }

    public static final class Builder {
        private final View anchorView;
        private final Context context;
        private boolean isCancelable;
        private boolean isDismissOnClick;
        private int backgroundColor = Color.GRAY;
        private float cornerRadius;
        private int gravity = Gravity.BOTTOM;
        private CharSequence text;
        private float textSize;
        private int textColor = Color.WHITE;
        private OnClickListener onClickListener;

        public Builder(View anchorView) {
            this.anchorView = anchorView;
            this.context = anchorView.getContext();
        }

        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean isDismissOnClick) {
            this.isDismissOnClick = isDismissOnClick;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /** @param resId a dimension resource */
        public Builder setCornerRadius(int resId) {
            this.cornerRadius = context.getResources().getDimension(resId);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** @param resId a string resource */
        public Builder setText(int resId) {
            this.text = context.getString(resId);
            return this;
        }

        /** @param resId a dimension resource */
        public Builder setTextSize(int resId) {
            this.textSize = context.getResources().getDimension(resId);
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        /** Builds the tooltip and shows it. */
        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }
}
