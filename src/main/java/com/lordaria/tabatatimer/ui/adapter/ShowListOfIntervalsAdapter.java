/*
 * Supplies the rows of a RecyclerView that previews a workout's intervals: adapter position 0 is a
 * header that summarises the workout, positions 1 to n show intervals.get(position - 1), and an
 * optional last row shows a hint. The constructor works out once the total duration, the header
 * summary, the display preferences, whether sets or cycles exist, and whether the footer is shown.
 * onCreateViewHolder picks the layout and tints the edit icons that later binds reuse, and
 * onBindViewHolder builds each row's text, colours and image through Glide. Clicks go through the
 * ViewHolder to IntervalClickListener with the adapter position, so the header offset of one
 * applies there too. The static helpers describeInterval, describeRest, appendSequenceNotes and
 * appendTotals work without an adapter instance; the adapter passes them its shared timeBuilder as
 * a scratch buffer.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.RequestManager;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.SafeImageViewTarget;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShowListOfIntervalsAdapter extends RecyclerView.Adapter<ShowListOfIntervalsAdapter.ViewHolder> {

    /**
     * Resolved once when the class loads. Used as both the left and right padding of a set title
     * that has no icon.
     */
    private static final int halfPadding =
            ResourceUtils.getDimensionPixelSize(R.dimen.half_left_right_padding);

    private static final int quarterPadding =
            ResourceUtils.getDimensionPixelSize(R.dimen.quarter_left_right_padding);

    /**
     * Left padding for a title that shows an icon on its right. It adds the icon size and its
     * drawable gap to the quarter padding used on the right, so the space on the left matches the
     * space the icon and its gap take on the right.
     */
    private static final int iconTitlePadding = quarterPadding +
            ResourceUtils.getDimensionPixelSize(R.dimen.edit_set_description_icon_size) +
            ResourceUtils.getDimensionPixelSize(R.dimen.show_list_of_intervals_drawable_padding);

    private final boolean portrait;

    private final boolean showImages;

    private final boolean showMinutes;

    private final boolean editable;

    private final boolean showEditButtons;

    /**
     * True only when both the constructor argument and editable are true. It chooses which hint
     * text the footer shows.
     */
    private final boolean showEditHint;

    private final IntervalClickListener listener;

    /**
     * Holds one row's views. It is reused across header, interval and footer rows, so every bind
     * path resets visibility, clickability and background. layout and image are null when the
     * inflated layout has no such view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title)
        public TextView title;

        @BindView(R.id.cycle)
        TextView cycle;

        @BindView(R.id.description)
        public TextView description;

        @Nullable
        @BindView(R.id.layout)
        ViewGroup layout;

        @Nullable
        @BindView(R.id.image)
        ImageView image;

        /**
         * When clickableTitle is false, the title gets no click listener and taps on it do
         * nothing.
         */
        ViewHolder(View itemView, boolean portrait,
                final IntervalClickListener listener, boolean clickableTitle) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            if (image != null) {
                if (portrait) {
                    int height = AppPreferences.getPreviewDialogMaxImageHeightPortrait();
                    // Only heights from 76 to 4999 pixels are applied. For example, a stored value
                    // of 60 is ignored, and the view keeps the max height from its layout.
                    if (height > 75 && height < 5000) {
                        if (image.getMaxHeight() != height)
                            image.setMaxHeight(height);
                    }
                }
                else {
                    int height = AppPreferences.getPreviewDialogMaxImageHeightLandscape();
                    if (height > 75 && height < 5000) {
                        if (image.getMaxHeight() != height)
                            image.setMaxHeight(height);
                    }
                }
            }

            if (clickableTitle)
                setClickListener(title, listener);

            // When the layout has the wrapping group, the whole row body takes the click;
            // otherwise only the description text does.
            setClickListener(layout == null ? description : layout, listener);
        }

        private void setClickListener(View view, final IntervalClickListener listener) {
            view.setOnClickListener(v -> handleClick(listener, v));
        }

        /**
         * getAdapterPosition returns NO_POSITION while the item is being removed or the layout is
         * pending. Such clicks are reported and dropped. The position passed on counts the header,
         * so interval index = position - 1.
         */
        private void handleClick(IntervalClickListener listener, View view) {
            int clickedPosition = getAdapterPosition();
            if (clickedPosition == RecyclerView.NO_POSITION) {
                logNoPosition("1");
                return;
            }

            // Any other view id only logs and reports a message, and the listener is not called.
            switch (view.getId()) {
                case R.id.description:
                case R.id.layout:
                    listener.onDescriptionClick(clickedPosition);
                    break;

                case R.id.title:
                    listener.onTitleClick(clickedPosition, title);
                    break;

                default:
                    String message = "case for id " + view.getId() + " is not defined";
                    Logger.d(message);
                    Analytics.logException("1509", new Exception(message));
                    break;
            }
        }
    }

    /**
     * Positions are adapter positions in which 0 is the header. getInterval(position) converts
     * them to an interval.
     */
    public interface IntervalClickListener {
        void onDescriptionClick(int position);

        void onTitleClick(int position, View view);
    }

    /**
     * Color ids from preferences for interval types 0 to 5, in the order prepare, work, rest, rest
     * between tabatas, cool down and finish. getColor and getTextColor turn them into a background
     * or text colour through ColorHelper.
     */
    private final int colorType0;
    private final int colorType1;
    private final int colorType2;
    private final int colorType3;
    private final int colorType4;
    private final int colorType5;

    /**
     * Duration of the whole list, used for set 1. describeInterval subtracts the elapsed time from
     * it to show the time remaining.
     */
    private final int totalDuration;

    /**
     * Header summary line. It stays empty when the list has fewer than two entries.
     */
    private final String totalText;

    private final ArrayList<Interval> intervals;

    /**
     * Keyed by set number (interval.tabata). Both maps may be null or empty, and every lookup
     * checks for that first.
     */
    private final HashMap<Integer, String> tabataTitles;

    private final HashMap<Integer, String> tabataImageUrls;

    /**
     * Scratch buffer passed to every TimeFormatter call, so formatting does not allocate a buffer
     * on each bind.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);

    private final Tabata tabata;

    /**
     * Not final, because onBindViewHolder builds a request manager from context when none was
     * given.
     */
    private RequestManager imageLoader;

    /**
     * Taken from the parent in the first onCreateViewHolder and null until then. Image loading
     * checks it before use.
     */
    private Context context;

    /**
     * Global defaults. The constructor replaces them with per-workout values when the tabata has
     * its own settings.
     */
    private boolean dontShowIntervalName = AppPreferences.isDontShowIntervalName();
    private boolean dontShowIntervalNumber = AppPreferences.isDontShowIntervalNumber();
    private boolean showTotalTime = AppPreferences.isElapsedTotalTime();

    /**
     * -1 means not measured yet. The first image view whose size passes the checks in
     * onBindViewHolder fixes these values, and every later load uses them as its override size.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    /**
     * Worked out from the first interval only. When both are false, rows show no set or cycle
     * headings, and the image layout is used only if showImages is set.
     */
    private final boolean hasCycles;
    private final boolean hasSets;
    private final boolean showFooter;

    /**
     * Tinted in onCreateViewHolder and shared by every row. They stay null when the matching edit
     * mode is off or the drawable could not be loaded.
     */
    private Drawable copyIcon;
    private Drawable addSetIcon;
    private Drawable editSetIcon;

    public ShowListOfIntervalsAdapter(Tabata tabata, boolean portrait, boolean showImages,
            RequestManager imageLoader, boolean showMinutes, boolean editable, ArrayList<Interval> intervals,
            HashMap<Integer, String> tabataTitles, HashMap<Integer, String> tabataImageUrls,
            boolean showEditButtons, boolean showEditHint, IntervalClickListener listener) {
        this.tabata = tabata;

        this.portrait = portrait;

        this.showImages = showImages;
        this.imageLoader = imageLoader;

        this.showMinutes = showMinutes;

        this.editable = editable;
        final int firstTabata = 1;
        // Both totals are worked out for set 1, with the two flags off.
        totalDuration = TabataIntervals.calculateIntervalsTime(intervals, firstTabata, false, false);
        final int firstRepsCount = TabataIntervals.calculateIntervalsReps(intervals, firstTabata, false, false);
        // One entry of the list is left out of the count. A list of 9 entries reports 8 intervals,
        // and a list of one entry gives no summary and is reported.
        final int intervalCount = intervals.size() - 1;
        String totalText = "";
        if (intervalCount > 0) {
            // When passed a null builder, appendSummary still returns a builder, and its text
            // becomes the header's first line.
            StringBuilder textBuilder = TabataIntervals.appendSummary(null, totalDuration, null, firstRepsCount, intervalCount,
                    firstTabata, ResourceUtils.getString(R.string.row_tabata_total), true, "10");
            totalText = textBuilder.toString();
        }
        else
            logNoIntervals("1");

        this.totalText = totalText;

        this.intervals = intervals;

        this.tabataTitles = tabataTitles;

        this.tabataImageUrls = tabataImageUrls;

        this.showEditButtons = showEditButtons;

        // The field needs editable as well. For example, an editable value of false gives the
        // footer the customize text even if the hint was requested.
        this.showEditHint = showEditHint && editable;

        this.listener = listener;

        colorType0 = AppPreferences.getPrepareColor();
        colorType1 = AppPreferences.getWorkColor();
        colorType2 = AppPreferences.getRestColor();
        colorType3 = AppPreferences.getRestBetweenTabatasColor();
        colorType4 = AppPreferences.getCoolDownColor();
        colorType5 = AppPreferences.getFinishColor();

        // Per-workout settings take priority over the global preferences read when the fields were
        // declared.
        if (tabata != null && tabata.hasSettings()) {
            dontShowIntervalName = AppPreferences.isDontShowIntervalNameFor(tabata);
            dontShowIntervalNumber = AppPreferences.isDontShowIntervalNumberFor(tabata);
            showTotalTime = AppPreferences.isElapsedTotalTime(tabata);
        }

        final boolean hasCycles;
        final boolean hasSets;

        if (intervals != null && !intervals.isEmpty()) {
            Interval interval = intervals.get(0);
            if (interval != null) {
                // A flag needs both the mode and a count above 1. For example, a workout with one
                // set never shows set headings.
                hasCycles = interval.hasCycles() && interval.cyclesCount > 1;
                hasSets = interval.hasSets() && interval.tabatasCount > 1;
            }
            else {
                logNullInterval("1");
                hasCycles = false;
                hasSets = false;
            }

            // showEditHint here is the constructor argument rather than the field, so editable
            // does not take part in this check. The footer also needs more than one entry, hints
            // enabled and a tabata that is not the demo.
            showFooter = (showEditHint || !AppPreferences.getCustomizeIntervalsButtonPressed()) &&
                    intervals.size() > 1 && !AppPreferences.isDisableHints() && tabata != null &&
                    !TabataStorage.isDemo(tabata);
        }
        else {
            // Passing true also shows an error toast, and the list then gets no headings and no
            // footer.
            logEmptyIntervals(true, "1");
            hasCycles = false;
            hasSets = false;
            showFooter = false;
        }

        this.hasCycles = hasCycles;
        this.hasSets = hasSets;
    }

    /**
     * Every row shares one view type, so the layout choice depends only on adapter-wide flags. The
     * image layout is needed whenever set images can appear, not only when showImages is set.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null)
            context = parent.getContext();

        int layout = showImages || hasSets ?
                R.layout.row_timer_interval_show_list_of_intervals_with_image :
                R.layout.row_timer_interval_show_list_of_intervals;

        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // The title takes clicks in edit mode (copying the header title) or when sets have edit
        // buttons.
        ViewHolder holder = new ViewHolder(view, portrait, listener,
                editable || (hasSets && showEditButtons));

        // Uses the workout's own colour only in edit mode with a tabata. Otherwise it uses the
        // fixed colour id 4.
        int fontColorNormal =
                ColorHelper.getStatusBarColor(editable && tabata != null ?
                        tabata.colorId : 4);

        if (editable || hasSets && showEditButtons) {
            int fontColorPressed =
                    ColorHelper.getSelectedColor(editable && tabata != null ?
                            tabata.colorId : 4);

            // Pressed titles switch to the selected colour; createTextColors returns null on
            // failure, which falls back to the single colour below.
            ColorStateList colorStates =
                    createTextColors(fontColorNormal, fontColorPressed);

            if (colorStates != null)
                holder.title.setTextColor(colorStates);
            else
                holder.title.setTextColor(fontColorNormal);

            Drawable icon;

            // Each icon is wrapped and mutated before tinting, so the tint stays on this copy and
            // not on the shared resource drawable. If tinting throws, a colour filter on a mutated
            // copy is tried next. Each failure is reported, and the icon may end up untinted or
            // missing.
            if (editable) {
                icon = ResourceUtils.getDrawable(R.drawable.ic_copy_to_clipboard);
                if (icon != null) {
                    try {
                        copyIcon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(copyIcon.mutate(), fontColorNormal);
                    }
                    catch (Throwable tw) {
                        Analytics.logException("1706", tw);

                        try {
                            copyIcon = icon.mutate();
                            copyIcon.setColorFilter(fontColorNormal, PorterDuff.Mode.SRC_IN);
                        }
                        catch (Throwable tw2) {
                            Analytics.logException("1707", tw2);
                        }
                    }
                }
            }

            if (hasSets && showEditButtons) {
                icon = ResourceUtils.getDrawable(R.drawable.ic_add_set_description);
                if (icon != null) {
                    try {
                        addSetIcon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(addSetIcon.mutate(),
                                fontColorNormal);
                    }
                    catch (Throwable tw) {
                        Analytics.logException("1765", tw);

                        try {
                            addSetIcon = icon.mutate();
                            addSetIcon.setColorFilter(fontColorNormal, PorterDuff.Mode.SRC_IN);
                        }
                        catch (Throwable tw2) {
                            Analytics.logException("1766", tw2);
                        }
                    }
                }

                icon = ResourceUtils.getDrawable(R.drawable.ic_edit_set_description);
                if (icon != null) {
                    try {
                        editSetIcon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(editSetIcon.mutate(),
                                fontColorNormal);
                    }
                    catch (Throwable tw) {
                        Analytics.logException("1508", tw);

                        try {
                            editSetIcon = icon.mutate();
                            editSetIcon.setColorFilter(fontColorNormal, PorterDuff.Mode.SRC_IN);
                        }
                        catch (Throwable tw2) {
                            Analytics.logException("1521", tw2);
                        }
                    }
                }
            }
        }
        else {
            // Without edit modes, the shared icons are cleared, so these rows have no edit icons
            // to show.
            holder.title.setTextColor(fontColorNormal);

            copyIcon = null;
            addSetIcon = null;
            editSetIcon = null;
        }

        // The cycle label always uses the normal font colour, because it never has a pressed
        // state.
        holder.cycle.setTextColor(fontColorNormal);

        return holder;
    }

    /**
     * The whole bind is inside one catch. Any exception is reported and leaves the row as far as
     * it got. Position 0 is the header, the last position can be the footer, and all other
     * positions show the interval at position - 1.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Read again on every bind, so a changed preference also reaches holders that were
            // created earlier.
            if (holder.image != null) {
                if (portrait) {
                    int height = AppPreferences.getPreviewDialogMaxImageHeightPortrait();
                    if (height > 75 && height < 5000) {
                        if (holder.image.getMaxHeight() != height)
                            holder.image.setMaxHeight(height);
                    }
                }
                else {
                    int height = AppPreferences.getPreviewDialogMaxImageHeightLandscape();
                    if (height > 75 && height < 5000) {
                        if (holder.image.getMaxHeight() != height)
                            holder.image.setMaxHeight(height);
                    }
                }
            }

            if (position == 0) {
                bindTabataHeader(holder);
                return;
            }

            // Checked before the interval lookup, because the footer position equals
            // intervals.size() + 1. For example, with 5 intervals the footer sits at position 6,
            // and intervals.get(5) would throw.
            if (showFooter && position == getItemCount() - 1) {
                bindFooter(holder);
                return;
            }

            Interval interval = intervals.get(position - 1);
            if (interval == null) {
                logNullInterval("2");
                return;
            }

            // Type 5 rows never show an image.
            boolean hasImage = interval.type != 5 &&
                    (interval.hasImage() || interval.hasSequenceSetImage());
            boolean hasTabataImage = false;

            // A set's image is used only for the first interval of each set, and only when the
            // interval has no image of its own.
            if (!hasImage && hasSets && tabataImageUrls != null && !tabataImageUrls.isEmpty() &&
                    interval.type != 5) {
                Interval previousInterval;
                // The interval index is position - 1, so the previous interval is at position - 2.
                if (position > 1)
                    previousInterval = intervals.get(position - 2);
                else
                    previousInterval = null;

                if (position == 1 ||
                        previousInterval != null && interval.tabata != previousInterval.tabata) {
                    hasTabataImage = !AppUtils.isEmpty(tabataImageUrls.get(interval.tabata));
                }
            }

            if (holder.image != null) {
                boolean hasAnyImage = hasImage || hasTabataImage;
                // Rows without an image collapse the view, so recycled holders do not keep space
                // for an earlier picture.
                holder.image.setVisibility(hasAnyImage ? View.VISIBLE : View.GONE);

                // Clears any Glide request left from the row this holder showed before, so its
                // image cannot load into this row.
                if ((showImages || hasSets) && !hasAnyImage && imageLoader != null) {
                    try {
                        imageLoader.clear(new SafeImageViewTarget(holder.image));
                    }
                    catch (Throwable tw) {
                        Analytics.logException("794", tw);
                    }
                }
            }

            String description;
            // Type 5 rows get neither a set nor a cycle heading, and describeRest gives their
            // text.
            if (interval.type != 5) {
                bindSetTitle(holder, position - 1, interval);
                description =
                        describeInterval(intervals, position - 1, interval, showMinutes,
                                dontShowIntervalName, dontShowIntervalNumber, showTotalTime, totalDuration, timeBuilder);
            }
            else {
                holder.title.setVisibility(View.GONE);
                holder.cycle.setVisibility(View.GONE);

                description =
                        describeRest(interval, showTotalTime, totalDuration, timeBuilder);
            }

            // The ripple goes on whichever view takes the click, in the colour of the interval's
            // type.
            if (holder.layout != null) {
                holder.layout.setClickable(true);
                holder.layout.setBackground(rippleBackground(interval.type));
            }
            else {
                holder.description.setClickable(true);
                holder.description.setBackground(rippleBackground(interval.type));
            }

            holder.description.setTextColor(getTextColor(interval.type));
            holder.description.setText(description);

            if ((hasImage || hasTabataImage) && interval.type != 5) {
                if (holder.image != null && context != null) {
                    String imageUrl;
                    // The source is the interval's own image first, then its sequence-set image,
                    // then the set image.
                    if (interval.hasImage())
                        imageUrl = interval.url;
                    else if (interval.hasSequenceSetImage())
                        imageUrl = interval.sequenceSetUrl;
                    else if (hasTabataImage)
                        imageUrl = tabataImageUrls.get(interval.tabata);
                    else
                        imageUrl = null;

                    if (imageUrl != null && !AppUtils.isEmpty(imageUrl)) {
                        // Checked until the values are fixed. Width must be 151 to 4999, the max
                        // height 76 to 4999, and the width must not be less than the height. For
                        // example, 1080 by 600 is kept, while a view not yet laid out has width 0,
                        // so its image loads without an override.
                        if (imageWidth == -1 || imageHeight == -1) {
                            int width = holder.image.getWidth();
                            int maxHeight = holder.image.getMaxHeight();
                            if (width > 150 && width < 5000 &&
                                    maxHeight > 75 && maxHeight < 5000 &&
                                    width >= maxHeight) {
                                imageWidth = width;
                                imageHeight = maxHeight;
                            }
                        }

                        // Without a request manager, one is built from the context, and the
                        // adapter keeps it.
                        if (imageLoader == null) {
                            logShouldNeverHappen("6");
                            imageLoader = GlideRequests.getRequestManager(context);
                        }

                        // Only strings that are both network URLs and well-formed web URLs are
                        // loaded from the web. Any other string is handed to TabataStorage as the
                        // key of a cached local file.
                        if (URLUtil.isNetworkUrl(imageUrl)
                                && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                            if (imageWidth > 0 && imageHeight > 0) {
                                // fitCenter scales the image to fit inside the view. clearOnDetach
                                // makes Glide drop the request when the view leaves the window.
                                imageLoader.load(imageUrl).fitCenter()
                                        .override(imageWidth, imageHeight).into(new SafeImageViewTarget(holder.image)).clearOnDetach();
                            }
                            else {
                                imageLoader.load(imageUrl).fitCenter()
                                        .into(new SafeImageViewTarget(holder.image)).clearOnDetach();
                            }
                        }
                        else {
                            File imageFile = TabataStorage.getCachedFile(imageUrl, "2");
                            if (imageWidth > 0 && imageHeight > 0) {
                                imageLoader.load(imageFile).fitCenter()
                                        .override(imageWidth, imageHeight).into(new SafeImageViewTarget(holder.image)).clearOnDetach();
                            }
                            else {
                                imageLoader.load(imageFile).fitCenter()
                                        .into(new SafeImageViewTarget(holder.image)).clearOnDetach();
                            }
                        }
                    }
                    else
                        logShouldNeverHappen("7");
                }
                else {
                    // The message includes showImages and whether image and context were present.
                    logShouldNeverHappen("5." + showImages + "," + (holder.image != null) +
                            "," + (context != null));
                }
            }
        }
        catch (Throwable tw) {
            Analytics.logException("1046", tw);
        }
    }

    /**
     * Only holders that show a visible image are cleared here, because the binds already cleared
     * the ones whose image was hidden.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if ((showImages || hasSets) && holder.image != null && holder.image.getVisibility() ==
                View.VISIBLE && imageLoader != null) {
            try {
                imageLoader.clear(new SafeImageViewTarget(holder.image));
            }
            catch (Throwable tw) {
                Analytics.logException("1724", tw);
            }
        }

        super.onViewRecycled(holder);
    }

    /**
     * Binds position 0. The header shows no image, so a load from an earlier interval row is
     * cleared, and the header takes no clicks.
     */
    private void bindTabataHeader(ViewHolder holder) {
        if (tabata == null) {
            logShouldNeverHappen("3");
            return;
        }

        if (holder.image != null) {
            holder.image.setVisibility(View.GONE);

            if (showImages || hasSets) {
                if (imageLoader != null) {
                    try {
                        imageLoader.clear(new SafeImageViewTarget(holder.image));
                    }
                    catch (Throwable tw) {
                        Analytics.logException("1862", tw);
                    }
                }
            }
        }

        // The title shows only in edit mode with a non-empty workout title. It gets the copy icon,
        // and tapping it reaches onTitleClick with position 0.
        if (editable && !AppUtils.isEmpty(tabata.title)) {
            holder.title.setClickable(true);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, copyIcon, null);
            holder.title.setPadding(iconTitlePadding, holder.title.getPaddingTop(),
                    quarterPadding, holder.title.getPaddingBottom());
            holder.title.setText(tabata.title);
            holder.title.setVisibility(View.VISIBLE);
        }
        else
            holder.title.setVisibility(View.GONE);

        StringBuilder textBuilder = new StringBuilder(100);

        // Sequence and interval workouts count intervalsSetsCount; other workouts count
        // tabatasCount. The line appears only when the count is above 1.
        if (tabata.intervalsSetsCount > 1 && (tabata.hasSequence() || tabata.hasIntervals())) {
            textBuilder.append(ResourceUtils.getString(R.string.row_tabata_number_of_sets, tabata.intervalsSetsCount));
        }
        else if (tabata.tabatasCount > 1 && !(tabata.hasSequence() || tabata.hasIntervals())) {
            textBuilder.append(ResourceUtils.getString(R.string.row_tabata_number_of_sets, tabata.tabatasCount));
        }

        // Notes start on a new line when the set count line came first.
        appendSequenceNotes(textBuilder, tabata, timeBuilder);

        if (textBuilder.length() > 0) {
            holder.cycle.setText(textBuilder.toString());
            holder.cycle.setVisibility(View.VISIBLE);
        }
        else
            holder.cycle.setVisibility(View.GONE);

        // The description starts with the summary from the constructor, followed by totals for
        // each type.
        textBuilder = new StringBuilder(200);

        textBuilder.append(totalText);

        appendTotals(textBuilder, tabata, intervals);

        // Clears the clickability and ripple that a recycled interval row may still carry.
        if (holder.layout != null) {
            holder.layout.setClickable(false);
            holder.layout.setBackground(null);
        }
        else {
            holder.description.setClickable(false);
            holder.description.setBackground(null);
        }

        holder.description.setTextColor(
                ColorHelper.getStatusBarColor(editable ? tabata.colorId : 4));
        holder.description.setText(textBuilder.toString());
    }

    /**
     * Adds one line for each enabled workout flag, with a line break only when text is already
     * present. The flags are read by index from the array TabataIntervals returns. If anything
     * throws, it is reported, and any lines added so far stay.
     */
    public static void appendSequenceNotes(StringBuilder textBuilder, Tabata tabata, StringBuilder sb) {
        if (tabata == null) {
            logShouldNeverHappen("1");
            return;
        }

        if (tabata.hasSequence()) {
            try {
                boolean[] flags = TabataIntervals.getSequenceFlags(tabata);
                boolean doNotRepeatFirstPrepareAndLastCoolDown = flags[0];
                boolean skipLastRestInterval = flags[1];
                boolean skipPrepareAndCoolDownBetweenWorkouts = flags[2];
                boolean withRestBetweenWorkouts = flags[3];

                if (doNotRepeatFirstPrepareAndLastCoolDown) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    textBuilder.append(ResourceUtils.getString(R.string.do_not_repeat_first_prepare_and_last_cool_down));
                }

                if (skipLastRestInterval) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    textBuilder.append(ResourceUtils.getString(R.string.skip_last_rest_interval));
                }

                if (skipPrepareAndCoolDownBetweenWorkouts) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    textBuilder.append(ResourceUtils.getString(R.string.skip_prepare_and_cool_down_between_workouts));
                }

                if (withRestBetweenWorkouts) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    // The rest value is shown as a reps count in reps mode, and otherwise as a
                    // duration formatted with sb.
                    textBuilder.append(
                            ResourceUtils.getString(R.string.rest_between_workouts_with_value,
                                    tabata.restBetweenWorkoutsRepsMode ? TimeFormatter.formatRepsUnit(tabata.restBetweenWorkoutsReps) :
                                            TimeFormatter.formatDuration(sb, tabata.restBetweenWorkoutsTime))
                    );
                }
            }
            catch (Throwable tw) {
                Analytics.logException("1070", tw);
            }
        }
        else if (tabata.hasIntervals() && tabata.intervalsSetsCount > 1) {
            try {
                boolean[] flags = TabataIntervals.getIntervalFlags(tabata);
                boolean doNotRepeatFirstPrepareAndLastCoolDown = flags[0];
                boolean skipLastRestInterval = flags[1];

                if (doNotRepeatFirstPrepareAndLastCoolDown) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    textBuilder.append(ResourceUtils.getString(R.string.do_not_repeat_first_prepare_and_last_cool_down));
                }

                if (skipLastRestInterval) {
                    textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                    textBuilder.append(ResourceUtils.getString(R.string.skip_last_rest_interval));
                }
            }
            catch (Throwable tw) {
                Analytics.logException("1071", tw);
            }
        }
    }

    /**
     * Counts the intervals of types 0 to 4 and adds up their durations and reps. Type 5 is
     * skipped, and unknown types are reported. Lines are added only when at least two types occur
     * and at least one of them repeats. For example, 1 prepare, 8 work and 7 rest give three
     * lines, while 1 prepare plus 1 work add nothing.
     */
    public static void appendTotals(StringBuilder textBuilder, Tabata tabata, ArrayList<Interval> intervals) {
        if (tabata == null) {
            logShouldNeverHappen("4");
            return;
        }

        // An empty list is reported with a toast. The loop then runs zero times, and nothing is
        // added.
        if (intervals.isEmpty())
            logEmptyIntervals(true, "2");

        int count0 = 0;
        int count1 = 0;
        int count2 = 0;
        int count3 = 0;
        int count4 = 0;

        float time0 = 0;
        float time1 = 0;
        float time2 = 0;
        float time3 = 0;
        float time4 = 0;

        int reps0 = 0;
        int reps1 = 0;
        int reps2 = 0;
        int reps3 = 0;
        int reps4 = 0;

        for (Interval interval : intervals) {
            if (interval == null) {
                logNullInterval("3");
                continue;
            }

            float intervalTime;

            switch (interval.type) {
                case 0:
                    count0++;

                    // A reps-mode interval always adds its reps. It adds time only when it has a
                    // bpm, from which the duration is worked out. Without a bpm, continue skips
                    // the time, after the count and reps were already updated.
                    if (interval.isRepsMode) {
                        reps0 += interval.reps;
                        if (!interval.hasBpm()) {
                            continue;
                        }

                        intervalTime = TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm);
                    }
                    else
                        intervalTime = interval.time;

                    time0 += intervalTime;
                    break;

                case 1:
                    count1++;

                    if (interval.isRepsMode) {
                        reps1 += interval.reps;
                        if (!interval.hasBpm()) {
                            continue;
                        }

                        intervalTime = TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm);
                    }
                    else
                        intervalTime = interval.time;

                    time1 += intervalTime;
                    break;

                case 2:
                    count2++;

                    if (interval.isRepsMode) {
                        reps2 += interval.reps;
                        if (!interval.hasBpm()) {
                            continue;
                        }

                        intervalTime = TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm);
                    }
                    else
                        intervalTime = interval.time;

                    time2 += intervalTime;
                    break;

                case 3:
                    count3++;

                    if (interval.isRepsMode) {
                        reps3 += interval.reps;
                        if (!interval.hasBpm()) {
                            continue;
                        }

                        intervalTime = TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm);
                    }
                    else
                        intervalTime = interval.time;

                    time3 += intervalTime;
                    break;

                case 4:
                    count4++;

                    if (interval.isRepsMode) {
                        reps4 += interval.reps;
                        if (!interval.hasBpm()) {
                            continue;
                        }

                        intervalTime = TabataIntervals.calculateRepsDuration(interval.reps, interval.bpm);
                    }
                    else
                        intervalTime = interval.time;

                    time4 += intervalTime;
                    break;

                case 5:
                    break;

                default:
                    logUnknownState(interval.type, "4");
                    break;
            }
        }

        // The number of distinct types present, from 0 to 5.
        int summaryCount = 0 + (count0 > 0 ? 1 : 0) + (count1 > 0 ? 1 : 0) +
                (count2 > 0 ? 1 : 0) + (count3 > 0 ? 1 : 0) + (count4 > 0 ? 1 : 0);

        if (summaryCount > 1 &&
                (count0 > 1 || count1 > 1 || count2 > 1 || count3 > 1 || count4 > 1)) {

            final int firstTabata = 1;

            if (count0 > 0) {
                textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                // Times add up as floats and are rounded only here. For example, work intervals of
                // 20.4 s and 20.4 s give 41 rather than 40.
                TabataIntervals.appendSummary(textBuilder, Math.round(time0), null, reps0, count0,
                        firstTabata, ResourceUtils.getString(R.string.title_prepare), true, "5");
            }

            if (count1 > 0) {
                textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                TabataIntervals.appendSummary(textBuilder, Math.round(time1), null, reps1, count1,
                        firstTabata, ResourceUtils.getString(R.string.title_work), true, "6");
            }

            if (count2 > 0) {
                textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                TabataIntervals.appendSummary(textBuilder, Math.round(time2), null, reps2, count2,
                        firstTabata, ResourceUtils.getString(R.string.title_rest), true, "7");
            }

            if (count3 > 0) {
                textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                TabataIntervals.appendSummary(textBuilder, Math.round(time3), null, reps3, count3,
                        firstTabata, ResourceUtils.getString(R.string.rest_between_tabatas), true, "8");
            }

            if (count4 > 0) {
                textBuilder.append(textBuilder.length() > 0 ? "\n" : "");
                TabataIntervals.appendSummary(textBuilder, Math.round(time4), null, reps4, count4,
                        firstTabata, ResourceUtils.getString(R.string.cool_down), true, "9");
            }
        }
    }

    /**
     * Binds the last row when the footer is on. It hides the image, title and cycle, and shows one
     * hint with no click or ripple.
     */
    private void bindFooter(ViewHolder holder) {
        if (!showFooter) {
            logShouldNeverHappen("2");
            return;
        }

        if (holder.image != null) {
            holder.image.setVisibility(View.GONE);

            if (showImages || hasSets) {
                if (imageLoader != null) {
                    try {
                        imageLoader.clear(new SafeImageViewTarget(holder.image));
                    }
                    catch (Throwable tw) {
                        Analytics.logException("1278", tw);
                    }
                }
            }
        }

        holder.title.setVisibility(View.GONE);
        holder.cycle.setVisibility(View.GONE);

        if (holder.layout != null) {
            holder.layout.setClickable(false);
            holder.layout.setBackground(null);
        }
        else {
            holder.description.setClickable(false);
            holder.description.setBackground(null);
        }

        holder.description.setTextColor(
                ColorHelper.getStatusBarColor(editable ? tabata.colorId : 4));
        // The edit hint needs showEditHint, which includes editable. Otherwise the customize text
        // is shown.
        holder.description.setText(
                showEditHint ? R.string.main_screen_edit_workout_hint :
                        R.string.footer_show_list_of_intervals_customize_intervals);
    }

    /**
     * position here is the 0-based interval index. The set heading shows on the first interval of
     * each set and the cycle heading on the first of each cycle. For example, set numbers 1, 1, 2
     * put headings at indices 0 and 2, and index 1 shows none.
     */
    private void bindSetTitle(ViewHolder holder, int position, Interval interval) {
        if (hasSets || hasCycles) {
            boolean showTitle;
            boolean showCycle;

            Interval previousInterval;
            if (position > 0)
                previousInterval = intervals.get(position - 1);
            else
                previousInterval = null;

            showTitle = hasSets && (position == 0 ||
                    previousInterval != null && interval.tabata != previousInterval.tabata);

            showCycle = hasCycles && (position == 0 ||
                    previousInterval != null && interval.cycle != previousInterval.cycle);

            if (showTitle) {
                // With edit buttons, a set that already has a title or an image shows the edit
                // icon, and any other set shows the add icon. Either one needs the balanced icon
                // padding.
                if (showEditButtons) {
                    holder.title.setClickable(true);

                    boolean hasTitle = tabataTitles != null && !tabataTitles.isEmpty() &&
                            !AppUtils.isEmpty(tabataTitles.get(interval.tabata));

                    boolean hasImage = tabataImageUrls != null && !tabataImageUrls.isEmpty() &&
                            !AppUtils.isEmpty(tabataImageUrls.get(interval.tabata));

                    holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, hasTitle || hasImage ?
                            editSetIcon : addSetIcon, null);

                    holder.title.setPadding(iconTitlePadding, holder.title.getPaddingTop(),
                            quarterPadding, holder.title.getPaddingBottom());
                }
                else {
                    holder.title.setClickable(false);

                    holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.title.setPadding(halfPadding, holder.title.getPaddingTop(),
                            halfPadding, holder.title.getPaddingBottom());
                }

                // Builds the set label from its number and appends the set's own title after a
                // bullet when the map has one.
                String title = ResourceUtils.getString(R.string.show_list_of_intervals_set, interval.tabata);

                if (tabataTitles != null && !tabataTitles.isEmpty()) {
                    String tabataTitle = tabataTitles.get(interval.tabata);
                    if (!AppUtils.isEmpty(tabataTitle)) {
                        title = title + " \u2022 " + tabataTitle;
                    }
                }

                holder.title.setText(title);
                holder.title.setVisibility(View.VISIBLE);
            }
            else
                holder.title.setVisibility(View.GONE);

            if (showCycle) {
                // The cycle label comes from the interval's cycle number through a format string.
                String cycle = ResourceUtils.getString(R.string.show_list_of_intervals_cycle, interval.cycle);
                holder.cycle.setText(cycle);
                holder.cycle.setVisibility(View.VISIBLE);
            }
            else
                holder.cycle.setVisibility(View.GONE);
        }
        else {
            holder.title.setVisibility(View.GONE);
            holder.cycle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one interval row: the workout title and sequence-set description, each on its own
     * line, then the optional number, the value and the time. It is static and reads no adapter
     * state; sb is only scratch space for formatting.
     */
    public static String describeInterval(ArrayList<Interval> intervals, int position, Interval interval,
            boolean showMinutes, boolean dontShowIntervalName, boolean dontShowIntervalNumber, boolean showTotalTime,
            int totalDuration, StringBuilder sb) {
        // The capacity is only a size hint: larger when a description will be appended.
        StringBuilder textBuilder = new StringBuilder(interval.hasDescription() ? 140 : 40);

        if (interval.hasWorkoutTitle()) {
            textBuilder.append(interval.workoutTitle);
            textBuilder.append("\n");
        }

        if (interval.hasSequenceSetDescription()) {
            textBuilder.append(interval.sequenceSetDescription);
            textBuilder.append("\n");
        }

        // The 1-based number is prefixed unless dontShowIntervalNumber is set; index 0 reads "1. ".
        if (!dontShowIntervalNumber) {
            textBuilder.append(position + 1);
            textBuilder.append(". ");
        }

        // With dontShowIntervalName set and a description present, the description leads and the
        // value follows a colon. Otherwise the type's row title carries the value and the description
        // trails after a bullet.
        if (dontShowIntervalName && interval.hasDescription()) {
            textBuilder.append(interval.description);
            textBuilder.append(": ");

            if (interval.isRepsMode) {
                textBuilder.append(TimeFormatter.formatRepsUnit(interval.reps));
                if (interval.hasBpm()) {
                    textBuilder.append(", ");
                    textBuilder.append(TimeFormatter.formatRepsBpmTotalTime(sb, interval.reps, interval.bpm));
                }
            }
            else
                textBuilder.append(TimeFormatter.formatDurationNoSpaces(sb, interval.time, showMinutes));
        }
        else {
            int titleRes = WorkoutManager.getRowTitleRes(interval.type);
            // A type with no row title (0) shows no value, only the description after its bullet.
            if (titleRes != 0) {
                if (interval.isRepsMode) {
                    textBuilder.append(ResourceUtils.getString(titleRes, TimeFormatter.formatRepsUnit(interval.reps)));
                    if (interval.hasBpm()) {
                        textBuilder.append(", ");
                        textBuilder.append(TimeFormatter.formatRepsBpmTotalTime(sb, interval.reps, interval.bpm));
                    }
                }
                else
                    textBuilder.append(ResourceUtils.getString(titleRes, TimeFormatter.formatDurationNoSpaces(sb, interval.time, showMinutes)));
            }

            if (interval.hasDescription()) {
                textBuilder.append(" \u2022 ");

                textBuilder.append(interval.description);
            }
        }

        // Reps intervals without a bpm have no known duration, so no time is shown. Otherwise it
        // shows the elapsed time, or the remaining time total - elapsed; for example, total 240
        // and elapsed 60 show 180.
        if (!interval.isRepsMode || interval.hasBpm()) {
            int elapsedTime = TabataIntervals.calculateTimeUpTo(intervals, position, interval.time, interval.reps);
            int timeToShow = showTotalTime ? elapsedTime : totalDuration - elapsedTime;

            String formattedTime = TimeFormatter.formatHmsTime(sb, timeToShow, true);

            textBuilder.append(" \u2022 ").append(formattedTime);
        }

        return textBuilder.toString();
    }

    /**
     * Text for type 5 rows: the type's title followed by the time at the end of the workout. That
     * is the full total when elapsed time is shown and 0 when remaining time is shown. With no
     * total, only the title is shown.
     */
    public static String describeRest(Interval interval, boolean showTotalTime, int totalDuration, StringBuilder sb) {
        StringBuilder textBuilder = new StringBuilder(20);

        int titleRes = WorkoutManager.getTitleStringRes(interval.type);
        if (titleRes != 0) {
            textBuilder.append(ResourceUtils.getString(titleRes));

            if (totalDuration > 0) {
                textBuilder.append(" \u2022 ");

                int timeToShow = showTotalTime ? totalDuration : 0;
                String formattedTime = TimeFormatter.formatHmsTime(sb, timeToShow, true);

                textBuilder.append(formattedTime);
            }
        }

        return textBuilder.toString();
    }

    /**
     * The rectangle mask keeps the ripple inside the view's bounds, and there is no content layer.
     * On failure it returns null, which leaves the view with no background.
     */
    private Drawable rippleBackground(int intervalType) {
        try {
            return new RippleDrawable(ColorStateList.valueOf(getColor(intervalType)), null,
                    new ShapeDrawable(new RectShape()));
        }
        catch (Throwable tw) {
            Analytics.logException("1048", tw);
            return null;
        }
    }

    /**
     * State specs are matched in order, so pressed must come first. The empty spec matches every
     * state and supplies the normal colour.
     */
    private ColorStateList createTextColors(int fontColorNormal, int fontColorPressed) {
        try {
            return new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                    new int[]{fontColorPressed, fontColorNormal}
            );
        }
        catch (Throwable tw) {
            Analytics.logException("1458", tw);
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Header, intervals, then the optional footer. For example, 10 intervals with the footer
        // give 12 rows.
        return 1 + intervals.size() + (showFooter ? 1 : 0);
    }

    public ArrayList<Interval> getIntervals() {
        return intervals;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    /**
     * Takes an adapter position, so it needs position 1 or more. The header position 0 has no
     * interval.
     */
    public Interval getInterval(int position) {
        return intervals.get(position - 1);
    }

    /**
     * Background colour for a type's ripple. Unknown types are reported and get 0, which is a
     * fully transparent colour.
     */
    private int getColor(int intervalType) {
        switch (intervalType) {
            case 0:
                return ColorHelper.getBgColor(colorType0);

            case 1:
                return ColorHelper.getBgColor(colorType1);

            case 2:
                return ColorHelper.getBgColor(colorType2);

            case 3:
                return ColorHelper.getBgColor(colorType3);

            case 4:
                return ColorHelper.getBgColor(colorType4);

            case 5:
                return ColorHelper.getBgColor(colorType5);

            default:
                logUnknownState(intervalType, "1");
                return 0;
        }
    }

    /**
     * Text colour for a row's description. Unknown types are reported and get 0, which is a fully
     * transparent colour.
     */
    private int getTextColor(int intervalType) {
        switch (intervalType) {
            case 0:
                return ColorHelper.getStatusBarColor(colorType0);

            case 1:
                return ColorHelper.getStatusBarColor(colorType1);

            case 2:
                return ColorHelper.getStatusBarColor(colorType2);

            case 3:
                return ColorHelper.getStatusBarColor(colorType3);

            case 4:
                return ColorHelper.getStatusBarColor(colorType4);

            case 5:
                return ColorHelper.getStatusBarColor(colorType5);

            default:
                logUnknownState(intervalType, "2");
                return 0;
        }
    }

    /**
     * Each log helper writes a debug line and reports a new, unthrown exception under a fixed
     * code. The from tag tells the calling sites apart.
     */
    private static void logNullInterval(String from) {
        String message = "interval null in method " + from;
        Logger.d(message);
        Analytics.logException("1045", new Exception(message));
    }

    private static void logUnknownState(int intervalType, String from) {
        String message = "state " + intervalType + " is not defined in method " + from;
        Logger.d(message);
        Analytics.logException("1047", new Exception(message));
    }

    private static void logNoIntervals(String from) {
        String message = "no intervals in method " + from;
        Logger.d(message);
        Analytics.logException("1050", new Exception(message));
    }

    private static void logNoPosition(String from) {
        logClickedPositionError(from);
    }

    private static void logClickedPositionError(String from) {
        String message = "clickedPosition == RecyclerView.NO_POSITION in method " + from;
        Logger.d(message);
        Analytics.logException("1053", new Exception(message));
    }

    /**
     * With showToast set, the user also sees a generic error message.
     */
    private static void logEmptyIntervals(boolean showToast, String from) {
        String message = "intervals null or empty in method " + from;
        Logger.d(message);
        Analytics.logException("1067", new Exception(message));

        if (showToast)
            ToastUtils.show(R.string.message_unknown_error);
    }

    private static void logShouldNeverHappen(String from) {
        String message = "should never happen in method " + from;
        Logger.d(message);
        Analytics.logException("1069", new Exception(message));
    }
}
