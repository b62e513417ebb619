/*
 * Binds one Interval to a custom-interval row and edits that same object in place, because
 * setInterval keeps the caller's reference rather than a copy. setInterval stores the interval and
 * fills every view while the binding flag is raised, so the field's text watcher ignores the text
 * written there. After that, typing, the minus and plus buttons and the reps button each change
 * the interval, refresh the views through updateValueViews and updateTitle, and finish with
 * notifyValueChanged. Times and reps are clamped to bounds read from integer resources once, when
 * the class loads; load failures are logged to Analytics, not thrown.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * One row of a custom intervals list. It shows the interval it is given and writes the changes
 * made in the row (the value field, minus and plus, the reps mode button) straight into that
 * interval, then tells the listener. Taps on the icon, title, description and value are left to
 * the adapter's holder.
 */
public class SetupInterval extends FrameLayout {

    /**
     * Bounds for the time in seconds. Both onFieldChanged and changeValue clamp with Math.max(min,
     * Math.min(max, v)). Being static, they are read from resources once per process, not once per
     * row.
     */
    private static final int minValue = ResourceUtils.getInteger(R.integer.interval_min_value);
    private static final int maxValue = ResourceUtils.getInteger(R.integer.interval_max_value);
    /**
     * Bounds for the reps count, used only by the minus and plus buttons in reps mode; typed text
     * never changes reps.
     */
    private static final int minReps = ResourceUtils.getInteger(R.integer.interval_reps_count_min_value);
    private static final int maxReps = ResourceUtils.getInteger(R.integer.interval_reps_count_max_value);
    /**
     * Count given to an interval that enters reps mode with zero or fewer reps, so the row never
     * shows a reps interval of 0.
     */
    private static final int defaultReps = ResourceUtils.getInteger(R.integer.work_reps_count_default_value);

    ImageView icon;
    TextView position;
    TextView title;
    public ImageView titleMenu;
    EditText field;
    TextView minutes;
    TextView repsModeText;
    public TextView description;
    public ImageView repsModeButton;

    /**
     * Null until setInterval runs. Every handler and refresh method returns early while it is
     * null, so taps on a row that was never bound do nothing.
     */
    @Nullable private Interval interval;
    /**
     * Chosen by the caller on each bind. When true, the editable field is hidden and the formatted
     * minutes text shows instead; the value is still kept in seconds.
     */
    private boolean inMinutes;
    /**
     * Set while the views are filled from the interval, so the text watcher does not write back.
     */
    private boolean binding;
    /**
     * Told after each change this row writes into the interval. While it is null, changes are
     * still stored but nobody hears of them.
     */
    @Nullable private SetupItem.ValueChangedListener valueChangedListener;
    /**
     * Scratch buffer handed to each TimeFormatter call in this row, so one builder serves every
     * refresh of the minutes text and the tempo title.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    public SetupInterval(@NonNull Context context) {
        super(context);

        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below find them here.
        LayoutInflater.from(context).inflate(R.layout.item_setup_interval, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        icon = findViewById(R.id.icon);
        position = findViewById(R.id.position);
        title = findViewById(R.id.title);
        titleMenu = findViewById(R.id.titleMenu);
        field = findViewById(R.id.field);
        minutes = findViewById(R.id.minutes);
        repsModeText = findViewById(R.id.repsModeText);
        description = findViewById(R.id.description);
        repsModeButton = findViewById(R.id.repsModeButton);
        ImageButton minusButton = findViewById(R.id.leftButton);
        ImageButton plusButton = findViewById(R.id.rightButton);

        // The filter limits what can be typed. onFieldChanged clamps again on its own, so the
        // stored time stays in range whatever text gets through.
        field.setFilters(new InputFilter[]{new NumberRangeInputFilter(minValue, maxValue)});
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change of the text reaches onFieldChanged, including the setText calls
                // this class makes; only the binding flag tells the two apart.
                onFieldChanged(s);
            }
        });
        // Each tap moves the value by one: one second in time mode, one rep in reps mode.
        minusButton.setOnClickListener(v -> changeValue(-1));
        plusButton.setOnClickListener(v -> changeValue(1));
        repsModeButton.setOnClickListener(v -> toggleRepsMode());
        // The small image beside the title opens the same menu as the title.
        titleMenu.setOnClickListener(v -> title.performClick());
    }

    public void setOnValueChangedListener(@Nullable SetupItem.ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    /**
     * Shows the interval at the given list position. inMinutes shows times as minutes and seconds
     * rather than as an editable number of seconds.
     */
    public void setInterval(@NonNull Interval interval, int position, boolean inMinutes) {
        // The reference is kept, not copied, so every later edit in this row changes the caller's
        // own interval.
        this.interval = interval;
        this.inMinutes = inMinutes;

        // Raised before any view is filled so the text watcher neither writes the same time back
        // nor fires the listener during a bind.
        binding = true;
        try {
            // Positions arrive zero-based; position 0 is shown as "1".
            this.position.setText(String.valueOf(position + 1));
            description.setText(interval.hasDescription() ? interval.description : null);
            // The field gets the time even in reps or minutes mode, so it already holds the right
            // number when the row later shows it.
            field.setText(String.valueOf(interval.time));
            updateValueViews();
            updateTitle();
            updateIcon();
        } catch (Throwable t) {
            // A failure while filling the views is logged and swallowed, leaving the row partly
            // filled rather than stopping the list from drawing.
            Analytics.logException("1903", t);
        } finally {
            // In finally, so a caught failure cannot leave binding raised and make the field
            // ignore everything the user types afterwards.
            binding = false;
        }
    }

    public boolean isRepsMode() {
        // False with no interval bound, so callers need no null check.
        return interval != null && interval.isRepsMode;
    }

    public int getBpm() {
        // 0 with no interval bound; otherwise the interval's own bpm, which may also be 0.
        return interval != null ? interval.bpm : 0;
    }

    /**
     * Clears any Glide request on the icon before blanking it, so a late result from an earlier
     * bind cannot land in a reused row.
     */
    public void clearIcon() {
        try {
            Glide.with(this).clear(icon);
        } catch (Throwable t) {
            Analytics.logException("1904", t);
        }
        icon.setImageDrawable(null);
    }

    private void onFieldChanged(Editable s) {
        // Edits are ignored during a bind, before any interval is set, in reps mode (the field is
        // hidden then) and on empty text. Deleting every digit therefore leaves the stored time
        // unchanged instead of storing 0.
        if (binding || interval == null || interval.isRepsMode || s == null || s.length() == 0) {
            return;
        }

        int value;
        try {
            // Text the parse rejects, such as a number too long for an int, is dropped and nothing
            // changes.
            value = Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            return;
        }
        // The clamped value is stored while the field keeps what was typed. With a maximum of 600,
        // typing 999 stores 600 and 999 stays visible.
        value = Math.max(minValue, Math.min(maxValue, value));
        // The listener hears only real changes; retyping the current number stays silent.
        if (value != interval.time) {
            interval.time = value;
            notifyValueChanged();
        }
    }

    private void changeValue(int step) {
        if (interval == null) {
            return;
        }

        if (interval.isRepsMode) {
            // Clamps the stepped count. At the maximum a plus tap gives the same count, and the
            // method returns without refreshing or notifying.
            int reps = Math.max(minReps, Math.min(maxReps, interval.reps + step));
            if (reps == interval.reps) {
                return;
            }
            interval.reps = reps;
            // Only the title depends on reps, since its tempo total time is worked out from the
            // reps count and the bpm.
            updateTitle();
        } else {
            int time = Math.max(minValue, Math.min(maxValue, interval.time + step));
            if (time == interval.time) {
                return;
            }
            interval.time = time;
            // binding keeps the watcher from handling this text a second time; the time is already
            // stored and notification follows below.
            binding = true;
            field.setText(String.valueOf(time));
            // Puts the cursor after the last digit so a following keystroke appends to the number.
            field.setSelection(field.length());
            binding = false;
        }
        // Runs for both branches: reps mode refreshes the reps text, time mode the minutes text,
        // before the listener is told.
        updateValueViews();
        notifyValueChanged();
    }

    private void toggleRepsMode() {
        if (interval == null) {
            return;
        }

        // Switching modes keeps both time and reps on the interval, so turning reps mode off
        // brings the earlier time back unchanged.
        interval.isRepsMode = !interval.isRepsMode;
        // Gives a usable count to an interval that never had one: reps 0 becomes defaultReps. A
        // positive count is kept.
        if (interval.isRepsMode && interval.reps <= 0) {
            interval.reps = defaultReps;
        }
        updateValueViews();
        updateTitle();
        notifyValueChanged();
    }

    /**
     * Reps mode shows the reps count; otherwise the seconds field, or the minutes text in minutes
     * mode.
     */
    private void updateValueViews() {
        if (interval == null) {
            return;
        }

        // The button icon follows the mode on every refresh, so a reused row cannot keep another
        // interval's icon.
        repsModeButton.setImageDrawable(ResourceUtils.getDrawable(interval.isRepsMode
                ? R.drawable.ic_reps_mode_on : R.drawable.ic_reps_mode_off));
        if (interval.isRepsMode) {
            repsModeText.setText(TimeFormatter.formatRepsUnit(interval.reps));
            repsModeText.setVisibility(VISIBLE);
            // INVISIBLE rather than GONE keeps the field's space in the layout, so the row does
            // not shift when the mode changes.
            field.setVisibility(INVISIBLE);
            minutes.setVisibility(GONE);
        } else {
            repsModeText.setVisibility(GONE);
            // Formatted even while hidden, so switching to minutes mode needs no further update of
            // this text.
            minutes.setText(TimeFormatter.formatDuration(timeBuilder, interval.time));
            field.setVisibility(inMinutes ? INVISIBLE : VISIBLE);
            minutes.setVisibility(inMinutes ? VISIBLE : GONE);
        }
    }

    /**
     * The title names the interval type; a reps interval with a tempo adds the tempo's total time.
     * The image beside it shows the metronome state for reps intervals, else "add image".
     */
    private void updateTitle() {
        if (interval == null) {
            return;
        }

        String text = ResourceUtils.getString(WorkoutManager.getTitleStringRes(interval.type));
        // The tempo total time is appended after the type name, joined by a bullet, only when
        // hasBpm is true.
        if (interval.hasBpm()) {
            text = text + " \u2022 " + TimeFormatter.formatRepsBpmTotalTime(timeBuilder, interval.reps, interval.bpm);
        }
        title.setText(text);

        int menuIcon;
        // Metronome icons appear only in reps mode with a positive count, and the bpm picks on or
        // off. Time mode, or reps of zero, shows the add-image icon.
        if (interval.isRepsMode && interval.reps > 0) {
            menuIcon = interval.bpm > 0 ? R.drawable.ic_interval_metronome_on : R.drawable.ic_interval_metronome_off;
        } else {
            menuIcon = R.drawable.ic_add_image_small;
        }
        titleMenu.setImageDrawable(ResourceUtils.getDrawable(menuIcon));
    }

    /**
     * The interval's image if it has one (a web address or a file in the image cache), else the
     * icon of its type.
     */
    private void updateIcon() {
        if (interval == null) {
            return;
        }

        // Resource id 0 means the type has no icon; it is then neither set here nor used as a
        // fallback below.
        int iconRes = SetupItem.getIconRes(interval.type);
        if (!interval.hasImage()) {
            // Clears first so an image from an earlier bind does not stay under the type icon.
            clearIcon();
            if (iconRes != 0) {
                icon.setImageDrawable(ResourceUtils.getDrawable(iconRes));
            }
            return;
        }

        try {
            String image = interval.url;
            // Loaded as a web address only when the text has a network scheme and also matches the
            // web-URL pattern; any other value is looked up as a cached file.
            Object source = URLUtil.isNetworkUrl(image) && Patterns.WEB_URL.matcher(image).matches()
                    ? image : TabataStorage.getCachedFile(image, "7");
            // The type icon is the placeholder until the image arrives; centerCrop fills the icon
            // view.
            Glide.with(this).load(source).placeholder(iconRes).centerCrop().into(icon);
        } catch (Throwable t) {
            // If building the request throws, the type icon is shown so the row is not left blank.
            Analytics.logException("1905", t);
            if (iconRes != 0) {
                icon.setImageDrawable(ResourceUtils.getDrawable(iconRes));
            }
        }
    }

    private void notifyValueChanged() {
        // Reached only after a value really changed, never during a bind, because every caller
        // checks for a change first and the watcher path is blocked by binding.
        if (valueChangedListener != null) {
            valueChangedListener.onValueChanged();
        }
    }
}
