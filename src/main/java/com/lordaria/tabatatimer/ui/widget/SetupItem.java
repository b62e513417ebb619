/*
 * A settings row for one interval parameter. The row holds an integer in an EditText, kept between
 * XML-supplied bounds. Minus and plus buttons step the value, and holding either one repeats the
 * step. For duration rows, a formatted minutes text can replace the raw number. The XML type
 * attribute picks the layout, icon, title and default value. Construction reads the type, inflates
 * the matching layout, binds views with ButterKnife and then applies the remaining attributes.
 * Work and rest rows also carry a description, a loadable icon image and a reps mode with count
 * and bpm. Every change is reported through the optional listener interfaces.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.TooltipCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;
import butterknife.Optional;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.ui.fragment.SettingsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.SafeImageViewTarget;
import com.lordaria.tabatatimer.util.TickTimer;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * The integer type code drives everything type-specific in this row. The static switch methods
 * near the end map it to an icon, a title string and a default value. applyAttributes uses it to
 * decide whether the value is a count or a duration.
 */
public class SetupItem extends FrameLayout {

    /**
     * These bounds apply only to the reps count and bpm. They are enforced in getRepsCount, getBpm
     * and the reps branches of increment and decrement. The ordinary value uses minValue and
     * maxValue from XML instead.
     */
    private static final int workRepsCountMinValue = ResourceUtils.getInteger(R.integer.work_reps_count_min_value);
    private static final int workRepsCountMaxValue = ResourceUtils.getInteger(R.integer.work_reps_count_max_value);
    private static final int workRepsBpmMinValue = ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value);
    private static final int workRepsBpmMaxValue = ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value);

    /**
     * Upper limit for how many times the reps-mode hint toast is shown. It is compared with a
     * counter persisted in AppPreferences, so the limit holds across app launches rather than per
     * view.
     */
    private static final int maxRepsModeClickNextMessageCount = ResourceUtils.getInteger(R.integer.max_reps_mode_click_next_message_count);

    @BindView(R.id.icon) ImageView icon;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.titleMenu) ImageView titleMenu;
    @BindView(R.id.field) EditText field;
    @BindView(R.id.minutes) TextView minutes;
    @BindView(R.id.leftButton) ImageButton minusButton;
    @BindView(R.id.rightButton) ImageButton plusButton;

    @Nullable @BindView(R.id.description) TextView description;
    @Nullable @BindView(R.id.repsModeButton) ImageView repsModeButton;
    @Nullable @BindView(R.id.repsModeText) TextView repsModeText;

    /**
     * Styleable attribute index 0, or -1 when the attribute is absent; applyAttributes logs the -1
     * case and skips type-specific setup.
     */
    private int type;
    /**
     * Read from attribute indices 2 and 1. They bound typed input, the getValue clamp, the buttons
     * and the hold-repeat duration.
     */
    private int minValue;
    private int maxValue;
    /**
     * minutesEnabled is false for count rows, which never show the minutes text. imeNextEnabled is
     * false for the cool-down row so its keyboard action is Done.
     */
    private boolean minutesEnabled;
    private boolean imeNextEnabled;
    /**
     * Starts from the saved preference and is then changed only by updateDisplay.
     */
    private boolean inMinutes = AppPreferences.isMinutes();

    /**
     * Created in applyAttributes; getTimer maps the left button to the decreasing timer and the
     * right button to the increasing one.
     */
    private HoldRepeatTimer leftTimer;
    private HoldRepeatTimer rightTimer;

    @Nullable private ValueChangedListener valueChangedListener;
    @Nullable private TitleClickedListener titleClickedListener;
    @Nullable private MinutesClickedListener minutesClickedListener;
    @Nullable private DescriptionClickedListener descriptionClickedListener;

    /**
     * Either a network URL or a name resolved through TabataStorage's cache; see setImage for how
     * the two are told apart.
     */
    private String image;

    /**
     * Stays -1 unless the description layout is inflated; the values are used only as the Glide
     * override size in setImage.
     */
    private int iconWidth = -1;
    private int iconSize = -1;

    /**
     * Reused scratch buffer passed to every TimeFormatter call, which avoids allocating a builder
     * per refresh.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    /**
     * One-shot flags that stop the limit toast from repeating, especially while a hold-repeat
     * timer keeps ticking at the limit. No code shown here clears them.
     */
    private boolean minimumMessageShown;
    private boolean maximumMessageShown;

    @Nullable private RequestManager imageLoader;

    private boolean hasDescription;
    /**
     * The reps count and bpm are stored raw as given. The public getters clamp them to the static
     * bounds on read.
     */
    private boolean repsModeOn;
    private int repsCount;
    private int bpm;

    /**
     * The last hint toast, kept so a new one is not stacked while it is still on screen.
     */
    @Nullable private Toast toast;

    /**
     * The tooltips are kept only so isTooltipShowing and dismissTooltips can reach them after
     * show().
     */
    @Nullable private com.tooltip.Tooltip repsModeTooltip;
    @Nullable private com.tooltip.Tooltip repsModeBpmTooltip;
    @Nullable private com.tooltip.Tooltip descriptionTooltip;
    @Nullable private com.tooltip.Tooltip cyclesTooltip;

    /**
     * Without attributes, type stays 0 and hasDescription stays false, so only the plain layout is
     * inflated. applyAttributes is not run, so bounds, title and hold timers are not set up by
     * this constructor.
     */
    public SetupItem(@NonNull Context context) {
        super(context);

        inflateLayout();
    }

    public SetupItem(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is handed to applyAttributes, which recycles it at the end, so it must
        // not be read after that call.
        TypedArray arr = getContext().obtainStyledAttributes(
                attrs, R.styleable.SetupItem, 0, 0);
        type = arr.getInteger(0, -1);
        // This must be computed before inflateLayout, because it chooses the layout. Types 1 (work)
        // and 2 (rest) get the description and reps layout.
        hasDescription = type == 1 || type == 2;

        inflateLayout();

        // This runs after inflation because it writes into the bound views.
        applyAttributes(arr);
    }

    public SetupItem(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray arr = getContext().obtainStyledAttributes(
                attrs, R.styleable.SetupItem, defStyleAttr, 0);
        type = arr.getInteger(0, -1);
        hasDescription = type == 1 || type == 2;

        inflateLayout();

        applyAttributes(arr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SetupItem(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray arr = getContext().obtainStyledAttributes(
                attrs, R.styleable.SetupItem, defStyleAttr, defStyleRes);
        type = arr.getInteger(0, -1);
        hasDescription = type == 1 || type == 2;

        inflateLayout();

        applyAttributes(arr);
    }

    /**
     * In the layout editor nothing is inflated or bound, so all bound fields stay null there.
     */
    private void inflateLayout() {
        if (isInEditMode()) {
            return;
        }

        // attachToRoot is true, so the inflated children become children of this FrameLayout.
        LayoutInflater.from(getContext())
                .inflate(hasDescription
                                ? R.layout.item_setup_with_description_and_reps
                                : R.layout.item_setup, this,
                        true);
        // Binding must follow inflation so the @BindView fields and the @OnClick, @OnTouch and
        // @OnTextChanged handlers resolve. Views missing from the plain layout stay null.
        ButterKnife.bind(this);
        // The fragment saves and restores every row's value, and the rows share the field's id.
        field.setSaveEnabled(false);

        minusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_minus));
        plusButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_plus));

        if (hasDescription) {
            // If creating the Glide request manager fails, the failure is only logged; setImage
            // retries creating it when it finds it null.
            try {
                imageLoader = GlideRequests.getRequestManager(this);
            }
            catch (Throwable e) {
                Analytics.logException("1774", e);
            }

            iconWidth = ResourceUtils.getDimensionPixelSize(R.dimen.interval_icon_image_width);
            iconSize = ResourceUtils.getDimensionPixelSize(R.dimen.interval_icon_primary_size);
        }
    }

    /**
     * Configures the row from the XML attributes. It sets the type-derived flags, icon and title,
     * wires the title menu, reads the bounds and installs the range filter. It then creates both
     * hold timers, recycles the array and forces a first display pass.
     */
    private void applyAttributes(@NonNull TypedArray arr) {
        if (type >= 0) {
            // types 6 (cycles) and 7 (sets) are counts, not durations
            minutesEnabled = type != 6 &&
                    type != 7;
            // type 4 (cool down) is the last field
            imeNextEnabled = type != 4;

            // In the description layout the icon is not set here; setImage puts it there, with the
            // type icon as placeholder.
            if (!hasDescription) {
                int iconRes = getIconRes(type);
                if (iconRes != 0) {
                    icon.setImageDrawable(ResourceUtils.getDrawable(iconRes));
                }
            }

            int titleRes = getTitleRes(type);
            if (titleRes != 0) {
                String title = ResourceUtils.getString(titleRes);
                // Count rows get a longer title with help text until the user has finished five
                // workouts.
                if (!minutesEnabled && AppPreferences.getFinishedTabatasCount() < 5) {
                    if (type == 6) {
                        title = ResourceUtils.getString(R.string.title_cycles_with_help_text);
                    } else if (type == 7) {
                        title = ResourceUtils.getString(R.string.sets_with_help_text);
                    }
                }
                this.title.setText(title);
            }
        } else {
            logShouldNeverHappen("4." + type);
        }

        // The title and the menu icon share one handler, so both open the same menu anchored at
        // titleMenu.
        if (titleMenu != null) {
            titleMenu.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_add_image_small));
            titleMenu.setTag("3"); // see the code in setRepsCount to understand what does the tag mean.

            // Tapping titleMenu or the title opens the same menu. titleMenu is passed as the anchor view.
            titleMenu.setOnClickListener(this::onTitleMenuClick);
            title.setOnClickListener(this::onTitleMenuClick);
        }

        // Attribute index 2 is the minimum and index 1 the maximum. A missing maximum reads as 0
        // and is logged.
        minValue = arr.getInteger(2, 0);
        maxValue = arr.getInteger(1, 0);
        if (maxValue == 0) {
            logShouldNeverHappen("3");
        }

        // The range filter is appended to the field's existing filters rather than replacing them.
        field.setFilters(SettingsFragment.appendInputFilter(field.getFilters(),
                new NumberRangeInputFilter(minValue, maxValue)));

        if (hasDescription) {
            if (repsModeButton != null) {
                repsModeButton.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_reps_mode_off));
                TooltipCompat.setTooltipText(repsModeButton, ResourceUtils.getString(R.string.tooltip_compat_reps_mode));
            } else {
                logRepsButtonNull("2");
            }
        }

        // The hold-repeat length is 48 ms per step across the whole range, plus 10%. For example,
        // a min of 1 and a max of 100 gives 99 × 48 = 4752, × 1.1 = 5227 ms. That is about 108
        // ticks at the 48 ms interval, enough to sweep the full range in one hold.
        double duration = (maxValue - minValue) * 48L;
        duration *= 1.1;
        long millis = (long) duration;

        leftTimer = new HoldRepeatTimer(false, millis, 48L);
        rightTimer = new HoldRepeatTimer(true, millis, 48L);

        // Forcing the update applies field/minutes visibility and IME options even though
        // inMinutes has not changed.
        arr.recycle();
        updateDisplay(true, inMinutes);
    }

    // Click listener set on the title.
    private void onTitleMenuClick(View v) {
        notifyTitleClicked();
    }

    /**
     * Turns reps mode on or off and stores the count and bpm. It refreshes the reps text and title
     * through setRepsCount without notifying, then sets visibility and notifies the value listener
     * once at the end. It does nothing for rows without the description layout.
     */
    public void setRepsMode(boolean on, int reps, int bpm, boolean inMinutes) {
        if (!hasDescription) {
            logRepsButtonHidden("2");
            return;
        }
        if (repsModeButton == null) {
            logRepsButtonNull("1");
            return;
        }
        if (repsModeText == null) {
            logRepsTextNull("1");
            return;
        }

        // These fields are set before setRepsCount, which reads repsModeOn and bpm to pick the
        // title and the menu icon.
        repsModeOn = on;
        repsCount = reps;
        this.bpm = bpm;

        int res = on ? R.drawable.ic_reps_mode_on : R.drawable.ic_reps_mode_off;
        try {
            repsModeButton.setImageDrawable(ResourceUtils.getDrawable(res));

            setRepsCount(reps, false);

            repsModeText.setVisibility(on ? VISIBLE : GONE);
        }
        catch (Throwable e) {
            Analytics.logException("514", e);
        }
        // The minutes text is refreshed even while it is hidden, so it is current when reps mode
        // is turned off.
        if (minutesEnabled) {
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, getValue()));
        }

        // In reps mode the reps text takes the value's place, so the field becomes INVISIBLE and
        // keeps its space while minutes is removed. Turning reps mode off goes through
        // updateDisplay. By then repsModeOn is false, so updateDisplay does not call back into
        // this method.
        if (on) {
            field.setVisibility(INVISIBLE);
            minutes.setVisibility(GONE);
        } else {
            updateDisplay(true, inMinutes);
        }

        notifyValueChanged();
    }

    public boolean isRepsModeOn() {
        return repsModeOn;
    }

    /**
     * Stores the count and updates the reps text, the menu icon and the title. The listener is
     * notified only when needToNotify is true; setRepsMode passes false and notifies itself.
     */
    private void setRepsCount(int reps, boolean needToNotify) {
        if (!hasDescription) {
            logRepsButtonHidden("3");
            return;
        }
        if (repsModeButton == null) {
            logRepsButtonNull("3");
            return;
        }
        if (repsModeText == null) {
            logRepsTextNull("2");
            return;
        }

        repsCount = reps;

        if (repsModeOn) { // include 0 reps case
            repsModeText.setText(TimeFormatter.formatRepsUnit(repsCount));
        }

        if (titleMenu != null) {
            int titleRes = getTitleRes(type);
            if (!repsModeOn || repsCount <= 0) {
                // The tag records which drawable titleMenu currently holds: "3" is the add-image
                // icon, "1" the metronome-on icon and "2" the metronome-off icon. Comparing the
                // tag first skips redundant setImageDrawable calls.
                if (titleMenu.getTag() == null || !titleMenu.getTag().equals("3")) {
                    titleMenu.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_add_image_small));
                    titleMenu.setTag("3");
                }

                if (titleRes != 0) {
                    String text = ResourceUtils.getString(titleRes);
                    if (!text.equals(title.getText().toString())) { // to avoid unnecessary widgets invalidations
                        title.setText(text);
                    }
                }
            } else {
                // Reps mode with at least one rep shows a metronome icon whose state follows
                // whether bpm is above zero.
                if (bpm > 0) {
                    if (titleMenu.getTag() == null || !titleMenu.getTag().equals("1")) {
                        titleMenu.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_interval_metronome_on));
                        titleMenu.setTag("1");
                    }
                } else {
                    if (titleMenu.getTag() == null || !titleMenu.getTag().equals("2")) {
                        titleMenu.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_interval_metronome_off));
                        titleMenu.setTag("2");
                    }
                }

                titleMenu.setVisibility(VISIBLE);
                title.setClickable(true);

                if (titleRes != 0) {
                    String text;
                    if (bpm > 0) {
                        // With a bpm set, the title becomes the base title, a bullet and the total
                        // time computed from reps and bpm. Without a bpm it is just the base
                        // title.
                        text = ResourceUtils.getString(titleRes) +
                                " \u2022 " +
                                TimeFormatter.formatRepsBpmTotalTime(timeBuilder, repsCount, bpm);
                    } else {
                        text = ResourceUtils.getString(titleRes);
                    }
                    if (!text.equals(title.getText().toString())) { // to avoid unnecessary widgets invalidations
                        title.setText(text);
                    }
                }
            }
        } else {
            logTitleMenuNull("1");
        }

        if (needToNotify) {
            notifyValueChanged();
        }
    }

    /**
     * A stored count below the minimum, such as 0 right after reps mode is first turned on, is
     * returned as workRepsCountMinValue.
     */
    public int getRepsCount() {
        return androidx.core.math.MathUtils.clamp(repsCount, workRepsCountMinValue, workRepsCountMaxValue);
    }

    public int getBpm() {
        return androidx.core.math.MathUtils.clamp(bpm, workRepsBpmMinValue, workRepsBpmMaxValue);
    }

    /**
     * Applies the seconds/minutes display. Without force, it returns when the unit is unchanged.
     * When forced, it does not rewrite the minutes text; setValue and setRepsMode keep that text
     * current.
     */
    public void updateDisplay(boolean force, boolean inMinutes) {
        if (!force && this.inMinutes == inMinutes) {
            return;
        }

        this.inMinutes = inMinutes;

        // The field is made INVISIBLE rather than GONE, so the row keeps its layout while minutes
        // is shown.
        boolean showMinutes = inMinutes && minutesEnabled;
        field.setVisibility(showMinutes ? INVISIBLE : VISIBLE);
        minutes.setVisibility(showMinutes ? VISIBLE : GONE);

        // The keyboard offers Next only for rows other than cool down while the field itself is
        // used. In minutes mode it offers Done.
        int options = 0;
        if (imeNextEnabled && !inMinutes) {
            options |= EditorInfo.IME_ACTION_NEXT;
        } else {
            options |= EditorInfo.IME_ACTION_DONE;
        }
        options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        field.setImeOptions(options);

        if (!force && minutesEnabled) {
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, getValue()));
        }

        // Reapplying reps mode hides the field and minutes again, because the lines above may have
        // made them visible.
        if (repsModeOn) {
            setRepsMode(true, getRepsCount(), getBpm(), inMinutes);
        }
    }

    @SuppressWarnings("unused")
    public void showTooltip(int backgroundColor, boolean compact) {
        if (title == null) {
            return; // the item may not be bound yet
        }

        int gravity = compact ? Gravity.BOTTOM : Gravity.TOP;

        if (type == 1) {
            if (AppPreferences.isTooltipDescription()) {
                if (description == null) {
                    return;
                }
                try {
                    descriptionTooltip = new com.tooltip.Tooltip.Builder(description)
                            .setCancelable(true)
                            .setDismissOnClick(true)
                            .setBackgroundColor(backgroundColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(gravity)
                            .setText(R.string.tooltip_description)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();

                    // The flag is cleared on success and on failure alike, so each tooltip is
                    // attempted at most once.
                    AppPreferences.setTooltipDescription(null, false);
                }
                catch (Throwable e) {
                    AppPreferences.setTooltipDescription(null, false);
                    Analytics.logException("914", e);
                }
            } else if (AppPreferences.isTooltipRepsMode()) {
                if (repsModeButton == null) {
                    return;
                }
                if (!repsModeOn) {
                    try {
                        repsModeTooltip = new com.tooltip.Tooltip.Builder(repsModeButton)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .setBackgroundColor(backgroundColor)
                                .setCornerRadius(R.dimen.default_tooltip_radius)
                                .setGravity(gravity)
                                .setText(R.string.tooltip_reps_mode)
                                .setTextSize(R.dimen.text_subhead_regular)
                                .setTextColor(Color.WHITE)
                                .show();

                        AppPreferences.setTooltipRepsMode(null, false);
                    }
                    catch (Throwable e) {
                        AppPreferences.setTooltipRepsMode(null, false);
                        Analytics.logException("781", e);
                    }
                } else {
                    // If reps mode is already on, the user has found it, so the reps-mode tooltip
                    // is retired without being shown.
                    AppPreferences.setTooltipRepsMode(null, false);
                }
            } else if (repsModeOn && repsCount > 0 && AppPreferences.isTooltipRepsBpm() && titleMenu != null) {
                try {
                    repsModeBpmTooltip = new com.tooltip.Tooltip.Builder(titleMenu)
                            .setCancelable(true)
                            .setDismissOnClick(true)
                            .setBackgroundColor(backgroundColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(gravity)
                            .setText(R.string.tooltip_reps_mode_bpm)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();

                    AppPreferences.setTooltipRepsBpm(null, false);
                }
                catch (Throwable e) {
                    AppPreferences.setTooltipRepsBpm(null, false);
                    Analytics.logException("1691", e);
                }
            }
        } else if (type == 6) {
            if (AppPreferences.isTooltipCycles()) {
                try {
                    cyclesTooltip = new com.tooltip.Tooltip.Builder(title)
                            .setCancelable(true)
                            .setDismissOnClick(true)
                            .setBackgroundColor(backgroundColor)
                            .setCornerRadius(R.dimen.default_tooltip_radius)
                            .setGravity(gravity)
                            .setText(R.string.tooltip_cycles)
                            .setTextSize(R.dimen.text_subhead_regular)
                            .setTextColor(Color.WHITE)
                            .show();

                    AppPreferences.setTooltipCycles(null, false);
                }
                catch (Throwable e) {
                    AppPreferences.setTooltipCycles(null, false);
                    Analytics.logException("921", e);
                }
            }
        } else {
            logShouldNeverHappen("2");
        }
    }

    /**
     * True if any of the four kept tooltips is still on screen; tooltips never created count as
     * not showing.
     */
    public boolean isTooltipShowing() {
        return (repsModeTooltip != null && repsModeTooltip.isShowing())
                || (repsModeBpmTooltip != null && repsModeBpmTooltip.isShowing())
                || (descriptionTooltip != null && descriptionTooltip.isShowing())
                || (cyclesTooltip != null && cyclesTooltip.isShowing());
    }

    public void dismissTooltips() {
        if (repsModeTooltip != null && repsModeTooltip.isShowing()) {
            repsModeTooltip.dismiss();
        }
        if (repsModeBpmTooltip != null && repsModeBpmTooltip.isShowing()) {
            repsModeBpmTooltip.dismiss();
        }
        if (descriptionTooltip != null && descriptionTooltip.isShowing()) {
            descriptionTooltip.dismiss();
        }
        if (cyclesTooltip != null && cyclesTooltip.isShowing()) {
            cyclesTooltip.dismiss();
        }
    }

    @Optional
    @OnClick(R.id.repsModeButton)
    void onRepsModeButtonClick(View v) {
        if (!hasDescription) {
            logRepsButtonHidden("1");
            return;
        }

        setRepsMode(!repsModeOn, getRepsCount(), getBpm(), inMinutes);

        // Switching reps mode on hides the field, so the keyboard is closed when the field was the
        // visible input.
        if (repsModeOn && !inMinutes) {
            AppUtils.hideKeyboard(field);
        }

        // The hint toast is shown only while the persisted counter is below the limit, and never
        // while the previous hint is still showing.
        if (repsModeOn && ToastUtils.isNotShowing(toast)) {
            int clickNextCount = AppPreferences.getRepsModeClickNextMessageShownCount();
            if (clickNextCount < maxRepsModeClickNextMessageCount) {
                toast = ToastUtils.show(R.string.reps_mode_click_next);
                AppPreferences.setRepsModeClickNextMessageShownCount(null, ++clickNextCount);
            }
        }

        // It's already notified, see setRepsMode -> setRepsCount -> notifyValueChanged.
    }

    /**
     * Forwards to the no-argument onTitleMenuClick, the same path the title and the menu-icon
     * clicks take.
     */
    private void notifyTitleClicked() {
        onTitleMenuClick();
    }

    @Optional
    @OnClick(R.id.description)
    void onDescriptionClick(View v) {
        notifyDescriptionClicked();
    }

    @SuppressWarnings("unused")
    @Nullable
    public String getDescription() {
        if (description == null) {
            logDescriptionNull("3");
            return null;
        }

        String desc = description.getText().toString();
        if (AppUtils.isEmpty(desc)) {
            desc = null;
        }

        return desc;
    }

    @SuppressWarnings("unused")
    public void setDescription(@Nullable String description) {
        if (this.description != null) {
            if (AppUtils.isEmpty(description)) {
                description = null;
            }

            this.description.setText(description);
            notifyValueChanged();
        } else {
            logDescriptionNull("4");
        }
    }

    @Nullable
    public String getImage() {
        return image;
    }

    /**
     * Stores the image and loads it into the icon with the type's icon as placeholder. Only a
     * string that passes both the network-URL check and the web-URL pattern is loaded as a URL.
     * Anything else non-empty is looked up as a cached file. Rows whose type has no icon skip both
     * the load and the notification.
     */
    public void setImage(@Nullable String image) {
        this.image = image;

        int iconRes = getIconRes(type);
        if (iconRes != 0) {
            try {
                if (imageLoader == null) {
                    logShouldNeverHappen("5");
                    imageLoader = GlideRequests.getRequestManager(this);
                }

                if (image != null && !AppUtils.isEmpty(image)) {
                    if (URLUtil.isNetworkUrl(image) && Patterns.WEB_URL.matcher(image).matches()) {
                        imageLoader
                                .load(image)
                                .placeholder(iconRes)
                                .centerCrop()
                                .override(iconWidth, iconSize)
                                .priority(Priority.IMMEDIATE)
                                .into(new SafeImageViewTarget(icon))
                                .clearOnDetach();
                    } else {
                        imageLoader
                                .load(TabataStorage.getCachedFile(image, "6"))
                                .placeholder(iconRes)
                                .centerCrop()
                                .override(iconWidth, iconSize)
                                .priority(Priority.IMMEDIATE)
                                .into(new SafeImageViewTarget(icon))
                                .clearOnDetach();
                    }
                } else {
                    // Loading a null model replaces any earlier request for this icon, so the
                    // placeholder is what remains shown.
                    imageLoader
                            .load((String) null)
                            .placeholder(iconRes)
                            .priority(Priority.IMMEDIATE)
                            .into(new SafeImageViewTarget(icon))
                            .clearOnDetach();
                }
            }
            catch (Throwable e) {
                // If any part of the load fails, the static type icon is set directly, so the icon
                // is never left blank.
                Analytics.logException("1775", e);
                icon.setImageDrawable(ResourceUtils.getDrawable(iconRes));
            }

            notifyValueChanged();
        }
    }

    @SuppressWarnings("unused")
    @OnTextChanged(R.id.field)
    void valueChanged(@Nullable CharSequence s) {
        if (s == null) {
            logShouldNeverHappen("1");
            return;
        }

        String text = s.toString();
        if (AppUtils.isEmpty(text)) {
            setValue(minValue);
        } else if (text.startsWith("0") &&
                (text.length() > 1 || minValue > 0)) {
            int value = parseValue(text);
            value = androidx.core.math.MathUtils.clamp(value, minValue, maxValue);
            setValue(value);
        } else {
            notifyValueChanged();
        }
    }

    /**
     * Spaces are stripped before parsing. Text that fails to parse, including digits past the int
     * range, yields the type's default value and a toast.
     */
    private int parseValue(String text) {
        int value;
        try {
            //noinspection ConstantConditions
            value = Integer.parseInt(text != null ? text.replace(" ", "") : text);
        }
        catch (NumberFormatException e) {
            Analytics.logException("275", e);
            value = getDefaultValue(type);
            ToastUtils.show(R.string.message_some_error_default_values_will_be_set);
        }
        return value;
    }

    /**
     * Writes the value into the field, which fires valueChanged and so the listener. In minutes
     * mode the formatted text is updated first. Otherwise a value equal to the minimum is fully
     * selected so typing replaces it, and any other value gets the caret at the end.
     */
    public void setValue(int value) {
        if (field == null) {
            logFieldNull("1");
            return;
        }
        if (inMinutes && minutesEnabled) {
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, value));
        }
        field.setText(String.valueOf(value));
        if (inMinutes && minutesEnabled) {
            // do nothing. Here we don't set the value into minutes view, because it happens earlier when
            // checking inMinutes value. see above.
        } else if (value == minValue) {
            field.setSelection(0, field.length());
        } else {
            field.setSelection(field.length());
        }
    }

    /**
     * Empty text reads as minValue, and parsed text is clamped to the bounds. If the field is
     * unbound, the type default is returned instead.
     */
    public int getValue() {
        if (field == null) {
            logFieldNull("2");
            return getDefaultValue(type);
        }

        String text = field.getText().toString();
        return AppUtils.isEmpty(text) ? minValue : androidx.core.math.MathUtils.clamp(parseValue(text), minValue, maxValue);
    }

    @OnClick(R.id.leftButton)
    void onMinusClick(View v) {
        decrement();
    }

    /**
     * Steps the reps count in reps mode and the value otherwise, by one each call. Both the minus
     * button and each tick of the left hold timer call it. At the lower bound it shows the limit
     * toast once per view.
     */
    private void decrement() {
        if (repsModeOn) {
            int reps = getRepsCount();
            if (reps > workRepsCountMinValue) {
                setRepsCount(reps - 1, true);
            } else if (!minimumMessageShown) {
                ToastUtils.show(R.string.message_minimum_value);
                minimumMessageShown = true;
            }
        } else {
            int val = getValue();
            if (val > minValue) {
                setValue(val - 1);
            } else if (!minimumMessageShown) {
                // A work row shown in seconds gets a plural-aware message with the current value.
                // If the plural lookup throws, a formatted fallback string is used.
                if (!inMinutes && type == 1) {
                    try {
                        ToastUtils.show(ResourceUtils.getQuantityString(R.plurals.message_minimum_value_second,
                                val, val));
                    }
                    catch (Throwable e) {
                        Analytics.logException("659", e);
                        ToastUtils.show(ResourceUtils.getFormattedString(R.string.message_minimum_value_second_fallback,
                                val));
                    }
                } else {
                    ToastUtils.show(R.string.message_minimum_value);
                }

                minimumMessageShown = true;
            }
        }
    }

    @OnClick(R.id.rightButton)
    void onPlusClick(View v) {
        increment();
    }

    /**
     * Mirrors decrement toward the upper bound, for both the plus button and the right hold timer.
     */
    private void increment() {
        if (repsModeOn) {
            int reps = getRepsCount();
            if (reps < workRepsCountMaxValue) {
                setRepsCount(reps + 1, true);
            } else if (!maximumMessageShown) {
                ToastUtils.show(R.string.message_maximum_value);
                maximumMessageShown = true;
            }
        } else {
            int val = getValue();
            if (val < maxValue) {
                setValue(val + 1);
            } else if (!maximumMessageShown) {
                ToastUtils.show(R.string.message_maximum_value);
                maximumMessageShown = true;
            }
        }
    }

    @OnClick(R.id.minutes)
    void onMinutesClick(View v) {
        notifyMinutesClicked();
    }

    @Optional
    @OnClick(R.id.repsModeText)
    void onRepsClick(View v) {
        notifyMinutesClicked();
    }

    @OnTouch({R.id.leftButton, R.id.rightButton})
    boolean onTouch(View v, MotionEvent event) {
        boolean doCancel = false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
            doCancel = true;
        }

        if (doCancel) {
            HoldRepeatTimer timer = getTimer(v.getId());
            if (timer != null) {
                if (timer.isRunning()) {
                    timer.cancel();
                }
            } else {
                logTimerNull("1");
            }
        }

        return false;
    }

    @OnLongClick({R.id.leftButton, R.id.rightButton})
    boolean onLongClick(View v) {
        HoldRepeatTimer timer = getTimer(v.getId());
        if (timer != null) {
            timer.start();
        } else {
            logTimerNull("2");
        }

        return true;
    }

    @Nullable
    private HoldRepeatTimer getTimer(@IdRes int id) {
        HoldRepeatTimer result = null;

        if (id == R.id.leftButton) {
            result = leftTimer;
        } else if (id == R.id.rightButton) {
            result = rightTimer;
        } else {
            final String message = new StringBuilder()
                    .append("Timer for a View with id ")
                    .append(id)
                    .append(" is not defined")
                    .toString();

            Logger.d(message);
            Analytics.logException("276", new IllegalStateException(message));

            if (AppUtils.isDebug()) {
                throw new IllegalStateException(message);
            }
        }

        return result;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setOnValueChangedListener(@Nullable ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    /**
     * Every value, reps, description and image change ends here, and it does nothing if no
     * listener is set.
     */
    private void notifyValueChanged() {
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged();
        }
    }

    public void setOnTitleClickedListener(@Nullable TitleClickedListener listener) {
        titleClickedListener = listener;
    }

    /**
     * The title-clicked callback needs titleMenu as its anchor, so the listener is skipped when
     * titleMenu is missing.
     */
    private void onTitleMenuClick() {
        if (titleClickedListener != null && titleMenu != null) {
            titleClickedListener.onTitleClicked(getTitleRes(type), repsModeOn,
                    repsCount, bpm, image, titleMenu);
        }
    }

    public void setOnDescriptionClickedListener(@Nullable DescriptionClickedListener listener) {
        // In the plain layout there is no description view, so the listener is not stored and
        // nothing can fire it.
        if (description != null) {
            descriptionClickedListener = listener;
        } else {
            logDescriptionNull("1");
        }
    }

    private void notifyDescriptionClicked() {
        if (descriptionClickedListener != null) {
            if (description != null) {
                Analytics.logItemView("c_simple_add_description");
                // The listener receives the title resource id and the current description text.
                descriptionClickedListener.onDescriptionClicked(getTitleRes(type),
                        description.getText().toString());
            } else {
                logDescriptionNull("2");
            }
        }
    }

    public void setOnMinutesClickedListener(@Nullable MinutesClickedListener listener) {
        minutesClickedListener = listener;
    }

    private void notifyMinutesClicked() {
        if (minutesClickedListener != null) {
            minutesClickedListener.onMinutesClicked(getTitleRes(type));
        }
    }

    @DrawableRes
    public static int getIconRes(int type) {
        int iconRes;
        switch (type) {
            case 0:
                iconRes = R.drawable.ic_prepare;
                break;

            case 1:
                iconRes = R.drawable.ic_work;
                break;

            case 2:
                iconRes = R.drawable.ic_rest;
                break;

            case 4:
                iconRes = R.drawable.ic_cool_down;
                break;

            case 6:
                iconRes = R.drawable.ic_cycles;
                break;

            case 7:
                iconRes = R.drawable.ic_tabatas_count;
                break;

            case 3:
                iconRes = R.drawable.ic_rest_between_tabatas;
                break;

            default:
                iconRes = 0;
                logUnknownState(type, "1");
                break;
        }

        return iconRes;
    }

    @StringRes
    public static int getTitleRes(int type) {
        int titleRes;
        switch (type) {
            case 0:
                titleRes = R.string.title_prepare;
                break;

            case 1:
                titleRes = R.string.title_work;
                break;

            case 2:
                titleRes = R.string.title_rest;
                break;

            case 4:
                titleRes = R.string.cool_down;
                break;

            case 6:
                titleRes = R.string.title_cycles;
                break;

            case 7:
                titleRes = R.string.sets;
                break;

            case 3:
                titleRes = R.string.rest_between_tabatas;
                break;

            default:
                titleRes = 0;
                logUnknownState(type, "2");
                break;
        }

        return titleRes;
    }

    /**
     * Default value per type. It is used when the field is unbound or parsing fails. Unknown types
     * yield 0.
     */
    public static int getDefaultValue(int type) {
        int def;
        switch (type) {
            case 0:
                def = ResourceUtils.getInteger(R.integer.prepare_default_value);
                break;

            case 1:
                def = ResourceUtils.getInteger(R.integer.work_default_value);
                break;

            case 2:
                def = ResourceUtils.getInteger(R.integer.rest_default_value);
                break;

            case 4:
                def = ResourceUtils.getInteger(R.integer.cool_down_default_value);
                break;

            case 6:
                def = ResourceUtils.getInteger(R.integer.cycles_default_value);
                break;

            case 7:
                def = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
                break;

            case 3:
                def = ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_value);
                break;

            default:
                def = 0;
                logUnknownState(type, "3");
                break;
        }

        return def;
    }

    /**
     * Each log helper writes the message to Logger and sends it to Analytics as an exception under
     * a fixed tag. None of them change the view's state.
     */
    private static void logUnknownState(int type, String logStamp) {
        final String message = new StringBuilder()
                .append("state ")
                .append(type)
                .append(" is not defined in method ")
                .append(logStamp)
                .toString();

        Logger.d(message);
        Analytics.logException("1688", new Exception(message));
    }

    private void logFieldNull(String logStamp) {
        final String message = "field == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("277", new Exception(message));
    }

    private void logRepsButtonNull(String logStamp) {
        final String message = "repsModeButton == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("278", new Exception(message));
    }

    private void logRepsTextNull(String logStamp) {
        final String message = "repsModeText == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("279", new Exception(message));
    }

    @SuppressWarnings("SameParameterValue")
    private void logTitleMenuNull(String logStamp) {
        final String message = "titleMenu == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("1664", new Exception(message));
    }

    @SuppressWarnings("SameParameterValue")
    private void logRepsButtonHidden(String logStamp) {
        // Building this message reads type. The whole helper is guarded, so a failure while
        // logging is itself logged instead of propagating.
        try {
            final String message = new StringBuilder()
                    .append("reps button shouldn't be visible for item ")
                    .append(type)
                    .append(" in method ")
                    .append(logStamp)
                    .toString();

            Logger.d(message);
            Analytics.logException("280", new Exception(message));
        }
        catch (Throwable e) {
            Analytics.logException("281." + logStamp, e);
        }
    }

    private void logDescriptionNull(String logStamp) {
        final String message = "description == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("282", new Exception(message));
    }

    private void logTimerNull(String logStamp) {
        final String message = "timer == null in method " + logStamp;

        Logger.d(message);
        Analytics.logException("283", new Exception(message));
    }

    @SuppressWarnings("SameParameterValue")
    private void logShouldNeverHappen(String logStamp) {
        final String message = "should never happen in method " + logStamp;

        Logger.d(message);
        Analytics.logException("523", new Exception(message));
    }

    /**
     * Despite the parameter name, the first argument is the title string resource id from
     * getTitleRes, not the type code. The same holds for the other two click listeners.
     */
    public interface TitleClickedListener {
        void onTitleClicked(int type, boolean repsModeOn, int repsCount, int bpm,
                @Nullable String image, View anchor);
    }

    public interface ValueChangedListener {
        void onValueChanged();
    }

    public interface MinutesClickedListener {
        void onMinutesClicked(int type);
    }

    public interface DescriptionClickedListener {
        void onDescriptionClicked(int type, @Nullable String description);
    }

    /**
     * A non-static inner class, so each tick can call the enclosing row's increment or decrement.
     * The timer's length and interval come from applyAttributes.
     */
    class HoldRepeatTimer extends TickTimer {
        boolean increase;

        HoldRepeatTimer(boolean increase, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.increase = increase;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick moves exactly one step. Movement stops when onTouch cancels the timer or
            // when its time runs out, and finishing triggers nothing further.
            if (increase) {
                increment();
            } else {
                decrement();
            }
        }

        @Override
        public void onFinish() {
            // do nothing
        }
    }
}
