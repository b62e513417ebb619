package com.lordaria.tabatatimer.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.DeleteWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.ShareWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.ShortcutActionDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class TabatasListFragment extends Fragment implements MenuItem.OnActionExpandListener,
        SearchView.b_2,
        GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
        TabatasListAdapter.OnItemActionListener, BackPressHandler, ColorPickerContract.ColorPickedListener {

    private int state;
    private boolean mFilterFavorites;
    private int mTypeFilter;
    private int mColumnCount;

    private TabatasListAdapter adapter;
    private TextView mTypeFilterText;
    private SearchView mSearchView;
    private View mEmptyView;

    private int mTabatasCount;

    private int selectedPosition;

    private com.a.e mFirstTooltip;
    private com.a.e mSecondTooltip;
    private com.a.e mThirdTooltip;

    /**
     * Replaces this workout's per-set descriptions and urls with the given maps and saves it. If
     * it is the current workout, the current-workout preferences are rewritten too. An empty map
     * acts like null, so passing one clears the stored values.
     */
    public void updateTabataDescriptions(long tabataId, HashMap<Integer, String> descriptions,
                                         HashMap<Integer, String> urls) {
        // Turning empty maps into null lets the single null check below mean "nothing to store"
        // for both maps.
        if (descriptions != null && descriptions.isEmpty()) {
            descriptions = null;
        }
        if (urls != null && urls.isEmpty()) {
            urls = null;
        }
        // A negative id is reported and the call ends without touching storage or the adapter.
        if (tabataId < 0) {
            reportShouldNeverHappen("53");
            return;
        }
        Tabata tabata = TabataStorage.getById(tabataId);
        if (tabata == null) {
            reportNullTabata(true, "13");
            return;
        }

        // intervalSize is how many sets a key may address. Sequence and intervals workouts use
        // intervalsSetsCount, others use tabatasCount. It stays 0 when nothing was given, so both
        // maps are cleared.
        int intervalSize;
        if (descriptions == null && urls == null) {
            intervalSize = 0;
        } else {
            if (tabata.hasSequence() || tabata.hasIntervals()) {
                intervalSize = tabata.intervalsSetsCount;
            } else {
                intervalSize = tabata.tabatasCount;
            }
        }

        // store descriptions
        if (intervalSize > 1 && descriptions != null) {
            HashMap<Integer, String> fixedMap = new HashMap<>(intervalSize);
            for (Map.Entry<Integer, String> entry : descriptions.entrySet()) {
                // Entries with a null key, a key above intervalSize or an empty value are dropped.
                // With 4 sets, a key of 5 is discarded.
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize
                        && !AppUtils.isEmpty(entry.getValue())) {
                    fixedMap.put(entry.getKey(), entry.getValue());
                }
            }
            // A map left empty after filtering is stored as null, so a null check alone means "no
            // descriptions".
            tabata.setDescriptions = fixedMap.isEmpty() ? null : fixedMap;
        } else {
            tabata.setDescriptions = null;
        }

        // store urls
        if (intervalSize > 1 && urls != null) {
            HashMap<Integer, String> fixedMap = new HashMap<>(intervalSize);
            for (Map.Entry<Integer, String> entry : urls.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize
                        && !AppUtils.isEmpty(entry.getValue())) {
                    fixedMap.put(entry.getKey(), entry.getValue());
                }
            }
            // Same rule as for descriptions: an all-dropped map is stored as null.
            tabata.setUrls = fixedMap.isEmpty() ? null : fixedMap;
        } else {
            tabata.setUrls = null;
        }

        TabataStorage.updateById(tabata, tabata.id, false, true);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Only the loaded workout gets its saved set descriptions and urls refreshed. Each is
        // cleared when the workout has none. Urls are written in the legacy JSON form.
        if (AppPreferences.hasCurrentWorkout() && AppPreferences.getCurrentWorkoutId() == tabata.id) {
            AppPreferences.setCurrentSetDescriptions(null, tabata.setDescriptions != null && tabata.hasSetDescriptions()
                    ? TabataStorage.idMapToJson(tabata.setDescriptions) : null);
            AppPreferences.setCurrentSetUrls(null, tabata.setUrls != null && tabata.hasSetImages()
                    ? TabataStorage.idMapToJsonLegacy(tabata.setUrls) : null);
            // The cast requires this fragment to be hosted by TabatasListActivity; any other host
            // throws ClassCastException.
            if (getActivity() != null) {
                ((TabatasListActivity) getActivity()).trySilentSignIn();
            } else {
                reportNullActivity(false, "13");
            }
        }
    }

    /**
     * Opens the settings screen for the workout at this adapter position. Any exception, including
     * an out-of-range position, is logged with the unknown-error message and not rethrown.
     */
    private void openSettings(int position) {
        try {
            Analytics.logItemView("c_workout_action_settings");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "24");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {

                if (getActivity() != null) {
                    FragmentHelper.replaceFragment(x(),
                            R.id.content,
                            WorkoutChangedSettingsFragment.newInstance(tabata.id),
                            null,
                            R.anim.open_enter,
                            0,
                            R.anim.close_enter,
                            0,
                            true);
                } else {
                    reportNullActivity(true, "11");
                }

            } else {
                reportNullTabata(true, "19");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1121", th, R.string.message_unknown_error);
        }
    }

    /**
     * Opens the notes screen for the workout at this adapter position, with the same error
     * handling as openSettings.
     */
    private void openNotes(int position) {
        try {
            Analytics.logItemView("c_workout_action_notes");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "15");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {

                FragmentHelper.replaceFragment(x(),
                        R.id.content,
                        NotesFragment.newInstance(tabata.id),
                        null,
                        R.anim.open_enter,
                        0,
                        R.anim.close_enter,
                        0,
                        true);

            } else {
                reportNullTabata(true, "26");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1524", th, R.string.message_unknown_error);
        }
    }

    /**
     * Flips the favourite flag and saves it with updateById.
     */
    private void toggleFavorite(int position) {
        try {
            Analytics.logItemView("c_workout_action_favorite");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "14");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata != null) {
                // toggle 'favorite'
                tabata.isFavorite = !tabata.isFavorite;

                TabataStorage.updateById(tabata, tabata.id, false, false);

                // update item in the adapter
                final int index = adapter.getTabatas().indexOf(tabata);

                if (index >= 0) {
                    adapter.getTabatas().set(index, tabata);
                }
                adapter.notifyItemChanged(position);

                // reload the filtered list if a filter is active
                if (isFilterActive()) {
                    // With a filter active, such as favourites only, a toggled row may no longer
                    // match. So the filtered list is rebuilt rather than only redrawing one row.
                    adapter.setTabatas(getFilteredTabatas(), true);
                    updateAdapterState(true);
                    refreshCount();
                    updateEmptyState();
                }
            } else {
                reportNullTabata(true, "23");
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1522", th, R.string.message_unknown_error);
        }
    }

    /**
     * Writes the workout at this position to a JSON file and opens a share chooser. When
     * shareLocalFiles is true, it first looks for local images and settings values. If any are
     * found, only the dialog is shown and nothing is shared yet.
     */
    public void shareWorkout(int position, boolean shareLocalFiles) {
        try {
            Analytics.logItemView("c_workout_action_share");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "25");
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "20");
                return;
            }

            if (getActivity() == null) {
                reportNullActivity(true, "12");
                return;
            }

            // intervals could be null or empty in case of broken data
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(
                    tabata,
                    AppPreferences.getPrimaryIntervalOption(tabata),
                    AppPreferences.getSecondaryIntervalOption(tabata),
                    AppPreferences.getTertiaryIntervalOption(tabata));

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "5");
                return;
            }

            final long totalWorkoutLength = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);

            // Workouts beyond the limits are not shared.
            if (exceedsWorkoutLimits(totalWorkoutLength, intervals.size() - 1, tabata)) {
                return;
            }

            // check tabata on images and local files
            if (shareLocalFiles) {

                boolean hasSetImages;
                boolean hasIntervalImages;
                boolean hasSettingsValues = TabataIntervals.hasSettingsValues(tabata);

                // Images are only looked for when the workout or one of its intervals has any.
                if (tabata.hasSetImages() || TabataIntervals.hasAnyImages(intervals)) {

                    // first check tabata.setImages url
                    boolean found = false;
                    int intervalSize;
                    if (tabata.setUrls != null && tabata.hasSetImages()) {
                        if (tabata.hasSequence() || tabata.hasIntervals()) {
                            intervalSize = tabata.intervalsSetsCount;
                        } else {
                            intervalSize = tabata.tabatasCount;
                        }
                        if (intervalSize > 1) {
                            for (Map.Entry<Integer, String> entry : tabata.setUrls.entrySet()) {
                                if (entry != null && entry.getKey() != null && entry.getKey() <= intervalSize) {
                                    String url = entry.getValue();
                                    if (url != null && !AppUtils.isEmpty(url)) {
                                        // A url counts as a local file when it is not http/https
                                        // or does not match the web url pattern. One such url is
                                        // enough to show the dialog.
                                        if (!URLUtil.isNetworkUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    hasSetImages = found;

                    // Interval urls are only scanned when no set url was local, since one local
                    // file already decides the dialog.
                    if (!hasSetImages) {
                        // then check urls of intervals
                        found = false;
                        for (Interval interval : intervals) {
                            if (interval != null) {
                                // && binds tighter than ||, so this reads as "own image is local"
                                // or "sequence-set image is local".
                                if (interval.hasImage()
                                        && (!URLUtil.isNetworkUrl(interval.url) || !Patterns.WEB_URL.matcher(interval.url).matches())
                                        || interval.hasSequenceSetImage()
                                        && (!URLUtil.isNetworkUrl(interval.sequenceSetUrl) || !Patterns.WEB_URL.matcher(interval.sequenceSetUrl).matches())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        hasIntervalImages = found;
                    } else {
                        hasIntervalImages = false;
                    }
                } else {
                    hasSetImages = hasIntervalImages = false;
                }

                // Settings values alone also show the dialog, even without local images.
                if (hasSetImages || hasIntervalImages || hasSettingsValues) {
                    // tabata has local files or settings values, show dialog
                    showLocalFilesDialog(position, hasSetImages || hasIntervalImages, hasSettingsValues);
                    return;
                }
            }

            String json;
            if (tabata.sequenceIds != null && tabata.hasSequence()) {
                // build sequence list
                LinkedHashSet<Tabata> sequences = new LinkedHashSet<>();
                for (Long id : tabata.sequenceIds) {
                    if (id != null) {
                        Tabata sequence = TabataStorage.getById(id);
                        if (sequence != null) {
                            sequences.add(sequence);
                        } else {
                            reportNullTabata(true, "21");
                        }
                    } else {
                        reportShouldNeverHappen("36");
                        ToastUtils.show(R.string.message_unknown_error);
                    }
                }

                if (sequences.isEmpty()) {
                    reportShareError("1", true);
                    return;
                }

                json = TabataStorage.sequenceToJson(tabata, new ArrayList<>(sequences));
            } else {
                json = TabataStorage.workoutToJson(tabata);
            }

            if (json != null) {
                if (IoUtils.isStorageAvailable()) {
                    // json is assigned in two branches, so it is not effectively final; the lambda
                    // captures this copy instead.
                    final String fJson = json;
                    // File work runs on a new thread. writeShareFile posts every outcome back to
                    // the UI thread.
                    new Thread(() -> writeShareFile(tabata, fJson)).start();
                } else {
                    reportShareError("3", false);
                    ToastUtils.show(R.string.message_storage_error);
                }
            } else {
                reportShareError("2", true);
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1225", th, R.string.message_unknown_error);
        }
    }

    // in background thread
    private void writeShareFile(Tabata tabata, String json) {
        // Runs off the main thread. Errors are posted to the UI thread, not thrown.
        try {
            File sharedFilesDir = AppUtils.getContext().getExternalCacheDir();
            if (sharedFilesDir == null) {
                AppUtils.runOnUiThread(() -> showCacheDirError());
                return;
            }
            if (!sharedFilesDir.exists() && !sharedFilesDir.mkdirs()) {
                AppUtils.runOnUiThread(() -> showCacheMkdirError());
                return;
            }

            // delete old backup, workout and sequence files
            final File[] files = sharedFilesDir.listFiles();
            // Earlier exported files of all three kinds are deleted first, so only the new file is
            // left there. Failed deletes are ignored.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && !file.isDirectory()) {
                        String name = file.getName();
                        if (name != null) {
                            if (name.endsWith(".backup")
                                    || name.endsWith(".workout")
                                    || name.endsWith(".sequence")) {
                                file.delete();
                            }
                        }
                    }
                }
            }

            String name;
            // The title is cleaned of path and punctuation characters before it becomes a file
            // name.
            final String title = sanitizeFileName(tabata.title);
            final String ext = tabata.hasSequence() ? ".sequence" : ".workout";
            boolean handled;
            File shareFile = new File(sharedFilesDir, title + ext);
            try {
                // createNewFile returns false if the name already exists, which leads to the
                // file-create error. If it throws, the localized default title is tried, then the
                // English one. A third failure reaches the outer catch.
                handled = shareFile.createNewFile();
            } catch (Throwable th) {
                // create new file with default title, if an exception occurred previously
                try {
                    Analytics.logException("1450." + shareFile.getPath(), th);
                    name = ResourceUtils.getString(R.string.default_title);
                    shareFile = new File(sharedFilesDir, name + ext);
                    handled = shareFile.createNewFile();
                } catch (Throwable th2) {
                    // create new file with en default title, if an exception occurred previously
                    Analytics.logException("1451." + shareFile.getPath(), th2);
                    name = ResourceUtils.getString(R.string.default_title_en);
                    shareFile = new File(sharedFilesDir, name + ext);
                    handled = shareFile.createNewFile();
                }
            }

            if (handled) {
                // The JSON is written before the file is handed to the chooser.
                IoUtils.writeToFile(json, shareFile);

                final File fShareFile = shareFile;
                // sendFile needs the activity, so it runs on the UI thread.
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendFile(tabata, fShareFile);
                    }
                });
            } else {
                AppUtils.runOnUiThread(() -> showFileCreateError());
            }
        } catch (final Throwable th) {
            AppUtils.runOnUiThread(() -> logShareError(th));
        }
    }

    private void showCacheDirError() {
        reportShareError("4", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    private void showCacheMkdirError() {
        reportShareError("5", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    private void showFileCreateError() {
        reportShareError("6", false);
        ToastUtils.show(R.string.message_storage_error);
    }

    /**
     * Shares the file as a FileProvider content uri, so receivers get a uri instead of a path. No
     * app able to receive gives its own toast instead of the generic error.
     */
    private void sendFile(Tabata tabata, File file) {
        try {
            if (getActivity() != null) {

                String shareMessage = ResourceUtils.getFormattedString(R.string.share_workout_message,
                        ResourceUtils.getFormattedString(R.string.share_app_link, AppUtils.getPackageName()),
                        ResourceUtils.getString(R.string.ios_app_link));

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                        .setType("application/octet-stream")
                        .setSubject(tabata.title)
                        .setText(shareMessage)
                        .setChooserTitle(ResourceUtils.getString(R.string.share_with_gmail))
                        .setStream(FileProvider.getUriForFile(AppUtils.getContext(),
                                "com.example.tabatatimer.fileprovider", file));

                final Intent intent = builder.getIntent();
                // The read grant lets the receiving app open the content uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                builder.startChooser();

            } else {
                reportShareError("7", false);
            }

        } catch (ActivityNotFoundException e) {
            Analytics.logException("1224", e);
            ToastUtils.showLong(R.string.message_no_apps_error, true);

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("1396", th, R.string.message_unknown_error);
        }
    }

    private static void logShareError(Throwable th) {
        Analytics.logExceptionWithResId("1397", th, R.string.message_unknown_error);
    }

    /**
     * Shows the choice about local files. If the dialog cannot be shown, it shares straight away
     * with the check turned off, so the action is not lost.
     */
    private void showLocalFilesDialog(int position, boolean hasImages, boolean hasSettings) {
        try {
            Analytics.logItemView("c_workout_share_local_files_dialog_shown");
            ShareWorkoutDialog.newInstance(position, hasImages, hasSettings).show(y(), null);
        } catch (Throwable th) {
            Analytics.logException("684", th);
            // fall back to sharing without the local files check
            shareWorkout(position, false);
        }
    }

    /**
     * Strips the characters listed in containsInvalidChar. For example, "Legs: day 1." becomes
     * "Legs day 1", and spaces stay. A title of only such characters, like "...", gets the default
     * title. A null title throws in containsInvalidChar; that is logged, and the default title is
     * used.
     */
    private String sanitizeFileName(String str) {
        String s = "";
        try {
            s = containsInvalidChar(str)
                    ? str.replace("|", "").replace("\\", "").replace("?", "").replace("*", "").replace("<", "")
                    .replace("\"", "").replace("'", "").replace(":", "").replace(">", "").replace("/", "")
                    .replace("+", "").replace(",", "").replace(".", "").replace(";", "").replace("=", "")
                    .replace("[", "").replace("]", "").replace("(", "").replace(")", "").replace("^", "") : str;
        } catch (Throwable th) {
            Analytics.logException("1454", th);
        }
        if (AppUtils.isEmpty(s)) {
            s = ResourceUtils.getString(R.string.default_title);
        }
        return s;
    }

    private boolean containsInvalidChar(String str) {
        // This list must match the replace chain in sanitizeFileName. A title whose only special
        // character is missing here skips cleaning.
        String[] invalidChars = {"|", "\\", "?", "*", "<", "\"", "'", ":", ">", "/", "+", ",", ".", ";", "=", "[",
                "]", "(", ")", "^"};
        for (String invalidChar : invalidChars) {
            if (str.contains(invalidChar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same interval and limit checks as sharing. It then asks for the shortcut action or
     * creates the shortcut directly, depending on the preference.
     */
    private void createShortcut(int position) {
        try {
            Analytics.logItemView("c_workout_action_create_shortcut");
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "11");
                return;
            }

            // Reaching this without shortcut support is reported as unexpected and only shows a
            // generic error.
            if (!AppShortcuts.isSupported()) {
                reportShouldNeverHappen("21");
                ToastUtils.show(R.string.message_unknown_error);
                return;
            }

            Tabata tabata = adapter.getTabatas().get(position);
            if (tabata == null) {
                reportNullTabata(true, "17");
                return;
            }

            // intervals could be null or empty in case of broken data
            ArrayList<Interval> intervals = WorkoutManager.buildIntervals(
                    tabata,
                    AppPreferences.getPrimaryIntervalOption(tabata),
                    AppPreferences.getSecondaryIntervalOption(tabata),
                    AppPreferences.getTertiaryIntervalOption(tabata));

            if (intervals == null || intervals.isEmpty()) {
                reportEmptyIntervals(true, "6");
                return;
            }

            final long totalWorkoutLength = TabataIntervals.calculateIntervalsTime(intervals, 1, false, false);

            if (exceedsWorkoutLimits(totalWorkoutLength, intervals.size() - 1, tabata)) {
                return;
            }

            if (AppPreferences.shouldAskShortcutAction()) {
                ShortcutActionDialog.newInstance(tabata).show(y(), null);

            } else {
                AppShortcuts.createShortcut(tabata);
            }

        } catch (Throwable th) {
            Analytics.logExceptionWithResId("989", th, R.string.message_unknown_error);
        }
    }

    /**
     * With confirmation on, it shows a dialog first. If that fails, the workout is removed at
     * once, so the delete is not silently dropped.
     */
    private void deleteWorkout(int position) {
        Analytics.logItemView("c_workout_action_delete");
        if (AppPreferences.shouldConfirmDelete()) {
            try {
                if (adapter == null || adapter.getTabatas() == null) {
                    reportNullAdapter(true, "12");
                    return;
                }

                Tabata tabata = adapter.getTabatas().get(position);
                if (tabata != null) {
                    showDeleteDialog(tabata.title, position);
                } else {
                    reportNullTabata(true, "22");
                }
            } catch (Throwable th) {
                Analytics.logException("760", th);
                removeWorkout(position);
            }
        } else {
            removeWorkout(position);
        }
    }

    private void showDeleteDialog(String tabataName, int position) {
        DeleteWorkoutDialog.newInstance(tabataName, position).show(y(), null);
    }

    /**
     * Removes the workout at this position from the adapter list and from storage, then offers
     * undo.
     */
    public void removeWorkout(int position) {
        try {
            if (adapter == null || adapter.getTabatas() == null) {
                reportNullAdapter(true, "4");
                return;
            }

            Tabata tabata;
            try {
                // Removing from the adapter list comes first. An out-of-range position stops here,
                // before storage is touched.
                tabata = adapter.getTabatas().remove(position);

            } catch (Throwable th) {
                Analytics.logExceptionWithResId("761", th, R.string.message_unknown_error);
                return;
            }

            if (tabata != null) {
                // remove item from db and update main list
                final int idInDb = TabataStorage.indexOfId(tabata.id);
                TabataStorage.remove(tabata, idInDb);
                mTabatasCount = TabataStorage.getCount();
                adapter.notifyItemRemoved(position);
                refreshCount();
                // When the last stored workout is gone, active filters are reset and the list
                // reloaded. Otherwise only the options menu is refreshed.
                if (mTabatasCount == 0 && mSearchView != null) {
                    if (isFilterActive()) {
                        // all tabatas were removed, reset all filters and reload list
                        resetAllFiltersAndReload();
                    } else {
                        refreshOptionsMenu("1");
                    }
                }

                // show undo snackbar
                showUndoSnackbar(tabata, position, idInDb);

                updateEmptyState();
                // Adapter state is refreshed when a filter is active or the removed row was the
                // selected one.
                if (isFilterActive() || position == selectedPosition) {
                    if (isFilterActive()) {
                        // update the filter list to remove all removed items
                        if (adapter != null) {
                            adapter.setTabatas(getFilteredTabatas(), true);
                            updateAdapterState(true);
                            refreshCount();
                        } else {
                            reportNullAdapter(false, "5");
                        }
                    } else {
                        updateAdapterState(true);
                    }
                }

            } else {
                reportNullTabata(true, "6");
            }
        } catch (Throwable th) {
            Analytics.logExceptionWithResId("183", th, R.string.message_unknown_error);
        }
    }

}
