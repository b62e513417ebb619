/*
 * Shows, imports, plays and deletes the user's custom sounds, kept as files in one cache directory
 * and listed newest first. The list comes from the saved state bundle or from that directory, and
 * imports go through a FileLoadTask whose callbacks insert the new row or report the failure.
 * Before importing, the file picker or the system ringtone picker is opened, guarded by the
 * storage permission and a premium check. Deleting a sound also resets every workout setting and
 * global sound preference that still names it. Dialog listeners are attached in onStart and
 * detached in onStop, so restored dialogs keep calling back into the current fragment.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.CustomSound;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomSoundsAdapter;
import com.lordaria.tabatatimer.ui.dialog.CustomSoundsPermissionDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumFragment;
import com.lordaria.tabatatimer.ui.dialog.RemoveAllCustomSoundsDialog;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.FileLoadTask;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Displays the screen with custom sounds.
 */
public class CustomSoundsFragment
        extends Fragment
        implements CustomSoundsAdapter.SoundActionListener,
                   GetPremiumFragment.OnGetPremiumListener,
                   CustomSoundsPermissionDialog.PermissionListener,
                   RemoveAllCustomSoundsDialog.RemoveSoundListener,
                   BackPressHandler,
                   FileLoadTask.FileLoadCallback {

    /**
     * Read once, when the class loads, from an integer resource; fade-in animations of the list
     * hint use it directly.
     */
    private static final int fastAnimationDuration = ResourceUtils
            .getInteger(R.integer.argb_fast_animation_duration);

    /**
     * Fade-out runs twenty times faster than fade-in; for example, a 200 ms fast duration gives a
     * 10 ms fade-out, so the hint vanishes almost at once when scrolling starts.
     */
    private static final int hintAnimationDuration = fastAnimationDuration / 20;

    /**
     * A hint that wraps to more lines than this is hidden for good by updateHintAlpha instead of
     * being shown cut off.
     */
    private static final int listHintMaxLines = ResourceUtils
            .getInteger(R.integer.list_hint_text_max_lines);

    /**
     * Non-null only while an import started by importSound may still be running; onStop cancels it
     * and clears this reference.
     */
    private FileLoadTask fileImporter;

    private CustomSoundsAdapter adapter;

    @BindView(R.id.emptyState) TextView emptyState;

    private Unbinder unbinder;

    @BindView(R.id.fabMenu) FloatingActionMenu fabMenu;

    /**
     * Holds the sound list between view destructions and instance saves; read by setupList and
     * written by saveState under key "2".
     */
    private Bundle savedState;

    private RemoveAllCustomSoundsDialog removeAllDialog;

    private CustomSoundsPermissionDialog permissionDialog;

    private GetPremiumFragment getPremiumDialog;

    /**
     * True from importSound until onFileLoaded, onLoadFailed or onStop; onStop uses it to decide
     * whether the task must be cancelled and the orientation unlocked.
     */
    private boolean importing;

    private ObjectAnimator hintAnimator;

    @BindView(R.id.listHint) TextView listHint;

    /**
     * Set while a fade-in or fade-out of the hint runs, so repeated scroll events don't restart
     * the same animation and updateHintAlpha doesn't overwrite the animated alpha.
     */
    private boolean hintShowing;

    private boolean hintHiding;

    /**
     * Lets the volume check in onItemClicked act at most once per fragment instance.
     */
    private boolean volumeWarningShown;

    /**
     * Limits the delete-failure report in removeAllSounds to one toast per fragment instance,
     * however many files fail.
     */
    private boolean deleteErrorShown;

    /**
     * Set by onGetPremium before leaving for the purchase screen; onStart then refreshes the menu,
     * ads and empty text once and clears it.
     */
    private boolean needsRefresh;

    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    /**
     * Time of the last options item click in milliseconds, used to drop clicks that follow within
     * 500 ms.
     */
    private long lastClickTime;

    /**
     * Read once per fragment instance, so changing the preference takes effect only on a new
     * instance.
     */
    private final boolean hintDisabled = AppPreferences.isDisableHints();

    /**
     * The position is stored under key "1" and read back by getSoundPosition to pick the action
     * bar and window colors; a negative value keeps the default colors.
     */
    public static CustomSoundsFragment newInstance(int soundPos) {
        CustomSoundsFragment f = new CustomSoundsFragment();

        Bundle arguments = new Bundle(1);
        arguments.putInt("1", soundPos);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle written by onSaveInstanceState is stored under the class's simple name, so
        // the same key is used here to restore it.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_sounds, container, false);

        // Binding must come first, because setupActionBar and setupList use the bound FAB menu,
        // list and text views.
        unbinder = ButterKnife.bind(this, view);

        setupActionBar();
        setupList(savedState);

        return view;
    }

    /**
     * Colors the action bar and window from the sound position, and the FAB menu with the same
     * background color.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_sound_custom);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Position 2, for example, takes its background and status bar colors from
            // ColorHelper; -1 falls back to the primary colors.
            int soundPos = getSoundPosition();
            int bgColor = soundPos >= 0
                    ? ColorHelper.getBgColor(soundPos)
                    : ColorHelper.primaryColor;
            int windowColor = soundPos >= 0
                    ? ColorHelper.getStatusBarColor(soundPos)
                    : ColorHelper.primaryDarkColor;

            // With no position the action bar and window keep their theme colors, while the FAB
            // still gets the primary color below.
            if (soundPos >= 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(bgColor));
                applyWindowColor(windowColor);
            }

            updateFabColor(bgColor);
        }
    }

    /**
     * The status bar and navigation bar get the same color; skipped when the fragment is detached
     * or the window is missing.
     */
    private void applyWindowColor(int statusBarColor) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(statusBarColor);
            getActivity().getWindow().setNavigationBarColor(statusBarColor);
        }
    }

    /**
     * Failures of the FAB library call are logged instead of thrown, so a color problem doesn't
     * stop the screen from opening; the ripple color stays as it was.
     */
    private void updateFabColor(int newColor) {
        try {
            if (fabMenu != null) {
                fabMenu.setMenuButtonColors(
                        newColor,
                        newColor,
                        fabMenu.getMenuButtonColorRipple(),
                        false);
            }
        } catch (Throwable e) {
            Analytics.logException("1803", e);
        }
    }

    /**
     * Prefers the list saved in the bundle, so a recreated view shows the same rows without
     * rereading the directory.
     */
    private void setupList(Bundle savedInstanceState) {
        ArrayList<CustomSound> sounds = savedInstanceState != null
                && savedInstanceState.getParcelableArrayList("2") != null
                ? savedInstanceState.getParcelableArrayList("2")
                : loadSounds();

        if (sounds == null) {
            reportUnexpectedState("1", true);
            sounds = new ArrayList<>();
        }

        // The adapter is created before updateEmptyState and setupFab run, because both depend on
        // it and on the bound views.
        recyclerView.setHasFixedSize(true);
        adapter = new CustomSoundsAdapter(sounds, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        updateEmptyState();
        setupFab();

        // Every scroll re-evaluates whether the list has reached its bottom, which fades the hint
        // in or out.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateHintVisibility();
            }
        });
        showHint();

        // Dropped so the next lookup of sound file names rereads the directory, which this screen
        // may change.
        TabataStorage.clearFileNamesCache();
    }

    /**
     * Toggles between the empty text and the list, and re-checks the hint because its visibility
     * depends on the item count.
     */
    private void updateEmptyState() {
        try {
            if (adapter == null) {
                reportAdapterNull(true, "1");
                return;
            }

            boolean hasItems = adapter.getItemCount() > 0;

            // The empty text differs for users without premium, since importing needs premium.
            if (!hasItems) {
                emptyState.setText(PurchaseManager.hasPremium()
                        ? R.string.custom_sounds_empty_text
                        : R.string.custom_sounds_no_premium_empty_text);
            }

            emptyState.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
            updateHintVisibility();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1811", e, R.string.message_unknown_error);
        }
    }

    /**
     * Wires the main FAB button to the file picker flow and the menu items to onFabItemClick, and
     * closes the menu on outside touches.
     */
    private void setupFab() {
        fabMenu.setClosedOnTouchOutside(true);
        // The tooltip set below is cleared in onMenuButtonClick when the menu icon animates.
        fabMenu.setOnMenuButtonClickListener(menuButton -> onMenuButtonClick(menuButton));
        fabMenu.setMenuButtonTooltipText(ResourceUtils.getString(R.string.custom_sounds_add_sound));

        // Set menu items click listeners.
        fabMenu.setFabsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabItemClick(v);
            }
        });
    }

    /**
     * Toggles the menu; when the menu is both opening and opened, it is toggled without animation
     * and the file picker opens after a 170 ms delay.
     */
    private void onMenuButtonClick(View v) {
        try {
            // Both flags must be true; when only one is, the menu toggles with its own animation
            // setting and no picker opens.
            boolean closeMenu = fabMenu.isMenuOpening() && fabMenu.isOpened();

            fabMenu.toggle(!closeMenu && fabMenu.isAnimated());

            // The delayed call re-checks fabMenu, because the view may be unbound before the 170
            // ms pass.
            if (closeMenu) {
                AppUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFilePickerDelayed();
                    }
                }, 170);
            } else if (fabMenu.isIconAnimated()) {
                fabMenu.setMenuButtonTooltipText(null);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1812", e, R.string.message_unknown_error);
        }
    }

    /**
     * Runs only while the view is still bound, so a picker isn't launched from a destroyed view.
     */
    private void openFilePickerDelayed() {
        if (fabMenu != null) {
            openFilePicker();
        }
    }

    /**
     * Acts only when the menu is both opening and opened; the built-in item closes the menu
     * without animation and opens the ringtone picker with the permission check.
     */
    private void onFabItemClick(View v) {
        try {
            boolean closed = fabMenu.isMenuOpening() && fabMenu.isOpened();

            if (closed) {
                switch (v.getId()) {
                    case R.id.fabBuildIn:
                        fabMenu.close(false);
                        openRingtonePicker(true);
                        break;
                    // Any other id is logged and reported with a toast instead of being ignored
                    // silently.
                    default:
                        String msg = "case for id " + v.getId() + " is not defined";
                        Logger.debug(msg);
                        Analytics.logException("1813", new Exception(msg));
                        ToastUtils.showToast(R.string.message_unknown_error);
                        break;
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1814", e, R.string.message_unknown_error);
        }
    }

    /**
     * Builds one CustomSound per file in the cache directory, sorted newest first; a missing
     * directory, an empty one or any failure gives an empty list, never null.
     */
    private ArrayList<CustomSound> loadSounds() {
        try {
            File cacheDir = TabataStorage.getCacheListDir("12");

            if (cacheDir == null) {
                reportUnexpectedState("2", true);
                return new ArrayList<>();
            }

            // If not exists - we just create an empty list.
            if (!cacheDir.exists()) {
                return new ArrayList<>();
            }

            File[] files = cacheDir.listFiles();

            if (files == null || files.length <= 0) {
                return new ArrayList<>();
            }

            // The comparator puts the most recently modified file at index 0, the same place
            // onFileLoaded inserts newly imported sounds.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareByModified(lhs, rhs);
                }
            });
            // Null entries are skipped, so the list may be shorter than the array.
            ArrayList<CustomSound> sounds = new ArrayList<>(files.length);

            for (File file : files) {
                if (file != null) {
                    sounds.add(new CustomSound(file.getName(), file.length(), file.lastModified()));
                }
            }

            return sounds;
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1815", e, R.string.message_unknown_error);
        }

        return new ArrayList<>();
    }

    // Newest files first.
    private static int compareByModified(File f1, File f2) {
        // Compares instead of subtracting, so a large difference between two long timestamps can't
        // overflow into an int result.
        long m1 = f1.lastModified();
        long m2 = f2.lastModified();

        // For example, f1 modified at 100 and f2 at 200 gives 1, so f1 sorts after f2 and the
        // newer f2 comes first.
        return m2 > m1
                ? 1
                : (m2 < m1
                ? -1
                : 0);
    }

    // Shows the hint when the list can't scroll further down, hides it otherwise.
    private void updateHintVisibility() {
        // Nothing happens while hints are disabled, the hint is gone, or it has no height yet
        // because layout hasn't run.
        if (hintDisabled || listHint == null || listHint.getVisibility() == View.GONE
                || listHint.getHeight() <= 0) {
            return;
        }

        if (recyclerView == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        // An empty list has no bottom to reach, so the hint fades out.
        if (adapter.getItemCount() == 0) {
            animateHint(false);
            return;
        }

        // canScrollVertically(1) is false at the bottom of the list, which is where the hint fades
        // in.
        if (recyclerView.canScrollVertically(1)) {
            animateHint(false);
        } else {
            animateHint(true);
        }
    }

    // Called when the list is set up.
    private void showHint() {
        if (listHint == null) {
            return;
        }

        // With hints disabled the view is removed from layout, so updateHintVisibility returns
        // early on every later call.
        if (hintDisabled) {
            listHint.setVisibility(View.GONE);
        } else {
            listHint.setVisibility(View.VISIBLE);

            // The line count and height are only known after layout, so the alpha is set once
            // layout has run.
            AppUtils.runAfterLayout(listHint, true, new Runnable() {
                @Override
                public void run() {
                    updateHintAlpha();
                }
            });
        }
    }

    // Hides a too long hint and sets its alpha from the current state of the list.
    private void updateHintAlpha() {
        if (listHint == null) {
            return;
        }

        // A hint longer than listHintMaxLines is hidden; later calls see View.GONE and leave it
        // hidden.
        if (listHint.getLayout() != null && listHint.getLayout().getLineCount() > listHintMaxLines) {
            listHint.setVisibility(View.GONE);
        }

        // The alpha is set without animation to match the list, except while an animation toward
        // the opposite value runs; a list that can still scroll keeps the alpha it has.
        if (listHint.getVisibility() != View.GONE) {
            if (adapter != null && adapter.getItemCount() == 0) {
                if (!hintHiding) {
                    listHint.setAlpha(0f);
                }
            } else if (recyclerView != null && !recyclerView.canScrollVertically(1)) {
                if (!hintShowing) {
                    listHint.setAlpha(1f);
                }
            }
        }
    }

    // Fades the list hint in or out.
    private void animateHint(final boolean visible) {
        if (listHint == null) {
            return;
        }

        try {
            // The animation starts from the current alpha, so a fade interrupted halfway continues
            // from where it stopped.
            float alpha = listHint.getAlpha();

            // Skips the call when an animation toward the same target already runs or the alpha is
            // already there, e.g. a fade-in request while the alpha is 1.
            if ((visible && (hintShowing || (Float.compare(alpha, 1f) == 0)))
                    || (!visible && (hintHiding || (Float.compare(alpha, 0f) == 0)))) {
                return;
            }

            // Ending the previous animator fires its end callback, which snaps the alpha and
            // clears both flags before the new animator is set up.
            cancelHintAnimation();
            hintAnimator = ObjectAnimator.ofFloat(
                    listHint,
                    "alpha",
                    alpha,
                    visible
                            ? 1f
                            : 0f);

            if (hintAnimator != null) {
                hintAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The flags are set when the animator actually starts, and only one can be
                        // true at a time.
                        hintShowing = visible;
                        hintHiding = !visible;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Snapping to the exact target makes later Float.compare checks against 0
                        // and 1 succeed.
                        if (listHint != null) {
                            try {
                                listHint.setAlpha(visible
                                        ? 1f
                                        : 0f);
                            } catch (Throwable e) {
                                Analytics.logException("1816", e);
                            }
                        }

                        hintShowing = false;
                        hintHiding = false;
                    }
                });
                // Fade-in takes the fast duration and fade-out a twentieth of it.
                hintAnimator.setDuration(
                        visible
                                ? fastAnimationDuration
                                : hintAnimationDuration);
                hintAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                hintAnimator.start();
            }
        } catch (Throwable e) {
            Analytics.logException("1817", e);
        }
    }

    /**
     * Dialogs restored by the FragmentManager after recreation are found by the same tags used
     * when showing them, and get this fragment as their listener again.
     */
    @Override
    public void onStart() {
        super.onStart();

        removeAllDialog = findDialog(getFragmentManager(), "tag_remove_all_dialog");
        if (removeAllDialog != null) {
            removeAllDialog.setListener(this);
        }

        permissionDialog = findDialog(getFragmentManager(), "tag_permission_dialog");
        if (permissionDialog != null) {
            permissionDialog.setListener(this);
        }

        getPremiumDialog = findDialog(getFragmentManager(), "tag_get_premium");
        if (getPremiumDialog != null) {
            getPremiumDialog.setListener(this);
        }

        // Runs once after the user returned from the purchase screen, to hide the get-premium
        // item, remove ads if premium was bought and update the empty text.
        if (needsRefresh) {
            Activity activity = getActivity();

            if (activity != null) {
                activity.invalidateOptionsMenu();

                // Only these two activities can drop their ads; any other host is reported without
                // a toast.
                if (activity instanceof WorkoutSettingsActivity) {
                    ((WorkoutSettingsActivity) activity).removeAdsIfPremium();
                } else if (activity instanceof SettingsActivity) {
                    ((SettingsActivity) activity).clearBannerIfPaid();
                } else {
                    reportUnexpectedState("3", false);
                }
            }

            updateEmptyState();

            needsRefresh = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(getActivity(), "s_settings_custom_sounds");
    }

    /**
     * Stops everything that could call back into a stopped fragment: the hint animation, dialog
     * listeners and a running import.
     */
    @Override
    public void onStop() {
        cancelHintAnimation();

        if (removeAllDialog != null) {
            removeAllDialog.setListener(null);
        }

        if (permissionDialog != null) {
            permissionDialog.setListener(null);
        }

        if (getPremiumDialog != null) {
            getPremiumDialog.setListener(null);
        }

        // The import task loses its listener before being cancelled, so no callback reaches the
        // fragment, and the orientation lock taken by importSound is released.
        if (fileImporter != null && importing) {
            try {
                fileImporter.setListener(null);
                fileImporter.cancel(true);
                fileImporter = null;

                importing = false;
                unlockOrientation();
            } catch (Throwable e) {
                Analytics.logException("1818", e);
            }
        }

        // Sounds keep playing across a configuration change such as rotation, but stop when the
        // screen really goes away.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            SoundPlayer2.stopAllSounds();
        }

        super.onStop();
    }

    /**
     * end() rather than cancel() is used, so the end callback still snaps the alpha and clears the
     * flags.
     */
    private void cancelHintAnimation() {
        try {
            if (hintAnimator != null && hintAnimator.isRunning()) {
                hintAnimator.end();
            }
        } catch (Throwable e) {
            Analytics.logException("1819", e);
        }
    }

    /**
     * The new dialog replaces the stored one so onStop detaches the right listener; pos is -1 when
     * removeAll is true.
     */
    private RemoveAllCustomSoundsDialog createRemoveAllDialog(boolean removeAll, int pos) {
        removeAllDialog = RemoveAllCustomSoundsDialog.newInstance(removeAll, pos);
        removeAllDialog.setListener(this);

        return removeAllDialog;
    }

    /**
     * showSettings decides whether the dialog offers a button to the app's system settings page.
     */
    private CustomSoundsPermissionDialog createPermissionDialog(boolean showSettings) {
        permissionDialog = CustomSoundsPermissionDialog.newInstance(showSettings);
        permissionDialog.setListener(this);

        return permissionDialog;
    }

    /**
     * Plays the clicked sound and, once per fragment instance, checks the volume: muted, device
     * volume below 20%, or device volume times app volume below 20%.
     */
    @Override
    public void onItemClicked(int adapterPosition) {
        if (adapter == null || adapter.getSounds() == null) {
            reportAdapterNull(true, "2");
            return;
        }

        try {
            // Adapter positions are one ahead of list indices here, so position 1 maps to the
            // first sound.
            CustomSound sound = adapter.getSounds().get(adapterPosition - 1);

            if (sound == null || AppUtils.isEmpty(sound.name)) {
                reportUnexpectedState("4", true);
                return;
            }

            // Earlier sounds are stopped first so quick clicks on different rows don't overlap.
            SoundPlayer2.stopAllSounds();
            SoundPlayer2.playEntrySound(sound.name);

            // The flag is set only when a branch below acts; if the volume is fine, the check
            // repeats on the next click.
            if (!volumeWarningShown) {
                float realVolume = SoundPlayer2.getVolumeLevel();

                // A device volume of exactly 0 is handled by checkVolumeLevel instead of adjusting
                // the volume up.
                if (Float.compare(realVolume, 0f) == 0) {
                    SoundPlayer2.checkVolumeLevel();

                    volumeWarningShown = true;
                } else if (realVolume < 0.2f) { // 20%
                    SoundPlayer2.adjustVolumeUp();

                    volumeWarningShown = true;
                } else {
                    float tabataVolume = SoundPlayer2.getVolume();

                    // For example, device volume 0.5 and app volume 0.3 give 0.15, below 0.2, so
                    // the volume is raised and a warning toast appears.
                    if (realVolume * tabataVolume < 0.2f) {
                        SoundPlayer2.adjustVolumeUp();
                        ToastUtils.showToast(R.string.volume_warning_percent);

                        volumeWarningShown = true;
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1820", e, R.string.message_unknown_error);
        }
    }

    /**
     * Asks for confirmation through the dialog while the preference requires it, otherwise deletes
     * at once.
     */
    @Override
    public void onRemoveClicked(int adapterPosition) {
        if (AppPreferences.isNeedToShowRemoveCustomSoundDialog()) {
            showRemoveAllDialog(false, adapterPosition);
        } else {
            removeSound(adapterPosition);
        }
    }

    /**
     * Removes the row first, then deletes the file; the settings reset through
     * onFileLoaded(String) runs only when the file was really deleted.
     */
    @Override
    public void removeSound(int recyclerViewPos) {
        if (recyclerViewPos < 0) {
            reportUnexpectedState("5", true);
            return;
        }

        if (adapter == null || adapter.getSounds() == null) {
            reportAdapterNull(true, "3");
            return;
        }

        CustomSound sound;

        try {
            // An out-of-range position throws here and is logged, leaving the list unchanged.
            sound = adapter.getSounds().remove(recyclerViewPos - 1);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1821", e, R.string.message_unknown_error);
            return;
        }

        try {
            if (sound == null) {
                reportUnexpectedState("6", true);
                return;
            }

            // The row is animated out at its adapter position, which is one ahead of the removed
            // list index.
            adapter.notifyItemRemoved(recyclerViewPos);
            updateEmptyState();

            // The file is found by name in the directory TabataStorage returns for this call; a
            // null result or failed delete is reported with a toast.
            File diskFile = TabataStorage.getFileInDir(sound.name, "3");

            if (diskFile == null || !diskFile.delete()) {
                reportUnexpectedState("7", true);
            } else {
                onFileLoaded(diskFile.getName());
            }

            // Reloading with a null workout refreshes the sounds in use, so a deleted file is no
            // longer played, and the name cache is cleared so lists of file names are rebuilt.
            SoundPlayer2.loadCurrentSounds((Tabata) null);
            TabataStorage.clearFileNamesCache();

            notifyTabataDeleted();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1822", e, R.string.message_unknown_error);
        }
    }

    /**
     * Only the workout settings screen is told that its settings changed; other hosts are left
     * alone, and a missing activity is logged without a toast.
     */
    private void notifyTabataDeleted() {
        if (getActivity() == null) {
            reportActivityNull(false, "1");
        } else if (getActivity() instanceof WorkoutSettingsActivity) {
            ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
        }
    }

    @Override
    public void onRemoveAll() {
        if (AppPreferences.isNeedToShowRemoveAllCustomSoundsDialog()) {
            // -1 is passed as position because the dialog removes all sounds, not one row.
            showRemoveAllDialog(true, -1);
        } else {
            removeAllSounds();
        }
    }

    /**
     * Failures while showing the dialog, for example after the fragment is detached, are logged
     * and shown as a generic error toast.
     */
    private void showRemoveAllDialog(boolean removeAll, int pos) {
        try {
            createRemoveAllDialog(removeAll, pos).show(
                    getFragmentManager(),
                    "tag_remove_all_dialog");
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1823", e, R.string.message_unknown_error);
        }
    }

    /**
     * Deletes every file in the cache directory and clears the list; a missing directory or no
     * files are reported and leave the list as it is.
     */
    @Override
    public void removeAllSounds() {
        if (adapter == null || adapter.getSounds() == null) {
            reportAdapterNull(true, "4");
            return;
        }

        try {
            File cacheDir = TabataStorage.getCacheListDir("13");

            if (cacheDir == null) {
                reportUnexpectedState("8", true);
                return;
            }

            if (!cacheDir.exists()) {
                reportUnexpectedState("9", true);
                return;
            }

            File[] files = cacheDir.listFiles();

            if (files == null || files.length <= 0) {
                reportUnexpectedState("10", true);
                return;
            }

            // Each deleted file triggers the settings reset for its name; files that fail to
            // delete keep their settings.
            for (File file : files) {
                if (file != null) {
                    if (!file.delete()) {
                        // Only the first failure shows a toast in this fragment instance; later
                        // ones are counted silently.
                        if (!deleteErrorShown) {
                            reportUnexpectedState("11", true);

                            deleteErrorShown = true;
                        }
                    } else {
                        onFileLoaded(file.getName());
                    }
                }
            }

            // The list is cleared even if some files failed to delete, and notifyDataSetChanged
            // refreshes all rows at once.
            adapter.getSounds().clear();
            adapter.notifyDataSetChanged();
            updateEmptyState();

            SoundPlayer2.loadCurrentSounds((Tabata) null);
            TabataStorage.clearFileNamesCache();

            notifyTabataDeleted();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1824", e, R.string.message_unknown_error);
        }
    }

    // Resets every workout and global sound setting that still points to the deleted sound.
    private void onFileLoaded(String soundName) {
        // An empty name is reported and nothing is reset, since it could match unset values.
        if (AppUtils.isEmpty(soundName)) {
            reportUnexpectedState("12", true);
            return;
        }

        try {
            // Each workout with stored setting values is checked against the same 21 sound keys.
            for (Tabata tabata : TabataStorage.getTabatas()) {
                if (tabata != null && tabata.settings != null && !tabata.settings.isEmpty()
                        && TabataIntervals.hasSettingsValues(tabata)) {
                    ArrayList<String> settingsToRemove = new ArrayList<>();
                    // The capacity matches the 21 keys added below.
                    ArrayList<String> keysToCheck = new ArrayList<>(21);

                    keysToCheck.add(AppPreferences.keyWorkoutSoundPrepare);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundWork);
                    keysToCheck.add(AppPreferences.WORKOUT_SOUND_REST_KEY);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundRestBetweenTabatas);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundCoolDown);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundFinish);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundPause);
                    keysToCheck.add(AppPreferences.workoutSoundHalfwayWorkKey);
                    keysToCheck.add(AppPreferences.workoutSoundHalfwayEachKey);
                    keysToCheck.add(AppPreferences.workoutSoundEverySecondWorkKey);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundEverySecondEach);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundLastSecondsWork);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundLastSecondsEach);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundTimeLeftWork);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundTimeLeftEach);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundTimeEveryWork);
                    keysToCheck.add(AppPreferences.keyWorkoutSoundTimeEveryEach);
                    keysToCheck.add(AppPreferences.workoutSoundRandomWork);
                    keysToCheck.add(AppPreferences.workoutSoundRandomEachKey);
                    keysToCheck.add(AppPreferences.workoutSoundMetronomeWork);
                    keysToCheck.add(AppPreferences.workoutSoundMetronomeEach);

                    // A key counts only when the workout has a value for it that equals the
                    // deleted name exactly, so "beep.mp3" doesn't match "Beep.mp3".
                    for (String key : keysToCheck) {
                        if (TabataIntervals.hasSettingValue(tabata, key) && soundName.equals(tabata.settings.get(key))) {
                            settingsToRemove.add(key);
                        }
                    }

                    // The matching keys of one workout are removed in a single call, so the
                    // workout falls back to the values used when a key is absent.
                    if (!settingsToRemove.isEmpty()) {
                        AppPreferences.removeSettings(
                                tabata,
                                settingsToRemove.toArray(new String[] {}));
                    }
                }
            }

            // The global preferences are checked only when any preference is set; each one equal
            // to the deleted name is reset to its default string resource.
            if (TabataIntervals.hasAnyPreference()) {
                // For example, if the global work sound is "beep.mp3" and that file is deleted,
                // setSoundWork stores the default work sound instead.
                if (TabataIntervals.isValueSet(AppPreferences.getSoundPrepare())
                        && soundName.equals(AppPreferences.getSoundPrepare())) {
                    AppPreferences.setSoundPrepare(ResourceUtils.getString(R.string.default_sound_prepare));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundWork())
                        && soundName.equals(AppPreferences.getSoundWork())) {
                    AppPreferences.setSoundWork(ResourceUtils.getString(R.string.default_sound_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundRest())
                        && soundName.equals(AppPreferences.getSoundRest())) {
                    AppPreferences.setSoundRest(ResourceUtils.getString(R.string.default_sound_rest));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundRestBetweenTabatas())
                        && soundName.equals(AppPreferences.getSoundRestBetweenTabatas())) {
                    AppPreferences.setSoundRestBetweenTabatas(
                            ResourceUtils.getString(R.string.default_sound_rest_between_tabatas));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundCoolDown())
                        && soundName.equals(AppPreferences.getSoundCoolDown())) {
                    AppPreferences.setSoundCoolDown(ResourceUtils.getString(R.string.default_sound_cool_down));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundFinish())
                        && soundName.equals(AppPreferences.getSoundFinish())) {
                    AppPreferences.setSoundFinish(ResourceUtils.getString(R.string.default_sound_finish));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundPause())
                        && soundName.equals(AppPreferences.getSoundPause())) {
                    AppPreferences.setSoundPause(ResourceUtils.getString(R.string.default_sound_pause));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundHalfwayWork())
                        && soundName.equals(AppPreferences.getSoundHalfwayWork())) {
                    AppPreferences.setSoundHalfwayWork(
                            ResourceUtils.getString(R.string.default_sound_halfway_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundHalfwayEach())
                        && soundName.equals(AppPreferences.getSoundHalfwayEach())) {
                    AppPreferences.setSoundHalfwayEach(
                            ResourceUtils.getString(R.string.default_sound_halfway_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundEverySecondWork())
                        && soundName.equals(AppPreferences.getSoundEverySecondWork())) {
                    AppPreferences.setSoundEverySecondWork(
                            ResourceUtils.getString(R.string.default_sound_every_second_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundEverySecondEach())
                        && soundName.equals(AppPreferences.getSoundEverySecondEach())) {
                    AppPreferences.setSoundEverySecondEach(
                            ResourceUtils.getString(R.string.default_sound_every_second_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundLastSecondsWork())
                        && soundName.equals(AppPreferences.getSoundLastSecondsWork())) {
                    AppPreferences.setSoundLastSecondsWork(
                            ResourceUtils.getString(R.string.default_sound_last_seconds_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundLastSecondsEach())
                        && soundName.equals(AppPreferences.getSoundLastSecondsEach())) {
                    AppPreferences.setSoundLastSecondsEach(
                            ResourceUtils.getString(R.string.default_sound_last_seconds_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundTimeLeftWork())
                        && soundName.equals(AppPreferences.getSoundTimeLeftWork())) {
                    AppPreferences.setSoundTimeLeftWork(
                            ResourceUtils.getString(R.string.default_sound_time_left_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundTimeLeftEach())
                        && soundName.equals(AppPreferences.getSoundTimeLeftEach())) {
                    AppPreferences.setSoundTimeLeftEach(
                            ResourceUtils.getString(R.string.default_sound_time_left_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundTimeEveryWork())
                        && soundName.equals(AppPreferences.getSoundTimeEveryWork())) {
                    AppPreferences.setSoundTimeEveryWork(
                            ResourceUtils.getString(R.string.default_sound_time_every_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundTimeEveryEach())
                        && soundName.equals(AppPreferences.getSoundTimeEveryEach())) {
                    AppPreferences.setSoundTimeEveryEach(
                            ResourceUtils.getString(R.string.default_sound_time_every_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundRandomWork())
                        && soundName.equals(AppPreferences.getSoundRandomWork())) {
                    AppPreferences.setSoundRandomWork(
                            ResourceUtils.getString(R.string.default_sound_random_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundRandomEach())
                        && soundName.equals(AppPreferences.getSoundRandomEach())) {
                    AppPreferences.setSoundRandomEach(
                            ResourceUtils.getString(R.string.default_sound_random_each));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getSoundMetronomeWork())
                        && soundName.equals(AppPreferences.getSoundMetronomeWork())) {
                    AppPreferences.setSoundMetronomeWork(
                            ResourceUtils.getString(R.string.default_sound_metronome_work));
                }

                if (TabataIntervals.isValueSet(AppPreferences.getMetronomeEach())
                        && soundName.equals(AppPreferences.getMetronomeEach())) {
                    AppPreferences.setMetronomeEach(
                            ResourceUtils.getString(R.string.default_sound_metronome_each));
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1825", e, R.string.message_unknown_error);
        }
    }

    /**
     * Opens any app that can pick an openable audio file; request code 5 is matched in
     * onActivityResult.
     */
    private void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");

            // With no app to handle the intent, ActivityNotFoundException leads to the no-apps
            // toast instead of a crash.
            startActivityForResult(intent, 5);
        } catch (ActivityNotFoundException e) {
            Analytics.logException("1826", e);
            ToastUtils.showToast(R.string.message_no_apps_error, true);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1827", e, R.string.message_unknown_error);
        }
    }

    /**
     * With checkPermission true, API 23 and newer devices without the storage permission get the
     * permission dialog instead of the picker.
     */
    private void openRingtonePicker(boolean checkPermission) {
        try {
            // On older devices the permission is granted at install, so the picker opens at once.
            if (checkPermission && AppUtils.hasMarshmallow()
                    && !AppUtils.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (AppUtils.shouldShowPermissionRationale(
                        getActivity(),
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    showPermissionDialog();
                } else {
                    showPermissionDialog();
                }

                // The picker opens later through onPermissionResult or onRequestPermissionsResult,
                // which call this method with false.
                return;
            }

            // The system ringtone picker lists notification sounds, hides the silent option and
            // offers the default one; request code 6 is matched in onActivityResult.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            startActivityForResult(intent, 6);
        } catch (ActivityNotFoundException e) {
            Analytics.logException("1828", e);
            ToastUtils.showToast(R.string.message_no_apps_error, true);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1829", e, R.string.message_unknown_error);
        }
    }

    /**
     * The settings button is shown only after an earlier denial was made permanent, see
     * onRequestPermissionsResult.
     */
    private void showPermissionDialog() {
        try {
            createPermissionDialog(AppPreferences.isNeedToShowSettingsButtonInCustomSoundsPermissionDialog())
                    .show(getFragmentManager(), "tag_permission_dialog");
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1830", e, R.string.message_unknown_error);
        }
    }

    /**
     * Called by the permission dialog: 1 asks the system for the permission, 2 opens the picker
     * without it, 3 opens this app's details page in the system settings.
     */
    @Override
    public void onPermissionResult(int requestCode) {
        switch (requestCode) {
            // The system answer arrives in onRequestPermissionsResult with request code 10.
            case 1:
                if (AppUtils.hasMarshmallow()) {
                    try {
                        requestPermissions(
                                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                10);
                    } catch (Throwable e) {
                        Analytics.logExceptionWithResId("1831", e, R.string.message_unknown_error);
                    }
                } else {
                    reportUnexpectedState("13", true);
                }
                break;
            // The picker still opens without the permission, so the sounds it can show may be
            // limited.
            case 2:
                openRingtonePicker(false);
                break;
            // The package URI points the settings screen at this app, where the user can grant the
            // permission by hand.
            case 3:
                try {
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + AppUtils.getPackageName()));

                    startActivity(intent);
                } catch (Throwable e) {
                    Analytics.logExceptionWithResId("1832", e, R.string.message_unknown_error);
                }
                break;
            default:
                reportUnexpectedState("14", true);
        }
    }

    /**
     * Whether granted or denied, the picker opens without a further check, so the user is never
     * stuck after answering.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openRingtonePicker(false);
            } else {
                // After a denial, no rationale means the user chose not to be asked again, so the
                // dialog shows the settings button from then on.
                if (!AppUtils.shouldShowPermissionRationale(
                        getActivity(),
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    // Show the settings button in the permission dialog from now on.
                    AppPreferences.setNeedToShowSettingsButtonInCustomSoundsPermissionDialog(null, true);
                }

                openRingtonePicker(false);
            }
        }
    }

    /**
     * Imports the picked file or ringtone; premium is checked only after picking, and without it
     * the get-premium dialog appears and nothing is imported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        try {
            // Result of openFilePicker; the name is taken from the content provider's display name
            // for the URI.
            if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                if (resultData != null && checkPremium()) {
                    Uri pickerUri = resultData.getData();

                    if (pickerUri != null) {
                        String displayName = FileLoadTask.queryDisplayName(pickerUri);
                        importSound(pickerUri, displayName);
                    } else {
                        reportUnexpectedState("15", true);
                    }
                }
            } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                // Result of openRingtonePicker; the picked URI comes in an extra, not in getData.
                if (resultData != null) {
                    Uri pickerUri = resultData.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (pickerUri != null && checkPremium()) {
                        String fileName = pickerUri.getLastPathSegment();

                        // A URI ending in "notification_sound" is the default entry, so it is
                        // replaced by the actual default notification sound's URI before import.
                        if (fileName != null && !AppUtils.isEmpty(fileName)
                                && fileName.equalsIgnoreCase("notification_sound")) {
                            pickerUri = RingtoneManager
                                    .getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION);
                        }

                        if (pickerUri != null) {
                            // The title becomes the file name; stop() ends any playback the
                            // Ringtone object might have started.
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), pickerUri);
                            String title = ringtone.getTitle(getActivity());
                            ringtone.stop();

                            importSound(pickerUri, title);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1833", e, R.string.message_unknown_error);
        }
    }

    /**
     * Shows the get-premium dialog as a side effect when it returns false.
     */
    private boolean checkPremium() {
        if (!PurchaseManager.hasPremium()) {
            showGetPremiumDialog();
            return false;
        }

        return true;
    }

    /**
     * The event carries the count of started workouts before the dialog is shown.
     */
    private void showGetPremiumDialog() {
        try {
            Analytics.logEventWithName(
                    "c_get_premium_dialog_shown",
                    ResourceUtils.getString(
                            R.string.event_started_tabatas_count,
                            AppPreferences.getStartedTabatasCountInternal()));

            createGetPremiumDialog().show(getFragmentManager(), "tag_get_premium");
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1745", e, R.string.message_unknown_error);
        }
    }

    /**
     * Stored so onStart can reattach and onStop can detach the listener.
     */
    private GetPremiumFragment createGetPremiumDialog() {
        getPremiumDialog = GetPremiumFragment.newInstance();
        getPremiumDialog.setListener(this);

        return getPremiumDialog;
    }

    /**
     * Opens the purchase screen and marks the screen for a refresh in onStart.
     */
    @Override
    public void onGetPremium() {
        // The purchase state is checked again in onStart().
        needsRefresh = true;

        PurchasesActivity.start(
                getActivity());
    }

    /**
     * Builds the file name, locks the orientation and starts the import task, which reports back
     * through onFileLoaded(File) or onLoadFailed.
     */
    private void importSound(Uri uri, String displayName) {
        displayName = FileLoadTask.sanitizeFileName(uri, displayName);
        String ext = FileLoadTask.getFileExtension(uri);

        // The extension is added only when it appears nowhere in the name, ignoring case: "Bell"
        // with "mp3" becomes "Bell.mp3", while "bell.MP3" stays as it is.
        if (ext != null && !AppUtils.isEmpty(ext)
                && displayName.toLowerCase().lastIndexOf("." + ext.toLowerCase()) < 0) {
            displayName += "." + ext;
        }

        // The target is the same directory loadSounds reads, so imported files appear in the list
        // after a reload.
        File outputFile = TabataStorage.getCacheListDir("14");

        if (outputFile == null) {
            reportUnexpectedState("16", false);
            ToastUtils.showToast(R.string.message_storage_error, true);
            return;
        }

        // A rotation during the import would stop the fragment, and onStop would cancel the task.
        lockOrientation();

        importing = true;
        // The fragment is passed as the callback; onStop clears it if the fragment stops first.
        fileImporter = new FileLoadTask(this, displayName, outputFile, false, "2");
        fileImporter.execute(uri);
    }

    /**
     * Ignored once the view is gone; otherwise the new sound goes on top, matching the
     * newest-first order of loadSounds.
     */
    @Override
    public void onFileLoaded(File outputFile) {
        if (recyclerView != null) {
            try {
                if (adapter == null || adapter.getSounds() == null) {
                    reportAdapterNull(true, "5");
                    return;
                }

                // Inserted at list index 0, which is adapter position 1.
                adapter.getSounds().add(0, new CustomSound(
                        outputFile.getName(), outputFile.length(), outputFile.lastModified()));
                adapter.notifyItemInserted(1);
                updateEmptyState();

                importing = false;
                unlockOrientation();

                // Scrolls to the top so the newly imported row is visible.
                recyclerView.smoothScrollToPosition(0);

                TabataStorage.clearFileNamesCache();
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1838", e, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Only shown while the view exists; the importing flag and the orientation lock are released
     * here as on success.
     */
    @Override
    public void onLoadFailed() {
        if (recyclerView != null) {
            ToastUtils.showToast(R.string.message_storage_error, true);

            importing = false;
            unlockOrientation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_timer_settings, menu);
    }

    /**
     * The get-premium item is hidden once premium is owned; onStart invalidates the menu after a
     * purchase so this runs again.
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
     * Clicks within 500 ms of the previous one are consumed and logged; home goes back and
     * get-premium opens the purchase screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        long currentTime = System.currentTimeMillis();

        // Ignore fast double clicks.
        if (lastClickTime > currentTime - 500) {
            // The time is updated even for an ignored click, so taps at 0, 400 and 800 ms leave
            // only the first one handled.
            lastClickTime = currentTime;
            reportRapidClick("1");
            return true;
        }

        lastClickTime = currentTime;

        switch (menuItem.getItemId()) {
            // The up button behaves like the system back button, so handleBackPress also runs for
            // it.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportActivityNull(true, "2");
                }
                break;
            case R.id.menu_get_premium:
                Analytics.logEventWithName(
                        "c_get_premium_menu",
                        ResourceUtils.getString(
                                R.string.event_started_tabatas_count,
                                AppPreferences.getStartedTabatasCountInternal()));

                onGetPremium();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Back first closes an open FAB menu; only when no menu is open does it clear the file name
     * cache and let the back press go on.
     */
    @Override
    public boolean handleBackPress() {
        boolean handled = closeFabMenu(true);

        if (!handled) {
            TabataStorage.clearFileNamesCache();
        }

        return handled;
    }

    /**
     * Returns true when the menu is opening or opened; close is called only while it is opening.
     */
    private boolean closeFabMenu(boolean animation) {
        if (fabMenu != null && (fabMenu.isMenuOpening() || fabMenu.isOpened())) {
            if (fabMenu.isMenuOpening()) {
                fabMenu.close(animation);
            }

            return true;
        }

        return false;
    }

    // Keeps the current orientation while a sound is being imported.
    private void lockOrientation() {
        // Applies only when the app follows the system orientation, so any other orientation
        // preference is left untouched.
        if (AppPreferences.ORIENTATION_SYSTEM.equals(AppPreferences.getOrientation())) {
            try {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Throwable e) {
                Analytics.logException("1839", e);
            }
        }
    }

    /**
     * Unspecified lets the system choose the orientation again, with the same preference check as
     * lockOrientation.
     */
    private void unlockOrientation() {
        if (AppPreferences.ORIENTATION_SYSTEM.equals(AppPreferences.getOrientation())) {
            try {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Throwable e) {
                Analytics.logException("1840", e);
            }
        }
    }

    /**
     * -1 when there are no arguments or no key "1", which selects the default colors.
     */
    private int getSoundPosition() {
        return getArguments() != null
                ? getArguments().getInt("1", -1)
                : -1;
    }

    /**
     * Saved under the class's simple name, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            saveState();

            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable e) {
            Analytics.logException("1841", e);
        }
    }

    /**
     * Runs only while the view exists; otherwise savedState keeps the list stored at the last view
     * destruction.
     */
    private void saveState() {
        if (getView() != null) {
            try {
                savedState = new Bundle(1);

                if (adapter != null) {
                    savedState.putParcelableArrayList("2", adapter.getSounds());
                } else {
                    reportAdapterNull(false, "6");
                }
            } catch (Throwable e) {
                Analytics.logException("1842", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Saving here keeps the list in the field when the view is destroyed but the fragment
        // lives on, so setupList can restore it when the view is recreated.
        saveState();

        super.onDestroyView();

        try {
            unbinder.unbind();
        } catch (Throwable e) {
            Analytics.logException("1843", e);
        }
    }

    /**
     * The cast is unchecked, so the tag must belong to a fragment of the type assigned; a null
     * result means no such dialog is shown.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findDialog(FragmentManager fm, String tag) {
        return (T) fm.findFragmentByTag(tag);
    }

    /**
     * Logs the missing adapter with the given method label and shows a generic error toast if
     * asked.
     */
    private void reportAdapterNull(boolean showToast, String method) {
        String msg = "adapter == null in method " + method;

        Logger.debug(msg);
        Analytics.logException("1887", new Exception(msg));

        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Same as reportAdapterNull, for a fragment that is no longer attached to an activity.
     */
    private void reportActivityNull(boolean showToast, String method) {
        String msg = "activity == null in method " + method;

        Logger.debug(msg);
        Analytics.logException("1844", new Exception(msg));

        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Static so it can run without an instance; the method label names the check that failed.
     */
    private static void reportUnexpectedState(String method, boolean showToast) {
        String msg = "should never happen in method " + method;

        Logger.debug(msg);
        Analytics.logException("1845", new Exception(msg));

        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Logged without a toast, since the click was meant to be dropped.
     */
    private void reportRapidClick(String method) {
        String msg = "not an error if happens rarely, fast double click in method " + method;

        Logger.debug(msg);
        Analytics.logException("1744", new Exception(msg));
    }
}
