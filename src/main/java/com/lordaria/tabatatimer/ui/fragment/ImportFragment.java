/*
 * Shows import data staged in ImportCache (workouts, settings and statistics) and, when the user
 * confirms, writes it into TabataStorage and AppPreferences. onCreate copies the cache into this
 * fragment's own list and maps, sending missing data to the hosting ImportActivity's error screen,
 * and onCreateView builds the summary text and workout list from those copies. The import button
 * checks premium state and then calls importData, which runs saveTabatas, importSettings and
 * importStatistics in that order, clears the cache and finishes the activity. Types 1 and 2
 * require workouts, and type 3 alone is treated as a backup that may replace stored workouts.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.adapter.ImportWorkoutsAdapter;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumGeneralDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.ImportPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.ImportReplaceDialog;
import com.lordaria.tabatatimer.ui.dialog.TaskRemovedDialog;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.ImportCache;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.decoration.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImportFragment extends Fragment {

    /**
     * Argument key for the int import type. newInstance writes it and getArgType reads it back,
     * giving -1 when it is absent, so a fragment built without arguments matches none of the type
     * checks and falls into the else branches.
     */
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Working copy of the cached workouts, filled once in onCreate. The adapter, the premium count
     * in onImportClick and saveTabatas all read this same list. saveTabatas rewrites the id fields
     * of its elements in place, so the adapter holds the same Tabata objects whose ids change
     * during an import.
     */
    private final ArrayList<Tabata> tabatas = new ArrayList<Tabata>();

    /**
     * Set in onCreate when at least one non-null imported workout is a sequence. saveTabatas only
     * records old-to-new ids and remaps sequence references while this is true, so an import
     * without sequences skips that work entirely.
     */
    private boolean hasSequences = false;

    /**
     * Setting keys mapped to their text values, copied from the cache for types other than 1 and
     * 2. updateViews reads it to build the summary text, and importSettings validates and applies
     * each entry.
     */
    private final HashMap<String, String> settings = new HashMap<String, String>();
    /**
     * Statistics keys mapped to their text values, copied under the same conditions as the
     * settings map. updateViews uses its emptiness for the summary text, and importStatistics
     * writes each entry through a single editor.
     */
    private final HashMap<String, String> statistics = new HashMap<String, String>();

    /**
     * Created in updateViews only when there are workouts, so it stays null for settings-only
     * imports. In that case scrollToPosition skips clamping to the item count.
     */
    private ImportWorkoutsAdapter adapter;

    /**
     * Either a LinearLayoutManager or a StaggeredGridLayoutManager, chosen by the column count
     * resource. scrollToPosition and getFirstVisiblePosition branch on which of the two it is and
     * log any other type.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Support action bar of the host activity. It stays null when there is no activity or no
     * support action bar, and updateActionBar looks it up again in that case.
     */
    private ActionBar actionBar;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, which clears the
     * bound view fields.
     */
    private Unbinder unbinder;

    /**
     * Nested bundle that holds the scroll position under key "1". It is restored from the outState
     * entry named after this class, replaced by saveScrollPosition and written back in
     * onSaveInstanceState. Because it is a field, it outlives the view, so onCreateView can hand
     * it to updateViews.
     */
    private Bundle savedState;

    /**
     * Bound by ButterKnife in onCreateView. updateViews uses it to name the kinds of non-workout
     * data in the import, or hides it when there are none.
     */
    @BindView(R.id.settings) TextView settingsView;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    /**
     * Read from savedState in onCreate and again in updateViews. Used only when updateViews gets a
     * non-null bundle and the value is above 0.
     */
    private int scrollPosition;

    /**
     * Set when a premium dialog or the purchase screen is opened. The next onStart then rebuilds
     * the menu, so onPrepareOptionsMenu checks PurchaseManager.hasPremium again and hides the get
     * premium item after a purchase.
     */
    private boolean needsMenuRefresh;

    /**
     * Output array sized to the span count and reused by getFirstVisiblePosition. It avoids
     * allocating a new array each time the position is saved, and it stays null for the
     * single-column layout.
     */
    private int[] lastSpanPositions;

    /**
     * Time in milliseconds of the last tap, whether accepted or rejected. The import button and
     * the options menu share it for the 500 ms double-tap guard, so one can block the other.
     */
    private long lastClickTime;

    /**
     * Builds the fragment with the type stored in its arguments. A one-entry Bundle is enough
     * because the type is the only argument.
     */
    public static ImportFragment newInstance(int type) {
        ImportFragment f = new ImportFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_TYPE, type);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the type from the arguments on every call instead of caching it. A missing bundle or a
     * missing entry both give -1.
     */
    private int getArgType() {
        return getArguments() != null ? getArguments().getInt(ARG_TYPE, -1) : -1;
    }

    /**
     * Restores the scroll bundle, then copies the import data out of ImportCache. Types 1 and 2
     * need a non-empty workout list and never read settings or statistics. Other types read all
     * three and fail only when all are null or empty. Each failure reports a code through
     * ImportActivity and shows its error screen, or logs and toasts when there is no activity. It
     * then returns before setHasOptionsMenu, so a failed import gets no options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state nests a bundle under this class's simple name, which is the key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(this.getClass().getSimpleName());
        }
        // A missing nested bundle leaves scrollPosition at 0, which updateViews treats as nothing
        // to restore.
        if (savedState != null) {
            scrollPosition = savedState.getInt("1");
        }

        // Clearing first keeps the working copies equal to what the cache holds at this moment.
        tabatas.clear();
        settings.clear();
        statistics.clear();

        // The result may be null or empty, and each case is checked below according to the type.
        ArrayList<Tabata> tabatasTmp = ImportCache.getInstance().getTabatas();

        HashMap<String, String> settingsTmp;
        HashMap<String, String> statisticsTmp;

        int type = getArgType();
        if (type == 1 || type == 2) {
            // A null list and an empty list report different codes (34 and 35) and show different
            // error screens.
            if (tabatasTmp == null) {
                if (getActivity() != null) {
                    ImportActivity.reportImportError("34", false);
                    ((ImportActivity) getActivity()).showErrorScreen(34);
                } else {
                    logNullActivity(true, "1");
                }
                // Each early return leaves the collections empty and skips setHasOptionsMenu,
                // while the error screen has already been requested from the activity.
                return;
            } else if (tabatasTmp.isEmpty()) {
                if (getActivity() != null) {
                    ImportActivity.reportImportError("35", false);
                    ((ImportActivity) getActivity()).showErrorScreen(35);
                } else {
                    logNullActivity(true, "2");
                }
                return;
            }
            // Leaving these null means that, for types 1 and 2, both the combined emptiness check
            // and the copies below depend on the workouts alone.
            settingsTmp = null;
            statisticsTmp = null;
        } else {
            // Other types, including the backup type 3 and unknown values such as -1, take
            // settings and statistics from the cache as well.
            settingsTmp = ImportCache.getInstance().getSettings();
            statisticsTmp = ImportCache.getInstance().getStatistics();
        }

        // Types 1 and 2 reach this check only with a non-empty list, so it catches other types
        // whose cache holds nothing usable. Example: a backup with an empty workout list, an empty
        // settings map and null statistics shows error screen 36.
        if ((tabatasTmp == null || tabatasTmp.isEmpty()) && (settingsTmp == null || settingsTmp.isEmpty()) && (statisticsTmp == null || statisticsTmp.isEmpty())) {
            if (getActivity() != null) {
                ImportActivity.reportImportError("36", false);
                ((ImportActivity) getActivity()).showErrorScreen(36);
            } else {
                logNullActivity(true, "10");
            }
            return;
        }

        // addAll copies the element references, not the Tabata objects. The id rewrites made later
        // by saveTabatas therefore change the same objects that the cache list contains.
        if (tabatasTmp != null && !tabatasTmp.isEmpty()) {
            tabatas.addAll(tabatasTmp);
            for (Tabata tabata : tabatas) {
                // The loop stops at the first sequence. Null entries are skipped here but make
                // saveTabatas stop with an error later.
                if (tabata != null && tabata.hasSequence()) {
                    hasSequences = true;
                    break;
                }
            }
        }

        // Emptiness is checked before putAll, so null maps from types 1 and 2 never reach these
        // calls.
        if (settingsTmp != null && !settingsTmp.isEmpty()) {
            settings.putAll(settingsTmp);
        }
        if (statisticsTmp != null && !statisticsTmp.isEmpty()) {
            statistics.putAll(statisticsTmp);
        }

        // Reached only after data was copied, so only a usable import gets the menu with the get
        // premium item.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout, binds the views, sets the title and builds the content. It passes the
     * savedState field rather than this method's parameter, because the scroll position lives in
     * the nested bundle restored in onCreate or left there by saveScrollPosition in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import, container, false);
        // Binding must happen before updateViews, which uses settingsView and recyclerView.
        unbinder = ButterKnife.bind(this, view);
        initActionBar();
        updateActionBar();
        updateViews(savedState);
        return view;
    }

    /**
     * Leaves actionBar null when the fragment has no activity. The host must be an
     * AppCompatActivity, otherwise the cast throws.
     */
    private void initActionBar() {
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
    }

    /**
     * Sets a title for the type and turns off the up arrow. A null action bar is looked up again
     * and logged with "1" even when the retry succeeds, and with "2" just before giving up.
     * Example: type 2 shows import_sequence, type 3 keeps the default import_backup, and type 7
     * also keeps import_backup but is logged as unknown. Any exception is logged under 1252 and
     * swallowed, so the screen still opens without a title.
     */
    private void updateActionBar() {
        try {
            if (actionBar == null) {
                initActionBar();
                logNullActionBar(false, "1");
                if (actionBar == null) {
                    logNullActionBar(false, "2");
                    return;
                }
            }
            int resId = R.string.import_backup;
            int type = getArgType();
            if (type == 1) {
                resId = R.string.import_workout;
            } else if (type == 2) {
                resId = R.string.import_sequence;
            } else if (type != 3) {
                logUnknownType(getArgType(), "1");
            }
            actionBar.setTitle(resId);
            actionBar.setDisplayHomeAsUpEnabled(false);
        } catch (Throwable t) {
            Analytics.logException("1252", t);
        }
    }

    /**
     * Fills the summary text and the workout list from the copies made in onCreate. The text names
     * the kinds of data present besides the list: settings with statistics, settings alone, or
     * statistics alone, each in a variant that mentions workouts when the list is non-empty.
     * Example: no settings, some statistics and no workouts picks dialog_export_option_statistics,
     * while settings plus statistics plus workouts picks import_settings_statistics_workouts.
     */
    private void updateViews(Bundle savedInstanceState) {
        if (settings.isEmpty() && statistics.isEmpty()) {
            settingsView.setVisibility(View.GONE);
        } else {
            // The branches below cover every non-empty combination, so settingsText is not null by
            // the time it is shown.
            String settingsText = null;
            if (!settings.isEmpty()) {
                settingsText = !statistics.isEmpty() ?
                        ResourceUtils.getString(!tabatas.isEmpty() ? R.string.import_settings_statistics_workouts : R.string.import_settings_statistics) :
                        ResourceUtils.getString(!tabatas.isEmpty() ? R.string.import_settings_workouts : R.string.dialog_export_option_settings);
            } else if (!statistics.isEmpty()) {
                settingsText = ResourceUtils.getString(!tabatas.isEmpty() ? R.string.import_statistics_workouts : R.string.dialog_export_option_statistics);
            }
            settingsView.setText(settingsText);
            settingsView.setVisibility(View.VISIBLE);
        }

        // The adapter, the layout manager and the decoration are created only when there are
        // workouts. Otherwise they stay null and the list is hidden.
        if (!tabatas.isEmpty()) {
            recyclerView.setHasFixedSize(true);

            // Type 3 is passed to the adapter as the backup flag. importData also allows replacing
            // stored workouts only for this type.
            boolean isBackup = getArgType() == 3;

            adapter = new ImportWorkoutsAdapter(tabatas, isBackup);
            recyclerView.setAdapter(adapter);

            // Example: a resource value of 2 gives a vertical staggered grid with 2 spans and a
            // 2-element lastSpanPositions. A value of 1 gives a plain vertical list and leaves
            // lastSpanPositions null.
            int columns = ResourceUtils.getInteger(getContext(), R.integer.tabatas_grid_column_count);
            if (columns == 1) {
                layoutManager = new LinearLayoutManager(getContext());
            } else {
                layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
                lastSpanPositions = new int[columns];
            }
            recyclerView.setLayoutManager(layoutManager);

            // The spacing comes from a dimension resource. The decoration is added on each call,
            // and within this class updateViews runs once per created view.
            int margin = ResourceUtils.getDimensionPixelSize(getContext(), R.dimen.fragment_tatabas_list_card_margin);
            recyclerView.addItemDecoration(new SpacingItemDecoration(margin));

            // The value from the given bundle overrides the one read in onCreate. A restore is
            // posted only for a non-null bundle and a position above 0, since a new list already
            // starts at position 0.
            if (savedInstanceState != null) {
                scrollPosition = savedInstanceState.getInt("1");
            }
            if (savedInstanceState != null && scrollPosition > 0) {
                postScrollToPosition(scrollPosition);
            }

            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Defers the scroll by posting a Runnable through AppUtils.post instead of scrolling while the
     * view is still being built. Negative positions are never posted and are logged with tag "5".
     */
    private void postScrollToPosition(final int position) {
        if (position >= 0) {
            AppUtils.post(new Runnable() {
                @Override
                public void run() {
                    scrollToPosition(position);
                }
            });
        } else {
            logShouldNotHappen("5");
        }
    }

    /**
     * Scrolls so that the item sits at the top edge, with offset 0. Positions past the end are
     * clamped to the last item: with 4 items, 10 becomes 3, and with an empty adapter it becomes
     * 0. Negative values are raised to 0 in each branch. Any exception is logged under 1253 and
     * ignored.
     */
    private void scrollToPosition(int position) {
        try {
            // The posted task may run after onDestroyView has unbound the views. A null
            // recyclerView then skips the scroll without logging.
            if (recyclerView != null) {
                if (layoutManager != null) {
                    if (adapter != null && position >= adapter.getItemCount()) {
                        position = adapter.getItemCount() > 0 ? adapter.getItemCount() - 1 : 0;
                    }

                    // Both manager types offer scrollToPositionWithOffset but share no interface
                    // for it, so each branch casts separately.
                    if (layoutManager instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position < 0 ? 0 : position, 0);
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        ((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(position < 0 ? 0 : position, 0);
                    } else {
                        Logger.debug("Unknown type for layout manager");
                        logShouldNotHappen("3");
                    }
                } else {
                    logShouldNotHappen("4");
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1253", t);
        }
    }

    /**
     * Returns the first visible adapter position so it can be saved. For a grid it takes element 0
     * of the per-span result, which is the first visible position in the first span. A missing
     * manager, an empty list, an unknown manager type or an exception all give 0. A negative
     * result such as RecyclerView.NO_POSITION (-1), returned when nothing is visible, is also
     * turned into 0.
     */
    private int getFirstVisiblePosition() {
        int position = 0;
        try {
            if (layoutManager != null && tabatas != null && !tabatas.isEmpty()) {
                if (layoutManager instanceof LinearLayoutManager) {
                    position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) this.layoutManager;
                    // The cached array is used only when it has room for every span. Otherwise
                    // null is passed, so the layout manager allocates a new array, and the
                    // mismatch is logged with tag "1".
                    if (lastSpanPositions != null && lastSpanPositions.length >= layoutManager.getSpanCount()) {
                        position = layoutManager.findFirstVisibleItemPositions(lastSpanPositions)[0];
                    } else {
                        logShouldNotHappen("1");
                        position = layoutManager.findFirstVisibleItemPositions(null)[0];
                    }
                } else {
                    Logger.debug("Unknown type for layout manager");
                    logShouldNotHappen("2");
                }
            }
        } catch (Throwable t) {
            Analytics.logException("1255", t);
        }
        return position < 0 ? 0 : position;
    }

    /**
     * Rebuilds the options menu once after the user returns from a premium screen, so the get
     * premium item reflects a purchase made there. The flag is cleared even when there is no
     * activity, so the refresh is not retried.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (needsMenuRefresh) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            needsMenuRefresh = false;
        }
    }

    /**
     * Reports the screen view each time the fragment resumes, including after returning from a
     * dialog or the purchase screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_import");
    }

    /**
     * Handles the import button. After the double-tap guard, premium users import directly, except
     * that a type 3 backup with workouts first shows ImportReplaceDialog whenever
     * TabataStorage.isEmpty2() is false. Non-premium users with type 1 or 2 get one of two dialogs
     * depending on the workout count, and every other non-premium import gets
     * GetPremiumGeneralDialog. Exceptions are logged with the unknown error message.
     */
    @OnClick(R.id.importBtn)
    void onImportClick() {
        // Example: taps at 1000, 1300 and 1700 ms. The second is rejected because 1000 > 800. Each
        // rejected tap also moves lastClickTime, so the third is rejected too, since 1300 > 1200.
        // A tap passes only when it comes at least 500 ms after the previous tap.
        long time = System.currentTimeMillis();
        if (lastClickTime > time - 500L) {
            lastClickTime = time;
            logFastDoubleClick("2");
            return;
        }
        lastClickTime = time;

        int type = getArgType();
        try {
            if (PurchaseManager.hasPremium()) {
                // A premium import that is not a backup, or has no workouts, or meets a storage
                // for which isEmpty2() is true, goes straight to importData without replacing
                // anything.
                if (type == 3 && tabatas != null && !tabatas.isEmpty() && !TabataStorage.isEmpty2()) {
                    showImportConfirmDialog();
                } else {
                    importData(false);
                }
            } else if (type == 1 || type == 2) {
                // The list was already checked in onCreate, so this repeats the guard with its own
                // code, 37.
                if (tabatas == null || tabatas.isEmpty()) {
                    if (getActivity() != null) {
                        ImportActivity.reportImportError("37", false);
                        ((ImportActivity) getActivity()).showErrorScreen(37);
                    } else {
                        logNullActivity(true, "9");
                    }
                    return;
                }

                // Counts what the user would own after the import: the stored workouts (all of
                // them under the legacy demo logic, else only the user's) plus the imported
                // workouts that are not sequences. Example: 2 stored plus 1 imported gives 3,
                // which exceeds 2 and opens GetPremiumInfoDialog. 1 plus 1 gives 2 and opens
                // ImportPremiumDialog. Imported sequences do not add to the count.
                int count = AppPreferences.isUseLegacyDemoTabataLogic() ? TabataStorage.getCount() : TabataStorage.getUserCount();
                count += countTabatasWithoutSequence();

                if (count > 2) {
                    showGetPremiumDialog();
                } else {
                    showTabatasLimitDialog();
                }
            } else {
                showGetPremiumAdDialog();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1604", t, R.string.message_unknown_error);
        }
    }

    /**
     * Counts the non-null imported workouts whose hasSequence() is false. Nulls and sequences are
     * skipped, and a null list gives 0.
     */
    private int countTabatasWithoutSequence() {
        int size = 0;
        if (tabatas != null) {
            for (Tabata tabata : tabatas) {
                if (tabata != null && !tabata.hasSequence()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Performs the import. It stops with an error screen when there is no data at all (28) or when
     * a type 1 or 2 import has no workouts (29). Workouts are saved first, and settings and
     * statistics are applied only if that succeeds. Stored workouts are replaced only when
     * forceReplace is true and the type is 3, and every call inside this class passes false. Any
     * exception clears the cache and shows error screen 30.
     */
    public void importData(boolean forceReplace) {
        try {
            if ((tabatas == null || tabatas.isEmpty()) && (settings == null || settings.isEmpty()) && (statistics == null || statistics.isEmpty())) {
                if (getActivity() != null) {
                    ImportActivity.reportImportError("28", false);
                    ((ImportActivity) getActivity()).showErrorScreen(28);
                } else {
                    logNullActivity(true, "11");
                }
                return;
            }

            int type = getArgType();
            if ((type == 1 || type == 2) && (tabatas == null || tabatas.isEmpty())) {
                if (getActivity() != null) {
                    ImportActivity.reportImportError("29", false);
                    ((ImportActivity) getActivity()).showErrorScreen(29);
                } else {
                    logNullActivity(true, "3");
                }
                return;
            }

            // A false result means saveTabatas already showed an error screen. Returning here
            // leaves settings, statistics and the cache untouched.
            if (!saveTabatas(forceReplace && type == 3)) {
                return;
            }
            // Settings come before statistics. Both run unguarded inside this try, so an exception
            // in either skips the rest and lands in the catch below.
            importSettings();
            importStatistics();

            // When a workout is running and something listens to timer state, state 17 is sent to
            // the listeners. The inner else runs only if the listeners disappear between the two
            // checks; it then stops processing, resets the saved workout state and stops
            // BackgroundService. Failures here are logged under 1331 and do not stop the import.
            if (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing()) {
                try {
                    if (TimerListenerRegistry.hasStateListeners()) {
                        TimerListenerRegistry.notifyState(17);
                    } else {
                        WorkoutManager.setProcessing(false);
                        TaskRemovedDialog.resetSavedWorkoutState();
                        AppUtils.getContext().stopService(new Intent(AppUtils.getContext(), BackgroundService.class));
                    }
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1331", t, R.string.message_unknown_error);
                }
            }

            // The cache is cleared only after every step above has finished, so an early return
            // keeps the data. The catch block clears it as well.
            ImportCache.getInstance().clear();

            // Success feedback and the analytics event come before finish, while the activity
            // still exists.
            ToastUtils.show(R.string.import_success);
            Analytics.logItemView("c_import_success");

            if (getActivity() != null) {
                getActivity().finish();
            } else {
                logNullActivity(true, "7");
            }
        } catch (Throwable t) {
            // The catch path clears the cache and shows screen 30, and changes already written to
            // storage or preferences stay in place.
            Analytics.logException("1263", t);
            ImportCache.getInstance().clear();
            if (getActivity() != null) {
                ImportActivity.reportImportError("30", false);
                ((ImportActivity) getActivity()).showErrorScreen(30);
            } else {
                logNullActivity(true, "8");
            }
        }
    }

    /**
     * Gives every imported workout a fresh id from AppPreferences.incrementUniqueId, rewrites
     * references inside sequences, then stores the list. It returns false after showing an error
     * screen when an entry is null (31) or a sequence has no id list (33), and true otherwise,
     * including for an empty list. Ids are assigned in place during the first loop, before later
     * entries are checked for null.
     */
    private boolean saveTabatas(boolean replaceExisting) {
        if (tabatas != null && !tabatas.isEmpty()) {
            // old id -> new id of workouts that can be referenced by sequences
            HashMap<Long, Long> ids = new HashMap<Long, Long>();
            long id;
            for (Tabata tabata : tabatas) {
                if (tabata != null) {
                    id = tabata.id;
                    // The old id is kept in a local first, so the map can link it to the newly
                    // assigned value.
                    tabata.id = AppPreferences.incrementUniqueId();
                    // The map is filled only when a sequence was imported, and only with workouts
                    // that are not sequences themselves.
                    if (hasSequences && !tabata.hasSequence()) {
                        ids.put(id, tabata.id);
                    }
                } else {
                    if (getActivity() != null) {
                        ImportActivity.reportImportError("31", false);
                        ((ImportActivity) getActivity()).showErrorScreen(31);
                    } else {
                        logNullActivity(true, "4");
                    }
                    return false;
                }
            }

            // This loop skips the null check on workouts because the first loop has already
            // returned on any null entry.
            if (hasSequences && !ids.isEmpty()) {
                Long sequenceId;
                for (Tabata tabata : tabatas) {
                    if (tabata.hasSequence()) {
                        if (tabata.sequenceIds != null) {
                            // Example: a workout with old id 5 receives new id 42. A sequence
                            // whose sequenceIds are [5, 9, 5] becomes [42, 9, 42] when 9 was not
                            // among the imported workouts, so 9 is kept as it was. Null ids inside
                            // the list are left in place.
                            for (int i = 0; i < tabata.sequenceIds.size(); i++) {
                                sequenceId = tabata.sequenceIds.get(i);
                                if (sequenceId != null && ids.containsKey(sequenceId)) {
                                    tabata.sequenceIds.set(i, ids.get(sequenceId));
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                ImportActivity.reportImportError("33", false);
                                ((ImportActivity) getActivity()).showErrorScreen(33);
                            } else {
                                logNullActivity(true, "6");
                            }
                            return false;
                        }
                    }
                }
            }

            // For a replacing backup import, every stored workout is removed, using a copy of the
            // current list, and flags ask the edit and setup screens to refresh. When a current
            // workout id exists, clampPreferences also drops that id and rewrites the setup
            // values.
            if (replaceExisting) {
                TabataStorage.removeAll(new ArrayList<Tabata>(TabataStorage.getTabatas()), 0);

                AppPreferences.setImportUpdateWorkoutEditScreen(true);
                if (AppPreferences.hasId()) {
                    AppPreferences.setImportUpdateSetupScreen(true);
                    clampPreferences();
                }
            }

            // Inserts a copy of the imported list, then flags the workouts list screen to refresh.
            TabataStorage.insertAll(new ArrayList<Tabata>(tabatas), 0);
            AppPreferences.setImportUpdateWorkoutsList(true);
        }
        return true;
    }

    /**
     * Called only after all workouts have been removed. It clears the current workout's id, title
     * and color, then passes each timing value with its resource min and max through
     * SettingsFragment.getValueOrDefault and stores the result. It also clears the images and the
     * TTS language and country and resets the intervals. All writes share one editor, apply is
     * skipped when that editor is null, and any exception is logged under 1327.
     */
    private void clampPreferences() {
        try {
            SharedPreferences.Editor editor = AppPreferences.newEditor();

            AppPreferences.clearId(editor);
            AppPreferences.clearTitle(editor);
            AppPreferences.resetColorId(editor);

            // Each limited value follows the same pattern: the preference key text, the current
            // value, then the resource min and max, with the result written through the shared
            // editor.
            AppPreferences.setPrepare(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_prepare), AppPreferences.getPrepare(),
                    ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)));

            AppPreferences.setWork(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_work), AppPreferences.getWork2(),
                    ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)));

            // The reps mode flags are written back as read, without a check, while the reps count
            // and bpm are limited like the other values.
            AppPreferences.setWorkRepsMode(editor, AppPreferences.getWorkRepsMode());
            AppPreferences.setWorkRepsCount(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_work_reps_count), AppPreferences.getWorkRepsCount2(),
                    ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value)));
            AppPreferences.setWorkRepsBpm(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_work_reps_bpm), AppPreferences.getWorkRepsBpm2(),
                    ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value)));

            // Descriptions are copied back unchanged, and the matching images are set to null.
            AppPreferences.setWorkDescription(editor, AppPreferences.getWorkDescription2());
            AppPreferences.setWorkImage(editor, null);

            AppPreferences.setRest(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_rest), AppPreferences.getRest2(),
                    ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)));

            AppPreferences.setRestRepsMode(editor, AppPreferences.getRestRepsMode());
            AppPreferences.setRestRepsCount(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_rest_reps_count), AppPreferences.getRestRepsCount2(),
                    ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value)));
            AppPreferences.setRestRepsBpm(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_rest_reps_bpm), AppPreferences.getRestRepsBpm2(),
                    ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value)));

            AppPreferences.setRestDescription(editor, AppPreferences.getRestDescription2());
            AppPreferences.setRestImage(editor, null);

            AppPreferences.setCycles(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_cycles), AppPreferences.getCycles2(),
                    ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)));

            AppPreferences.setTabatasCount(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_tabatas_count), AppPreferences.getTabatasCount2(),
                    ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)));

            AppPreferences.setRestBetweenTabatas(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_rest_between_tabatas), AppPreferences.getRestBetweenTabatas2(),
                    ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)));

            AppPreferences.setCoolDown(editor, SettingsFragment.getValueOrDefault(
                    ResourceUtils.getString(R.string.key_cool_down), AppPreferences.getCoolDown2(),
                    ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)));

            AppPreferences.setTtsUserTextLanguage(editor, null);
            AppPreferences.setTtsUserTextCountry(editor, null);

            // Intervals are reset on the same editor, so they are committed together with the
            // values above.
            AppPreferences.resetIntervals(editor);

            if (editor != null) {
                editor.apply();
            }
        } catch (Throwable t) {
            Analytics.logException("1327", t);
        }
    }

    /**
     * Applies each imported setting by matching its key against the AppPreferences key constants
     * in one if-else chain. Each value is checked for the kind of preference it is: an int within
     * resource bounds, true/false text, a member of a resource value array, or a dedicated
     * validator. A rejected value is not written, so the current preference stays, and it goes
     * into errors. An unknown key is only logged. Afterwards sounds are reloaded and the settings
     * screen is flagged to refresh.
     */
    private void importSettings() {
        if (!settings.isEmpty()) {
            HashMap<String, String> errors = new HashMap<String, String>();

            // Set inside the sound stream branch and read after the loop, where it decides whether
            // the TTS engine is restarted.
            boolean shouldMediaStreamUpdate = false;

            // Example: with a limit of 100, a 130-character description keeps its first 100
            // characters. The same limit applies to both interval descriptions and to the Google
            // Fit name.
            int allowedDescriptionLength = ResourceUtils.getInteger(R.integer.max_interval_description_length);
            // Valid color settings are indices 0 through maxColorIndex. With 8 background colors
            // that is 0 to 7, and "8" is rejected.
            int maxColorIndex = ColorHelper.getBgColors().length - 1;

            String name;
            String value;
            // HashMap iteration order is unspecified, so entries are applied in no fixed order. A
            // branch that reads other preferences, such as the sequence interval refresh, sees
            // whichever imported values happen to be written before it.
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                // Null entries and null keys are skipped without being added to errors.
                if (entry == null)
                    continue;
                name = entry.getKey();
                value = entry.getValue();
                if (name == null)
                    continue;

                // Int settings are range checked with isIntInRange against the resource min and
                // max, then stored as the original string, so "10" is stored as "10".
                if (name.equals(AppPreferences.keyPrepare)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value))) {
                        AppPreferences.setPrepare(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWork)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value))) {
                        AppPreferences.setWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWorkRepsMode)) {
                    // Boolean settings accept only text that isBooleanText allows, and
                    // Boolean.parseBoolean then turns that text into the value.
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setWorkRepsMode(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWorkRepsCount)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.work_reps_count_min_value), ResourceUtils.getInteger(R.integer.work_reps_count_max_value))) {
                        AppPreferences.setWorkRepsCount(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWorkRepsBpm)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value))) {
                        AppPreferences.setWorkRepsBpm(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWorkDescription)) {
                    // Descriptions are not rejected. Null or empty text is stored as it is, and
                    // longer text is cut to the allowed length.
                    String description = value;
                    if (!TextUtils.isEmpty(description)) {
                        if (description.length() > allowedDescriptionLength)
                            description = description.substring(0, allowedDescriptionLength);
                    }
                    AppPreferences.setWorkDescription(description);
                } else if (name.equals(AppPreferences.keyRest)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value))) {
                        AppPreferences.setRest(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyRestRepsMode)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setRestRepsMode(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyRestRepsCount)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.rest_reps_count_min_value), ResourceUtils.getInteger(R.integer.rest_reps_count_max_value))) {
                        AppPreferences.setRestRepsCount(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyRestRepsBpm)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value), ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value))) {
                        AppPreferences.setRestRepsBpm(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyRestDescription)) {
                    String restDescription = value;
                    if (!TextUtils.isEmpty(restDescription)) {
                        if (restDescription.length() > allowedDescriptionLength)
                            restDescription = restDescription.substring(0, allowedDescriptionLength);
                    }
                    AppPreferences.setRestDescription(restDescription);
                } else if (name.equals(AppPreferences.keyCycles)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value))) {
                        AppPreferences.setCycles(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyTabatasCount)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value))) {
                        AppPreferences.setTabatasCount(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyRestBetweenTabatas)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value))) {
                        AppPreferences.setRestBetweenTabatas(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.coolDown)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value))) {
                        AppPreferences.setCoolDown(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.useIntervalsModeByDefault)) {
                    // When the imported choice differs from the resource default, the customize
                    // intervals prompt is marked as shown and as no longer needed. A value equal
                    // to the default leaves those prompt flags alone.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        AppPreferences.setUseIntervalsUiByDefault(booleanValue);
                        if (booleanValue != ResourceUtils.getBoolean(R.bool.use_intervals_ui_by_default_default_value)) {
                            AppPreferences.setCustomizeIntervalsDialogShown(null, true);
                            AppPreferences.setNeedToShowCustomizeIntervalsDialog(null, false);
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.skipLastRestBeforeRestBetweenSets)) {
                    // Follow-up work runs only on a real change. When the value differs from the
                    // stored one and a current workout id exists whose workout is a sequence, that
                    // sequence's intervals are saved again with tag "22". The same pattern appears
                    // below with tags "23" and "24".
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        // isChanged must be computed before the setter runs, since the setter
                        // overwrites the value it is compared against.
                        boolean isChanged = booleanValue != AppPreferences.isSkipLastRestBeforeRestBetweenSets();
                        AppPreferences.setSkipLastRestBeforeRestBetweenSets(booleanValue);
                        if (isChanged && AppPreferences.hasId()) {
                            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
                            if (tabata != null && tabata.hasSequence()) {
                                TabataIntervals.saveSequenceIntervals(tabata, "22");
                            }
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySkipLastRest)) {
                    // Combines both kinds of follow-up. The option prompt is marked done when the
                    // value differs from the resource default, and the current sequence's
                    // intervals are saved again when the value differs from the stored one.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        boolean isChanged = booleanValue != AppPreferences.isSkipLastSetRest();
                        AppPreferences.setSkipLastRest(booleanValue);
                        if (booleanValue != ResourceUtils.getBoolean(R.bool.skip_last_rest_default_value)) {
                            AppPreferences.setSkipLastRestOptionDialogShown(null, true);
                            AppPreferences.setNeedToShowSkipLastRestOptionDialog(null, false);
                        }
                        if (isChanged && AppPreferences.hasId()) {
                            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
                            if (tabata != null && tabata.hasSequence()) {
                                TabataIntervals.saveSequenceIntervals(tabata, "23");
                            }
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.minutes)) {
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        AppPreferences.setMinutes(booleanValue);
                        if (booleanValue != ResourceUtils.getBoolean(R.bool.minutes_default_value)) {
                            AppPreferences.setEnableMinutesOptionDialogShown(null, true);
                            AppPreferences.setNeedToShowEnableMinutesOptionDialog(null, false);
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.background)) {
                    // For background, only the disable background service prompt is turned off
                    // when the value leaves the default; no shown flag is set.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        AppPreferences.setBackground(booleanValue);
                        if (booleanValue != ResourceUtils.getBoolean(R.bool.background_default_value)) {
                            AppPreferences.setNeedToShowDisableBackgroundService(null, false);
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.callPauseKey)) {
                    // List settings must match one of the entry values in the named resource
                    // array, so any other text is rejected and the current choice stays.
                    if (ImportActivity.isInArray(R.array.entry_values_call_pause, value)) {
                        AppPreferences.setCallPause(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyWorkoutsListAction)) {
                    if (ImportActivity.isInArray(R.array.entry_values_workouts_list_action, value)) {
                        AppPreferences.setWorkoutsListAction(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.workoutsListNoMainScreenAction)) {
                    if (ImportActivity.isInArray(R.array.entry_values_workouts_list_no_main_screen_action, value)) {
                        AppPreferences.setWorkoutsListNoMainScreenAction(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.shortcutAction)) {
                    // isChanged is computed before the write, so the shortcut refresh runs only
                    // when the stored action really changes.
                    if (ImportActivity.isInArray(R.array.entry_values_shortcut_action, value)) {
                        boolean isChanged = !AppPreferences.getShortcutAction().equals(value);
                        AppPreferences.setShortcutAction(value);
                        if (isChanged) {
                            AppShortcuts.updateDynamicShortcutsSoon(true);
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.embeddedFont)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setEmbeddedFont(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.disableHints)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDisableHints(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.disableWorkoutsAnimation)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDisableWorkoutsAnimation(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.disableSwipeToDeleteForWorkouts)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDisableSwipeToDeleteForWorkouts(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.deleteWorkoutDialog)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDeleteWorkoutDialog(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.shuffleSequenceDialog)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setShuffleSequenceDialog(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.shortcutWorkoutsListNoMainScreen)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setShortcutWorkoutsListNoMainScreen(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.restoreDefaultValuesDialog)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setRestoreDefaultValuesDialog(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.doubleBackToExit)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDoubleBackToExit(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.descriptionMultiline)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDescriptionMultiline(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.legacyRestBetweenSetsKey)) {
                    // Changing the legacy rest-between-sets flag refreshes the current sequence's
                    // intervals with tag "24", while the legacy skip-last-rest flag below is only
                    // stored.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        boolean isChanged = booleanValue != AppPreferences.isLegacyRestBetweenSets();
                        AppPreferences.setLegacyRestBetweenSets(booleanValue);
                        if (isChanged && AppPreferences.hasId()) {
                            Tabata tabata = TabataStorage.getById(AppPreferences.getId());
                            if (tabata != null && tabata.hasSequence()) {
                                TabataIntervals.saveSequenceIntervals(tabata, "24");
                            }
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.legacySkipLastRestKey)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setLegacySkipLastRest(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.orientation)) {
                    if (ImportActivity.isInArray(R.array.entry_values_orientation, value)) {
                        AppPreferences.setOrientation(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keepScreenOn)) {
                    if (ImportActivity.isInArray(R.array.entry_values_keep_screen_on, value)) {
                        AppPreferences.setKeepScreenOn(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.dimScreen)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDimScreen(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.wakeUpScreen)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setWakeUpScreen(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.disableKeyguard)) {
                    if (ImportActivity.isInArray(R.array.entry_values_disable_keyguard, value)) {
                        AppPreferences.setDisableKeyguard(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyDescriptionIntervalName)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDontShowIntervalName(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyDontShowIntervalNumber)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDontShowIntervalNumber(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyDisableIntervalsClick)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setDisableIntervalsClick(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyHideIntervalsList)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setHideIntervalsList(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.timerSize)) {
                    if (ImportActivity.isInArray(R.array.entry_values_timer_size, value)) {
                        AppPreferences.setTimerSize(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.imageSize)) {
                    if (ImportActivity.isInArray(R.array.entry_values_image_size, value)) {
                        AppPreferences.setImageSize(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.useCondensedFont)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setUseCondensedFont(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.elapsedTime)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setElapsedTime(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.elapsedTotalTime)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setElapsedTotalTime(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.elapsedReps)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setElapsedReps(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.topLeftButton)) {
                    if (ImportActivity.isInArray(R.array.entry_values_top_left_button, value)) {
                        AppPreferences.setTopLeftButton(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.topRightButton)) {
                    if (ImportActivity.isInArray(R.array.entry_values_top_right_button, value)) {
                        AppPreferences.setTopRightButton(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.bottomLeftButton)) {
                    if (ImportActivity.isInArray(R.array.entry_values_bottom_left_button, value)) {
                        AppPreferences.setBottomLeftButton(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.bottomRightButton)) {
                    if (ImportActivity.isInArray(R.array.entry_values_bottom_right_button, value)) {
                        AppPreferences.setBottomRightButton(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.tapOnScreenAction)) {
                    if (ImportActivity.isInArray(R.array.entry_values_tap_on_screen_action, value)) {
                        AppPreferences.setTapOnScreenAction(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.longPress)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setLongPress(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.lockNotificationButtons)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setLockNotificationButtons(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.pauseAfterEachInterval)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setPauseAfterEachInterval(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.prevNextDelay)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setPrevNextDelay(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.prevNextDelayTime)) {
                    // The delay time is range checked separately from the delay flag, so a valid
                    // time can be imported even when the flag itself is rejected.
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value), ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value))) {
                        AppPreferences.setPrevNextDelayTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.prevNextDelayIgnoreReps)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setPrevNextDelayIgnoreReps(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.prevNextDelayCountdown)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setPrevNextDelayCountdown(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorPrepare)) {
                    // Color values are parsed to int only after the range check has accepted the
                    // text, and their bounds come from the size of the color table instead of from
                    // resources.
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setPrepareColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorWork)) {
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setWorkColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorRest)) {
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setRestColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorRestBetweenTabatas)) {
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setRestBetweenTabatasColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorCoolDown)) {
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setCoolDownColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.colorFinish)) {
                    if (ImportActivity.isIntInRange(value, 0, maxColorIndex)) {
                        AppPreferences.setFinishColor(null, Integer.parseInt(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.coloredIntervalsList)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setColoredIntervalsList(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.highlightCurrentInterval)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setHighlightCurrentInterval(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.useBlackColor)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setUseBlackColor(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.coloredProgress)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setColoredProgress(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.cyclesForCustomIntervals)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setCyclesForCustomIntervals(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.cancelTabataDialog)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setCancelTabataDialog(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.showProgressBar)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setShowProgressBar(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.openTimerScreenAfterFinish)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setOpenTimerScreenAfterFinish(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySound)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setSound(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundPrepare)) {
                    // Each interval sound is checked against its own entry values array, so a
                    // value valid for one interval can be rejected for another.
                    if (ImportActivity.isInArray(R.array.entry_values_sound_prepare, value)) {
                        AppPreferences.setSoundPrepare(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_work, value)) {
                        AppPreferences.setSoundWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundRestKey)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_rest, value)) {
                        AppPreferences.setSoundRest(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundRestBetweenTabatas)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_rest_between_tabatas, value)) {
                        AppPreferences.setSoundRestBetweenTabatas(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundCoolDown)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_cool_down, value)) {
                        AppPreferences.setSoundCoolDown(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundPrevNext)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setSoundPrevNext(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundFinish)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_finish, value)) {
                        AppPreferences.setSoundFinish(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundLastSecondsEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_last_seconds, value)) {
                        AppPreferences.setSoundLastSecondsEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundLastSecondsEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value), ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value))) {
                        AppPreferences.setSoundLastSecondsEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundLastSecondsWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_last_seconds, value)) {
                        AppPreferences.setSoundLastSecondsWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundLastSecondsWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value), ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value))) {
                        AppPreferences.setSoundLastSecondsWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundHalfwayEachKey)) {
                    // Halfway, time-left, time-every and pause sounds all use the
                    // entry_values_sound_halfway array.
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundHalfwayEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundHalfwayWorkKey)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundHalfwayWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeLeftEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundTimeLeftEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeLeftEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value), ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value))) {
                        AppPreferences.setSoundTimeLeftEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeLeftWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundTimeLeftWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeLeftWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value), ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value))) {
                        AppPreferences.setSoundTimeLeftWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeEveryEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundTimeEveryEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeEveryEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value), ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value))) {
                        AppPreferences.setSoundTimeEveryEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeEveryWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundTimeEveryWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundTimeEveryWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value), ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value))) {
                        AppPreferences.setSoundTimeEveryWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundRandomEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_random, value)) {
                        AppPreferences.setSoundRandomEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundRandomEachTime)) {
                    // Random sound times carry two ranges and are checked by
                    // RandomSoundTimePreference.isValidRange against four resource bounds. When
                    // valid, the string is stored unchanged.
                    if (RandomSoundTimePreference.isValidRange(value,
                            ResourceUtils.getInteger(R.integer.sound_random_each_time_1_min_value), ResourceUtils.getInteger(R.integer.sound_random_each_time_1_max_value),
                            ResourceUtils.getInteger(R.integer.sound_random_each_time_2_min_value), ResourceUtils.getInteger(R.integer.sound_random_each_time_2_max_value))) {
                        AppPreferences.setSoundRandomEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundRandomWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_random, value)) {
                        AppPreferences.setSoundRandomWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundRandomWorkTime)) {
                    if (RandomSoundTimePreference.isValidRange(value,
                            ResourceUtils.getInteger(R.integer.sound_random_work_time_1_min_value), ResourceUtils.getInteger(R.integer.sound_random_work_time_1_max_value),
                            ResourceUtils.getInteger(R.integer.sound_random_work_time_2_min_value), ResourceUtils.getInteger(R.integer.sound_random_work_time_2_max_value))) {
                        AppPreferences.setSoundRandomWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_metronome, value)) {
                        AppPreferences.setMetronomeEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeEachBpm)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value), ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value))) {
                        AppPreferences.setMetronomeEachBpm(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_metronome, value)) {
                        AppPreferences.setSoundMetronomeWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeWorkBpm)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value), ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value))) {
                        AppPreferences.setMetronomeWorkBpm(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeFast)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_metronome_fast, value)) {
                        AppPreferences.setMetronomeFast(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMetronomeVolumePercent)) {
                    // The metronome volume is validated against the media stream percent array. A
                    // changed value is pushed to SoundPlayer right away, and an unchanged one
                    // skips updateVolumeMultiplier.
                    if (ImportActivity.isInArray(R.array.entry_values_sound_media_stream_percent, value)) {
                        boolean isChanged = !AppPreferences.getMetronomeVolumePercent().equals(value);
                        AppPreferences.setMetronomeVolumePercent(value);
                        if (isChanged) {
                            SoundPlayer.updateVolumeMultiplier();
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundEverySecondEach)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_every_second, value)) {
                        AppPreferences.setSoundEverySecondEach(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundEverySecondWorkKey)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_every_second, value)) {
                        AppPreferences.setSoundEverySecondWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keySoundPause)) {
                    if (ImportActivity.isInArray(R.array.entry_values_sound_halfway, value)) {
                        AppPreferences.setSoundPause(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundStream)) {
                    // This branch only records whether the stream changed. The reaction comes
                    // after the loop, where the TTS engine may be restarted.
                    if (ImportActivity.isInArray(R.array.entry_values_sound_stream, value)) {
                        shouldMediaStreamUpdate = !AppPreferences.getSoundStream().equals(value);
                        AppPreferences.setSoundStream(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMediaStreamPercent)) {
                    // A changed media stream percent makes SoundPlayer2 read its volume again from
                    // the setting just written.
                    if (ImportActivity.isInArray(R.array.entry_values_sound_media_stream_percent, value)) {
                        boolean isChanged = !AppPreferences.getMediaStreamPercent().equals(value);
                        AppPreferences.setMediaStreamPercent(value);
                        if (isChanged) {
                            SoundPlayer2.updateVolumeFromSettings();
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundMediaStreamPercentVoice)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setMediaStreamPercentVoice(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundLowerMusicVolume)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setLowerMusicVolume(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundLowerMusicVolumeWholeRest)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setLowerMusicVolumeWholeRest(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundSetMaxVolume)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setSoundSetMaxVolume(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundShowLowVolumeWarning)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setShowLowVolumeWarning(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.soundVoice)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoice(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTts)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceTts(null, Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentInterval)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentInterval(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentIntervalNumber)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalNumber(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVoiceCurrentIntervalTime)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalTime(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVoiceCurrentIntervalDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVoiceCurrentIntervalDontPronounceName)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalDontPronounceName(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentIntervalAnnounceOnlyIfHasDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalAnnounceOnlyIfHasDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentIntervalWorkoutTitle)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalWorkoutTitle(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentIntervalSetDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentIntervalSetDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentSet)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentSet(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCurrentCycle)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCurrentCycle(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceLastCycle)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceLastCycle(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voicePrevNext)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoicePrevNext(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceFinish)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceFinish(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextInterval)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextInterval(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalNumber)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalNumber(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalTime)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalTime(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalDontPronounceName)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalDontPronounceName(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalAnnounceOnlyIfHasDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalAnnounceOnlyIfHasDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalWorkoutTitle)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalWorkoutTitle(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalSetDescription)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalSetDescription(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalUpNextTime)) {
                    if (ImportActivity.isInArray(R.array.entry_values_voice_next_interval_up_next_time, value)) {
                        AppPreferences.setVoiceNextIntervalUpNextTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceNextIntervalAddNextWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceNextIntervalAddNextWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceLastSecondsEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceLastSecondsEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceLastSecondsEachTime)) {
                    // The upper bounds for voiced last seconds use the _tts variants of the max
                    // resources, for both the each and the work value.
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value), ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_max_value_tts))) {
                        AppPreferences.setVoiceLastSecondsEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceLastSecondsWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceLastSecondsWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceLastSecondsWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value), ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_max_value_tts))) {
                        AppPreferences.setVoiceLastSecondsWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceHalfwayEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceHalfwayEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceHalfwayWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceHalfwayWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeLeftEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceTimeLeftEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeLeftEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value), ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value))) {
                        AppPreferences.setVoiceTimeLeftEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeLeftWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceTimeLeftWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeLeftWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value), ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value))) {
                        AppPreferences.setVoiceTimeLeftWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeEveryEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceTimeEveryEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeEveryEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value), ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value))) {
                        AppPreferences.setVoiceTimeEveryEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeEveryWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceTimeEveryWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceTimeEveryWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value), ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value))) {
                        AppPreferences.setVoiceTimeEveryWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceEverySecondEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceEverySecondEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceEverySecondWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceEverySecondWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCountRepsEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCountRepsEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voiceCountRepsWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoiceCountRepsWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.voicePause)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVoicePause(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibration)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibration(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationStates)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationStates(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationPrevNext)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationPrevNext(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationFinish)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationFinish(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationLastSecondsEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationLastSecondsEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationLastSecondsEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value), ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value))) {
                        AppPreferences.setVibrationLastSecondsEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationLastSecondsWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationLastSecondsWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationLastSecondsWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value), ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value))) {
                        AppPreferences.setVibrationLastSecondsWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationHalfwayEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationHalfwayEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationHalfwayWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationHalfwayWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeLeftEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationTimeLeftEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeLeftEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value), ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value))) {
                        AppPreferences.setVibrationTimeLeftEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationTimeLeftWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationTimeLeftWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationTimeLeftWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value), ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value))) {
                        AppPreferences.setVibrationTimeLeftWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeEveryEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationTimeEveryEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeEveryEachTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value), ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value))) {
                        AppPreferences.setVibrationTimeEveryEachTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeEveryWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationTimeEveryWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.keyVibrationTimeEveryWorkTime)) {
                    if (ImportActivity.isIntInRange(value, ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value), ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value))) {
                        AppPreferences.setVibrationTimeEveryWorkTime(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationEverySecondEach)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationEverySecondEach(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationEverySecondWork)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationEverySecondWork(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.vibrationPause)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setVibrationPause(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.music)) {
                    // Turning music on or off stops whatever music SoundPlayer2 is playing, and
                    // this happens only when the value actually changes.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        boolean isChanged = booleanValue != AppPreferences.getMusic();
                        AppPreferences.setMusic(booleanValue);
                        if (isChanged) {
                            SoundPlayer2.stopMusic();
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.musicPrepare)) {
                    if (ImportActivity.isInArray(R.array.entry_values_music_prepare, value)) {
                        AppPreferences.setMusicPrepare(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.musicWork)) {
                    if (ImportActivity.isInArray(R.array.entry_values_music_work, value)) {
                        AppPreferences.setMusicWork(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.musicRest)) {
                    if (ImportActivity.isInArray(R.array.entry_values_music_rest, value)) {
                        AppPreferences.setMusicRest(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.musicRestBetweenTabatas)) {
                    // Rest-between-sets and cool-down music are validated against the rest music
                    // array.
                    if (ImportActivity.isInArray(R.array.entry_values_music_rest, value)) {
                        AppPreferences.setMusicRestBetweenTabatas(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.musicCoolDown)) {
                    if (ImportActivity.isInArray(R.array.entry_values_music_rest, value)) {
                        AppPreferences.setMusicCoolDown(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.androidWear)) {
                    // Enabling wear on Oreo or later, with an attached activity, creates the wear
                    // notification channels when the NotificationManager has no wear group yet.
                    // Disabling wear creates or removes nothing here.
                    if (ImportActivity.isBooleanText(value)) {
                        boolean booleanValue = Boolean.parseBoolean(value);
                        AppPreferences.setAndroidWearEnabled(booleanValue);
                        if (booleanValue && AppUtils.isAtLeastOreo() && getActivity() != null) {
                            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null && !Notifications.hasWearGroup(notificationManager)) {
                                Notifications.createWearChannels(false);
                            }
                        }
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearPrepare)) {
                    // Wear vibration patterns are checked by VibrationPreference.isValidValue
                    // against duration and repeat bounds. The four wear keys map in order to
                    // setVibrationFirst through setVibrationFourth.
                    if (VibrationPreference.isValidValue(value,
                            ResourceUtils.getInteger(R.integer.android_wear_prepare_duration_min_value), ResourceUtils.getInteger(R.integer.android_wear_prepare_duration_max_value),
                            ResourceUtils.getInteger(R.integer.android_wear_prepare_repeat_min_value), ResourceUtils.getInteger(R.integer.android_wear_prepare_repeat_max_value))) {
                        AppPreferences.setVibrationFirst(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearWork)) {
                    if (VibrationPreference.isValidValue(value,
                            ResourceUtils.getInteger(R.integer.android_wear_work_duration_min_value), ResourceUtils.getInteger(R.integer.android_wear_work_duration_max_value),
                            ResourceUtils.getInteger(R.integer.android_wear_work_repeat_min_value), ResourceUtils.getInteger(R.integer.android_wear_work_repeat_max_value))) {
                        AppPreferences.setVibrationSecond(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearRest)) {
                    if (VibrationPreference.isValidValue(value,
                            ResourceUtils.getInteger(R.integer.android_wear_rest_duration_min_value), ResourceUtils.getInteger(R.integer.android_wear_rest_duration_max_value),
                            ResourceUtils.getInteger(R.integer.android_wear_rest_repeat_min_value), ResourceUtils.getInteger(R.integer.android_wear_rest_repeat_max_value))) {
                        AppPreferences.setVibrationThird(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearFinish)) {
                    if (VibrationPreference.isValidValue(value,
                            ResourceUtils.getInteger(R.integer.android_wear_finish_duration_min_value), ResourceUtils.getInteger(R.integer.android_wear_finish_duration_max_value),
                            ResourceUtils.getInteger(R.integer.android_wear_finish_repeat_min_value), ResourceUtils.getInteger(R.integer.android_wear_finish_repeat_max_value))) {
                        AppPreferences.setVibrationFourth(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearDoNotVibrateKey)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setWearDoNotVibrate(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearEverySecond)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setSetupAndroidWearEverySecond(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearInlineAction)) {
                    if (ImportActivity.isInArray(R.array.entry_values_setup_android_wear_inline_action, value)) {
                        AppPreferences.setSetupAndroidWearInlineAction(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.setupAndroidWearMaxPriority)) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setWearMaxPriority(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals(AppPreferences.googleFitNameKey)) {
                    // Unlike the descriptions, an empty or null Google Fit name is ignored instead
                    // of stored, so the current name stays, and it is not added to errors either.
                    String fitName = value;
                    if (!TextUtils.isEmpty(fitName)) {
                        if (fitName.length() > allowedDescriptionLength)
                            fitName = fitName.substring(0, allowedDescriptionLength);
                        AppPreferences.setGoogleFitName(fitName);
                    }
                } else if (name.equals(AppPreferences.googleFitActivityKey)) {
                    if (ImportActivity.isInArray(R.array.entry_values_google_fit_activity, value)) {
                        AppPreferences.setGoogleFitActivity(value);
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals("small_cards")) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setSmallCards(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else if (name.equals("toolbar_filters_shown")) {
                    if (ImportActivity.isBooleanText(value)) {
                        AppPreferences.setToolbarFiltersShown(Boolean.parseBoolean(value));
                    } else {
                        errors.put(name, value);
                    }
                } else {
                    // Unknown keys are logged with tag "1" and skipped, so an unrecognised key
                    // does not stop the import.
                    logUnknownSettingKey(name, "1");
                }
            }

            // Every rejected value is logged separately, but the user sees a single toast however
            // many values were dropped.
            if (!errors.isEmpty()) {
                for (Map.Entry<String, String> entry : errors.entrySet()) {
                    if (entry != null) {
                        logSettingError(entry.getKey(), entry.getValue(), "1");
                    }
                }
                ToastUtils.show(R.string.import_error_setting_deleted);
            }

            // Reloading after the loop lets the sound and music choices written above take effect,
            // and TextToSpeechManager.currentTabata is reset to null.
            SoundPlayer2.loadCurrentSounds(null);
            SoundPlayer2.loadMusicIds();

            TextToSpeechManager.currentTabata = null;

            // Operator precedence groups this as shouldMediaStreamUpdate && (isPrimaryReady ||
            // (isVoice && isVoiceTts)). The default engine restarts only when the sound stream
            // changed and TTS is either ready or enabled by the settings now stored.
            if (shouldMediaStreamUpdate && (TextToSpeechManager.getInstance().isPrimaryReady() || AppPreferences.isVoice() && AppPreferences.isVoiceTts())) {
                TextToSpeechManager.getInstance().startDefault();
            }

            // Flags other screens to pick up the new settings. It is set even when every value was
            // rejected.
            AppPreferences.setImportUpdateSettings(true);
        }
    }

    /**
     * Applies counters and one-time UI flags, such as dialog and tooltip states, from the
     * statistics map. Unlike importSettings, it matches keys with a string switch and writes
     * everything through one editor applied once after the loop. Rejected values are logged with
     * tag "2" without a toast, and unknown keys are logged and skipped. It ends by setting the
     * same refresh flag as importSettings.
     */
    private void importStatistics() {
        if (statistics != null && !statistics.isEmpty()) {
            HashMap<String, String> errors = new HashMap<String, String>();
            SharedPreferences.Editor editor = AppPreferences.newEditor();

            String name;
            String value;
            for (Map.Entry<String, String> entry : statistics.entrySet()) {
                if (entry == null)
                    continue;
                name = entry.getKey();
                value = entry.getValue();
                if (name == null)
                    continue;

                switch (name) {
                    case "started_tabatas_count":
                        // Counters must parse as an int between 0 and 1073741823. For example "-1"
                        // or "2000000000" is rejected, and the stored counter keeps its value.
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setStartedTabatasCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_cycles_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setTotalCyclesCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_tabatas_time_in_seconds":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            // Time totals are range checked and parsed as int, then widened to
                            // long for the setter. Values above the int bound are rejected even
                            // though the setter takes a long.
                            AppPreferences.setTotalTabatasTimeInSeconds(editor, (long) Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_working_time_in_seconds":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setTotalWorkingTimeInSeconds(editor, (long) Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_intervals_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setTotalIntervalsCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_intervals_count_in_reps_mode":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setTotalIntervalsCountInRepsMode(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "total_reps_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setTotalRepsCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "rate_app_clicked":
                        if (ImportActivity.isBooleanText(value)) {
                            // Only true is applied, because this setter takes no value. An
                            // imported false leaves the existing flag unchanged and is not counted
                            // as an error.
                            if (Boolean.parseBoolean(value)) {
                                AppPreferences.setRateAppClicked(editor);
                            }
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "get_premium_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            if (Boolean.parseBoolean(value)) {
                                AppPreferences.setGetPremiumDialogShown(editor);
                            }
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_add_demo_tabata":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToAddDemoTabata(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_discard_all_tabata_settings_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowDiscardAllTabataSettingsDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_remove_custom_sound_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowRemoveCustomSoundDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_remove_all_custom_sounds_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowRemoveAllCustomSoundsDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_settings_button_in_custom_sounds_permission_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowSettingsButtonInCustomSoundsPermissionDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_cycles_for_custom_intervals_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowCyclesForCustomIntervalsDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_dismiss_keyguard_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowDismissKeyguardDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_dismiss_keyguard_useless_combination_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setShowDismissKeyguardUselessCombinationDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_disable_background_service":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowDisableBackgroundService(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_edit_workout_help_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowEditWorkoutHelpDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_enable_minutes_option_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowEnableMinutesOptionDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "enable_minutes_option_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setEnableMinutesOptionDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_create_workouts_list_shortcut_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowCreateWorkoutsListShortcutDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "create_workouts_list_shortcut_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setCreateWorkoutsListShortcutDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_sound_settings_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowSoundSettingsDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "sound_settings_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setSoundSettingsDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_skip_last_rest_option_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowSkipLastRestOptionDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "skip_last_rest_option_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setSkipLastRestOptionDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_customize_intervals_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowCustomizeIntervalsDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "edit_button_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setEditButtonPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "customize_intervals_button_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setCustomizeIntervalsButtonPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "customize_intervals_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setCustomizeIntervalsDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_create_sequences_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowCreateSequencesDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "create_sequences_dialog_shown":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setCreateSequencesDialogShown(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    // The shown-message counts use the same bound of 0 to 1073741823 as the
                    // totals.
                    case "sequence_2_workouts_message_shown_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setSequence2WorkoutsMessageShownCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "add_to_sequence_message_shown_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setAddToSequenceMessageShownCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "swipe_interval_to_delete_message_shown_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setSwipeIntervalToDeleteMessageShownCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "reps_mode_click_next_message_shown_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setRepsModeClickNextMessageShownCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "intervals_list_disable_click_message_shown_count":
                        if (ImportActivity.isIntInRange(value, 0, 1073741823)) {
                            AppPreferences.setIntervalsListDisableClickMessageShownCount(editor, Integer.parseInt(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "need_to_show_set_shortcut_action_dialog":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setNeedToShowSetShortcutActionDialog(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "sets_count_button_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setSetsCountButtonPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "show_list_of_intervals_button_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setShowListOfIntervalsButtonPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "workouts_list_button_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setWorkoutsListButtonPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "other_settings_pressed":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setOtherSettingsPressed(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    // This flag decides whether onImportClick counts all stored workouts or only
                    // the user's, so importing it changes the premium count for later imports.
                    case "use_legacy_demo_tabata_logic":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setUseLegacyDemoTabataLogic(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "use_legacy_no_main_screen_action_logic":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setUseLegacyNoMainScreenActionLogic(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_start_workout":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setShowStartTooltip(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_edit_workout":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipEditWorkout(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_reps_mode":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipRepsMode(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_reps_bpm":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipRepsBpm(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_description":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipDescription(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_customize_intervals":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipCustomizeIntervals(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_title":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipTitle(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_done":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipDone(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_done_sequence":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipDoneSequence(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_sets_count_setup_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipSetsCountSetupScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_sets_count_customize_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipSetsCountCustomizeScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_sets_count_sequence_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipSetsCountSequenceScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_add_first_workout":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipAddFirstWorkout(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_restore_default_values":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipRestoreDefaultValues(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_color":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipColor(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_cycles":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipCycles(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_setup_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsSetupScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_edit_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsEditScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_customize_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsCustomizeScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_sequence_screen":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsSequenceScreen(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_set_description":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsSetDescription(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_show_list_of_intervals_click":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipShowListOfIntervalsClick(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "tooltip_workouts_list":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setTooltipWorkoutsList(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "help_set_tempo":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setHelpSetTempo(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    case "help_tempo_voice":
                        if (ImportActivity.isBooleanText(value)) {
                            AppPreferences.setHelpTempoVoice(editor, Boolean.parseBoolean(value));
                        } else {
                            errors.put(name, value);
                        }
                        break;
                    // Unknown statistics keys are logged with tag "2", which separates them from
                    // unknown settings logged with "1".
                    default:
                        logUnknownSettingKey(name, "2");
                        break;
                }
            }

            // Nothing reaches the preferences until this apply. An exception thrown earlier in the
            // loop propagates to the catch in importData with none of the statistics written.
            if (editor != null) {
                editor.apply();
            }

            // Unlike importSettings, rejected statistics produce no toast and are only logged.
            if (!errors.isEmpty()) {
                for (Map.Entry<String, String> entry : errors.entrySet()) {
                    if (entry != null) {
                        logSettingError(entry.getKey(), entry.getValue(), "2");
                    }
                }
            }

            AppPreferences.setImportUpdateSettings(true);
        }
    }

    /**
     * Called only after onCreate reached setHasOptionsMenu, that is, when there was data to
     * import.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_import, menu);
    }

    /**
     * Hides the get premium item for premium users. It runs again after invalidateOptionsMenu in
     * onStart.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_get_premium);
            if (item != null) {
                item.setVisible(!PurchaseManager.hasPremium());
            }
        }
    }

    /**
     * Shares the 500 ms guard with the import button, so a menu tap right after an import tap, or
     * the other way round, is swallowed and reported as handled. The get premium item logs an
     * event carrying the started tabatas count, marks the menu for refresh and opens
     * PurchasesActivity. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long time = System.currentTimeMillis();
        if (lastClickTime > time - 500L) {
            lastClickTime = time;
            logFastDoubleClick("1");
            return true;
        }
        lastClickTime = time;

        if (item.getItemId() == R.id.menu_get_premium) {
            Analytics.logViewItem("c_get_premium_menu", ResourceUtils.getString(R.string.event_started_tabatas_count,
                    new Object[]{Integer.valueOf(AppPreferences.getStartedTabatasCountInternal())}));

            needsMenuRefresh = true;
            // requireActivity throws when the fragment is detached, unlike the null-checked
            // getActivity calls elsewhere.
            PurchasesActivity.start(requireActivity());

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown on the child fragment manager with no tag. What happens after confirmation is handled
     * inside ImportReplaceDialog.
     */
    private void showImportConfirmDialog() {
        ImportReplaceDialog.newInstance().show(getChildFragmentManager(), null);
    }

    /**
     * Used when a non-premium type 1 or 2 import would raise the count above 2. It logs the same
     * event as the menu item and marks the menu for refresh, so a purchase made from the dialog
     * shows in the menu on return.
     */
    private void showGetPremiumDialog() {
        needsMenuRefresh = true;
        Analytics.logViewItem("c_get_premium_dialog_shown", ResourceUtils.getString(R.string.event_started_tabatas_count,
                new Object[]{Integer.valueOf(AppPreferences.getStartedTabatasCountInternal())}));
        GetPremiumInfoDialog.newInstance().show(getFragmentManager(), null);
    }

    /**
     * Used when the non-premium count stays at 2 or below. It does not set needsMenuRefresh.
     */
    private void showTabatasLimitDialog() {
        ImportPremiumDialog.newInstance().show(getChildFragmentManager(), null);
    }

    /**
     * Used for non-premium imports of every type other than 1 and 2, backups included. Like the
     * info dialog, it marks the menu for refresh.
     */
    private void showGetPremiumAdDialog() {
        needsMenuRefresh = true;
        Analytics.logViewItem("c_get_premium_dialog_shown", ResourceUtils.getString(R.string.event_started_tabatas_count,
                new Object[]{Integer.valueOf(AppPreferences.getStartedTabatasCountInternal())}));
        GetPremiumGeneralDialog.newInstance().show(getFragmentManager(), null);
    }

    /**
     * Stores savedState under this class's simple name, the key that onCreate reads.
     * saveScrollPosition refreshes it only while a view exists. After onDestroyView, the bundle
     * taken there is written instead, and a fragment that never had a view writes whatever
     * onCreate restored, which may be null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveScrollPosition();
            outState.putBundle(this.getClass().getSimpleName(), savedState);
        } catch (Throwable t) {
            Analytics.logException("1256", t);
        }
    }

    /**
     * Replaces savedState with a new one-entry bundle holding the first visible position under key
     * "1". Without a view the previous bundle is kept.
     */
    private void saveScrollPosition() {
        if (getView() != null) {
            try {
                savedState = new Bundle(1);
                savedState.putInt("1", getFirstVisiblePosition());
            } catch (Throwable t) {
                Analytics.logException("1257", t);
            }
        }
    }

    /**
     * Saving here, while getView() is still non-null, means a later onSaveInstanceState without a
     * view still writes the latest position. Unbinding afterwards clears the bound views, and
     * failures there are logged under 1258.
     */
    @Override
    public void onDestroyView() {
        saveScrollPosition();
        super.onDestroyView();
        try {
            unbinder.unbind();
        } catch (Throwable t) {
            Analytics.logException("1258", t);
        }
    }

    /**
     * Each helper below logs a message at debug level and reports it to Analytics as an exception
     * under a fixed code. The method argument is a short tag that tells call sites apart. Every
     * call in this class passes true for showError here, so the user also sees the unknown error
     * toast.
     */
    private void logNullActivity(boolean showError, String method) {
        String message = "activity == null in method " + method;
        Logger.debug(message);
        Analytics.logException("1259", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Used for states the branching does not expect, such as a negative scroll target or an
     * unknown layout manager. It never shows a toast.
     */
    private void logShouldNotHappen(String method) {
        String message = "should never happen in method " + method;
        Logger.debug(message);
        Analytics.logException("1260", new Exception(message));
    }

    /**
     * updateActionBar passes false, so a missing action bar never shows a toast.
     */
    private void logNullActionBar(boolean showError, String method) {
        String message = "actionBar == null in method " + method;
        Logger.debug(message);
        Analytics.logException("1261", new Exception(message));
        if (showError) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Static because it reads no fragment state. It is called from updateActionBar with the raw
     * type, including -1.
     */
    private static void logUnknownType(int type, String method) {
        String message = "type " + type + " is not defined in method " + method;
        Logger.debug(message);
        Analytics.logException("1268", new Exception(message));
    }

    /**
     * Static like its neighbours. It is called from the settings chain with tag "1" and the
     * statistics switch with tag "2".
     */
    private static void logUnknownSettingKey(String key, String method) {
        String message = "setting with key " + key + " is not defined in method " + method;
        Logger.debug(message);
        Analytics.logException("1314", new Exception(message));
    }

    /**
     * The message includes the rejected value, so the text from the import data ends up in the
     * debug log and the Analytics report.
     */
    private static void logSettingError(String key, String value, String method) {
        String message = "setting error key " + key + ", value = " + value + ", in method " + method;
        Logger.debug(message);
        Analytics.logException("1318", new Exception(message));
    }

    /**
     * Reported for each tap the double-tap guard rejects, with tag "1" for the menu and "2" for
     * the import button.
     */
    private void logFastDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.debug(message);
        Analytics.logException("1484", new Exception(message));
    }

}
