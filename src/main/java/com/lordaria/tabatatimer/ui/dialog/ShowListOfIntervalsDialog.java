/*
 * Shows a tabata's intervals in a list inside an alert dialog and lets the user edit a description
 * and an image URL for each set, kept in two maps keyed by set number. The arguments bundle built
 * by newInstance feeds onCreateDialog, which sets up these maps (from saved state, else from the
 * tabata) and hands them to the list adapter. Clicks reported by the adapter open a popup menu, or
 * a plain list dialog if the popup fails, and from there a child description or image dialog. The
 * public setters setSetDescription and setSetImage change the maps and ask the adapter to rebind
 * the edited row. Cancelling the dialog passes changed maps to the parent fragment, and tooltips
 * are scheduled in onStart and removed in onStop.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.adapter.ShowListOfIntervalsAdapter;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditSequenceFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.bumptech.glide.RequestManager;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A dialog with the list of intervals of a tabata. Clicking an interval shows its elapsed or remaining time,
 * clicking a set title lets the user set a description or an image for that set.
 */
public class ShowListOfIntervalsDialog extends androidx.fragment.app.DialogFragment implements ShowListOfIntervalsAdapter.IntervalClickListener {

    /**
     * Keys for both the arguments bundle and the saved-state bundle; they only need to differ from
     * each other within one bundle.
     */
    private static final String TABATA = "1";
    private static final String DISPLAY_MINUTES_AND_SECONDS = "2";
    private static final String EDITABLE = "3";
    private static final String INTERVALS = "4";
    private static final String WITH_FOOTER = "5";
    private static final String SHOW_HINT = "6";
    private static final String SET_DESCRIPTIONS_SAVED = "7";
    private static final String SET_IMAGES_SAVED = "8";
    private static final String LAST_DESCRIPTION_INDEX = "9";
    private static final String LAST_IMAGE_INDEX = "10";
    private static final String HAS_ANY_IMAGES = "11";
    /**
     * Tags for the child description and image dialogs, so onCreateDialog can find them again
     * after recreation and scroll back to their set.
     */
    private static final String TAG_DESCRIPTION_DIALOG = "tag_description_dialog";
    private static final String TAG_IMAGE_DIALOG = "tag_image_dialog";

    /**
     * Kept as a field because scrollToPosition and showTooltips use it after onCreateDialog
     * returns.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView recyclerView;
    /**
     * Needed later by showTooltips to read the visible range and find row views.
     */
    private LinearLayoutManager layoutManager;
    private ShowListOfIntervalsAdapter adapter;
    /**
     * Working map of set number (Interval.tabata) to description. It is edited in place and
     * compared with the tabata's own map in onCancel to decide whether anything changed.
     */
    private HashMap<Integer, String> setDescriptions;
    /**
     * Working map of set number to image URL, kept and compared in the same way as
     * setDescriptions.
     */
    private HashMap<Integer, String> setUrls;
    /**
     * Set number most recently given a description, starting at 1; getSuggestions uses it to
     * choose whether earlier or later sets are suggested first.
     */
    private int lastDescriptionIndex;
    /**
     * Same as lastDescriptionIndex, but for images.
     */
    private int lastImageIndex;
    private boolean hasAnyImages;
    /**
     * Last time toast shown by onDescriptionClick, kept so the next click or a dismissal can
     * cancel it.
     */
    private Toast toast;
    private PopupMenuWrapper popupMenu;
    private androidx.appcompat.app.AlertDialog alertDialog;
    /**
     * Reused buffer for TimeFormatter, so each click does not allocate a new builder.
     */
    private final StringBuilder timeBuilder = new StringBuilder(8);
    @Nullable
    private com.tooltip.Tooltip titleTooltip;
    @Nullable
    private com.tooltip.Tooltip descriptionTooltip;
    /**
     * Pending tooltip task. When it is non-null, scheduleTooltips posts nothing more, and
     * cancelTooltips acts only when it is set.
     */
    @Nullable
    private Runnable tooltipRunnable;
    private Tabata tabata;
    /**
     * Starts from the global preference and is replaced in onCreateDialog by the tabata's own
     * setting when the tabata has settings.
     */
    private boolean showRemainingTime = AppPreferences.showRemainingTime();
    /**
     * Time of the last accepted or rejected title click, used by the 500 ms guard in onTitleClick.
     */
    private long lastClickTime;

    /**
     * Static, so the resource is read once when the class is first loaded.
     */
    private static final int tooltipDelayMillis = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);

    /**
     * Packs every input into the arguments bundle, so the dialog can be rebuilt by the framework
     * without a custom constructor.
     */
    @NonNull
    public static ShowListOfIntervalsDialog newInstance(@NonNull Tabata tabata, boolean displayMinutesAndSeconds, boolean editable,
        @NonNull ArrayList<Interval> intervals, boolean withFooter, boolean showHint) {
        final ShowListOfIntervalsDialog fragment = new ShowListOfIntervalsDialog();
        // Capacity of six matches the six values put below.
        final Bundle args = new Bundle(6);
        args.putParcelable(TABATA, tabata);
        args.putBoolean(DISPLAY_MINUTES_AND_SECONDS, displayMinutesAndSeconds);
        args.putBoolean(EDITABLE, editable);
        args.putParcelableArrayList(INTERVALS, intervals);
        args.putBoolean(WITH_FOOTER, withFooter);
        args.putBoolean(SHOW_HINT, showHint);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the list, the working maps, the image loader and the adapter, then wraps the view in
     * an AlertDialog. When the tabata argument is missing, only the empty dialog is returned.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null parent, because the view is attached to the dialog through the builder below.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.show_list_of_intervals_dialog, null);

        recyclerView = view.findViewById(R.id.recyclerView);
        {
            // Turning off change animations keeps notifyItemChanged, called after each edit, from
            // cross-fading the edited row.
            final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
                ((androidx.recyclerview.widget.SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
            }
        }
        recyclerView.setHasFixedSize(false);

        tabata = getTabataArg();
        if (tabata != null) {
            if (tabata.hasSettings()) {
                showRemainingTime = AppPreferences.showRemainingTime(tabata);
            }

            // Saved state wins over the tabata's stored maps, so edits made before a recreation
            // are not lost.
            if ((savedInstanceState != null) && savedInstanceState.containsKey(SET_DESCRIPTIONS_SAVED)) {
                setDescriptions = (HashMap<Integer, String>)savedInstanceState.getSerializable(SET_DESCRIPTIONS_SAVED);
            } else if ((tabata.setDescriptions != null) && tabata.hasSetDescriptions()) {
                setDescriptions = TabataIntervals.copyIntMap(tabata.setDescriptions);
            } else {
                setDescriptions = null;
            }

            // Always leaves a non-null map, so put and remove in the setters and the comparison in
            // onCancel can run even when the tabata had no entries.
            if (setDescriptions == null) {
                setDescriptions = new HashMap<>();
            }

            if ((savedInstanceState != null) && savedInstanceState.containsKey(SET_IMAGES_SAVED)) {
                setUrls = (HashMap<Integer, String>)savedInstanceState.getSerializable(SET_IMAGES_SAVED);
            } else if ((tabata.setUrls != null) && tabata.hasSetImages()) {
                setUrls = TabataIntervals.copyIntMapSafe(tabata.setUrls);
            } else {
                setUrls = null;
            }

            if (setUrls == null) {
                setUrls = new HashMap<>();
            }

            // Defaults to 1 both with no saved state and when the key is absent from it.
            lastDescriptionIndex = savedInstanceState == null ? 1 : savedInstanceState.getInt(LAST_DESCRIPTION_INDEX, 1);
            lastImageIndex = savedInstanceState == null ? 1 : savedInstanceState.getInt(LAST_IMAGE_INDEX, 1);
            final ArrayList<Interval> intervals = getIntervalsArg();
            // On recreation this flag is restored when it was saved, else recomputed from the intervals.
            hasAnyImages = savedInstanceState != null && savedInstanceState.containsKey(HAS_ANY_IMAGES) ? savedInstanceState.getBoolean(HAS_ANY_IMAGES) : TabataIntervals.hasImages(intervals);

            RequestManager imageLoader;
            // An image loader is only requested when images can appear: some interval has an
            // image, some set already has a URL, or the first interval has sets. If creating it
            // throws, the error is logged and the adapter gets null instead.
            if (hasAnyImages || ((setUrls != null) && !setUrls.isEmpty()) || (!intervals.isEmpty() && intervals.get(0).hasSets())) {
                try {
                    imageLoader = GlideRequests.getRequestManager(this);
                } catch (Throwable e) {
                    imageLoader = null;
                    Analytics.logException("1761", e);
                }
            } else {
                imageLoader = null;
            }

            // The working maps themselves go to the adapter; the setters below change them and
            // then ask the adapter to redraw the row.
            adapter = new ShowListOfIntervalsAdapter(tabata, ResourceUtils.isPortrait(getContext()), hasAnyImages, imageLoader, getShowMinutesArg(),
                getEditableArg(), intervals, setDescriptions, setUrls, getShowFooterArg(), getShowHintArg(), this);
            recyclerView.setAdapter(adapter);

            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            // scroll back to the set whose description or image dialog is still open
            final DescriptionDialog descriptionDialog = (DescriptionDialog) FragmentHelper.findFragmentByTag(
                getChildFragmentManager(), TAG_DESCRIPTION_DIALOG);
            // The index read back from the child dialog is used directly as the adapter position
            // to scroll to, and only when it is greater than 0.
            if (FragmentHelper.isFragmentAdded(descriptionDialog)) {
                final int setIndex = descriptionDialog.getSetIndex();
                if (setIndex > 0) {
                    scrollToPositionDelayed(setIndex);
                }
            }
            final ImageDialog imageDialog = (ImageDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), TAG_IMAGE_DIALOG);
            if (FragmentHelper.isFragmentAdded(imageDialog)) {
                final int setIndex = imageDialog.getIndex();
                if (setIndex > 0) {
                    scrollToPositionDelayed(setIndex);
                }
            }
        } else {
            // No tabata argument: logged with an error toast, and the dialog below is still
            // created, but without an adapter.
            logShouldNeverHappen(true, "1");
        }

        // Touching outside cancels the dialog, which runs onCancel and so sends any changed maps
        // to the parent.
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setView(view)
            .create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Defers the scroll through AppUtils.post, so it runs after onCreateDialog returns instead of
     * in the middle of setting up the list.
     */
    private void scrollToPositionDelayed(int position) {
        if (position >= 0) {
            AppUtils.post(() -> ShowListOfIntervalsDialog.this.scrollToPosition(position));
        } else {
            logShouldNeverHappen(false, "4");
        }
    }

    /**
     * Guards against the deferred scroll running when no list view exists.
     */
    private void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Toasts the elapsed or remaining time at the clicked row. Position 0 is ignored, and any
     * error is logged without reaching the user.
     */
    @Override public void onDescriptionClick(int position) {
        try {
            if (adapter == null) {
                logAdapterNull(false, "1");
                return;
            }

            if (position > 0) {
                final Interval interval = adapter.getInterval(position);
                if (interval != null) {
                    final int totalTime = adapter.getTotalDuration();
                    final String toastText;
                    // For intervals of type 5 the figure is the whole workout: with a total of
                    // 600, elapsed shows 600 and remaining shows 0. With a total of 0, toastText
                    // stays null and no toast is shown.
                    if (interval.type == 5) {
                        if (totalTime > 0) {
                            toastText = ResourceUtils.getString(showRemainingTime ? R.string.toast_remaining_time : R.string.toast_elapsed_time,
                                new Object[]{TimeFormatter.formatHmsTime(timeBuilder, showRemainingTime ? 0 : totalTime, true)});
                        } else {
                            toastText = null;
                        }
                    } else {
                        // Reps-based intervals without a bpm have no fixed duration, so the rep
                        // count is shown instead of a time.
                        if (interval.isRepsMode && !interval.hasBpm()) {
                            toastText = TimeFormatter.formatRepsUnit(interval.reps);
                        } else {
                            // The intervals list index is one below the adapter position, hence
                            // position - 1. Example: total 600 and elapsedTime 150 show 150 as
                            // elapsed, or 450 as remaining.
                            final int elapsedTime =
                                TabataIntervals.calculateTimeUpTo(adapter.getIntervals(), position - 1, interval.time, interval.reps);
                            toastText = ResourceUtils.getString(showRemainingTime ? R.string.toast_remaining_time : R.string.toast_elapsed_time,
                                new Object[]{TimeFormatter.formatHmsTime(timeBuilder, showRemainingTime ? totalTime - elapsedTime : elapsedTime, true)});
                        }
                    }

                    // Cancels the previous toast first, so quick clicks on several rows do not
                    // queue toasts.
                    cancelToast();
                    if (!AppUtils.isEmpty(toastText)) {
                        toast = ToastUtils.show(toastText, true);
                    }
                } else {
                    logShouldNeverHappen(false, "2");
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1054", e);
        }
    }

    /**
     * Position 0 opens the copy-to-clipboard dialog with the current descriptions. Higher
     * positions open the description/image menu, but only for intervals that have sets and more
     * than one set. The analytics event is logged before any check, so rejected clicks are counted
     * too.
     */
    @Override public void onTitleClick(int position, View textView) {
        Analytics.logEvent("c_add_set_description");

        try {
            if (adapter == null) {
                logAdapterNull(true, "2");
                return;
            }

            final long now = System.currentTimeMillis();
            // Rejects a click that comes within 500 ms of the previous one, and still updates the
            // time. Example: clicks at 1000 and 1300 give 1000 > 800, so the second click is
            // dropped and the next must come after 1800.
            if (lastClickTime > now - 500) {
                lastClickTime = now;
                logRareDoubleClick("1");
                return;
            }
            lastClickTime = now;

            if (position == 0) {
                if (tabata == null) {
                    logShouldNeverHappen(true, "14");
                    return;
                }

                final CopyToClipboardDialog dialog =
                    CopyToClipboardDialog.newInstance(tabata, getShowMinutesArg(), getIntervalsArg(), setDescriptions);
                dialog.show(getChildFragmentManager(), null);
            } else if (position > 0) {
                final Interval interval = adapter.getInterval(position);
                if (interval != null) {
                    // Titles of intervals without sets, or with a single set, are not expected to
                    // be clickable, so reaching here is logged as an error.
                    if (interval.hasSets() && (interval.tabatasCount > 1)) {
                        try {
                            // The popup is themed with the app's text color and anchored to the
                            // clicked title at its end edge.
                            popupMenu = new PopupMenuWrapper(
                                new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor), textView, Gravity.END);
                            final Menu menu = popupMenu.getMenu();
                            popupMenu.getMenuInflater().inflate(R.menu.menu_set_description_image, menu);

                            final MenuItem addDescription = menu.findItem(R.id.menu_add_description);
                            if (addDescription != null) {
                                // Each menu label reads "change" when the set already has a
                                // non-empty value, and "add/set up" otherwise.
                                final boolean show = (setDescriptions != null) && !setDescriptions.isEmpty() && !AppUtils.isEmpty(
                                    setDescriptions.get(interval.tabata));
                                addDescription.setTitle(show ? R.string.change_description : R.string.setup_interval_description);
                            }

                            final MenuItem addImage = menu.findItem(R.id.menu_add_image);
                            if (addImage != null) {
                                final boolean show = (setUrls != null) && !setUrls.isEmpty() && !AppUtils.isEmpty(setUrls.get(interval.tabata));
                                addImage.setTitle(show ? R.string.change_image : R.string.add_image);
                            }

                            // The listener keeps this row's interval and position, so the chosen
                            // action applies to the row that was clicked.
                            popupMenu.setOnMenuItemClickListener(item -> ShowListOfIntervalsDialog.this.onTitleMenuItemClick(interval, position, item));
                            popupMenu.show();
                        } catch (Throwable e) {
                            Analytics.logException("1769", e);
                            showSetOptionsDialog(position, interval);
                        }
                    } else {
                        logShouldNeverHappen(true, "7");
                    }
                } else {
                    logShouldNeverHappen(true, "3");
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1511", e, R.string.message_unknown_error);
        }
    }

    /**
     * Closes the popup, then opens the chosen editor; returns false, after logging, for an unknown
     * item.
     */
    private boolean onTitleMenuItemClick(Interval interval, int position, MenuItem item) {
        dismissPopupMenu();

        switch (item.getItemId()) {
            case R.id.menu_add_description:
                showSetDescriptionDialog(interval, position);
                return true;
            case R.id.menu_add_image:
                showSetImageDialog(interval, position);
                return true;
        }

        logShouldNeverHappen(true, "18");
        return false;
    }

    /**
     * Passes the set's current description, and suggestions taken from other sets with that value
     * excluded. The tag lets onCreateDialog find the dialog after recreation.
     */
    private void showSetDescriptionDialog(Interval interval, int position) {
        try {
            final String desc =
                ((setDescriptions != null) && !setDescriptions.isEmpty()) ? setDescriptions.get(interval.tabata) : null;
            final DescriptionDialog dialog = DescriptionDialog.newInstanceWithIndexes(R.string.show_list_of_intervals_set_description,
                interval.tabata, position, desc,
                getSuggestions(false, interval.tabata, interval.tabatasCount, desc));
            dialog.show(getChildFragmentManager(), TAG_DESCRIPTION_DIALOG);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1770", e, R.string.message_unknown_error);
        }
    }

    /**
     * Also tells the image dialog whether the interval already has its own image or a sequence set
     * image.
     */
    private void showSetImageDialog(Interval interval, int position) {
        try {
            final String url = ((setUrls != null) && !setUrls.isEmpty()) ? setUrls.get(interval.tabata) : null;
            final ImageDialog dialog = ImageDialog
                .newInstance(R.string.show_list_of_intervals_set_image, interval.tabata,
                    interval.hasImage() || interval.hasSequenceSetImage(), position, url,
                    getSuggestions(true, interval.tabata, interval.tabatasCount, url));
            dialog.show(getChildFragmentManager(), TAG_IMAGE_DIALOG);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1771", e, R.string.message_unknown_error);
        }
    }

    /**
     * Fallback menu with exactly two entries, description first and image second. It is stored in
     * alertDialog so onStop can close it.
     */
    private void showSetOptionsDialog(int position, Interval interval) {
        try {
            final ArrayList<String> list = new ArrayList<>();

            final boolean hasDesc = (setDescriptions != null) && !setDescriptions.isEmpty() && !AppUtils.isEmpty(
                setDescriptions.get(interval.tabata));
            final boolean hasImage =
                (setUrls != null) && !setUrls.isEmpty() && !AppUtils.isEmpty(setUrls.get(interval.tabata));
            list.add(ResourceUtils.getString(hasDesc ? R.string.change_description : R.string.setup_interval_description));
            list.add(ResourceUtils.getString(hasImage ? R.string.change_image : R.string.add_image));

            final String[] items = list.toArray(new String[0]);
            alertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setItems(items, (dialog, which) -> ShowListOfIntervalsDialog.this.onSetOptionSelected(items, interval, position, dialog, which))
                .create();
            alertDialog.show();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1773", e, R.string.message_unknown_error);
        }
    }

    /**
     * Picks the action by comparing the chosen label with the four possible resource strings, so
     * either wording of each entry leads to the same editor.
     */
    private void onSetOptionSelected(String[] items, Interval interval, int position, DialogInterface dialog, int index) {
        try {
            final String selection = items[index];
            if (AppUtils.isEmpty(selection)) {
                logShouldNeverHappen(true, "20");
            } else {
                if (selection.equals(ResourceUtils.getString(R.string.change_description)) || selection.equals(
                    ResourceUtils.getString(R.string.setup_interval_description))) {
                    showSetDescriptionDialog(interval, position);
                } else if (selection.equals(ResourceUtils.getString(R.string.change_image)) || selection.equals(
                    ResourceUtils.getString(R.string.add_image))) {
                    showSetImageDialog(interval, position);
                } else {
                    logShouldNeverHappen(true, "19");
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1772", e, R.string.message_unknown_error);
        }
    }

    /**
     * Gathers the non-empty values of the other sets in this tabata. The LinkedHashSet keeps
     * first-seen order and drops entries that Suggestion.equals treats as equal. The final list is
     * built by TabataStorage.collectSuggestions, which is given the current value as except.
     */
    @NonNull
    private ArrayList<Suggestion> getSuggestions(boolean isImage, int tabata, int tabatasCount, String except) {
        final ArrayList<Suggestion> result = new ArrayList<>();
        final LinkedHashSet<Suggestion> suggestions = new LinkedHashSet<>();
        try {
            if (isImage ? setUrls == null : setDescriptions == null) {
                logShouldNeverHappen(false, "10");
                return result;
            }

            // Example: editing set 3 after set 2 gives 3 - 2 >= 0, so sets 2 and 1 come first,
            // then 4 and up. Editing set 3 after set 5 gives -2, so sets 4 and up come first, then
            // 2 and 1.
            final boolean canSearchPrevious = (tabata - (isImage ? lastImageIndex : lastDescriptionIndex)) >= 0;
            if (canSearchPrevious) {
                addPreviousSuggestions(isImage, tabata, suggestions);
                addNextSuggestions(isImage, tabata, tabatasCount, suggestions);
            } else  {
                addNextSuggestions(isImage, tabata, tabatasCount, suggestions);
                addPreviousSuggestions(isImage, tabata, suggestions);
            }

            TabataStorage.collectSuggestions(isImage, result, suggestions, 1, except);
        } catch (Throwable e) {
            Analytics.logException("1519", e);
        }
        return result;
    }

    private void addPreviousSuggestions(boolean isImage, int tabata, LinkedHashSet<Suggestion> suggestions) {
        if (isImage ? setUrls == null : setDescriptions == null) {
            logShouldNeverHappen(false, "11");
            return;
        }

        // Walks down from the nearest earlier set to set 1, so closer sets are suggested first;
        // set numbers start at 1.
        for (int i = tabata - 1; i >= 1; i--) {
            final String s = (isImage ? setUrls : setDescriptions).get(i);
            if ((s != null) && !AppUtils.isEmpty(s)) {
                suggestions.add(new Suggestion(1, s));
            }
        }
    }

    private void addNextSuggestions(boolean isImage, int tabata, int tabatasCount, LinkedHashSet<Suggestion> suggestions) {
        if (isImage ? setUrls == null : setDescriptions == null) {
            logShouldNeverHappen(false, "12");
            return;
        }

        // Walks up from the next set to tabatasCount inclusive, nearest first.
        for (int i = tabata + 1; i <= tabatasCount; i++) {
            final String s = (isImage ? setUrls : setDescriptions).get(i);
            if ((s != null) && !AppUtils.isEmpty(s)) {
                suggestions.add(new Suggestion(1, s));
            }
        }
    }

    /**
     * Stores or clears the description of one set, then rebinds the row at position. An empty or
     * null description removes the entry. The call is rejected unless position is greater than 0.
     */
    public void setSetDescription(int position, int tabata, @Nullable String description) {
        if (setDescriptions == null) {
            logShouldNeverHappen(true, "5");
            return;
        }

        if (position > 0) {
            try {
                if (AppUtils.isEmpty(description)) {
                    description = null;
                }

                if (adapter == null) {
                    logAdapterNull(true, "3");
                    return;
                }

                if (description == null) {
                    // Removing from an empty map would change nothing, so the call is skipped.
                    if (!setDescriptions.isEmpty()) {
                        setDescriptions.remove(tabata);
                    }
                } else {
                    setDescriptions.put(tabata, description);
                }

                adapter.notifyItemChanged(position);
                // Remembered so the next getSuggestions call orders earlier or later sets by where
                // the user last worked.
                lastDescriptionIndex = tabata;
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1513", e, R.string.message_unknown_error);
            }
        } else {
            logShouldNeverHappen(true, "6");
        }
    }

    /**
     * Image counterpart of setSetDescription: an empty URL removes the set's entry, otherwise the
     * URL is stored, and the row is rebound.
     */
    public void setSetImage(int position, int tabata, @Nullable String url) {
        if (setUrls == null) {
            logShouldNeverHappen(true, "15");
            return;
        }

        if (position > 0) {
            try {
                if (AppUtils.isEmpty(url)) {
                    url = null;
                }

                if (adapter == null) {
                    logAdapterNull(true, "4");
                    return;
                }

                if (url == null) {
                    if (!setUrls.isEmpty()) {
                        setUrls.remove(tabata);
                    }
                } else {
                    setUrls.put(tabata, url);
                }

                adapter.notifyItemChanged(position);
                // Drives the ordering of image suggestions in getSuggestions.
                lastImageIndex = tabata;
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1723", e, R.string.message_unknown_error);
            }
        } else {
            logShouldNeverHappen(true, "16");
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Tooltips are set up each time the dialog becomes visible; see scheduleTooltips for when
        // one is actually posted.
        scheduleTooltips();
    }

    @Override public void onStop() {
        // These are cleared before super.onStop, so nothing remains attached to views that stop
        // being shown.
        cancelTooltips();
        dismissPopupMenu();
        dismissAlertDialog();

        super.onStop();
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            final Dialog dialog = getDialog();
            // State is written whenever the dialog exists, even if already hidden. A dialog
            // recreated otherwise reloads the tabata's stored values.
            if (dialog != null) {
                // HashMap is Serializable, so both maps fit in the bundle as they are;
                // onCreateDialog checks these keys first.
                outState.putSerializable(SET_DESCRIPTIONS_SAVED, setDescriptions);
                outState.putSerializable(SET_IMAGES_SAVED, setUrls);
                outState.putInt(LAST_DESCRIPTION_INDEX, lastDescriptionIndex);
                outState.putInt(LAST_IMAGE_INDEX, lastImageIndex);
                outState.putBoolean(HAS_ANY_IMAGES, hasAnyImages);
            }
        } catch (Throwable e) {
            Analytics.logException("1518", e);
        }
    }

    /**
     * Chooses at most one tooltip. The set-title tooltip is chosen when its preference is on, the
     * footer argument is set, the list has more than five rows, and row 1 holds an interval with
     * more than one set. Otherwise the interval-time tooltip is chosen when its preference allows.
     * The choice is posted after tooltipDelayMillis.
     */
    private void scheduleTooltips() {
        boolean showTitleTooltip = false;
        if (AppPreferences.shouldShowSetTitleTooltip()) {
            if (getShowFooterArg() && (adapter != null) && (adapter.getItemCount() > 5)) {
                try {
                    final Interval interval = adapter.getInterval(1);
                    if (interval != null) {
                        if (interval.hasSets() && (interval.tabatasCount > 1)) {
                            showTitleTooltip = true;
                        }
                    } else {
                        logShouldNeverHappen(false, "13");
                    }
                } catch (Throwable e) {
                    // If reading row 1 throws, the title tooltip preference is turned off, so the
                    // failing path is not tried again.
                    AppPreferences.setShowSetTitleTooltip(null, false);
                    Analytics.logException("1520", e);
                }
            }
        }

        // showTitleTooltip is reassigned above, so the lambda gets this unchanged copy instead.
        boolean show = showTitleTooltip;
        final boolean showDescriptionTooltip = !show && AppPreferences.shouldShowIntervalTimeTooltip();
        if ((show || showDescriptionTooltip) && (tooltipRunnable == null)) {
            tooltipRunnable = () -> ShowListOfIntervalsDialog.this.showTooltips(show);

            AppUtils.postDelayed(tooltipRunnable, tooltipDelayMillis);
        }
    }

    /**
     * Shows the chosen tooltip once the list has been laid out, and needs at least four rows. Any
     * exception turns off both tooltip preferences, so a failing tooltip is not tried again.
     */
    private void showTooltips(boolean showTitleTooltip) {
        try {
            if ((tabata == null) || (recyclerView == null) || (layoutManager == null) || (adapter == null) || (adapter.getItemCount() < 4)) {
                return;
            }

            // The title tooltip needs the list scrolled to the top, more than four rows visible,
            // and row 1 fully on screen with a visible, clickable title.
            if (showTitleTooltip && (layoutManager.findFirstVisibleItemPosition() == 0) && (layoutManager.findLastVisibleItemPosition() > 4)) {
                final View view = layoutManager.findViewByPosition(1);
                if ((view != null) && App.isFullyVisible(view)) {
                    final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                    if (holder instanceof ShowListOfIntervalsAdapter.ViewHolder) {
                        final ShowListOfIntervalsAdapter.ViewHolder viewHolder = (ShowListOfIntervalsAdapter.ViewHolder)holder;
                        if ((viewHolder.title != null) && (viewHolder.title.getVisibility() == View.VISIBLE) && viewHolder.title.isClickable()) {
                            titleTooltip = new com.tooltip.Tooltip.Builder(viewHolder.title)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .setBackgroundColor(viewHolder.title.getCurrentTextColor())
                                .setCornerRadius(R.dimen.default_tooltip_radius)
                                .setGravity(Gravity.BOTTOM)
                                .setText(R.string.tooltip_description)
                                .setTextSize(R.dimen.text_subhead_regular)
                                .setTextColor(-1)
                                .show();

                            // The preference is cleared only after a tooltip was actually shown,
                            // so a skipped attempt can be tried again later.
                            AppPreferences.setShowSetTitleTooltip(null, false);
                        }
                    }
                }
            } else if (AppPreferences.shouldShowIntervalTimeTooltip()) {
                final int lastVisible = layoutManager.findLastVisibleItemPosition();
                // getChildAt counts attached child views, not adapter positions: it takes the
                // fifth child when more than six rows are visible, otherwise the third.
                final View view = layoutManager.getChildAt(lastVisible > 6 ? 4 : 2);
                if ((view != null) && App.isFullyVisible(view)) {
                    final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                    if (holder instanceof ShowListOfIntervalsAdapter.ViewHolder) {
                        final ShowListOfIntervalsAdapter.ViewHolder viewHolder = (ShowListOfIntervalsAdapter.ViewHolder)holder;
                        if (viewHolder.description != null) {
                            descriptionTooltip = new com.tooltip.Tooltip.Builder(viewHolder.description)
                                .setCancelable(true)
                                .setDismissOnClick(true)
                                .setBackgroundColor(viewHolder.description.getCurrentTextColor())
                                .setCornerRadius(R.dimen.default_tooltip_radius)
                                .setGravity(lastVisible > 4 ? Gravity.BOTTOM : Gravity.TOP)
                                .setText(showRemainingTime
                                    ? R.string.tooltip_show_list_of_intervals_click_to_see_remaining_time
                                    : R.string.tooltip_show_list_of_intervals_click_to_see_elapsed_time)
                                .setTextSize(R.dimen.text_subhead_regular)
                                .setTextColor(-1)
                                .show();

                            AppPreferences.setShowIntervalTimeTooltip(null, false);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AppPreferences.setShowSetTitleTooltip(null, false);
            AppPreferences.setShowIntervalTimeTooltip(null, false);
            Analytics.logException("1088", e);
        }
    }

    /**
     * Acts only if a tooltip run was scheduled: it removes the pending task and closes any tooltip
     * still showing.
     */
    private void cancelTooltips() {
        if (tooltipRunnable != null) {
            AppUtils.removeCallbacks(tooltipRunnable);

            if ((titleTooltip != null) && titleTooltip.isShowing()) {
                titleTooltip.dismiss();
            }

            if ((descriptionTooltip != null) && descriptionTooltip.isShowing()) {
                descriptionTooltip.dismiss();
            }
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        try {
            // Cancels the time toast, so it does not stay on screen after the dialog closes.
            cancelToast();
        } catch (Throwable e) {
            Analytics.logException("1057", e);
        }

        super.onDismiss(dialog);
    }

    /**
     * Sends edits to the parent fragment only when either map differs from the tabata's stored
     * one. Any missing state is logged with an error toast and the method returns early.
     */
    @Override public void onCancel(DialogInterface dialog) {
        if (tabata == null) {
            logShouldNeverHappen(true, "8");
            return;
        }

        if (setDescriptions == null) {
            logShouldNeverHappen(true, "9");
            return;
        }

        if (setUrls == null) {
            logShouldNeverHappen(true, "17");
            return;
        }

        try {
            // && binds tighter than ||. Example: an empty working map with a null tabata map
            // counts as unchanged, while {2: "x"} against an empty tabata map counts as changed.
            final boolean noNewDescriptions = setDescriptions.isEmpty() && (tabata.setDescriptions == null || tabata.setDescriptions.isEmpty()) ||
                setDescriptions.equals(tabata.setDescriptions);
            final boolean noNewImages = setUrls.isEmpty() && (tabata.setUrls == null || tabata.setUrls.isEmpty()) || setUrls.equals(tabata.setUrls);
            if (noNewDescriptions && noNewImages) {
                return;
            } else {
                // Edits go back only to these host types, each through its own method. The
                // sequence and list hosts also get the tabata id. Any other host gets an error
                // toast, and the edits are not passed on.
                final Fragment f = getParentFragment();
                if (f instanceof SetupFragment) {
                    ((SetupFragment)f).setSetDescriptionsAndUrls(setDescriptions, setUrls);
                } else if (f instanceof EditTabataFragment) {
                    ((EditTabataFragment)f).setSetDescriptionsAndUrls(setDescriptions, setUrls);
                } else if (f instanceof CustomizeIntervalsFragment) {
                    ((CustomizeIntervalsFragment)f).setSetDescriptionsAndUrls(setDescriptions, setUrls);
                } else if (f instanceof EditSequenceFragment) {
                    ((EditSequenceFragment)f).updateSetInfo(tabata.id, setDescriptions, setUrls);
                } else if (f instanceof TabatasListFragment) {
                    ((TabatasListFragment)f).updateTabataDescriptions(tabata.id, setDescriptions, setUrls);
                } else {
                    // The message names the host class, so the analytics report shows which parent
                    // is not handled.
                    final String msg = "case for " + (f != null ? f.getClass() : "null") + " is not defined";
                    Logger.d(msg);
                    Analytics.logException("1516", new Exception(msg));
                    ToastUtils.show(R.string.message_unknown_error);
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1517", e, R.string.message_unknown_error);
        }

        super.onCancel(dialog);
    }

    /**
     * Closes the popup only while it is showing; a failure to close is logged and swallowed.
     */
    private void dismissPopupMenu() {
        if ((popupMenu != null) && popupMenu.isShowing()) {
            try {
                popupMenu.dismiss();
            } catch (Throwable e) {
                Analytics.logException("1767", e);
            }
        }
    }

    /**
     * Closes the fallback options dialog only while it is showing; a failure to close is logged
     * and swallowed.
     */
    private void dismissAlertDialog() {
        if ((alertDialog != null) && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Throwable e) {
                Analytics.logException("1768", e);
            }
        }
    }

    private void cancelToast() {
        // Cancels only a toast whose view exists and is on screen.
        if ((toast != null) && (toast.getView() != null) && toast.getView().isShown()) {
            toast.cancel();
        }
    }

    // getters

    private Tabata getTabataArg() {
        // Null when there are no arguments or no tabata under its key; onCreateDialog handles that
        // case.
        return getArguments() != null ? (Tabata)getArguments().getParcelable(TABATA) : null;
    }

    private boolean getEditableArg() {
        return (getArguments() != null) && getArguments().getBoolean(EDITABLE);
    }

    private boolean getShowMinutesArg() {
        // False when there are no arguments. When arguments exist but lack the key, the global
        // minutes preference is used.
        return (getArguments() != null) && getArguments().getBoolean(DISPLAY_MINUTES_AND_SECONDS, AppPreferences.isMinutes());
    }

    @NonNull
    private ArrayList<Interval> getIntervalsArg() {
        // Never returns null: a missing list becomes an empty one, so callers can call isEmpty and
        // get directly.
        final ArrayList<Interval> res =
            getArguments() != null ? getArguments().getParcelableArrayList(INTERVALS) : null;
        return res != null ? res : new ArrayList<>();
    }

    private boolean getShowFooterArg() {
        return (getArguments() != null) && getArguments().getBoolean(WITH_FOOTER);
    }

    private boolean getShowHintArg() {
        return (getArguments() != null) && getArguments().getBoolean(SHOW_HINT);
    }

    // logs

    private void logAdapterNull(boolean toast, String method) {
        // The method argument is a short call-site code that separates the reports; the toast is
        // optional, because some paths fail silently.
        final String msg = "adapter == null in method " + method;
        Logger.d(msg);
        Analytics.logException("1512", new Exception(msg));
        if (toast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void logShouldNeverHappen(boolean toast, String method) {
        // Reports an impossible state with its call-site code, and optionally shows a generic
        // error toast.
        final String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1052", new Exception(msg));
        if (toast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    private void logRareDoubleClick(String method) {
        // Reported for tracking only, with no toast, since the rejected click is simply ignored.
        final String msg = "not an error if happens rarely, fast double click in method " + method;
        Logger.d(msg);
        Analytics.logException("1510", new Exception(msg));
    }
}
