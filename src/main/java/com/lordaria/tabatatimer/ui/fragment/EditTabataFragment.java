/*
 * Runs the screen for adding or editing a simple interval workout: prepare, work, rest, cycles,
 * sets, rest between sets, cool-down, per-set texts and images, and a toolbar color. onCreate
 * resolves the Tabata from the arguments. onCreateView binds the layout, and fillFields copies
 * either the stored workout or a saved-state bundle into the SetupItem rows. Every value change
 * rebuilds a throwaway Tabata in refreshWorkoutInfo, and its cached total time and interval count
 * gate saving, previewing and back navigation. Dialogs opened here hand results back through the
 * public setters, and saveTabata writes the rows into the shared tabata through copyUiToTabata
 * before inserting or updating storage.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.model.TimeDialogItem;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.ui.dialog.DescriptionDialog;
import com.lordaria.tabatatimer.ui.dialog.DiscardChangesDialog;
import com.lordaria.tabatatimer.ui.dialog.DoNotEditDemoWorkoutDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.ImageDialog;
import com.lordaria.tabatatimer.ui.dialog.RepsMetronomeBpmDialog;
import com.lordaria.tabatatimer.ui.dialog.ShowListOfIntervalsDialog;
import com.lordaria.tabatatimer.ui.dialog.TimeDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutTooLongDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerDialog;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.FragmentHelper;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Implements the SetupItem callbacks, so one instance receives every row's value, minutes, title
 * and description events, as well as back presses from the host and color choices from the picker.
 */
public class EditTabataFragment extends Fragment
    implements
    SetupItem.DescriptionClickedListener,
    SetupItem.MinutesClickedListener,
    SetupItem.TitleClickedListener,
    SetupItem.ValueChangedListener,
    BackPressHandler,
    ColorPickerContract.ColorPickedListener {

  /**
   * These limits are read through ResourceUtils during static initialization, so they are fetched
   * once, when the class is first loaded, and shared by every instance. The reps bounds replace a
   * row's own min and max whenever that row is in reps mode.
   */
  private static final int workRepsMinValue = ResourceUtils.getInteger(R.integer.work_reps_count_min_value);
  private static final int workRepsMaxValue = ResourceUtils.getInteger(R.integer.work_reps_count_max_value);
  /**
   * A total above either of these two limits blocks saving and previewing in hasTooLongWorkout,
   * and sends a back press with changes to the discard dialog instead of saving.
   */
  private static final int maxWorkoutTotalTime = ResourceUtils.getInteger(R.integer.max_workout_total_time);
  private static final int maxWorkoutIntervalsCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
  /**
   * animationDuration is used for both the toolbar color animation and the status bar color
   * animation. tooltipDelayMillis is how long the tooltip runnable waits after the fields are
   * filled.
   */
  private static final int animationDuration = ResourceUtils.getInteger(R.integer.argb_edit_tabata_animation_duration);
  private static final int tooltipDelayMillis = ResourceUtils.getInteger(R.integer.show_tooltips_delay_in_millis);

  /**
   * Opens an existing stored workout by id. No "arg_new_tabata" entry is written, so isNewTabata
   * is false for this fragment.
   */
  public static EditTabataFragment newInstance(long tabataId) {
    EditTabataFragment fragment = new EditTabataFragment();

    Bundle bundle = new Bundle(1);
    bundle.putLong("arg_edit_tabata_id", tabataId);

    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Works like the id-only factory but also passes a sequence id. onCreate loads that sequence to
   * resolve the rest and minutes flags, and the customize path forwards the id to
   * CustomizeIntervalsFragment.
   */
  public static EditTabataFragment newInstance(long tabataId, long sequenceId) {
    EditTabataFragment fragment = new EditTabataFragment();

    Bundle bundle = new Bundle(2);
    bundle.putLong("arg_edit_tabata_id", tabataId);
    bundle.putLong("arg_edit_tabata_sequence_id", sequenceId);

    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Creates the screen for an unsaved workout. The presence of the "arg_new_tabata" key, not its
   * value, makes isNewTabata true. The boolean decides whether discarding or saving pops back to
   * the list, or instead finishes the activity or replaces the content.
   */
  public static EditTabataFragment newInstance(Tabata tabata, boolean fromTabatasListActivity) {
    EditTabataFragment fragment = new EditTabataFragment();

    Bundle bundle = new Bundle(2);
    bundle.putParcelable("arg_new_tabata", tabata);
    bundle.putBoolean("arg_new_tabata_from_tabatas_list_screen", fromTabatasListActivity);

    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * ButterKnife.bind fills these in onCreateView and unbind sets them back to null in
   * onDestroyView, so they can only be used while the view exists. That is why showTooltips,
   * refreshWorkoutInfo and cancelTooltips check them for null.
   */
  @BindView(R.id.titleField) EditText title;
  @BindView(R.id.prepare) SetupItem prepare;
  @BindView(R.id.work) SetupItem work;
  @BindView(R.id.rest) SetupItem rest;
  @BindView(R.id.cycles) SetupItem cycles;
  @BindView(R.id.tabatasCount) SetupItem tabatasCount;
  @BindView(R.id.restBetweenTabatas) SetupItem restBetweenTabatas;
  @BindView(R.id.coolDown) SetupItem coolDown;
  @BindView(R.id.customize) Button customize;
  @BindView(R.id.scrollView) ScrollView scrollView;

  /**
   * Set only when a view was inflated. onDestroyView uses it as the sign that the activity toolbar
   * references also need clearing.
   */
  private Unbinder unbinder;

  /**
   * These views belong to the host activity and are looked up in initToolbar. toolbarWithInfo and
   * toolbarWorkoutInfo are optional; when they exist, the summary text and the color go to them
   * instead of the action bar.
   */
  private View toolbarWithInfo;
  private Toolbar toolbar;
  private TextView toolbarWorkoutInfo;
  private ActionBar actionBar;

  /**
   * Reused buffers for the toolbar summary. summaryBuilder is emptied with setLength(0) before
   * each refreshWorkoutInfo appends a new summary.
   */
  private final StringBuilder timeBuilder = new StringBuilder(8);
  private final StringBuilder summaryBuilder = new StringBuilder(100);

  /**
   * The workout being edited: the parcel from the arguments for a new one, otherwise the entry
   * loaded from TabataStorage. It stays null when the id is negative or when onCreate finishes the
   * activity early, and onCreateView then returns no view.
   */
  private Tabata tabata;
  /**
   * The last captured field values, keyed "1" to "21". saveStateToBundle writes them and
   * fillFields reads them, so the keys and value types in those two methods must stay in step.
   */
  private Bundle savedState;
  /**
   * These four flags are resolved once in onCreate from preferences for the sequence and the
   * workout. They are then passed to every total, count and interval calculation, so the summary
   * and the preview agree.
   */
  private boolean skipLastRestBeforeRestBetweenSets;
  private boolean lastRestEnabled;
  private boolean legacyRestBetweenSets;
  /**
   * Passed to every SetupItem display call and to the preview dialog. It also chooses DONE or NEXT
   * as the keyboard action of the title field.
   */
  private boolean inMinutes;
  /**
   * An index into the ColorHelper background palette, not a color value. onColorSelected converts
   * a picked color back into such an index.
   */
  private int colorId;
  /**
   * Per-set texts and image urls keyed by set number. When there are none, these hold null rather
   * than an empty map, and both fillFields and setSetDescriptionsAndUrls keep that form.
   */
  private HashMap<Integer, String> setDescriptions;
  private HashMap<Integer, String> setUrls;

  // for ignoring fast double clicks
  private long lastDialogClickTime, lastMenuClickTime, lastCustomizeClickTime;

  /**
   * Only resolves data and flags here. Nothing touches views until onCreateView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only the nested bundle written by onSaveInstanceState is kept. When it is present, fillFields prefers it
    // over the stored tabata.
    if (savedInstanceState != null) savedState = savedInstanceState.getBundle(getClass().getSimpleName());

    // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
    setHasOptionsMenu(true);

    if (isNewTabata()) {
      tabata = getNewTabata();
    } else {
      // A negative id means no id argument was given, because getEditTabataId falls back to -1.
      if (getEditTabataId() >= 0) {
        // The import flag is cleared before the lookup, so this deletion check fires only once per
        // flag. If the workout no longer exists, the activity is finished and onCreate returns
        // with tabata still null.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
          AppPreferences.setImportUpdateWorkoutEditScreen(false);

          if (TabataStorage.findById(getEditTabataId()) == null) {
            try {
              requireActivity().finish();
              return;
            } catch (Throwable e) {
              Analytics.logExceptionWithResId("1328", e, R.string.message_unknown_error);
            }
          }
        }

        // If finishing the activity threw, the error is only reported and execution reaches this
        // lookup anyway.
        tabata = TabataStorage.getById(getEditTabataId());
      } else {
        logNullPositionError("2");
      }
    }

    // When a sequence id was passed, the sequence takes part in resolving the four flags together
    // with the workout itself. Either one may be null here.
    Tabata sequence = hasEditSequenceId() ? TabataStorage.getById(getEditSequenceId()) : null;
    skipLastRestBeforeRestBetweenSets = AppPreferences.isSkipLastRestBeforeRestBetweenSets(sequence, tabata);
    lastRestEnabled = AppPreferences.isLastRestEnabled(sequence, tabata);
    legacyRestBetweenSets = AppPreferences.resolveLegacyRestBetweenSets(sequence, tabata);
    inMinutes = AppPreferences.isMinutes(sequence, tabata);
  }

  /**
   * Only the presence of the key counts, so even a null parcel stored under it makes the screen
   * behave as new.
   */
  private boolean isNewTabata() {
    return (getArguments() != null && getArguments().containsKey("arg_new_tabata"));
  }

  private Tabata getNewTabata() {
    return getArguments() != null ? (Tabata) getArguments().getParcelable("arg_new_tabata") : null;
  }

  private boolean isFromTabatasList() {
    return (getArguments() != null && getArguments().getBoolean("arg_new_tabata_from_tabatas_list_screen"));
  }

  /**
   * Returns -1 both when arguments are missing and when the id key is absent. Callers treat any
   * negative value as meaning no id.
   */
  private long getEditTabataId() {
    return getArguments() != null ? getArguments().getLong("arg_edit_tabata_id", -1) : -1;
  }

  /**
   * An id of zero counts as present because the test is >= 0.
   */
  private boolean hasEditSequenceId() {
    return (getArguments() != null && getArguments().getLong("arg_edit_tabata_sequence_id", -1) >= 0);
  }

  private long getEditSequenceId() {
    return getArguments() != null ? getArguments().getLong("arg_edit_tabata_sequence_id", -1) : -1;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A null view means ButterKnife never binds, so every @BindView field stays null for this
    // instance. This happens when there is no tabata or when it has custom intervals; for an
    // existing workout the latter is logged and the screen is left.
    if (tabata == null) {
      logNullTabataError("7");
      return null;
    } else if (tabata.hasIntervals()) {
      if (getEditTabataId() >= 0) {
        logShouldNeverHappen("1");
        getParentFragmentManager().popBackStack();
      }
      return null;
    }
    // Inflated without attaching to the container, which adds the view itself once it is returned.
    View view = inflater.inflate(R.layout.fragment_edit_tabata, container, false);
    unbinder = ButterKnife.bind(this, view);

    // initToolbar must run first: it sets actionBar, toolbar and the info views that
    // setupActionBar and fillFields (through refreshWorkoutInfo and setToolbarColor) rely on.
    initToolbar();
    setupActionBar();
    // savedState is null on a first open. After a return from the back stack or a recreation, it
    // holds the edited values, which take precedence over the stored workout.
    fillFields(savedState);
    return view;
  }

  /**
   * Looks up the activity's toolbar pieces again on every call; several methods call it when one
   * of their references is null. The info line is made visible and the title set only when the
   * info layout exists, and the filter bar is hidden on this screen.
   */
  private void initToolbar() {
    if (getActivity() != null) {
      actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
      toolbarWithInfo = getActivity().findViewById(R.id.toolbarWithWorkoutInfo);

      if (toolbarWithInfo != null) {
        toolbarWorkoutInfo = (TextView) getActivity().findViewById(R.id.toolbarWorkoutInfo);
        if (toolbarWorkoutInfo != null) {
          if (toolbarWorkoutInfo.getVisibility() != View.VISIBLE) {
            toolbarWorkoutInfo.setVisibility(View.VISIBLE);
          }

          if (actionBar != null) {
            actionBar.setTitle(isNewTabata() ? R.string.title_add_tabata : R.string.title_edit_tabata);
          }
        }

        View filters = getActivity().findViewById(R.id.toolbarFilters);
        if (filters != null) {
          if (filters.getVisibility() != View.GONE) {
            filters.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  /**
   * Retries initToolbar once, logging the retry and then a second failure. It then enables the up
   * arrow, whose click arrives in onOptionsItemSelected as android.R.id.home.
   */
  private void setupActionBar() {
    if (actionBar == null) {
      initToolbar();
      logNullActionBarError(false, "1");
      if (actionBar == null) {
        logNullActionBarError(false, "2");
        return;
      }
    }

    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Each value comes from state when state is non-null, and from tabata otherwise. Missing bundle
   * keys fall back to 1 for work, cycles and sets, and to 0 for the rest. For example, a bundle
   * without "15" gives one cycle. A workout with intervals is only logged and is still filled.
   */
  private void fillFields(Bundle state) {
    if (tabata == null) {
      logNullTabataError("2");
      return;
    } else if (tabata.hasIntervals()) {
      logHasIntervalsError("1");
    }

    // no value listeners while the fields are being filled
    setValueListeners(null);

    // The title in the bundle was already trimmed by saveStateToBundle.
    title.setText(state == null ? tabata.title : state.getString("1"));
    title.setImeOptions((inMinutes ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    prepare.setValue(state == null ? tabata.prepare : state.getInt("2", 0));
    work.setValue(state == null ? tabata.work : state.getInt("3", 1));
    work.setRepsMode(state == null ? tabata.isWorkRepsMode : state.getBoolean("4"),
        state == null ? tabata.workReps : state.getInt("5", 0),
        state == null ? tabata.workBpm : state.getInt("6", 0), inMinutes);
    work.setDescription(state == null ? tabata.workDescription : state.getString("7"));
    work.setImage(state == null ? tabata.workUrl : state.getString("8"));
    rest.setValue(state == null ? tabata.rest : state.getInt("9", 0));
    rest.setRepsMode(state == null ? tabata.isRestRepsMode : state.getBoolean("10"),
        state == null ? tabata.restReps : state.getInt("11", 0),
        state == null ? tabata.restBpm : state.getInt("12", 0), inMinutes);
    rest.setDescription(state == null ? tabata.restDescription : state.getString("13"));
    rest.setImage(state == null ? tabata.restUrl : state.getString("14"));
    cycles.setValue(state == null ? tabata.cycles : state.getInt("15", 1));
    tabatasCount.setValue(state == null ? tabata.tabatasCount : state.getInt("16", 1));
    restBetweenTabatas.setValue(state == null ? tabata.restBetweenTabatas : state.getInt("17", 0));
    coolDown.setValue(state == null ? tabata.coolDown : state.getInt("18", 0));
    colorId = state == null ? tabata.colorId : state.getInt("19", 0);
    // From the workout, each map is taken only when it is non-null and hasSetDescriptions or
    // hasSetImages reports entries; otherwise the field is null. From a bundle, whatever was
    // serialized is used, and that may be null.
    setDescriptions = state == null ? (tabata.setDescriptions != null && tabata.hasSetDescriptions()
        ? TabataIntervals.copyIntMap(tabata.setDescriptions) : null) : (HashMap<Integer, String>) state.getSerializable("20");
    setUrls = state == null ? (tabata.setUrls != null && tabata.hasSetImages()
        ? TabataIntervals.copyIntMapSafe(tabata.setUrls) : null) : (HashMap<Integer, String>) state.getSerializable("21");

    // Each row is redrawn with the minutes setting only after all of its values have been set.
    prepare.updateDisplay(false, inMinutes);
    work.updateDisplay(false, inMinutes);
    rest.updateDisplay(false, inMinutes);
    cycles.updateDisplay(false, inMinutes);
    tabatasCount.updateDisplay(false, inMinutes);
    restBetweenTabatas.updateDisplay(false, inMinutes);
    coolDown.updateDisplay(false, inMinutes);

    TooltipCompat.setTooltipText(customize, ResourceUtils.getString(R.string.tooltip_customize_intervals_short));

    // Runs with the value listeners still detached, so the summary is computed once, from the
    // filled values. Colors are applied instantly here, while a color picked later animates in
    // applyColorToUi.
    refreshWorkoutInfo();
    setToolbarColor(ColorHelper.getBgColor(colorId));
    setStatusBarColor(ColorHelper.getStatusBarColor(colorId));

    // Listeners are attached last, so the explicit refresh above is the only one during filling.
    setValueListeners(this);
    setMinutesListeners(this);
    setTitleListeners(this);
    setDescriptionListeners(this);
    scheduleTooltips();
  }

  /**
   * Passing null detaches the listener from all seven rows.
   */
  private void setValueListeners(SetupItem.ValueChangedListener listener) {
    prepare.setOnValueChangedListener(listener);
    work.setOnValueChangedListener(listener);
    rest.setOnValueChangedListener(listener);
    cycles.setOnValueChangedListener(listener);
    tabatasCount.setOnValueChangedListener(listener);
    restBetweenTabatas.setOnValueChangedListener(listener);
    coolDown.setOnValueChangedListener(listener);
  }

  /**
   * Cycles and sets get no minutes listener, so onMinutesClicked is never called for those two
   * rows.
   */
  private void setMinutesListeners(SetupItem.MinutesClickedListener listener) {
    prepare.setOnMinutesClickedListener(listener);
    work.setOnMinutesClickedListener(listener);
    rest.setOnMinutesClickedListener(listener);
    restBetweenTabatas.setOnMinutesClickedListener(listener);
    coolDown.setOnMinutesClickedListener(listener);
  }

  /**
   * Only work and rest get title and description listeners, so only those rows open the tempo,
   * image and description dialogs.
   */
  private void setTitleListeners(SetupItem.TitleClickedListener listener) {
    work.setOnTitleClickedListener(listener);
    rest.setOnTitleClickedListener(listener);
  }

  private void setDescriptionListeners(SetupItem.DescriptionClickedListener listener) {
    work.setOnDescriptionClickedListener(listener);
    rest.setOnDescriptionClickedListener(listener);
  }

  /**
   * A runnable is posted only while at least one tooltip preference is still pending. Since
   * tooltipRunnable is assigned here and never reset in this class, at most one runnable is posted
   * per fragment instance.
   */
  private void scheduleTooltips() {
    if ((AppPreferences.isTooltipColor() ||
        !AppPreferences.isShowListOfIntervalsButtonPressed() && AppPreferences.isTooltipShowListOfIntervalsEditScreen() ||
        AppPreferences.isTooltipCustomizeIntervals() || AppPreferences.isTooltipDescription() ||
        AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm() || AppPreferences.isTooltipCycles()) && tooltipRunnable == null) {
      tooltipRunnable = () -> showTooltips();
      AppUtils.postDelayed(tooltipRunnable, tooltipDelayMillis);
    }
  }

  /**
   * Runs after the delay and stops if the activity or view is gone. The color tooltip takes
   * precedence over the intervals-list tooltip, so at most one toolbar tooltip appears. In the
   * body, customize comes first, then cycles, then work, and the shown flag allows only one of
   * these per run; a toolbar tooltip can still appear together with one body tooltip.
   */
  private void showTooltips() {
    if (getActivity() == null || work == null) return;

    boolean shown = false;

    // Each preference is cleared once its tooltip is shown, and also when showing it throws, so a
    // failing tooltip is not retried. A view that is not fully visible leaves the preference set
    // for a later instance.
    if (AppPreferences.isTooltipColor()) {
      try {
        View colorView = getActivity().findViewById(R.id.menu_color);
        if (colorView != null && App.isFullyVisible(colorView)) {
          colorTooltip = new com.tooltip.Tooltip.Builder(colorView).setCancelable(true).setDismissOnClick(true).setBackgroundColor(ColorHelper.getStatusBarColor(colorId)).setCornerRadius(R.dimen.default_tooltip_radius).setGravity(Gravity.BOTTOM)
              .setText(R.string.tooltip_color).setTextSize(R.dimen.text_subhead_regular).setTextColor(Color.WHITE).show();

          AppPreferences.setTooltipColor(null, false);
        }
      } catch (Throwable e) {
        AppPreferences.setTooltipColor(null, false);
        Analytics.logException("787", e);
      }
    } else if (!AppPreferences.isShowListOfIntervalsButtonPressed() && AppPreferences.isTooltipShowListOfIntervalsEditScreen()) {
      try {
        View showListView = getActivity().findViewById(R.id.menu_show_list_of_intervals);
        if (showListView != null && App.isFullyVisible(showListView)) {
          showListTooltip = new com.tooltip.Tooltip.Builder(showListView).setCancelable(true).setDismissOnClick(true).setBackgroundColor(ColorHelper.getStatusBarColor(colorId)).setCornerRadius(R.dimen.default_tooltip_radius).setGravity(Gravity.BOTTOM)
              .setText(R.string.tooltip_show_list_of_intervals).setTextSize(R.dimen.text_subhead_regular).setTextColor(Color.WHITE).show();

          AppPreferences.setTooltipShowListOfIntervalsEditScreen(null, false);
        }
      } catch (Throwable e) {
        AppPreferences.setTooltipShowListOfIntervalsEditScreen(null, false);
        Analytics.logException("1085", e);
      }
    }

    if (AppPreferences.isTooltipCustomizeIntervals() && getView() != null) {
      try {
        View customizeView = getView().findViewById(R.id.customize);
        if (customizeView != null && App.isFullyVisible(customizeView)) {
          customizeTooltip = new com.tooltip.Tooltip.Builder(customizeView).setCancelable(true).setDismissOnClick(true).setBackgroundColor(ColorHelper.getStatusBarColor(colorId)).setCornerRadius(R.dimen.default_tooltip_radius)
              .setGravity(Gravity.TOP).setText(R.string.tooltip_customize_intervals).setTextSize(R.dimen.text_subhead_regular).setTextColor(Color.WHITE).show();

          shown = true;
          AppPreferences.setTooltipCustomizeIntervals(null, false);
        }
      } catch (Throwable e) {
        AppPreferences.setTooltipCustomizeIntervals(null, false);
        Analytics.logException("913", e);
      }
    }

    // Cycles gets its tooltip only when customize did not show one in this run. The second
    // argument reports whether the cool-down row below is also fully visible.
    if (!shown && AppPreferences.isTooltipCycles() && cycles != null && App.isFullyVisible(cycles)) {
      cycles.showTooltip(ColorHelper.getStatusBarColor(colorId), coolDown != null && App.isFullyVisible(coolDown));
      shown = true;
    }

    // Work is the last choice, reached only when neither customize nor cycles showed a tooltip,
    // and only while one of its three tooltip preferences is pending.
    if (!shown && (AppPreferences.isTooltipDescription() || AppPreferences.isTooltipRepsMode() || AppPreferences.isTooltipRepsBpm())
        && work != null && App.isFullyVisible(work)) {
      work.showTooltip(ColorHelper.getStatusBarColor(colorId), rest != null && App.isFullyVisible(rest));
    }
  }

  /**
   * Set once by scheduleTooltips. cancelTooltips treats its presence as the sign that tooltips may
   * have been created.
   */
  private Runnable tooltipRunnable;

  /**
   * Kept so cancelTooltips can dismiss them. Each stays null until its own tooltip has been shown.
   */
  private com.tooltip.Tooltip colorTooltip, showListTooltip, customizeTooltip;

  /**
   * Removes the pending runnable and dismisses every tooltip that may be showing. It does nothing
   * when scheduleTooltips never posted, because then none could have been created here.
   */
  private void cancelTooltips() {
    if (tooltipRunnable != null) {
      AppUtils.removeCallbacks(tooltipRunnable);

      if (colorTooltip != null && colorTooltip.isShowing()) {
        colorTooltip.dismiss();
      }

      if (showListTooltip != null && showListTooltip.isShowing()) {
        showListTooltip.dismiss();
      }

      if (customizeTooltip != null && customizeTooltip.isShowing()) {
        customizeTooltip.dismiss();
      }

      if (cycles != null) {
        cycles.dismissTooltips();
      }

      if (work != null) {
        work.dismissTooltips();
      }
    }
  }

  private boolean tooltipsVisible;

  private boolean areTooltipsVisible() {
    return tooltipsVisible = !tooltipsVisible && tooltipRunnable != null && (
        (colorTooltip != null && colorTooltip.isShowing()) ||
            (showListTooltip != null && showListTooltip.isShowing()) ||
            (customizeTooltip != null && customizeTooltip.isShowing()) ||
            (cycles != null && cycles.isTooltipShowing()) ||
            (work != null && work.isTooltipShowing()));
  }

  /**
   * Each warning toast is shown at most once per fragment instance. totalTimeSeconds and
   * intervalsCount cache the totals from the last refresh.
   */
  private boolean tooLongTimeShown, tooManyIntervalsShown;
  private int totalTimeSeconds;
  private int intervalsCount;

  /**
   * Builds a temporary Tabata from the rows with an empty title, color index 0 and no per-row
   * texts or images; only the timing fields, settings and set maps feed the totals. For example,
   * when both limits are exceeded, the first refresh shows only the time toast, and the next
   * refresh, with tooLongTimeShown already set, shows the intervals toast.
   */
  private void refreshWorkoutInfo() {
    if (actionBar == null) {
      initToolbar();
      logNullActionBarError(false, "3");
      if (actionBar == null) {
        logNullActionBarError(false, "4");
        return;
      }
    }

    // All rows are null after unbinding. In that case the title falls back to the screen name in
    // the else branch.
    if (prepare != null && work != null && rest != null && cycles != null && tabatasCount != null
        && restBetweenTabatas != null && coolDown != null) {
      Tabata tab = new Tabata("",
          prepare.getValue(),
          work.getValue(), work.isRepsModeOn(), work.getRepsCount(), work.getBpm(), null, null,
          rest.getValue(), rest.isRepsModeOn(), rest.getRepsCount(), rest.getBpm(), null, null,
          cycles.getValue(), tabatasCount.getValue(), restBetweenTabatas.getValue(), coolDown.getValue(), 0,
          tabata != null ? tabata.settings : null, setDescriptions, setUrls);

      // The three flags must be passed the same way here as in showIntervalsPreview, so that the
      // summary, the cached limits and the preview describe the same interval list.
      int totalTime = TabataIntervals.calculateTotalTime(tab, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
      int totalReps = TabataIntervals.calculateTotalReps(tab, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
      int intervalsCount = TabataIntervals.countTabataIntervals(tab, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);

      // Cached for hasTooLongWorkout and handleBackPress, which read these values instead of
      // recomputing them.
      totalTimeSeconds = totalTime;
      this.intervalsCount = intervalsCount;

      summaryBuilder.setLength(0);
      // The tab's set count goes into the summary along with the time, reps and interval totals.
      TabataIntervals.appendSummary(summaryBuilder, totalTime, timeBuilder, totalReps, intervalsCount, tab.tabatasCount, null, false, "14");

      if (toolbarWorkoutInfo != null) {
        toolbarWorkoutInfo.setText(summaryBuilder.toString());
      } else {
        actionBar.setTitle(summaryBuilder.toString());
      }

      if (!tooLongTimeShown && totalTimeSeconds > maxWorkoutTotalTime) {
        ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_time,
            TimeFormatter.formatDuration(null, totalTimeSeconds)));
        tooLongTimeShown = true;
      } else if (!tooManyIntervalsShown && intervalsCount > maxWorkoutIntervalsCount) {
        String intervals;
        // If the plural lookup throws, a non-plural fallback string with the same count is used,
        // so the toast is still shown.
        try {
          intervals = ResourceUtils.getQuantityString(R.plurals.intervals, intervalsCount, intervalsCount);
        } catch (Throwable e) {
          Analytics.logException("705", e);
          intervals = ResourceUtils.getString(R.string.intervals_fallback, intervalsCount);
        }

        ToastUtils.showToast(ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals,
            intervals));
        tooManyIntervalsShown = true;
      }
    } else {
      // Reached only when some row is unbound. The toolbar then shows the add or edit title
      // instead of a summary.
      String message = "interval field is null";
      Logger.log(message);
      Analytics.logException("64", new Exception(message));

      int title = isNewTabata() ? R.string.title_add_tabata : R.string.title_edit_tabata;
      if (toolbarWorkoutInfo != null) {
        toolbarWorkoutInfo.setText(title);
      } else {
        actionBar.setTitle(title);
      }
    }
  }

  /**
   * The 500 ms guard updates lastDialogClickTime even when it drops a click. For example, with
   * clicks at 0, 300 and 700 ms, the second is dropped because 0 > -200, and the third is dropped
   * too because 300 > 200. The description and minutes clicks share this timestamp.
   */
  @Override
  public void onTitleClicked(int titleResId, boolean hasTempo, int repsCount, int bpm, String repsUrl, View view) {
    try {
      long currentTime = System.currentTimeMillis();
      if (lastDialogClickTime > currentTime - 500) {
        lastDialogClickTime = currentTime;
        logFastDoubleClick("5");
        return;
      } else {
        lastDialogClickTime = currentTime;
      }

      // With a tempo and a positive reps count, a popup offers tempo and image; otherwise the
      // image dialog opens directly. When a bpm is already set, the tempo entry shows that bpm and
      // the reset icon.
      if (hasTempo && repsCount > 0) {
        tempoPopupMenu = new PopupMenuWrapper(new ContextThemeWrapper(getContext(), R.style.AppThemeWithAppTextColor), view, Gravity.END);
        Menu menu = tempoPopupMenu.getMenu();
        tempoPopupMenu.getMenuInflater().inflate(R.menu.menu_tempo_image, menu);
        MenuItem item = menu.findItem(R.id.menu_set_tempo);
        if (item != null) {
          if (bpm > 0) {
            item.setTitle(TimeFormatter.formatMetronomeBpmShort(bpm));
            item.setIcon(ResourceUtils.getDrawable(R.drawable.ic_reset_tempo));
          }
          item.setVisible(true);
        }
        item = menu.findItem(R.id.menu_add_image);
        if (item != null) {
          item.setTitle(!AppUtils.isEmpty(repsUrl) ? R.string.change_image : R.string.add_image);
        }

        // The lambda captures the title, bpm and url as they were when the menu opened, and passes
        // those values to the chosen dialog.
        tempoPopupMenu.setOnMenuItemClickListener(menuItem -> onTempoMenuItemClicked(titleResId, bpm, repsUrl, menuItem));
        tempoPopupMenu.show();
      } else {
        showImageDialog(titleResId, repsUrl);
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1665", e, R.string.message_unknown_error);

      // If the popup could not be built, the same choices are offered as a plain list dialog.
      // Without a tempo, nothing more is shown after the error.
      if (hasTempo && repsCount > 0) {
        showRepsMenuDialog(titleResId, hasTempo, repsCount, bpm, repsUrl);
      }
    }
  }

  /**
   * The popup is dismissed before any dialog opens. Returning false for an unknown id leaves the
   * click unhandled.
   */
  private boolean onTempoMenuItemClicked(int titleResId, int bpm, String repsUrl, MenuItem item) {
    dismissTempoMenu();

    switch (item.getItemId()) {
      case R.id.menu_set_tempo:
        showSetTempoDialog(titleResId, bpm);
        return true;

      case R.id.menu_add_image:
        showImageDialog(titleResId, repsUrl);
        return true;

      default:
        logShouldNeverHappen("6");
        return false;
    }
  }

  /**
   * The tempo label is added only in the reps-with-count case, so the list holds one or two
   * labels. The dialog is kept in alertDialog so that onStop can dismiss it.
   */
  private void showRepsMenuDialog(int titleResId, boolean hasTempo, int repsCount, int bpm, String repsUrl) {
    try {
      ArrayList<String> items = new ArrayList<>();
      if (hasTempo && repsCount > 0) {
        items.add(ResourceUtils.getString(R.string.set_tempo));
      }
      items.add(ResourceUtils.getString(!AppUtils.isEmpty(repsUrl) ? R.string.change_image : R.string.add_image));

      final String[] keys = items.toArray(new String[]{});
      alertDialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
          .setItems(keys, (dialogInterface, index) -> onImageMenuItemSelected(keys, titleResId, bpm, repsUrl, dialogInterface, index)).create();
      alertDialog.show();
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1779", e, R.string.message_unknown_error);
    }
  }

  /**
   * Entries are identified by comparing the chosen label with the resource strings, so the
   * set-tempo, change-image and add-image strings must all differ.
   */
  private void onImageMenuItemSelected(String[] keys, int titleResId, int bpm, String repsUrl, DialogInterface dialogInterface, int index) {
    try {
      String key = keys[index];
      if (!AppUtils.isEmpty(key)) {
        if (key.equals(ResourceUtils.getString(R.string.set_tempo))) {
          showSetTempoDialog(titleResId, bpm);
        } else if (key.equals(ResourceUtils.getString(R.string.change_image))
            || key.equals(ResourceUtils.getString(R.string.add_image))) {
          showImageDialog(titleResId, repsUrl);
        } else {
          logShouldNeverHappen("7");
        }
      } else {
        logShouldNeverHappen("8");
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1778", e, R.string.message_unknown_error);
    }
  }

  /**
   * Shown in the child fragment manager, so the dialog belongs to this fragment rather than to the
   * activity.
   */
  private void showSetTempoDialog(int titleResId, int bpm) {
    try {
      Analytics.logItemView("c_simple_set_tempo");
      RepsMetronomeBpmDialog.newInstance(titleResId, bpm).show(getChildFragmentManager(), null);
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1780", e, R.string.message_unknown_error);
    }
  }

  /**
   * Suggestions are collected with 1 for the work title and 2 for any other title.
   * onDescriptionClicked uses the same split.
   */
  private void showImageDialog(int titleResId, String repsUrl) {
    try {
      Analytics.logItemView("c_simple_add_image");

      ArrayList<Suggestion> suggestions = new ArrayList<>();
      TabataStorage.collectSuggestions(true, suggestions, new LinkedHashSet<Suggestion>(), titleResId == R.string.title_work ? 1 : 2, repsUrl);
      ImageDialog.newInstance(titleResId, repsUrl, suggestions).show(getChildFragmentManager(), null);
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1781", e, R.string.message_unknown_error);
    }
  }

  private PopupMenuWrapper tempoPopupMenu;
  private AlertDialog alertDialog;

  /**
   * Uses the same shared 500 ms guard as onTitleClicked before opening the description dialog.
   */
  @Override
  public void onDescriptionClicked(int titleResId, String description) {
    try {
      long currentTime = System.currentTimeMillis();
      if (lastDialogClickTime > currentTime - 500) {
        lastDialogClickTime = currentTime;
        logFastDoubleClick("3");
        return;
      } else {
        lastDialogClickTime = currentTime;
      }

      ArrayList<Suggestion> suggestions = new ArrayList<>();
      TabataStorage.collectSuggestions(false, suggestions, new LinkedHashSet<Suggestion>(), titleResId == R.string.title_work ? 1 : 2, description);
      DescriptionDialog.newInstance(titleResId, description, suggestions).show(getChildFragmentManager(), null);
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("65", e, R.string.message_unknown_error);
    }
  }

  /**
   * An empty description is stored as null. Only work and rest are accepted; any other title is
   * logged and shows the generic error toast.
   */
  public void setDescriptionForTitle(int titleResId, String description) {
    if (AppUtils.isEmpty(description)) {
      description = null;
    }

    switch (titleResId) {
      case R.string.title_work:
        work.setDescription(description);
        break;
      case R.string.title_rest:
        rest.setDescription(description);
        break;
      default:
        logTitleNotDefinedError(titleResId, "1");
    }
  }

  /**
   * Follows the same rules as setDescriptionForTitle: an empty url becomes null, and only the work
   * and rest titles are accepted.
   */
  public void setImageForTitle(int titleResId, String url) {
    if (AppUtils.isEmpty(url)) {
      url = null;
    }

    switch (titleResId) {
      case R.string.title_work:
        work.setImage(url);
        break;
      case R.string.title_rest:
        rest.setImage(url);
        break;
      default:
        logTitleNotDefinedError(titleResId, "5");
    }
  }

  /**
   * Empty maps become null, the same form fillFields uses when a workout has none. Nothing is
   * refreshed here; the maps are read at the next summary, save or state capture.
   */
  public void setSetDescriptionsAndUrls(HashMap<Integer, String> descriptions, HashMap<Integer, String> urls) {
    setDescriptions = descriptions != null && descriptions.isEmpty() ? null : descriptions;
    setUrls = urls != null && urls.isEmpty() ? null : urls;
  }

  /**
   * Calls getTimeDialogItem with scrollToZeroTime false, so opening the dialog from a row never
   * scrolls the list.
   */
  @Override
  public void onMinutesClicked(int titleResId) {
    try {
      long currentTime = System.currentTimeMillis();
      if (lastDialogClickTime > currentTime - 500) {
        lastDialogClickTime = currentTime;
        logFastDoubleClick("4");
        return;
      } else {
        lastDialogClickTime = currentTime;
      }

      TimeDialogItem item = getTimeDialogItem(titleResId, false, "10");
      if (item != null) {
        TimeDialog.newInstance(item).show(getChildFragmentManager(), null);
      } else {
        logShouldNeverHappen("4");
        ToastUtils.showToast(R.string.message_unknown_error);
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("66", e, R.string.message_unknown_error);
    }
  }

  /**
   * Builds the dialog model for one row. In reps mode the range is the shared reps bounds and the
   * value is the reps count; otherwise the row's own range and value are used. The bpm is passed
   * only in reps mode with a positive count: work in reps mode with 12 reps at bpm 60 gives value
   * 12 and bpm 60, but with 0 reps the bpm passed is 0. Returns null for title 0, an unknown title
   * or any exception.
   */
  public TimeDialogItem getTimeDialogItem(int titleResId, boolean scrollToZeroTime, String analyticsErrorIdSuffix) {
    if (titleResId == 0) {
      logShouldNeverHappen("5");
      return null;
    }

    try {
      switch (titleResId) {
        case R.string.title_prepare:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(prepare), prepare.getTop());
          return new TimeDialogItem(!prepare.isRepsModeOn(), titleResId,
              prepare.isRepsModeOn() ? workRepsMinValue : prepare.getMinValue(),
              prepare.isRepsModeOn() ? workRepsMaxValue : prepare.getMaxValue(),
              prepare.isRepsModeOn() ? prepare.getRepsCount() : prepare.getValue(),
              prepare.isRepsModeOn() && prepare.getRepsCount() > 0 ? prepare.getBpm() : 0, false, true);
        case R.string.title_work:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(work), work.getTop());
          return new TimeDialogItem(!work.isRepsModeOn(), titleResId,
              work.isRepsModeOn() ? workRepsMinValue : work.getMinValue(),
              work.isRepsModeOn() ? workRepsMaxValue : work.getMaxValue(),
              work.isRepsModeOn() ? work.getRepsCount() : work.getValue(),
              work.isRepsModeOn() && work.getRepsCount() > 0 ? work.getBpm() : 0, true, true);
        case R.string.title_rest:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(rest), rest.getTop());
          return new TimeDialogItem(!rest.isRepsModeOn(), titleResId,
              rest.isRepsModeOn() ? workRepsMinValue : rest.getMinValue(),
              rest.isRepsModeOn() ? workRepsMaxValue : rest.getMaxValue(),
              rest.isRepsModeOn() ? rest.getRepsCount() : rest.getValue(),
              rest.isRepsModeOn() && rest.getRepsCount() > 0 ? rest.getBpm() : 0, true, true);
        case R.string.cool_down:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(coolDown), coolDown.getTop());
          return new TimeDialogItem(!coolDown.isRepsModeOn(), titleResId,
              coolDown.isRepsModeOn() ? workRepsMinValue : coolDown.getMinValue(),
              coolDown.isRepsModeOn() ? workRepsMaxValue : coolDown.getMaxValue(),
              coolDown.isRepsModeOn() ? coolDown.getRepsCount() : coolDown.getValue(),
              coolDown.isRepsModeOn() && coolDown.getRepsCount() > 0 ? coolDown.getBpm() : 0, true, false);
        // Both the plain and the help-text title map to the plain resource in the item. The plain
        // resource is the one setValueForTitle handles.
        case R.string.sets:
        case R.string.sets_with_help_text:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(tabatasCount), tabatasCount.getTop());
          return new TimeDialogItem(false, R.string.sets,
              tabatasCount.getMinValue(), tabatasCount.getMaxValue(), tabatasCount.getValue(), 0, true, true);
        case R.string.rest_between_tabatas:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(restBetweenTabatas), restBetweenTabatas.getTop());
          return new TimeDialogItem(!restBetweenTabatas.isRepsModeOn(), titleResId,
              restBetweenTabatas.isRepsModeOn() ? workRepsMinValue : restBetweenTabatas.getMinValue(),
              restBetweenTabatas.isRepsModeOn() ? workRepsMaxValue : restBetweenTabatas.getMaxValue(),
              restBetweenTabatas.isRepsModeOn() ? restBetweenTabatas.getRepsCount() : restBetweenTabatas.getValue(),
              restBetweenTabatas.isRepsModeOn() && restBetweenTabatas.getRepsCount() > 0 ? restBetweenTabatas.getBpm() : 0, true, true);
        case R.string.title_cycles:
        case R.string.title_cycles_with_help_text:
          scrollToView(scrollToZeroTime && !App.isFullyVisible(cycles), cycles.getTop());
          return new TimeDialogItem(false, R.string.title_cycles,
              cycles.getMinValue(), cycles.getMaxValue(), cycles.getValue(), 0, true, true);
        default:
          logTitleNotDefinedError(titleResId, "2");
          return null;
      }
    } catch (Throwable e) {
      // The caller's suffix is appended, so reports from different call sites stay distinct.
      Analytics.logException("1612." + analyticsErrorIdSuffix, e);
      return null;
    }
  }

  /**
   * Posting to the ScrollView runs the scroll after the current main-thread work. The row's top is
   * read at call time and captured in the lambda.
   */
  private void scrollToView(boolean scrollToZeroTime, int top) {
    if (scrollToZeroTime && scrollView != null) {
      scrollView.post(() -> smoothScrollTo(top));
    }
  }

  private void smoothScrollTo(int y) {
    if (scrollView != null) {
      try {
        scrollView.smoothScrollTo(0, y);
      } catch (Throwable e) {
        Analytics.logException("1615", e);
      }
    }
  }

  /**
   * For work and rest in reps mode, the incoming value is the reps count and the current bpm is
   * kept; every other row takes the value directly. Each call first scrolls the row into view if
   * it is not fully visible.
   */
  public void setValueForTitle(int titleResId, int value) {
    switch (titleResId) {
      case R.string.title_prepare:
        scrollToView(!App.isFullyVisible(prepare), prepare.getTop());
        prepare.setValue(value);
        break;
      case R.string.title_work:
        scrollToView(!App.isFullyVisible(work), work.getTop());
        if (work.isRepsModeOn()) {
          work.setRepsMode(true, value, work.getBpm(), inMinutes);
        } else {
          work.setValue(value);
        }
        break;
      case R.string.title_rest:
        scrollToView(!App.isFullyVisible(rest), rest.getTop());
        if (rest.isRepsModeOn()) {
          rest.setRepsMode(true, value, rest.getBpm(), inMinutes);
        } else {
          rest.setValue(value);
        }
        break;
      case R.string.cool_down:
        scrollToView(!App.isFullyVisible(coolDown), coolDown.getTop());
        coolDown.setValue(value);
        break;
      case R.string.sets:
        scrollToView(!App.isFullyVisible(tabatasCount), tabatasCount.getTop());
        tabatasCount.setValue(value);
        break;
      case R.string.rest_between_tabatas:
        scrollToView(!App.isFullyVisible(restBetweenTabatas), restBetweenTabatas.getTop());
        restBetweenTabatas.setValue(value);
        break;
      case R.string.title_cycles:
        scrollToView(!App.isFullyVisible(cycles), cycles.getTop());
        cycles.setValue(value);
        break;
      default:
        logTitleNotDefinedError(titleResId, "3");
    }
  }

  /**
   * Only work and rest accept a bpm. Only the bpm changes; the reps mode and reps count stay as
   * they are.
   */
  public void setBpm(int titleResId, int bpm) {
    switch (titleResId) {
      case R.string.title_work:
        work.setRepsMode(work.isRepsModeOn(), work.getRepsCount(), bpm, inMinutes);
        break;
      case R.string.title_rest:
        rest.setRepsMode(rest.isRepsModeOn(), rest.getRepsCount(), bpm, inMinutes);
        break;
      default:
        logTitleNotDefinedError(titleResId, "4");
    }
  }

  /**
   * Keeps its own 500 ms timestamp, separate from the dialog and menu clicks. saveTabata(true)
   * does the validation, and the preference flags below are set even when that save was refused.
   */
  @OnClick(R.id.customize)
  void onCustomizeIntervalsClick() {
    long currentTime = System.currentTimeMillis();
    if (lastCustomizeClickTime > currentTime - 500) {
      lastCustomizeClickTime = currentTime;
      logFastDoubleClick("2");
      return;
    } else {
      lastCustomizeClickTime = currentTime;
    }

    AppUtils.hideKeyboard(title);
    saveTabata(true);

    if (!AppPreferences.getCustomizeIntervalsButtonPressed()) {
      AppPreferences.setCustomizeIntervalsButtonPressed(null, true);
    }
    if (!AppPreferences.getCustomizeIntervalsDialogShown()) {
      AppPreferences.setCustomizeIntervalsDialogShown(null, true);
      AppPreferences.setNeedToShowCustomizeIntervalsDialog(null, false);
    }
  }

  /**
   * Dismiss failures are only reported, so cleanup in onStop always continues.
   */
  private void dismissTempoMenu() {
    if (tempoPopupMenu != null && tempoPopupMenu.isShowing()) {
      try {
        tempoPopupMenu.dismiss();
      } catch (Throwable e) {
        Analytics.logException("1776", e);
      }
    }
  }

  private void dismissMenuDialog() {
    if (alertDialog != null && alertDialog.isShowing()) {
      try {
        alertDialog.dismiss();
      } catch (Throwable e) {
        Analytics.logException("1777", e);
      }
    }
  }

  /**
   * The done, color and intervals-list ids handled in onOptionsItemSelected come from this menu
   * resource.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_edit_tabata, menu);
  }

  /**
   * Fast repeated taps return true, so they are consumed and reach neither the handling below nor
   * super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    long currentTime = System.currentTimeMillis();
    if (lastMenuClickTime > currentTime - 500) {
      lastMenuClickTime = currentTime;
      logFastDoubleClick("1");
      return true;
    } else {
      lastMenuClickTime = currentTime;
    }

    switch (item.getItemId()) {
      case android.R.id.home:
        AppUtils.hideKeyboard(title);
        if (getActivity() != null) {
          getActivity().onBackPressed();
        } else {
          logNullActivityError(true, "1");
        }
        return true;
      case R.id.menu_done:
        AppUtils.hideKeyboard(title);

        if (!AppUtils.isEmpty(title)) {
          Analytics.logViewItem("c_save_workout_menu", title.getText().toString());

          // removing the tooltip
          if (AppPreferences.isTooltipDone()) {
            AppPreferences.setTooltipDone(null, false);
          }
        }

        // A demo workout with edits goes through a confirmation dialog instead of being saved. An
        // unchanged demo goes to saveTabata, which skips the storage write for demos unless the
        // legacy flag is on.
        if (tabata != null && TabataStorage.isDemo(tabata) && hasUnsavedChanges()) {
          showConfirmSaveDialog();
        } else {
          saveTabata(false);
        }
        return true;
      case R.id.menu_color:
        Analytics.logItemView("c_color_picker");
        AppUtils.hideKeyboard(title);
        showColorPicker();
        return true;
      case R.id.menu_show_list_of_intervals:
        Analytics.logItemView("c_preview_menu");
        AppUtils.hideKeyboard(title);
        showIntervalsPreview();

        // removing the tooltip
        if (!AppPreferences.isShowListOfIntervalsButtonPressed()) {
          AppPreferences.setShowListOfIntervalsButtonPressed(null, true);
        }

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Checks run in order: visible tooltips are closed; a new workout always gets the discard
   * dialog, even when unchanged; a changed workout with an empty title or over a limit gets the
   * discard dialog; a changed demo gets the confirmation; any other changed workout is saved.
   * Unchanged existing workouts return false, so the host handles back.
   */
  @Override
  public boolean handleBackPress() {
    if (areTooltipsVisible()) {
      cancelTooltips();
      return true; // handled
    } else if (isNewTabata()) {
      showDiscardDialog();
      return true; // handled
    } else if (hasUnsavedChanges()) {
      if (AppUtils.isEmpty(title)) {
        showDiscardDialog();
        ToastUtils.showToast(R.string.error_empty_title, true);
      } else if (totalTimeSeconds > maxWorkoutTotalTime || intervalsCount > maxWorkoutIntervalsCount) {
        showDiscardDialog();
      } else {
        if (tabata != null && TabataStorage.isDemo(tabata)) {
          showConfirmSaveDialog();
        } else {
          Analytics.logViewItem("c_save_workout_back_button", title.getText().toString());
          saveTabata(false);
        }
      }

      return true; // handled
    } else {
      return false; // not handled
    }
  }

  /**
   * Rebuilds the workout from the rows with a trimmed title, as copyUiToTabata does, and compares
   * it with the loaded workout. An exception counts as no changes, which lets back proceed without
   * saving.
   */
  private boolean hasUnsavedChanges() {
    try {
      Tabata newTabata = new Tabata(title.getText().toString().trim(),
          prepare.getValue(),
          work.getValue(), work.isRepsModeOn(), work.getRepsCount(), work.getBpm(), work.getDescription(), work.getImage(),
          rest.getValue(), rest.isRepsModeOn(), rest.getRepsCount(), rest.getBpm(), rest.getDescription(), rest.getImage(),
          cycles.getValue(), tabatasCount.getValue(), restBetweenTabatas.getValue(), coolDown.getValue(),
          colorId, tabata != null ? tabata.settings : null, setDescriptions, setUrls);
      return !newTabata.equals(tabata);
    } catch (Throwable e) {
      Analytics.logException("1062", e);
      return false;
    }
  }

  /**
   * Checks run in the same order as saveTabata. The preview workout gets id -1 and the same
   * resource defaults and skip-last-rest value that copyUiToTabata writes, and nothing is stored.
   */
  private void showIntervalsPreview() {
    try {
      if (AppUtils.isEmpty(title)) {
        ToastUtils.showToast(R.string.error_empty_title, true);
      } else if (tabata == null) {
        logNullTabataError("6");
      } else if (!hasTooLongWorkout()) {
        Tabata newTabata = new Tabata(-1, title.getText().toString().trim(),
            prepare.getValue(),
            work.getValue(), work.isRepsModeOn(), work.getRepsCount(), work.getBpm(), work.getDescription(), work.getImage(),
            rest.getValue(), rest.isRepsModeOn(), rest.getRepsCount(), rest.getBpm(), rest.getDescription(), rest.getImage(),
            cycles.getValue(), tabatasCount.getValue(), restBetweenTabatas.getValue(), coolDown.getValue(),
            colorId, null, ResourceUtils.getInteger(R.integer.tabatas_count_default_value),
            ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value),
            !lastRestEnabled, tabata.settings, setDescriptions, setUrls);

        // Uses the same three flags as refreshWorkoutInfo, so the listed intervals match the
        // summary count.
        ArrayList<Interval> intervals = WorkoutManager.buildIntervals(newTabata, skipLastRestBeforeRestBetweenSets, lastRestEnabled, legacyRestBetweenSets);
        if (intervals == null || intervals.isEmpty()) {
          logShouldNeverHappen("3");
          ToastUtils.showToast(R.string.message_unknown_error);
        } else {
          ShowListOfIntervalsDialog.newInstance(newTabata, inMinutes, true, intervals, true, false).show(getChildFragmentManager(), null);
        }
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1061", e, R.string.message_unknown_error);
    }
  }

  /**
   * Requires a loaded workout; without one it only reports and shows the generic error toast.
   */
  private void showColorPicker() {
    if (tabata == null) {
      logNullTabataError("4");
    } else {
      try {
        createColorPicker().show(getChildFragmentManager(), "tag_color_picker");
      } catch (Throwable e) {
        Analytics.logExceptionWithResId("67", e, R.string.message_unknown_error);
      }
    }
  }

  private ColorPickerDialog createColorPicker() {
    // The tag must match the lookup in onStart(), which reattaches this fragment as listener after
    // recreation.
    colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title, -1,
        ColorHelper.getBgColors(), null, ColorHelper.getBgColor(colorId), 4);
    // Keeping the picker lets onStop clear its listener, so it holds no reference to a stopped
    // fragment.
    colorPicker.setListener(this);
    return colorPicker;
  }

  /**
   * Called when a color is selected.
   */
  @Override
  public void onColorSelected(int color) {
    // indexOfBgColor maps the picked color back to its palette index. That index, not the color,
    // is what gets saved and restored.
    colorId = ColorHelper.indexOfBgColor(color);
    Analytics.logViewItem("c_color_selected", ResourceUtils.getString(R.string.event_selected_color_id, colorId));
    applyColorToUi();
  }

  private ColorPickerDialog colorPicker;

  /**
   * Ends any running animation first, so a new one starts from the final color of the previous
   * one. The toolbar background animates from its current ColorDrawable color to the palette
   * color, and the status bar animates separately.
   */
  private void applyColorToUi() {
    try {
      cancelAnimations();

      if (toolbar == null) {
        initToolbar();
        logNullActionBarError(false, "5");
        if (toolbar == null) {
          logNullActionBarError(false, "6");
          return;
        }
      }

      View target = toolbarWithInfo != null ? toolbarWithInfo : toolbar;
      if (target == null) {
        logShouldNeverHappen("2");
        return;
      }

      // When the info layout exists, the inner toolbar's background is removed so the animated
      // wrapper color shows through.
      if (toolbarWithInfo != null && toolbar != null && toolbar.getBackground() != null) {
        toolbar.setBackground(null);
      }
      // The cast works because setToolbarColor installs a ColorDrawable. A background of another
      // type would throw ClassCastException, which the catch below reports.
      ColorDrawable colorDrawable = (ColorDrawable) target.getBackground();
      int newColor = ColorHelper.getBgColor(colorId);

      // Nothing animates when the target has no background or already shows the new color.
      if (colorDrawable != null && colorDrawable.getColor() != newColor) {
        backgroundAnimator = ObjectAnimator.ofObject(target, "backgroundColor", new ArgbEvaluator(), colorDrawable.getColor(), newColor);
        if (backgroundAnimator != null) {
          backgroundAnimator.setDuration(animationDuration);
          backgroundAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
          backgroundAnimator.start();
        }
      }

      int color = requireActivity().getWindow().getStatusBarColor();
      newColor = ColorHelper.getStatusBarColor(colorId);

      if (color != newColor) {
        statusBarAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, newColor);
        if (statusBarAnimator != null) {
          // Each animation frame passes the interpolated color to setStatusBarColor, which sets
          // both system bars.
          statusBarAnimator.addUpdateListener(animation -> onStatusBarAnimation(animation));
          statusBarAnimator.setDuration(animationDuration);
          statusBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
          statusBarAnimator.start();
        }
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("68", e, R.string.message_unknown_error);
    }
  }

  private void onStatusBarAnimation(ValueAnimator animation) {
    int animationColor = (Integer) animation.getAnimatedValue();
    setStatusBarColor(animationColor);
  }

  private ObjectAnimator backgroundAnimator;
  private ValueAnimator statusBarAnimator;

  /**
   * Applies the color instantly, without animation; fillFields uses it for the initial color. The
   * info layout gets the color when present, otherwise the action bar does.
   */
  private void setToolbarColor(int newColor) {
    if (actionBar == null) {
      initToolbar();
      logNullActionBarError(false, "7");
      if (actionBar == null) {
        logNullActionBarError(false, "8");
        return;
      }
    }

    if (toolbarWithInfo != null) {
      toolbarWithInfo.setBackground(new ColorDrawable(newColor));

      if (toolbar != null && toolbar.getBackground() != null) {
        toolbar.setBackground(null);
      }
    } else {
      actionBar.setBackgroundDrawable(new ColorDrawable(newColor));
    }
  }

  /**
   * The status bar and the navigation bar always get the same color here.
   */
  private void setStatusBarColor(int newColor) {
    if (getActivity() != null && getActivity().getWindow() != null) {
      getActivity().getWindow().setStatusBarColor(newColor);
      getActivity().getWindow().setNavigationBarColor(newColor);
    }
  }

  /**
   * The flag tells the dialog whether a new workout or edits to an existing one are being
   * discarded.
   */
  private void showDiscardDialog() {
    try {
      DiscardChangesDialog.newInstance(isNewTabata()).show(getChildFragmentManager(), null);
    } catch (Throwable e) {
      Analytics.logException("69", e);
    }
  }

  /**
   * A new workout pops back to the list when it came from there, and otherwise finishes the
   * activity. For an existing workout the rows are reset from the stored data before popping, so a
   * later view rebuild shows the stored values.
   */
  public void onDiscard() {
    try {
      if (isNewTabata()) { // add tabata
        Analytics.logViewItem("c_add_workout_discard_button",
            ResourceUtils.getString(R.string.event_workouts, TabataStorage.getCount()));

        if (isFromTabatasList()) {
          getParentFragmentManager().popBackStack();
        } else {
          requireActivity().finish();
        }
      } else if (getEditTabataId() >= 0) { // edit tabata
        Analytics.logItemView("c_edit_workout_discard_button");
        // discard all unsaved changes: fill all fields with data from tabata
        // without the saved state bundle
        savedState = null;
        fillFields(null);
        getParentFragmentManager().popBackStack();
      } else {
        logNullPositionError("1");
        requireActivity().finish();
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("70", e, R.string.message_unknown_error);
    }
  }

  /**
   * Shown instead of saving whenever a demo workout has edits.
   */
  private void showConfirmSaveDialog() {
    try {
      DoNotEditDemoWorkoutDialog.newInstance().show(getChildFragmentManager(), null);
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("1599", e, R.string.message_unknown_error);
    }
  }

  /**
   * Preconditions run in order: a non-empty title, a loaded workout, and totals within the limits
   * (hasTooLongWorkout shows its own dialog). customize=true routes to the intervals editor, and
   * passing it to copyUiToTabata also drops the set descriptions and urls.
   */
  public void saveTabata(boolean customize) {
    try {
      if (AppUtils.isEmpty(title)) {
        ToastUtils.showToast(R.string.error_empty_title, true);
      } else if (tabata == null) {
        logNullTabataError("3");
      } else if (!hasTooLongWorkout()) {
        if (isNewTabata()) {
          // Customize intervals
          if (customize) {
            Analytics.logViewItem("c_customize_intervals_button", title.getText().toString());
            // The new workout is handed to CustomizeIntervalsFragment without being inserted into
            // storage.
            copyUiToTabata(true);

            FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content,
                CustomizeIntervalsFragment.newInstance(tabata, isFromTabatasList()),
                null, R.anim.open_enter, 0, R.anim.close_enter, 0, true);
          } else if (PurchaseManager.hasPremium() || (AppPreferences.isUseLegacyDemoTabataLogic() ?
              TabataStorage.getCount() : TabataStorage.getUserCount()) <= 1) {
            // Reached with premium, or when the count is at most one; the count comes from
            // getCount with the legacy flag and from getUserCount otherwise. For example, without
            // premium and with a count of 2, the premium dialog opens instead.
            copyUiToTabata(false);
            TabataStorage.insert(tabata, 0, true);

            if (isFromTabatasList()) {
              getParentFragmentManager().popBackStack();
            } else {
              FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content, TabatasListFragment.newInstance(false, false, false), null);
            }
          } else {
            showPremiumDialog();
          }
        } else if (getEditTabataId() >= 0) {
          // Demo workouts are not written unless the legacy logic is on. The screen closes either
          // way.
          if (!TabataStorage.isDemo(tabata) || AppPreferences.isUseLegacyDemoTabataLogic()) {
            boolean changed = copyUiToTabata(customize);
            TabataStorage.updateById(tabata, getEditTabataId(), changed, true);
            updatePreferencesIfCurrent();
          }

          if (customize) {
            Analytics.logViewItem("c_customize_intervals_button", title.getText().toString());
            // This screen cannot show a workout with intervals, so the intervals editor takes its place.
            getParentFragmentManager().popBackStack();
            // The sequence id is -1 when none was passed to this fragment.
            FragmentHelper.replaceFragment(getParentFragmentManager(), R.id.content, CustomizeIntervalsFragment.newInstance(getEditTabataId(), getEditSequenceId()),
                null, R.anim.open_enter, 0, R.anim.close_enter, 0, true);
          } else {
            // Plain save: the edited workout is already written, so the screen only pops.
            getParentFragmentManager().popBackStack();
          }
        } else {
          logNullPositionError("3");
        }
      }
    } catch (Throwable e) {
      Analytics.logExceptionWithResId("71", e, R.string.message_unknown_error);
    }
  }

  /**
   * Reads the totals cached by the last refreshWorkoutInfo, and the time limit is checked first.
   * The reported minutes are rounded: 5430 s is 90.5 minutes, which Math.round turns into 91.
   */
  private boolean hasTooLongWorkout() {
    if (totalTimeSeconds > maxWorkoutTotalTime) {
      Analytics.logEventWithName("e_workout_too_long", ResourceUtils.getString(R.string.event_workout_too_long, true));
      Analytics.logEventWithName("e_workout_too_long_duration_minutes", String.valueOf(Math.round(totalTimeSeconds / 60f)));

      WorkoutTooLongDialog.newInstance(true, totalTimeSeconds).show(getChildFragmentManager(), null);
      return true;
    } else if (intervalsCount > maxWorkoutIntervalsCount) {
      Analytics.logEventWithName("e_workout_too_long", ResourceUtils.getString(R.string.event_workout_too_long, false));
      Analytics.logEventWithName("e_workout_too_long_number_intervals", String.valueOf(intervalsCount));

      WorkoutTooLongDialog.newInstance(false, intervalsCount).show(getChildFragmentManager(), null);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns whether shortcuts are enabled and the title or the color has changed.
   */
  private boolean copyUiToTabata(boolean customize) {
    if (tabata == null) {
      logNullTabataError("1");
      return false;
    }

    // changed must be computed before the fields are overwritten, because afterwards the title and
    // color always match.
    boolean changed = false;
    if (AppShortcuts.enabled && (tabata.colorId != colorId ||
        (tabata.title == null || !tabata.title.equals(title.getText().toString().trim())))) {
      changed = true;
    }

    tabata.title = title.getText().toString().trim();
    tabata.colorId = colorId;
    tabata.prepare = prepare.getValue();
    tabata.work = work.getValue();
    tabata.isWorkRepsMode = work.isRepsModeOn();
    tabata.workReps = work.getRepsCount();
    tabata.workBpm = work.getBpm();
    tabata.workDescription = work.getDescription();
    tabata.workUrl = work.getImage();
    tabata.rest = rest.getValue();
    tabata.isRestRepsMode = rest.isRepsModeOn();
    tabata.restReps = rest.getRepsCount();
    tabata.restBpm = rest.getBpm();
    tabata.restDescription = rest.getDescription();
    tabata.restUrl = rest.getImage();
    tabata.cycles = cycles.getValue();
    tabata.tabatasCount = tabatasCount.getValue();
    tabata.restBetweenTabatas = restBetweenTabatas.getValue();
    tabata.coolDown = coolDown.getValue();

    // Set texts are dropped entirely for customize or a single set. Otherwise, keys above the set
    // count and empty values are skipped: with 3 sets, {1:"a", 2:"", 5:"b"} becomes {1:"a"}, and
    // an empty result becomes null.
    if (customize || tabata.tabatasCount <= 1 || setDescriptions == null || setDescriptions.isEmpty()) {
      tabata.setDescriptions = null;
    } else {
      HashMap<Integer, String> saveDescriptions = new HashMap<>(tabata.tabatasCount);
      for (Map.Entry<Integer, String> entry : setDescriptions.entrySet()) {
        if (entry != null && entry.getKey() != null && entry.getKey() <= tabata.tabatasCount) {
          String description = entry.getValue();
          if (!AppUtils.isEmpty(description)) {
            saveDescriptions.put(entry.getKey(), description);
          }
        }
      }
      tabata.setDescriptions = saveDescriptions.isEmpty() ? null : saveDescriptions;
    }
    // Urls follow the same rule as the set descriptions above: out-of-range keys and empty values
    // are dropped, and an empty result becomes null.
    if (customize || tabata.tabatasCount <= 1 || setUrls == null || setUrls.isEmpty()) {
      tabata.setUrls = null;
    } else {
      HashMap<Integer, String> saveUrls = new HashMap<>(tabata.tabatasCount);
      for (Map.Entry<Integer, String> entry : setUrls.entrySet()) {
        if (entry != null && entry.getKey() != null && entry.getKey() <= tabata.tabatasCount) {
          String image = entry.getValue();
          if (!AppUtils.isEmpty(image)) {
            saveUrls.put(entry.getKey(), image);
          }
        }
      }
      tabata.setUrls = saveUrls.isEmpty() ? null : saveUrls;
    }

    // Saving from this screen always clears custom intervals and sequence links, and resets the
    // set count and prepare/cool-down flag to resource defaults. skipLastRestInterval is the
    // inverse of lastRestEnabled, the same as the preview tabata in showIntervalsPreview.
    tabata.intervals = null;
    tabata.intervalsSetsCount = ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
    tabata.doNotRepeatFirstPrepareAndLastCoolDown = ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value);
    tabata.skipLastRestInterval = !lastRestEnabled;
    tabata.sequenceIds = null;

    return changed;
  }

  /**
   * Runs only when preferences hold a current workout id. If it is this workout, its fields are
   * mirrored into preferences and the stored intervals are reset. If it is a sequence containing
   * this workout, the sequence intervals are rebuilt. Either way the activity is told a result is
   * pending.
   */
  private void updatePreferencesIfCurrent() {
    if (AppPreferences.hasId()) {
      if (tabata == null) {
        logNullTabataError("5");
        return;
      }

      if (AppPreferences.getId() == tabata.id) {
        SharedPreferences.Editor editor = AppPreferences.newEditor();
        AppPreferences.setTitle(editor, tabata.title);
        AppPreferences.setColorId(editor, tabata.colorId);
        AppPreferences.setPrepare(editor, tabata.prepare);
        AppPreferences.setWork(editor, tabata.work);
        AppPreferences.setWorkRepsMode(editor, tabata.isWorkRepsMode);
        AppPreferences.setWorkRepsCount(editor, tabata.workReps);
        AppPreferences.setWorkRepsBpm(editor, tabata.workBpm);
        AppPreferences.setWorkDescription(editor, tabata.workDescription);
        AppPreferences.setWorkImage(editor, tabata.workUrl);
        AppPreferences.setRest(editor, tabata.rest);
        AppPreferences.setRestRepsMode(editor, tabata.isRestRepsMode);
        AppPreferences.setRestRepsCount(editor, tabata.restReps);
        AppPreferences.setRestRepsBpm(editor, tabata.restBpm);
        AppPreferences.setRestDescription(editor, tabata.restDescription);
        AppPreferences.setRestImage(editor, tabata.restUrl);
        AppPreferences.setCycles(editor, tabata.cycles);
        AppPreferences.setTabatasCount(editor, tabata.tabatasCount);
        AppPreferences.setRestBetweenTabatas(editor, tabata.restBetweenTabatas);
        AppPreferences.setCoolDown(editor, tabata.coolDown);
        AppPreferences.setSetDescriptions(editor,
            tabata.setDescriptions != null && tabata.hasSetDescriptions() ? TabataStorage.idMapToJson(tabata.setDescriptions) : null);
        AppPreferences.setSetImages(editor,
            tabata.setUrls != null && tabata.hasSetImages() ? TabataStorage.idMapToJsonLegacy(tabata.setUrls) : null);
        AppPreferences.resetIntervals(editor);
        // All the setters write through one editor, applied once, so the preference values change
        // together.
        if (editor != null) editor.apply();

        if (getActivity() != null) {
          ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
        } else {
          logNullActivityError(true, "2");
        }
      } else {
        // The current id may belong to a sequence. It is loaded only to check whether this workout
        // is one of its members.
        Tabata sequence = TabataStorage.getById(AppPreferences.getId());
        if (sequence != null && sequence.sequenceIds != null && sequence.hasSequence()
            && sequence.sequenceIds.contains(tabata.id)) {
          TabataIntervals.saveSequenceIntervals(sequence, "12");

          if (getActivity() != null) {
            ((TabatasListActivity) getActivity()).setWorkoutFinishedResult();
          } else {
            logNullActivityError(false, "3");
          }
        }
      }
    }
  }

  private void showPremiumDialog() {
    Analytics.logViewItem("c_get_premium_dialog_shown",
        ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
    GetPremiumInfoDialog.newInstance().show(getChildFragmentManager(), null);
  }

  /**
   * The toolbar's original navigation icon, saved in onStart and put back in onStop.
   */
  private Drawable navigationIcon;

  @Override
  public void onStart() {
    super.onStart();

    // Only a new simple workout swaps the up arrow for a close icon.
    if (isNewTabata() && tabata != null && !tabata.hasIntervals()) {
      if (toolbar == null) {
        initToolbar();
        logNullActionBarError(false, "9");
        if (toolbar == null) {
          logNullActionBarError(false, "10");
          return;
        }
      }

      // Captured only once, so a repeated onStart() does not overwrite the stored icon with the close
      // icon set below.
      if (navigationIcon == null) {
        navigationIcon = toolbar.getNavigationIcon();
      }

      toolbar.setNavigationIcon(ResourceUtils.getDrawable(R.drawable.ic_action_close));
    }

    // Re-binds the listener of a picker that survived recreation; onStop() clears it again.
    colorPicker = (ColorPickerDialog) FragmentHelper.findFragmentByTag(getChildFragmentManager(), "tag_color_picker");
    if (colorPicker != null) colorPicker.setListener(this);
  }

  /**
   * Repeats the import check from onCreate for an edit screen that was already showing when its
   * workout was removed. The flag is cleared before the check.
   */
  @Override
  public void onResume() {
    super.onResume();
    Analytics.logScreenView(getActivity(), isNewTabata() ? "s_add_workout" : "s_edit_tabata");

    if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
      AppPreferences.setImportUpdateWorkoutEditScreen(false);

      if (getEditTabataId() >= 0 && TabataStorage.findById(getEditTabataId()) == null) {
        try {
          requireActivity().finish();
        } catch (Throwable e) {
          Analytics.logExceptionWithResId("1320", e, R.string.message_unknown_error);
        }
      }
    }
  }

  /**
   * Clears transient UI before stopping: animations end at their final colors, tooltips, the popup
   * and the list dialog are dismissed, and the picker listener is cleared.
   */
  @Override
  public void onStop() {
    cancelAnimations();
    cancelTooltips();
    dismissTempoMenu();
    dismissMenuDialog();
    if (colorPicker != null) colorPicker.setListener(null);

    // Restores the icon saved in onStart(). If the toolbar cannot be found, the icon is not
    // restored.
    if (navigationIcon != null && tabata != null && !tabata.hasIntervals()) {
      if (toolbar == null) {
        initToolbar();
        logNullActionBarError(false, "11");
        if (toolbar == null) {
          logNullActionBarError(false, "12");
          super.onStop();
          return;
        }
      }

      toolbar.setNavigationIcon(navigationIcon);
    }

    super.onStop();
  }

  /**
   * end() jumps each animation to its final value, so the bars show the chosen color even when
   * stopped midway.
   */
  private void cancelAnimations() {
    try {
      if (backgroundAnimator != null && backgroundAnimator.isRunning()) {
        backgroundAnimator.end();
      }

      if (statusBarAnimator != null && statusBarAnimator.isRunning()) {
        statusBarAnimator.end();
      }
    } catch (Throwable e) {
      Analytics.logException("72", e);
    }
  }

  /**
   * With a view, the bundle is rebuilt from the rows; without one, the bundle captured in
   * onDestroyView is written, so a fragment on the back stack still keeps its edits. onCreate
   * reads it back under the same class-name key.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    try {
      saveStateToBundle();
      outState.putBundle(getClass().getSimpleName(), savedState);
    } catch (Throwable e) {
      Analytics.logException("73", e);
    }
  }

  /**
   * Captures nothing when there is no view and then keeps the previous bundle. The keys and types
   * must match fillFields, and the 21 entries match the initial capacity.
   */
  private void saveStateToBundle() {
    if (getView() != null) {
      try {
        savedState = new Bundle(21);
        savedState.putString("1", title.getText().toString().trim());
        savedState.putInt("2", prepare.getValue());
        savedState.putInt("3", work.getValue());
        savedState.putBoolean("4", work.isRepsModeOn());
        savedState.putInt("5", work.getRepsCount());
        savedState.putInt("6", work.getBpm());
        savedState.putString("7", work.getDescription());
        savedState.putString("8", work.getImage());
        savedState.putInt("9", rest.getValue());
        savedState.putBoolean("10", rest.isRepsModeOn());
        savedState.putInt("11", rest.getRepsCount());
        savedState.putInt("12", rest.getBpm());
        savedState.putString("13", rest.getDescription());
        savedState.putString("14", rest.getImage());
        savedState.putInt("15", cycles.getValue());
        savedState.putInt("16", tabatasCount.getValue());
        savedState.putInt("17", restBetweenTabatas.getValue());
        savedState.putInt("18", coolDown.getValue());
        savedState.putInt("19", colorId);
        savedState.putSerializable("20", setDescriptions);
        savedState.putSerializable("21", setUrls);
      } catch (Throwable e) {
        Analytics.logException("74", e);
      }
    }
  }

  /**
   * State is captured before unbinding, while the rows still hold their values. The activity-owned
   * views are cleared here, but actionBar is not.
   */
  @Override
  public void onDestroyView() {
    saveStateToBundle();
    super.onDestroyView();

    try {
      if (unbinder != null) {
        unbinder.unbind();
        unbinder = null;
        toolbar = null;
        toolbarWithInfo = null;
        toolbarWorkoutInfo = null;
      }
    } catch (Throwable e) {
      Analytics.logException("75", e);
    }
  }

  /**
   * Reports a missing id or workout and shows the generic error toast. The method string
   * identifies the call site.
   */
  private void logNullPositionError(String method) {
    String message = "tabata == null && position < 0 in method " + method;
    Logger.log(message);
    Analytics.logException("424", new Exception(message));
    ToastUtils.showToast(R.string.message_unknown_error);
  }

  /**
   * Used wherever a null workout stops an action; it always shows the generic error toast.
   */
  private void logNullTabataError(String method) {
    String message = "tabata == null in method " + method;
    Logger.log(message);
    Analytics.logException("425", new Exception(message));
    ToastUtils.showToast(R.string.message_unknown_error);
  }

  /**
   * Shows the toast only when showToast is set, and every caller in this class passes false.
   */
  private void logNullActionBarError(boolean showToast, String method) {
    String message = "actionBar == null in method " + method;
    Logger.log(message);
    Analytics.logException("426", new Exception(message));
    if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
  }

  private void logTitleNotDefinedError(int titleResId, String method) {
    String message = "titleResId " + titleResId + " is not defined in method " + method;
    Logger.log(message);
    Analytics.logException("427", new Exception(message));
    ToastUtils.showToast(R.string.message_unknown_error);
  }

  /**
   * Reports without a toast, so filling continues quietly for a workout with intervals.
   */
  private void logHasIntervalsError(String method) {
    String message = "tabata has intervals in method " + method;
    Logger.log(message);
    Analytics.logException("428", new Exception(message));
  }

  private void logNullActivityError(boolean showToast, String method) {
    String message = "activity == null in method " + method;
    Logger.log(message);
    Analytics.logException("429", new Exception(message));
    if (showToast) ToastUtils.showToast(R.string.message_unknown_error);
  }

  /**
   * Reports only, without a toast. Callers that need the user to see an error show their own
   * toast.
   */
  private void logShouldNeverHappen(String method) {
    String message = "should never happen in method " + method;
    Logger.log(message);
    Analytics.logException("526", new Exception(message));
  }

  /**
   * Fast double clicks are reported through the exception channel, without a toast.
   */
  private void logFastDoubleClick(String method) {
    String message = "not an error if happens rarely, fast double click in method " + method;
    Logger.log(message);
    Analytics.logException("1483", new Exception(message));
  }

  /**
   * Rows call this only while listeners are attached. Each change recomputes the summary and the
   * cached totals that the save and back checks read.
   */
  @Override
  public void onValueChanged() {
    refreshWorkoutInfo();
  }
}
