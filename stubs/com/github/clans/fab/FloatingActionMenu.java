/*
 * Stand-in for com.github.clans.fab.FloatingActionMenu as the app's modified fork of the Clans FAB
 * library has it; the fork is served by no registry, and the stock library (1.6.4, on the class
 * path) lacks the fork's members. The build leaves the library's own FloatingActionMenu out, so
 * this class takes its place beside the library's FloatingActionButton.
 *
 * A ViewGroup holding a menu FloatingActionButton (made here) and the FloatingActionButtons that
 * the layout puts inside it. Clicking the menu button toggles the menu: opening shows the child
 * buttons (with a label for each that has fab_label) one after another, closing hides them again.
 * It reads the stock library's menu_* attributes (declare-styleable FloatingActionMenu).
 *
 * Stock members: isOpened, toggle, open, close, isAnimated, isIconAnimated, setClosedOnTouchOutside,
 * setOnMenuButtonClickListener, getMenuButtonColorNormal, getMenuButtonColorRipple.
 * The fork's own: isMenuOpening, setMenuButtonColors, setMenuButtonTooltipText, setFabsClickListener.
 */
package com.github.clans.fab;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu extends ViewGroup {
    private static final int OPEN_UP = 0;
    private static final int LABELS_ON_LEFT = 0;
    private static final float OPENED_ICON_ROTATION = 135f;
    private static final int ANIMATION_DURATION = 200;

    private final FloatingActionButton menuButton;
    private final ImageView iconView;
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private int buttonSpacing;
    private int labelsMargin;
    private int labelsPosition;
    private int openDirection;
    private int animationDelayPerItem;
    private int labelsTextColor;
    private float labelsTextSize;
    private int labelsColorNormal;
    private float labelsCornerRadius;
    private int labelsPadding;
    private int backgroundColor;

    /** True from open() until close() starts: the menu is opening or open. */
    private boolean menuOpening;
    /** True once opening has finished, until closing has finished. */
    private boolean menuOpened;
    private boolean animated = true;
    private boolean iconAnimated = true;
    private boolean closedOnTouchOutside;
    private int maxButtonWidth;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The library also reads label attributes such as menu_labels_style and
        // menu_labels_showShadow; this stub reads none of them, so labels take only the colours,
        // size, padding and corner radius read here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionMenu, defStyleAttr, 0);
        buttonSpacing = a.getDimensionPixelSize(R.styleable.FloatingActionMenu_menu_buttonSpacing, dp(0));
        labelsMargin = a.getDimensionPixelSize(R.styleable.FloatingActionMenu_menu_labels_margin, dp(0));
        labelsPosition = a.getInt(R.styleable.FloatingActionMenu_menu_labels_position, LABELS_ON_LEFT);
        openDirection = a.getInt(R.styleable.FloatingActionMenu_menu_openDirection, OPEN_UP);
        animationDelayPerItem = a.getInt(R.styleable.FloatingActionMenu_menu_animationDelayPerItem, 50);
        labelsTextColor = a.getColor(R.styleable.FloatingActionMenu_menu_labels_textColor, Color.WHITE);
        labelsTextSize = a.getDimension(R.styleable.FloatingActionMenu_menu_labels_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        labelsColorNormal = a.getColor(R.styleable.FloatingActionMenu_menu_labels_colorNormal, 0xFF333333);
        labelsCornerRadius = a.getDimension(R.styleable.FloatingActionMenu_menu_labels_cornerRadius, dp(3));
        labelsPadding = a.getDimensionPixelSize(R.styleable.FloatingActionMenu_menu_labels_padding, dp(6));
        backgroundColor = a.getColor(R.styleable.FloatingActionMenu_menu_backgroundColor, Color.TRANSPARENT);

        menuButton = new FloatingActionButton(context);
        menuButton.setButtonSize(a.getInt(R.styleable.FloatingActionMenu_menu_fab_size, FloatingActionButton.SIZE_NORMAL));
        menuButton.setShowShadow(a.getBoolean(R.styleable.FloatingActionMenu_menu_showShadow, true));
        menuButton.setColorNormal(a.getColor(R.styleable.FloatingActionMenu_menu_colorNormal, 0xFFDA4336));
        menuButton.setColorPressed(a.getColor(R.styleable.FloatingActionMenu_menu_colorPressed, 0xFFE75043));
        menuButton.setColorRipple(a.getColor(R.styleable.FloatingActionMenu_menu_colorRipple, 0x99FFFFFF));
        menuButton.setOnClickListener(v -> toggle(animated));

        Drawable icon = a.getDrawable(R.styleable.FloatingActionMenu_menu_icon);
        a.recycle();
        iconView = new ImageView(context);
        iconView.setImageDrawable(icon != null ? icon : context.getDrawable(R.drawable.fab_add));

        addView(menuButton, generateDefaultLayoutParams());
        addView(iconView, generateDefaultLayoutParams());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton && child != menuButton) {
                buttons.add((FloatingActionButton) child);
            }
        }
        for (FloatingActionButton button : buttons) {
            button.hide(false);
            labels.add(createLabel(button));
        }
        // The menu button and its icon are drawn over the buttons that slide out from under them.
        bringChildToFront(menuButton);
        bringChildToFront(iconView);
    }

    private TextView createLabel(final FloatingActionButton button) {
        String text = button.getLabelText();
        if (text == null || text.isEmpty()) {
            return null;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(labelsColorNormal);
        background.setCornerRadius(labelsCornerRadius);

        // Labels here are plain TextViews with a rounded background and no shadow, unlike the
        // library, which builds them from its own Label class.
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(labelsTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelsTextSize);
        label.setSingleLine(true);
        label.setPadding(labelsPadding * 2, labelsPadding, labelsPadding * 2, labelsPadding);
        label.setBackground(background);
        label.setVisibility(INVISIBLE);
        // A click on the label counts as a click on its button.
        label.setOnClickListener(v -> button.performClick());
        addView(label, generateDefaultLayoutParams());
        return label;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        maxButtonWidth = 0;
        int maxLabelWidth = 0;
        int height = 0;
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        List<View> column = buttonsFromMenuButton();
        for (int i = 0; i < column.size(); i++) {
            View button = column.get(i);
            if (button.getVisibility() == GONE) {
                continue;
            }
            maxButtonWidth = Math.max(maxButtonWidth, button.getMeasuredWidth());
            height += button.getMeasuredHeight() + (count++ > 0 ? buttonSpacing : 0);
            TextView label = labelOf(button);
            if (label != null) {
                maxLabelWidth = Math.max(maxLabelWidth, label.getMeasuredWidth());
            }
        }
        int width = maxButtonWidth + (maxLabelWidth > 0 ? labelsMargin + maxLabelWidth : 0)
                + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean labelsOnLeft = labelsPosition == LABELS_ON_LEFT;
        boolean up = openDirection == OPEN_UP;
        int centerX = labelsOnLeft ? (r - l) - getPaddingRight() - maxButtonWidth / 2 : getPaddingLeft() + maxButtonWidth / 2;
        int y = up ? (b - t) - getPaddingBottom() : getPaddingTop();

        for (View button : buttonsFromMenuButton()) {
            if (button.getVisibility() == GONE) {
                continue;
            }
            int w = button.getMeasuredWidth();
            int h = button.getMeasuredHeight();
            int top = up ? y - h : y;
            button.layout(centerX - w / 2, top, centerX - w / 2 + w, top + h);
            y = up ? top - buttonSpacing : top + h + buttonSpacing;

            View label = button == menuButton ? iconView : labelOf(button);
            if (label == iconView) {
                int iw = iconView.getMeasuredWidth();
                int ih = iconView.getMeasuredHeight();
                int iconTop = top + (h - ih) / 2;
                iconView.layout(centerX - iw / 2, iconTop, centerX - iw / 2 + iw, iconTop + ih);
            } else if (label != null) {
                int lw = label.getMeasuredWidth();
                int lh = label.getMeasuredHeight();
                int labelLeft = labelsOnLeft ? centerX - maxButtonWidth / 2 - labelsMargin - lw : centerX + maxButtonWidth / 2 + labelsMargin;
                int labelTop = top + (h - lh) / 2;
                label.layout(labelLeft, labelTop, labelLeft + lw, labelTop + lh);
            }
        }
    }

    /** The menu button, then the menu's buttons from the nearest to the farthest. */
    private List<View> buttonsFromMenuButton() {
        List<View> column = new ArrayList<>();
        column.add(menuButton);
        // Opening up, the last button in the layout sits next to the menu button; opening down, the first.
        for (int i = 0; i < buttons.size(); i++) {
            column.add(buttons.get(openDirection == OPEN_UP ? buttons.size() - 1 - i : i));
        }
        return column;
    }

    private TextView labelOf(View button) {
        int index = buttons.indexOf(button);
        return index >= 0 ? labels.get(index) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closedOnTouchOutside) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return isOpened() || menuOpening;
                case MotionEvent.ACTION_UP:
                    close(animated);
                    return true;
                default:
                    return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean isOpened() {
        return menuOpened;
    }

    /** True while the menu is opening or open, and false as soon as it starts closing. */
    public boolean isMenuOpening() {
        return menuOpening;
    }

    public void toggle(boolean animate) {
        if (menuOpening) {
            close(animate);
        } else {
            open(animate);
        }
    }

    public void open(boolean animate) {
        if (menuOpening) {
            return;
        }
        menuOpening = true;
        uiHandler.removeCallbacksAndMessages(null);
        // The dim background is set at once here, while the library fades it in and out with an
        // animator.
        setBackgroundColor(backgroundColor);
        rotateIcon(OPENED_ICON_ROTATION, animate);
        List<View> column = buttonsFromMenuButton();
        int delay = 0;
        for (int i = 1; i < column.size(); i++) {
            final FloatingActionButton button = (FloatingActionButton) column.get(i);
            final TextView label = labelOf(button);
            if (!animate) {
                showButton(button, label, false);
                continue;
            }
            uiHandler.postDelayed(() -> showButton(button, label, true), delay);
            delay += animationDelayPerItem;
        }
        if (animate) {
            uiHandler.postDelayed(() -> menuOpened = true, delay);
        } else {
            menuOpened = true;
        }
    }

    public void close(boolean animate) {
        if (!menuOpening && !menuOpened) {
            return;
        }
        menuOpening = false;
        uiHandler.removeCallbacksAndMessages(null);
        setBackgroundColor(Color.TRANSPARENT);
        rotateIcon(0f, animate);
        List<View> column = buttonsFromMenuButton();
        int delay = 0;
        // The farthest button goes first.
        for (int i = column.size() - 1; i >= 1; i--) {
            final FloatingActionButton button = (FloatingActionButton) column.get(i);
            final TextView label = labelOf(button);
            if (!animate) {
                hideButton(button, label, false);
                continue;
            }
            uiHandler.postDelayed(() -> hideButton(button, label, true), delay);
            delay += animationDelayPerItem;
        }
        if (animate) {
            uiHandler.postDelayed(() -> menuOpened = false, delay);
        } else {
            menuOpened = false;
        }
    }

    private void showButton(FloatingActionButton button, TextView label, boolean animate) {
        button.show(animate);
        if (label != null && label.getVisibility() != VISIBLE) {
            label.setVisibility(VISIBLE);
            fade(label, 0f, 1f, animate);
        }
    }

    private void hideButton(FloatingActionButton button, TextView label, boolean animate) {
        button.hide(animate);
        if (label != null && label.getVisibility() == VISIBLE) {
            fade(label, 1f, 0f, animate);
            label.setVisibility(INVISIBLE);
        }
    }

    private static void fade(View view, float from, float to, boolean animate) {
        if (animate) {
            AlphaAnimation animation = new AlphaAnimation(from, to);
            animation.setDuration(ANIMATION_DURATION);
            view.startAnimation(animation);
        }
    }

    private void rotateIcon(float rotation, boolean animate) {
        if (!iconAnimated) {
            return;
        }
        if (animate) {
            iconView.animate().rotation(rotation).setDuration(ANIMATION_DURATION).start();
        } else {
            iconView.animate().cancel();
            iconView.setRotation(rotation);
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isIconAnimated() {
        return iconAnimated;
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    public void setOnMenuButtonClickListener(View.OnClickListener clickListener) {
        menuButton.setOnClickListener(clickListener);
    }

    /** Sets the click listener of every button in the menu (the menu button keeps its own). */
    public void setFabsClickListener(View.OnClickListener clickListener) {
        for (FloatingActionButton button : buttons) {
            button.setOnClickListener(clickListener);
        }
    }

    /** The menu button's tooltip (shown on long press); null removes it. */
    public void setMenuButtonTooltipText(String text) {
        TooltipCompat.setTooltipText(menuButton, text);
    }

    public int getMenuButtonColorNormal() {
        return menuButton.getColorNormal();
    }

    public int getMenuButtonColorRipple() {
        return menuButton.getColorRipple();
    }

    /** Sets the menu button's colours; with animate the normal colour fades from the old one. */
    public void setMenuButtonColors(int colorNormal, int colorPressed, int colorRipple, boolean animate) {
        menuButton.setColorPressed(colorPressed);
        menuButton.setColorRipple(colorRipple);
        int from = menuButton.getColorNormal();
        if (!animate || from == colorNormal) {
            menuButton.setColorNormal(colorNormal);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, colorNormal);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> menuButton.setColorNormal((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
