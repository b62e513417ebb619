package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.adapter.SetupIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.EditWorkoutHelpDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.drag.DragStartListener;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class SetupFragment extends Fragment implements GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.SignInResultCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener, SetupItem.OnValueChangeListener, SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener, SetupItem.OnResetListener, BackPressHandler, DragStartListener {
  private int currentPosition;
  private boolean hasChanges;
  private int cycleCount;
  private boolean doNotRepeatFirstAndLast;
  private boolean skipLastRest;
  private HashMap<Integer, String> descriptionsById;
  private HashMap<Integer, String> imagesById;
  private PopupMenuWrapper defaultItemDialog;
  private AlertDialog alertDialog;
  private int pendingRepsValue;
  private ValueAnimator fadeAnimator;
  private ObjectAnimator hintAnimator;
  private Toolbar toolbar;
  private boolean isSwipeHintShown;
  private Bundle savedState;
  private SetupIntervalsAdapter intervalsAdapter;
  private int pendingAction;
  private boolean hasErrorShown;
  private boolean hasFatalErrorShown;
  private long lastBackPressTime;
  private Toast exitToast;
  private long lastClickTime2;
  private boolean workRepsMode;
  private String workDescription;
  private boolean restRepsMode;
  private String restDescription;
  private boolean isUpdateDialogShown;

  @BindView(R.id.coolDown)
  SetupItem coolDown;

  @BindView(R.id.cycles)
  SetupItem cycles;

  private int simpleModeSetsCount;

  @BindView(R.id.fabMenu)
  FloatingActionMenu fabMenu;

  private boolean simpleModeDoNotRepeat;

  @BindView(R.id.prepare)
  SetupItem prepare;

  @BindView(R.id.rest)
  SetupItem rest;

  @BindView(R.id.restBetweenTabatas)
  SetupItem restBetweenTabatas;

  @BindView(R.id.tabatasCount)
  SetupItem tabatasCount;

  @BindView(R.id.work)
  SetupItem work;

  /**
   * These are read when the fragment object is created. The Current copies start equal to them.
   */
  private boolean isSoundEnabledCurrent = isSoundEnabled;
  private boolean isLastRestEnabled = AppPreferences.isLastRestEnabled();
  private boolean isLastRestEnabledCurrent = isLastRestEnabled;
  private boolean isBeepOnCurrent = isBeepOn;
  private boolean animateScroll = AppPreferences.isAnimateScroll();
  private boolean animateScrollCurrent = animateScroll;
  private boolean initialPreferenceFlag = AppPreferences.getInitialPreferenceFlag();

  private final StringBuilder timeBuilder = new StringBuilder(8);

  private final StringBuilder descriptionBuilder = new StringBuilder(100);

  /**
   * These values stay at -1 until filled and are passed unchanged into the intervals-mode Tabata.
   */
  private int prepareValue = -1;
  private int workValue = -1;
  private int workRepsCount = -1;
  private int workBpm = -1;
  private int restValue = -1;
  private int restRepsCount = -1;
  private int restBpm = -1;
  private int cyclesValue = -1;
  private int tabatasCountValue = -1;
  private int restBetweenTabatasValue = -1;
  private int coolDownValue = -1;

  private void startWorkout(boolean isIntervalsMode) {
    try {
      if (checkWorkoutTooLong(isIntervalsMode)) return;

      if (toolbar != null) {
        AppUtils.hideKeyboard(toolbar);
      }

      Tabata tabata;
      boolean hasTabataId = AppPreferences.hasId();

      // A stored id wins over isIntervalsMode. The saved workout is used even when the caller
      // asked for intervals mode.
      if (hasTabataId) {
        tabata = TabataStorage.getById(AppPreferences.getId());

        if (tabata == null) {
          logUnexpected("13");
          ToastUtils.showToast(R.string.message_unknown_error);
          // The flag is only ever set here, so the fatal dialog appears once and later failures
          // only toast.
          if (!hasFatalErrorShown) {
            hasFatalErrorShown = true;
            showFatalErrorDialog();
          }
          return;
        }
      } else if (isIntervalsMode) {
        // The first missing adapter triggers a single restoreState attempt. The next one shows the
        // fatal dialog, and any later ones only log.
        if (intervalsAdapter == null) {
          logAdapterNull(true, "22");
          if (!hasErrorShown) {
            hasErrorShown = true;
            restoreState(savedState, true);
            logCode("17");
          } else if (!hasFatalErrorShown) {
            hasFatalErrorShown = true;
            showFatalErrorDialog();
          }
          return;
        }

        // This empty-workout condition is the same as the one in saveSetupToPreferences, so a
        // workout that is refused here is also not saved.
        boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty()
                || (pendingRepsValue == 0
                && intervalsAdapter.findNextInterval(cycleCount, doNotRepeatFirstAndLast, skipLastRest) == 0
                && !intervalsAdapter.isValid());

        if (isEmptyWorkout) {
          ToastUtils.showToast(R.string.error_empty_workout, true);
          return;
        }

        // Intervals mode takes values from the fields, not the views. A field still at its initial
        // -1 goes into the Tabata as -1. Image arguments are null in this mode.
        tabata = new Tabata(
                -1L,
                ResourceUtils.getString(R.string.default_title),
                prepareValue,
                workValue,
                workRepsMode,
                workRepsCount,
                workBpm,
                workDescription,
                null,
                restValue,
                restRepsMode,
                restRepsCount,
                restBpm,
                restDescription,
                null,
                cyclesValue,
                tabatasCountValue,
                restBetweenTabatasValue,
                coolDownValue,
                ColorHelper.getRandomBgIndex(),
                intervalsAdapter.getIntervals(),
                cycleCount,
                doNotRepeatFirstAndLast,
                skipLastRest,
                null,
                descriptionsById,
                imagesById);
      } else {
        // Simple mode reads everything from the SetupItem views. Skip-last-rest is the inverse of
        // isLastRestEnabled, which is read once when the fragment is created.
        tabata = new Tabata(
                -1L,
                ResourceUtils.getString(R.string.default_title),
                prepare.getValue(),
                work.getValue(),
                work.isRepsModeOn(),
                work.getRepsCount(),
                work.getBpm(),
                work.getDescription(),
                work.getImage(),
                rest.getValue(),
                rest.isRepsModeOn(),
                rest.getRepsCount(),
                rest.getBpm(),
                rest.getDescription(),
                rest.getImage(),
                cycles.getValue(),
                tabatasCount.getValue(),
                restBetweenTabatas.getValue(),
                coolDown.getValue(),
                ColorHelper.getRandomBgIndex(),
                null,
                simpleModeSetsCount,
                simpleModeDoNotRepeat,
                !isLastRestEnabled,
                null,
                descriptionsById,
                imagesById);
      }

      // buildIntervals gets the Current flags, which can differ from isLastRestEnabled used for
      // the Tabata above.
      ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata, isSoundEnabledCurrent, isLastRestEnabledCurrent, isBeepOnCurrent);
      // A null or empty result is logged and the method returns with no message to the user.
      if (intervals == null || intervals.isEmpty()) {
        logIntervalsEmpty(true, "4");
        return;
      }

      // The last argument is true only for a saved workout whose edit button has not been pressed.
      ShowListOfIntervalsDialog.newInstance(tabata, animateScrollCurrent, hasTabataId, intervals, true, hasTabataId && !AppPreferences.getEditButtonPressed())
          .a(y(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1063", t, R.string.message_unknown_error);
    }
  }

  /**
   * Checks run in a fixed order: pending tooltips, the fab menu (intervals mode only), then double
   * back to exit. False is returned only after the setup has been saved. An exception in the
   * double-back block falls through to saving and exiting.
   */
  @Override
  public boolean handleBackPress() {
    if (hasPendingTasks()) {
      cancelTooltips();
      cancelRecyclerTooltips();
      return true;
    }

    if (AppPreferences.hasIntervals() && closeFabMenu(true)) {
      return true;
    }

    if (AppPreferences.isDoubleBackToExit()) {
      try {
        // a second back press within 2.5 seconds exits
        if (System.currentTimeMillis() - 2500 > lastBackPressTime) {
          lastBackPressTime = System.currentTimeMillis();
          // No second toast is created while the hint toast is still showing.
          if (ToastUtils.isNotShowing(exitToast)) {
            exitToast = ToastUtils.showToastAndReturn(R.string.message_press_again_to_exit, true);
          }
          return true;
        } else {
          if (exitToast != null && exitToast.getView() != null && exitToast.getView().isShown()) {
            exitToast.cancel();
          }
        }
      } catch (Throwable t) {
        Analytics.logExceptionWithResId("1468", t, R.string.message_unknown_error);
      }
    }

    saveSetupToPreferences();
    return false;
  }

  /**
   * Does nothing while a saved workout is selected. Per-set descriptions and images are kept only
   * when there is more than one set. Otherwise both the preference and the field are set to null,
   * so a later startWorkout passes null maps.
   */
  private void saveSetupToPreferences() {
    if (AppPreferences.hasId()) {
      return;
    }

    try {
      SharedPreferences.Editor editor;
      if (AppPreferences.hasIntervals()) {
        if (intervalsAdapter == null) return;

        boolean isEmptyWorkout = intervalsAdapter.getIntervals().isEmpty()
                || (pendingRepsValue == 0
                && intervalsAdapter.findNextInterval(cycleCount, doNotRepeatFirstAndLast, skipLastRest) == 0
                && !intervalsAdapter.isValid());

        // An empty intervals workout is never saved, so whatever was stored before stays in place.
        if (isEmptyWorkout) return;

        editor = AppPreferences.newEditor();
        AppPreferences.setIntervals(editor, TabataStorage.intervalsToJson(intervalsAdapter.getIntervals()));
        AppPreferences.setIntervalsSetsCount(editor, cycleCount);
        AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, doNotRepeatFirstAndLast);
        AppPreferences.setIntervalsSkipLastRest(editor, skipLastRest);

        // Intervals mode counts sets with cycleCount, while simple mode uses the tabatas count.
        if (descriptionsById != null && !descriptionsById.isEmpty() && cycleCount > 1) {
          AppPreferences.setSetDescriptions(editor, TabataStorage.idMapToJson(descriptionsById));
        } else {
          AppPreferences.setSetDescriptions(editor, null);
          descriptionsById = null;
        }

        if (imagesById != null && !imagesById.isEmpty() && cycleCount > 1) {
          // Images are written with idMapToJsonLegacy, not idMapToJson as descriptions are.
          AppPreferences.setSetImages(editor, TabataStorage.idMapToJsonLegacy(imagesById));
        } else {
          AppPreferences.setSetImages(editor, null);
          imagesById = null;
        }

        if (editor != null) {
          editor.apply();
        }
      } else {
        editor = AppPreferences.newEditor();
        AppPreferences.setPrepare(editor, prepare.getValue());
        AppPreferences.setWork(editor, work.getValue());
        AppPreferences.setWorkRepsMode(editor, work.isRepsModeOn());
        AppPreferences.setWorkRepsCount(editor, work.getRepsCount());
        AppPreferences.setWorkRepsBpm(editor, work.getBpm());
        AppPreferences.setWorkDescription(editor, work.getDescription());
        AppPreferences.setWorkImage(editor, work.getImage());
        AppPreferences.setRest(editor, rest.getValue());
        AppPreferences.setRestRepsMode(editor, rest.isRepsModeOn());
        AppPreferences.setRestRepsCount(editor, rest.getRepsCount());
        AppPreferences.setRestRepsBpm(editor, rest.getBpm());
        AppPreferences.setRestDescription(editor, rest.getDescription());
        AppPreferences.setRestImage(editor, rest.getImage());
        AppPreferences.setCycles(editor, cycles.getValue());
        int tabCount = tabatasCount.getValue();
        AppPreferences.setTabatasCount(editor, tabCount);
        AppPreferences.setRestBetweenTabatas(editor, restBetweenTabatas.getValue());
        AppPreferences.setCoolDown(editor, coolDown.getValue());

        if (descriptionsById != null && !descriptionsById.isEmpty() && tabCount > 1) {
          AppPreferences.setSetDescriptions(editor, TabataStorage.idMapToJson(descriptionsById));
        } else {
          AppPreferences.setSetDescriptions(editor, null);
          descriptionsById = null;
        }

        if (imagesById != null && !imagesById.isEmpty() && tabCount > 1) {
          AppPreferences.setSetImages(editor, TabataStorage.idMapToJsonLegacy(imagesById));
        } else {
          AppPreferences.setSetImages(editor, null);
          imagesById = null;
        }

        if (editor != null) {
          editor.apply();
        }
      }
    } catch (Throwable t) {
      Analytics.logException("1216", t);
    }
  }

  /**
   * Returns true when either menu check holds, even if only the second holds and nothing gets
   * closed. In that case the back press is still consumed.
   */
  private boolean closeFabMenu(boolean isAnimationRequired) {
    if (fabMenu == null || (!fabMenu.b() && !fabMenu.c())) {
      return false;
    }

    if (fabMenu.b()) {
      fabMenu.c(isAnimationRequired);
    }

    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 42 is the request code of the tabatas list opened in openTabatasList()
    if (requestCode == 42 && (resultCode == 43 || resultCode == 143)) {
      // The import flag is cleared before reloading, so settings and language are reloaded once
      // per import.
      if (AppPreferences.isImportUpdateSetupScreen()) {
        AppPreferences.setImportUpdateSetupScreen(false);
        loadSettings();
        updateLanguage();
      }

      if (resultCode == 43) {
        applyThemeColors();
      } else {
        applyTimeUnits();
      }

      boolean hasTabataId = AppPreferences.hasId();
      Tabata tabata = hasTabataId ? TabataStorage.getById(AppPreferences.getId()) : null;
      // The three checks are stored in variables before the branch, so each one runs even when an
      // earlier one reports a change. Folding them into one && condition would short-circuit and
      // skip the later ones.
      boolean isSoundChanged = checkSoundChange(hasTabataId, tabata);
      boolean isVibrationChanged = checkVibrationChange(hasTabataId, tabata);
      boolean isTabataSettingChanged = checkTabataSettingChange(hasTabataId, tabata);
      boolean isIntervals = AppPreferences.isUseIntervalsUiByDefault() && !AppPreferences.hasId() && !AppPreferences.hasIntervals();

      // This branch applies only when the intervals UI is the default and neither a saved workout
      // nor stored intervals exist. When any check reported a change, the saved state is not
      // restored.
      if (isIntervals) {
        resetSetupToDefaults();
        saveSetup(true, false, "23");
      } else if (!isSoundChanged && !isVibrationChanged && !isTabataSettingChanged) {
        savedState = null;
        restoreState(null, true);
      }

      updateItemsEnabled(hasTabataId, tabata, true);
      logCode("11");
    } else {
      // 41 is the request code of the update app dialog
      if (requestCode == 41) {
        isUpdateDialogShown = false;

        if (resultCode == Activity.RESULT_OK) {
          Analytics.logViewItem("c_update_app_dialog_positive_button", AppUtils.getInstallerName());
        } else if (resultCode != Activity.RESULT_CANCELED) {
          Analytics.logViewItem("c_update_app_dialog_result_error", String.valueOf(resultCode));
        }

        // Any result other than OK, including cancel, releases the update and postpones the dialog
        // by 14 days (1,209,600,000 ms). Only results other than OK and cancel are logged as
        // errors.
        if (resultCode != Activity.RESULT_OK) {
          releaseInstallUpdate();
          AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000L);
        }
      }
    }
  }

  @Override
  public void onValueChanged() {
    // The id is read before resetSettings because resetSettings clears it. Editing any value
    // detaches the screen from the saved workout: id and title are cleared and the color is reset.
    if (AppPreferences.hasId()) {
      long id = AppPreferences.getId();
      resetSettings();
      showTabataDialogIfNeeded(id);

      if (AppPreferences.hasIntervals()) {
        showListHint();
      }
    } else {
      updateSummary(false);
    }

    if (isSwipeHintShown != computeSwipeHintShown()) {
      logCode("12");
    }
  }

  private void resetSettings() {
    SharedPreferences.Editor editor = AppPreferences.newEditor();
    AppPreferences.clearId(editor);
    AppPreferences.clearTitle(editor);
    AppPreferences.resetColorId(editor);
    if (editor != null) {
      editor.apply();
    }

    updateSummary(true);
    applyThemeColors();
    checkSoundChange(false, (Tabata) null);
    checkVibrationChange(false, (Tabata) null);
    checkTabataSettingChange(false, (Tabata) null);
    updateItemsEnabled(false, null, true);
  }

  private void showTabataDialogIfNeeded(long id) {
    if (AppPreferences.getNeedToShowEditWorkoutHelpDialog()) {
      Tabata tabata = TabataStorage.findById(id);
      // Demo workouts return without clearing the flag, so the help dialog still shows for the
      // next non-demo workout. If no workout is found, the dialog is shown.
      if (tabata != null && TabataStorage.isDemo(tabata))
        return;

      try {
        // The flag is cleared before showing, so a failure while showing does not bring the dialog
        // back.
        AppPreferences.setNeedToShowEditWorkoutHelpDialog(null, false);
        EditWorkoutHelpDialog.newInstance().a(y(), null);
      } catch (Throwable t) {
        Analytics.logException("935", t);
      }
    }
  }

  public void openTabatasList() {
    try {
      // An open time dialog is dismissed first. A failure here is only logged and does not stop
      // the list from opening.
      TimeDialog timeDialog = (TimeDialog) FragmentHelper.findFragmentByTag(y(), "tag_time_dialog");
      if (FragmentHelper.isFragmentAdded(timeDialog)) {
        timeDialog.a();
      }
    } catch (Throwable t) {
      Analytics.logException("1614", t);
    }

    AppPreferences.setTooltipEditWorkout(null, true);
    // Request code 42 must match the check in onActivityResult.
    TabatasListActivity.startForSequenceRequest(this, 42, false, true);
  }

  @Override
  public void onTitleClicked(final int titleResId, final boolean hasTempo, final int minBpm, final int maxBpm, final String image, View view) {
    try {
      // clicks less than 500 ms apart are ignored
      long currentClickTime = System.currentTimeMillis();
      // Each ignored click also moves the window. For example, clicks at 1000, 1300 and 1700 ms
      // are a click and then two ignored ones, because 1300 > 1200. Only a 500 ms pause re-enables
      // clicks.
      if (lastClickTime2 > currentClickTime - 500) {
        lastClickTime2 = currentClickTime;
        logFastDoubleClick("10");
        return;
      }
      lastClickTime2 = currentClickTime;

      // Without a tempo, or with minBpm of 0 or less, the popup is skipped and suggestions open
      // directly.
      if (!hasTempo || minBpm <= 0) {
        showImageSuggestions(titleResId, image);
        return;
      }

      defaultItemDialog = new PopupMenuWrapper(new ContextThemeWrapper(q(), R.style.AppThemeWithAppTextColor),
              view, Gravity.END);
      Menu popupMenu = defaultItemDialog.getMenu();
      defaultItemDialog.getMenuInflater().inflate(R.menu.menu_tempo_image, popupMenu);

      MenuItem tempoItem = popupMenu.findItem(R.id.menu_set_tempo);
      if (tempoItem != null) {
        // Only a positive maxBpm replaces the tempo title and icon. Otherwise the inflated title
        // is kept.
        if (maxBpm > 0) {
          tempoItem.setTitle(TimeFormatter.formatMetronomeBpmShort(maxBpm));
          tempoItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
        }
        tempoItem.setVisible(true);
      }

      MenuItem imageItem = popupMenu.findItem(R.id.menu_add_image);
      if (imageItem != null) {
        imageItem.setTitle(!AppUtils.isEmpty(image) ? R.string.change_image : R.string.add_image);
      }

      defaultItemDialog.setOnMenuItemClickListener(item -> onImageMenuItemClick(titleResId, maxBpm, image, item));
      defaultItemDialog.show();
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1666", t, R.string.message_unknown_error);
      // If the popup fails, a plain list dialog is offered instead, but only when a tempo exists.
      if (hasTempo && minBpm > 0) {
        showImageChoiceDialog(titleResId, hasTempo, minBpm, maxBpm, image);
      }
    }
  }

  private boolean onImageMenuItemClick(int titleResId, int maxBpm, final String image, MenuItem item) {
    // The popup is dismissed before acting on the choice. Unknown ids return false, so the click
    // counts as unhandled.
    dismissThirdPopup();

    switch (item.getItemId()) {
      case R.id.menu_set_tempo:
        showTempoDialog(titleResId, maxBpm);
        return true;
      case R.id.menu_add_image:
        showImageSuggestions(titleResId, image);
        return true;
      default:
        logUnexpected("22");
    }

    return false;
  }

  private void showImageChoiceDialog(int titleResId, final boolean hasTempo, final int minBpm, final int maxBpm, final String image) {
    try {
      final ArrayList<String> items = new ArrayList<>();
      if (hasTempo && minBpm > 0) {
        items.add(ResourceUtils.getString(R.string.set_tempo));
      }

      items.add(ResourceUtils.getString(!AppUtils.isEmpty(image) ? R.string.change_image : R.string.add_image));
      String[] itemsArray = items.toArray(new String[0]);

      alertDialog = new AlertDialog.Builder(r(), R.style.DialogStyleWithAppTextColor)
              .setItems(itemsArray, (dialog, which) -> onImageChoiceClick(itemsArray, titleResId, maxBpm, image, dialog, which))
              .create();
      alertDialog.show();
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1783", t, R.string.message_unknown_error);
    }

  }

  /**
   * Items are matched by their text, not by position, because the tempo entry is only added when a
   * tempo exists, so the same index can mean different actions. Both the change and add labels
   * lead to suggestions, since which one shows depends on whether an image is set.
   */
  private void onImageChoiceClick(String[] itemsArray, int titleResId, int maxBpm, final String image, DialogInterface dialog, int which) {
    try {
      String item = itemsArray[which];

      if (AppUtils.isEmpty(item)) {
        logUnexpected("24");
        return;
      }

      if (item.equals(ResourceUtils.getString(R.string.set_tempo))) {
        showTempoDialog(titleResId, maxBpm);
      } else if (item.equals(ResourceUtils.getString(R.string.change_image)) || item.equals(ResourceUtils.getString(R.string.add_image))) {
        showImageSuggestions(titleResId, image);
      } else {
        logUnexpected("23");
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1782", t, R.string.message_unknown_error);
    }

  }

  private void showTempoDialog(int titleResId, int maxBpm) {
    try {
      Analytics.logItemView("c_simple_set_tempo");
      RepsMetronomeBpmDialog.newInstance(titleResId, maxBpm).a(y(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1784", t, R.string.message_unknown_error);
    }

  }

  private void showImageSuggestions(int titleResId, String image) {
    try {
      Analytics.logItemView("c_simple_add_image");
      ArrayList<Suggestion> suggestions = new ArrayList<>();
      // suggestion type: 1 for work images, 2 for rest images
      TabataStorage.collectSuggestions(true, suggestions, new LinkedHashSet<Suggestion>(),
              titleResId == R.string.title_work ? 1 : 2, image);
      ImageDialog.newInstance(titleResId, image, suggestions).a(y(), null);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1785", t, R.string.message_unknown_error);
    }
  }
}
