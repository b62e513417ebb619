/*
 * Renders a workout's intervals as RecyclerView rows for the timer screen, one row per Interval,
 * each with composed text, a rounded background colored by interval type and an optional image.
 * The constructor fixes all display options and builds one GradientDrawable per interval type plus
 * a highlight drawable. onBindViewHolder then builds each row's text, picks a typeface and
 * background depending on whether the row is the current one, and loads its image through Glide.
 * setCurrentPosition moves the highlight by rebinding every row, and onViewRecycled cancels image
 * loads for rows leaving the screen. Row clicks reach OnIntervalClickListener as adapter
 * positions.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.devspark.robototextview.widget.RobotoTextView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.SafeImageViewTarget;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class TimerIntervalsAdapter extends RecyclerView.Adapter<TimerIntervalsAdapter.ViewHolder> {

    /**
     * Shared by every background drawable and read once from resources when the class loads.
     */
    private final static float cornerRadius = ResourceUtils.getDimension(R.dimen.fragment_timer_current_interval_corner_radius);

    /**
     * Scratch buffer handed to TimeFormatter on every bind, reused across rows rather than
     * allocated per bind.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);
    private final ArrayList<Interval> intervals;
    private final OnIntervalClickListener listener;

    /**
     * featureEnabled comes from AppUtils.hasMarshmallow() and gates the drawable backgrounds, the
     * highlight and clip-to-outline during binding, plus the foreground reset in compact holders.
     */
    private final boolean
            featureEnabled = AppUtils.hasMarshmallow(),
            showImages, largeText, showSeconds, selectable, compact, showDescriptions, hideNumbers,
            useDrawableBackgrounds, useHighlightBackground, plainBackground,
            useAltImageHeight, showWorkoutInfo;

    /**
     * Not final because setLongPressMode can change it, but the value only reaches holders created
     * afterwards.
     */
    private boolean longPressMode;
    /**
     * These stay null unless the constructor's conditions hold: the per-type ones need
     * useDrawableBackgrounds, the highlight needs useHighlightBackground, and all of them need a
     * non-plain background with featureEnabled.
     */
    private GradientDrawable
            prepareBackground, workBackground, restBackground, restBetweenTabatasBackground, coolDownBackground, finishBackground,
            highlightBackground;
    private RequestManager imageLoader;
    private Context context;
    /**
     * currentPosition starts at 0, so the first row counts as current until setCurrentPosition is
     * called. The cached image size stays -1 until a bound image view reports a usable
     * landscape-shaped size.
     */
    private int currentPosition, cachedImageWidth = -1, cachedImageHeight = -1;

    public TimerIntervalsAdapter(
            boolean useAltImageHeight, boolean showWorkoutInfo,
            boolean showImages, RequestManager imageLoader, ArrayList<Interval> intervals,
            boolean largeText, boolean showSeconds,
            boolean selectable, boolean longPressMode,
            boolean compact,
            boolean showDescriptions, boolean hideNumbers,
            boolean useDrawableBackgrounds, boolean useHighlightBackground, boolean plainBackground, OnIntervalClickListener listener,
            int prepareColor, int workColor, int restColor, int restBetweenTabatasColor, int coolDownColor, int finishColor) {

        this.useAltImageHeight = useAltImageHeight;
        this.showWorkoutInfo = showWorkoutInfo;
        this.showImages = showImages;
        this.imageLoader = imageLoader;
        this.intervals = intervals;
        this.largeText = largeText;
        this.showSeconds = showSeconds;
        this.selectable = selectable;
        this.longPressMode = longPressMode;
        this.showDescriptions = showDescriptions;
        this.hideNumbers = hideNumbers;
        // The flags are stored ANDed with featureEnabled, while the raw arguments decide below
        // which drawables to build. With plainBackground the flags may be true while the drawables
        // stay null, but binding checks plainBackground first, so the flags are never read in that
        // case.
        this.useDrawableBackgrounds = (useDrawableBackgrounds && featureEnabled);
        this.useHighlightBackground = (useHighlightBackground && featureEnabled);
        this.listener = listener;
        this.plainBackground = plainBackground;
        this.compact = compact;

        if (!plainBackground && featureEnabled) {
            if (useDrawableBackgrounds) {
                prepareBackground = createBackground(prepareColor);
                workBackground = createBackground(workColor);
                restBackground = createBackground(restColor);
                restBetweenTabatasBackground = createBackground(restBetweenTabatasColor);
                coolDownBackground = createBackground(coolDownColor);
                finishBackground = createBackground(finishColor);
            }

            if (useHighlightBackground) {
                highlightBackground = createBackground(ResourceUtils.getColor(R.color.timer_current_interval_bg));
            }
        }
    }

    @NonNull
    private GradientDrawable createBackground(int color) {
        // Solid fill in the given color with the shared corner radius; dithering reduces color
        // banding.
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setDither(true);
        background.setCornerRadius(cornerRadius);
        return background;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The first parent's context is kept and reused later for inflation and for the Glide
        // fallback during binding.
        if (context == null) {
            context = parent.getContext();
        }

        // showImages chooses between the two row layouts, and every row uses the same one; the
        // holder treats layout and image as optional views.
        View view = LayoutInflater.from(context)
                .inflate(showImages ? R.layout.row_timer_interval_with_image : R.layout.row_timer_interval, parent, false);
        return new ViewHolder(
                view, useAltImageHeight, selectable, longPressMode, compact, featureEnabled,
                listener);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The whole bind is wrapped so that a failure in one row is logged instead of crashing the
        // list. The early returns below skip the remaining steps for that row only.
        try {
            String text = "";
            final Interval interval = intervals.get(position);
            if (interval != null) {
                // Type 5 rows are titles: they never show an image or a description, and they get
                // a fixed title string instead of composed text.
                final boolean
                        isNotTitle = (interval.type != 5),
                        hasImage = isNotTitle && (interval.hasImage() || interval.hasSetImage() || interval.hasSequenceSetImage()),
                        hasDescription = isNotTitle && interval.hasDescription();

                if (viewHolder.image != null) {
                    // Re-reads the preferred max height on each bind, portrait or landscape
                    // depending on useAltImageHeight, so holders created earlier pick up a changed
                    // value. Values outside 76 to 4999, for example 60, leave the current max
                    // height unchanged.
                    if (useAltImageHeight) {
                        int imageHeightAlt = AppPreferences.getTimerScreenMaxImageHeightPortrait();
                        if (imageHeightAlt > 75 && imageHeightAlt < 5000 && viewHolder.image.getMaxHeight() != imageHeightAlt) {
                            viewHolder.image.setMaxHeight(imageHeightAlt);
                        }
                    } else {
                        int imageHeight = AppPreferences.getTimerScreenMaxImageHeightLandscape();
                        if (imageHeight > 75 && imageHeight < 5000 && viewHolder.image.getMaxHeight() != imageHeight) {
                            viewHolder.image.setMaxHeight(imageHeight);
                        }
                    }

                    viewHolder.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);

                    // A row without an image cancels any Glide request the recycled view still
                    // holds, so no earlier load keeps running into it.
                    if (showImages && !hasImage && imageLoader != null) {
                        try {
                            imageLoader.clear(new SafeImageViewTarget(viewHolder.image));
                        } catch (Throwable th) {
                            Analytics.logException("1282", th);
                        }
                    }
                }

                if (interval.type != 5) {
                    // The capacity is only a size hint, larger when a description will be
                    // appended.
                    StringBuilder sb = new StringBuilder(hasDescription ? 140 : 40);

                    // Text is built in this order: an optional set line, optional workout-title
                    // and sequence-set lines, an optional 1-based number, then the body. For
                    // example, position 4 with numbers shown gets "5. " before the body.
                    if (interval.addSet) {
                        sb.append(ResourceUtils.getString(R.string.show_list_of_intervals_set, interval.tabata));
                        if (interval.hasSetDescription()) {
                            sb.append(" \u2022 ").append(interval.setDescription);
                        }
                        sb.append("\n");
                    }

                    if (showWorkoutInfo && interval.hasWorkoutTitle()) {
                        sb.append(interval.workoutTitle).append("\n");
                    }
                    if (showWorkoutInfo && interval.hasSequenceSetDescription()) {
                        sb.append(interval.sequenceSetDescription).append("\n");
                    }

                    if (!hideNumbers) {
                        sb.append(position + 1).append(". ");
                    }

                    // With descriptions shown, the body is the description followed by reps (plus
                    // the BPM total when set) or the formatted duration. Otherwise it is the
                    // type's row title filled with the same value, followed by the description
                    // after a bullet.
                    if (showDescriptions && hasDescription) {
                        sb
                                .append(interval.description)
                                .append(": ");

                        if (interval.isRepsMode) {
                            sb.append(TimeFormatter.formatRepsUnit(interval.reps));
                            if (interval.hasBpm()) {
                                sb.append(", ").append(TimeFormatter.formatRepsBpmTotalTime(timeBuilder, interval.reps, interval.bpm));
                            }
                        } else {
                            sb.append(TimeFormatter.formatDurationNoSpaces(timeBuilder, interval.time, showSeconds));
                        }
                    } else {
                        int stringId = WorkoutManager.getRowTitleRes(interval.type);
                        // When getRowTitleRes returns 0, no title text is added and only the
                        // optional description follows.
                        if (stringId != 0) {
                            if (interval.isRepsMode) {
                                sb.append(ResourceUtils.getString(stringId, TimeFormatter.formatRepsUnit(interval.reps)));
                                if (interval.hasBpm()) {
                                    sb.append(", ").append(TimeFormatter.formatRepsBpmTotalTime(timeBuilder, interval.reps, interval.bpm));
                                }
                            } else {
                                sb.append(ResourceUtils.getString(stringId, TimeFormatter.formatDurationNoSpaces(timeBuilder, interval.time, showSeconds)));
                            }
                        }

                        if (hasDescription) {
                            sb.append(" \u2022 ").append(interval.description);
                        }
                    }

                    text = sb.toString();
                } else {
                    // Title rows show only the string for their type; if there is no resource, the
                    // text stays empty.
                    int stringId = WorkoutManager.getTitleStringRes(interval.type);
                    if (stringId != 0) {
                        text = ResourceUtils.getString(stringId);
                    }
                }

                viewHolder.description.setText(text);

                // The current row gets a different typeface code than the other rows, and
                // largeText selects which pair of codes is used.
                final boolean isCurrent = (position == currentPosition);
                if (isCurrent) {
                    com.devspark.robototextview.RobotoTypefaces.setUpTypeface(
                            viewHolder.description,
                            (largeText ? 16 : 8));
                } else {
                    com.devspark.robototextview.RobotoTypefaces.setUpTypeface(
                            viewHolder.description,
                            (largeText ? 14 : 4));
                }

                if (!plainBackground && featureEnabled) {
                    if (useDrawableBackgrounds) {
                        // Types 0 to 5 map to the per-type drawables; any other type is logged and
                        // ends binding for this row.
                        Drawable background = getTypeBackground(interval.type);

                        if (background == null) {
                            // should never happen
                            logUnexpectedState("1");
                            return;
                        }

                        try {
                            // Copying from the constant state and mutating the copy gives this row
                            // its own Drawable, instead of setting the one shared GradientDrawable
                            // on many views.
                            Drawable.ConstantState constantState = background.getConstantState();
                            if (constantState != null) {
                                background = constantState.newDrawable().mutate();
                            }
                        } catch (Throwable th) {
                            Analytics.logException("1715", th);
                        }

                        // The current row draws the highlight layered over its type background,
                        // with later layers drawn on top.
                        if (isCurrent && useHighlightBackground) {
                            if (highlightBackground == null) {
                                // should never happen
                                if (viewHolder.layout != null) {
                                    viewHolder.layout.setBackground(background);
                                } else {
                                    viewHolder.description.setBackground(background);
                                }
                                logUnexpectedState("2");
                                return;
                            }

                            // The layer holds the per-row copy together with the shared highlight
                            // drawable.
                            Drawable layerDrawable = new LayerDrawable(new Drawable[]{background, highlightBackground});

                            if (viewHolder.layout != null) {
                                viewHolder.layout.setBackground(layerDrawable);
                            } else {
                                viewHolder.description.setBackground(layerDrawable);
                            }
                        } else {
                            if (viewHolder.layout != null) {
                                viewHolder.layout.setBackground(background);
                            } else {
                                viewHolder.description.setBackground(background);
                            }
                        }
                    } else if (useHighlightBackground) {
                        if (viewHolder.layout != null) {
                            viewHolder.layout.setBackground(isCurrent ? highlightBackground : null);
                        } else {
                            viewHolder.description.setBackground(isCurrent ? highlightBackground : null);
                        }
                    }

                    // Clips row content to the rounded outline of the background. It is applied to
                    // the layout when present and otherwise to the description, matching where the
                    // background was set.
                    if (viewHolder.layout != null) {
                        viewHolder.layout.setClipToOutline(true);
                    } else {
                        viewHolder.description.setClipToOutline(true);
                    }
                }

                // The repeated type check keeps title rows away from image loading even though
                // hasImage already excludes them.
                if (hasImage && interval.type != 5) {
                    if (viewHolder.image == null || context == null) {
                        logUnexpectedState(
                                "3." + showImages + "," + (viewHolder.image != null) + "," + (context != null));
                        return;
                    }

                    //noinspection ConstantConditions
                    String imageUrl = (interval.hasImage()
                            ? interval.url : (interval.hasSequenceSetImage() ? interval.sequenceSetUrl : interval.setUrl));

                    if (imageUrl == null || AppUtils.isEmpty(imageUrl)) {
                        logUnexpectedState("5." + showImages + "," + (viewHolder.image != null) + "," + (context != null));
                        return;
                    }

                    // The override size is measured once, from the first image view whose width
                    // and max height fall in range with width at least height. For example, width
                    // 1080 with max height 600 is cached, while width 400 against 600 is skipped
                    // and retried on the next bind. The height used is the view's max height, not
                    // its current height.
                    if ((cachedImageWidth == -1 || cachedImageHeight == -1)) {
                        final int
                                width = viewHolder.image.getWidth(),
                                height = viewHolder.image.getMaxHeight();

                        if (width > 150 && width < 5000 && height > 75 && height < 5000) {
                            if (width >= height) {
                                cachedImageWidth = width;
                                cachedImageHeight = height;
                            }
                        }
                    }

                    if (this.imageLoader == null) {
                        // should never happen
                        logUnexpectedState("4");
                        // Falls back to a request manager built from the cached context so the
                        // image still loads.
                        this.imageLoader = GlideRequests.getRequestManager(context);
                    }

                    // Only strings that are network URLs and match the web URL pattern are fetched
                    // from the web; anything else is resolved to a locally cached file through
                    // TabataStorage.
                    final boolean isWebImage = URLUtil.isNetworkUrl(imageUrl) && Patterns.WEB_URL.matcher(imageUrl).matches();

                    if (isWebImage) {
                        // Without a cached size, Glide sizes the image from the view itself.
                        if (cachedImageWidth > 0 && cachedImageHeight > 0) {
                            // clearOnDetach cancels the request when the image view is detached
                            // from the window.
                            this.imageLoader
                                    .load(imageUrl)
                                    .fitCenter()
                                    .override(cachedImageWidth, cachedImageHeight)
                                    .priority(Priority.HIGH)
                                    .into(new SafeImageViewTarget(viewHolder.image))
                                    .clearOnDetach();
                        } else {
                            this.imageLoader
                                    .load(imageUrl)
                                    .fitCenter()
                                    .priority(Priority.HIGH)
                                    .into(new SafeImageViewTarget(viewHolder.image))
                                    .clearOnDetach();
                        }
                    } else {
                        File file = TabataStorage.getCachedFile(imageUrl, "3");
                        if (cachedImageWidth > 0 && cachedImageHeight > 0) {
                            this.imageLoader
                                    .load(file)
                                    .fitCenter()
                                    .override(cachedImageWidth, cachedImageHeight)
                                    .priority(Priority.HIGH)
                                    .into(new SafeImageViewTarget(viewHolder.image))
                                    .clearOnDetach();
                        } else {
                            this.imageLoader
                                    .load(file)
                                    .fitCenter()
                                    .priority(Priority.HIGH)
                                    .into(new SafeImageViewTarget(viewHolder.image))
                                    .clearOnDetach();
                        }
                    }
                }
            } else {
                // A null entry is logged, and the row keeps whatever content it showed before.
                logNullInterval("1");
            }
        } catch (Throwable th) {
            Analytics.logException("477", th);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Hidden images were already cleared during binding, so only visible ones are cleared here
        // before the holder is reused.
        if (showImages) {
            if (holder.image != null && holder.image.getVisibility() == View.VISIBLE && imageLoader != null) {
                try {
                    imageLoader.clear(new SafeImageViewTarget(holder.image));
                } catch (Throwable th) {
                    Analytics.logException("1725", th);
                }
            }
        }

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return intervals.size();
    }

    public void setCurrentPosition(int currentPosition) {
        // notifyDataSetChanged() is called only when the position actually changes.
        if (this.currentPosition != currentPosition) {
            this.currentPosition = currentPosition;
            // Rebinding all rows is what moves the typeface and highlight from the old current row
            // to the new one.
            notifyDataSetChanged();
        }
    }

    public void setLongPressMode(boolean longPressMode) {
        // Existing holders keep the listener they were given when created; only holders made after
        // this call use the new mode.
        this.longPressMode = longPressMode;
    }

    @Nullable
    private GradientDrawable getTypeBackground(int intervalType) {
        switch (intervalType) {
            case 0:
                return prepareBackground;

            case 1:
                return workBackground;

            case 2:
                return restBackground;

            case 3:
                return restBetweenTabatasBackground;

            case 4:
                return coolDownBackground;

            case 5:
                return finishBackground;

            default:
                logUnknownState(intervalType, "1");
                return null;
        }
    }

    private static void logNullInterval(String methodId) {
        final String s = "interval null in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("476", new Exception(s));
    }

    /*package*/ static void onNoPositionClicked(String methodId) {
        logNoClickPosition(methodId);
    }

    private static void logNoClickPosition(String methodId) {
        final String s = "clickedPosition == RecyclerView.NO_POSITION" + " in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("474", new Exception(s));
    }

    private static void logUnknownState(int state, String methodId) {
        final String s = "state " + state + " is not defined in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("1499", new Exception(s));
    }

    /**
     * Writes to the debug log and sends a non-fatal exception to Analytics; methodId tells the
     * call sites apart.
     */
    private void logUnexpectedState(String methodId) {
        final String s = "should never happen in method " + methodId;
        Logger.logDebug(s);
        Analytics.logException("1500", new Exception(s));
    }

    /**
     * Holds a row's views: layout and image may be null depending on the inflated layout, while
     * description is always bound.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        @BindView(R.id.layout)
        ViewGroup layout;
        @BindView(R.id.description)
        RobotoTextView description;
        @Nullable
        @BindView(R.id.image)
        ImageView image;

        /**
         * Sets the image max height the same way binding does, then wires click handling once per
         * holder. Compact rows drop the item's foreground (or its background without
         * featureEnabled) and its focusability, and get a listener only when selectable.
         */
        ViewHolder(
                View itemView, boolean useAltImageHeight, boolean selectable, boolean longPressMode,
                boolean compact, boolean featureEnabled, @NonNull final OnIntervalClickListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            if (image != null) {
                if (useAltImageHeight) {
                    int imageHeightAlt = AppPreferences.getTimerScreenMaxImageHeightPortrait();
                    if (imageHeightAlt > 75 && imageHeightAlt < 5000 && image.getMaxHeight() != imageHeightAlt) {
                        image.setMaxHeight(imageHeightAlt);
                    }
                } else {
                    int imageHeight = AppPreferences.getTimerScreenMaxImageHeightLandscape();
                    if (imageHeight > 75 && imageHeight < 5000 && image.getMaxHeight() != imageHeight) {
                        image.setMaxHeight(imageHeight);
                    }
                }
            }

            // Non-compact rows always get a listener: long-click in long-press mode, plain click
            // otherwise.
            if (!compact) {
                if (longPressMode) {
                    setLongClickListener(itemView, listener);
                } else {
                    setClickListener(itemView, listener);
                }
            } else {
                if (featureEnabled) {
                    itemView.setForeground(null);
                } else {
                    itemView.setBackground(null);
                }

                itemView.setFocusable(false);
                itemView.setFocusableInTouchMode(false);

                if (selectable) {
                    if (longPressMode) {
                        setLongClickListener(itemView, listener);
                    } else {
                        setClickListener(itemView, listener);
                    }
                }
            }
        }

        private void setLongClickListener(View itemView, OnIntervalClickListener listener) {
            itemView.setOnLongClickListener(v -> handleLongClick(listener, v));
        }

        private boolean handleLongClick(OnIntervalClickListener listener, View v) {
            notifyItemClick(listener);
            // Returning true consumes the long click, so no regular click follows.
            return true;
        }

        private void setClickListener(View itemView, OnIntervalClickListener listener) {
            itemView.setOnClickListener(v -> handleClick(listener, v));
        }

        private void handleClick(OnIntervalClickListener listener, View v) {
            notifyItemClick(listener);
        }

        private void notifyItemClick(OnIntervalClickListener listener) {
            // The position is read at click time. NO_POSITION, for example while an adapter update
            // is still waiting for layout, is logged and not forwarded.
            final int clickedPosition = getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                listener.onIntervalClick(clickedPosition);
            } else {
                onNoPositionClicked("1");
            }
        }

    }

    /**
     * Receives the adapter position of the clicked row, which is also its index into the intervals
     * list.
     */
    public interface OnIntervalClickListener {
        void onIntervalClick(int position);
    }

}
