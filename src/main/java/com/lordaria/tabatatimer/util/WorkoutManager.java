/*
 * Builds the flat interval list a timer runs from, either from the saved timer preferences
 * (saveWorkout) or from a stored Tabata (buildIntervalsFromTabata), and ends every built list with
 * a type-5 finish interval. Custom or sequence workouts go through applyTabatas, which numbers
 * cycles, repeats intervals for each set and trims rests. saveWorkout checks limits, writes the
 * list as JSON and a fresh timer state through one preferences editor, keeps a copy in the static
 * intervals field for getIntervals, and may flag one hint dialog. Both builders take their result
 * before stripping the finish interval and clearing the annotation fields they set on the working
 * list. The remaining methods map type codes to resources and report unexpected states to Logger
 * and Analytics.
 */
package com.lordaria.tabatatimer.util;

import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;

// Interval types: 0 prepare, 1 work, 2 rest, 3 rest between tabatas, 4 cool down, 5 finish.
public class WorkoutManager {

	/**
	 * Limits are read once, at class initialisation, from integer resources, and are only enforced
	 * when saveWorkout is called with checkWorkoutLimits true.
	 */
	private static final int maxTotalTime = ResourceUtils.getInteger(R.integer.max_workout_total_time);
	private static final int maxIntervalsCount = ResourceUtils.getInteger(R.integer.max_workout_intervals_count);
	/**
	 * The image-count limit applies only together with images being present and the text-length
	 * limit being exceeded, all three at once.
	 */
	private static final int maxIntervalsCountWithImages = ResourceUtils.getInteger(
			R.integer.max_workout_intervals_count_with_images);
	private static final int maxImagesAndDescriptionsLength = ResourceUtils.getInteger(
			R.integer.max_intervals_images_and_descriptions_length);

	/**
	 * Last saved workout as copied by saveWorkout, including its trailing finish interval; null
	 * before any save and after clearWorkout.
	 */
	private static ArrayList<Interval> intervals;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private static boolean processing;

	/**
	 * Keyed by interval type 0 to 4; finish (5) has no entry, so getDefaultValue falls back to 1
	 * for it.
	 */
	private static final SparseIntArray defaultValues = new SparseIntArray(5);
	/**
	 * Same keys as defaultValues; a missing type yields 0 from getMenuId.
	 */
	private static final SparseIntArray menuIds = new SparseIntArray(5);

	static {
		defaultValues.put(0, ResourceUtils.getInteger(R.integer.prepare_default_value));
		defaultValues.put(1, ResourceUtils.getInteger(R.integer.work_default_value));
		defaultValues.put(2, ResourceUtils.getInteger(R.integer.rest_default_value));
		defaultValues.put(3, ResourceUtils
				.getInteger(R.integer.rest_between_tabatas_default_value));
		defaultValues.put(4, ResourceUtils.getInteger(R.integer.cool_down_default_value));

		menuIds.put(0, R.id.menu_prepare);
		menuIds.put(1, R.id.menu_work);
		menuIds.put(2, R.id.menu_rest);
		menuIds.put(3, R.id.menu_rest_between_tabatas);
		menuIds.put(4, R.id.menu_cool_down);
	}

	// CHECKSTYLE IGNORE: Cyclomatic Complexity FOR NEXT 5 LINES
	public static void saveWorkout(ArrayList<Interval> workoutIntervals, int tabatasCount,
			boolean doNotRepeatFirstPrepareAndLastCoolDown, boolean skipLastRestInterval, boolean startedFromWorkoutsList,
			boolean noSetupScreen, boolean checkWorkoutLimits, HashMap<Integer, String> tabatasDescription,
			HashMap<Integer, String> tabatasImageUrl, boolean doNotReset)
					throws WorkoutTooLongBecauseOfTotalTimeException,
					WorkoutTooLongBecauseOfIntervalsCountException,
					WorkoutTooLongBecauseOfIntervalsImageCountException {
		// Stays null unless preferences hold an id that resolves to a stored tabata; it is passed
		// to isCyclesForCustomIntervals either way.
		Tabata tabata = null;
		boolean intervalsAddedAfterAppliedTabatas = false;
		boolean sequence = false;
		int sequenceRestBetweenWorkoutsTime = 0;
		boolean sequenceRestBetweenWorkoutsRepsMode = false;
		int sequenceRestBetweenWorkoutsReps = 0;

		// Custom-interval workouts use the interval list (possibly replaced by a sequence); a
		// plain cycles workout is represented only by a finish interval carrying its counts.
		if (AppPreferences.hasIntervals()) {
			if (AppPreferences.hasId() && (tabata = TabataStorage.getById(AppPreferences.getId())) != null
					&& tabata.hasSequence()) {
				// For a sequence the caller's list is replaced wholesale, so the intervals it
				// passed in are neither used nor mutated afterwards.
				workoutIntervals = TabataIntervals.getSequenceIntervals(tabata);
				sequence = true;
				sequenceRestBetweenWorkoutsTime = tabata.restBetweenWorkoutsTime;
				sequenceRestBetweenWorkoutsRepsMode = tabata.restBetweenWorkoutsRepsMode;
				sequenceRestBetweenWorkoutsReps = tabata.restBetweenWorkoutsReps;

				if (workoutIntervals == null) {
					throw new NullPointerException("intervals == null");
				}
				if (workoutIntervals.isEmpty()) {
					throw new NullPointerException("intervals.isEmpty()");
				}
			}

			// Size is measured before applyTabatas, so sets are not yet repeated and no finish
			// interval has been appended.
			if (checkWorkoutLimits && workoutIntervals.size() > maxIntervalsCountWithImages
					&& TabataIntervals.hasImages(workoutIntervals)
					&& TabataIntervals.getTextLength(workoutIntervals) > maxImagesAndDescriptionsLength) {
				throw new WorkoutTooLongBecauseOfIntervalsImageCountException(String.valueOf(
						workoutIntervals.size() - 1));
			}

			// applyTabatas edits workoutIntervals in place and always appends the finish interval,
			// which the code below relies on.
			intervalsAddedAfterAppliedTabatas = applyTabatas(workoutIntervals, tabatasCount,
					AppPreferences.isCyclesForCustomIntervals(tabata), doNotRepeatFirstPrepareAndLastCoolDown,
					skipLastRestInterval, sequence, sequenceRestBetweenWorkoutsTime,
					sequenceRestBetweenWorkoutsRepsMode, sequenceRestBetweenWorkoutsReps);
		} else {
			int cycles = AppPreferences.getCycles();

			// The tabatasCount argument is overridden from preferences; it is read again only in
			// the set-info check below.
			tabatasCount = AppPreferences.getTabatasCount();

			if (cycles == 0 || tabatasCount == 0) {
				logShouldNeverHappen("2." + cycles + "," + tabatasCount);
			}

			// Finish interval carrying the last cycle and last set as both current and total
			// values.
			workoutIntervals.add(new Interval(5, 0, cycles, cycles, tabatasCount, tabatasCount));
		}

		// Total time covers the whole expanded list, finish interval included.
		int intervalsTime = TabataIntervals.calculateIntervalsTime(workoutIntervals, 1, false, false);

		if (checkWorkoutLimits) {
			if (intervalsTime > maxTotalTime) {
				throw new WorkoutTooLongBecauseOfTotalTimeException(String.valueOf(intervalsTime));
			}
			// The subtraction leaves out the trailing finish interval: a list of 11 entries counts
			// as 10 intervals.
			if (workoutIntervals.size() - 1 > maxIntervalsCount) {
				throw new WorkoutTooLongBecauseOfIntervalsCountException(String.valueOf(
						workoutIntervals.size() - 1));
			}
		}

		boolean setDescriptions = tabatasDescription != null && !tabatasDescription.isEmpty();
		boolean setUrls = tabatasImageUrl != null && !tabatasImageUrl.isEmpty();
		boolean intervalsHaveSetInfo = false;

		// Only the first interval of each set, where the tabata number changes, gets the set's
		// description, image URL and addSet flag; with tabata numbers 1,1,2,2 that is indices 0
		// and 2.
		if (tabatasCount > 1 && (setDescriptions || setUrls)) {
			int prevTabata = -1;
			for (Interval interval : workoutIntervals) {
				if (interval != null) {
					if (prevTabata != interval.tabata) {
						if (setDescriptions) {
							// Maps are keyed by set number; a set without an entry gets null.
							interval.setDescription = tabatasDescription.get(interval.tabata);
						}
						if (setUrls) {
							interval.setUrl = tabatasImageUrl.get(interval.tabata);
						}
						interval.addSet = true;
						prevTabata = interval.tabata;
					}
				} else {
					logShouldNeverHappen("4");
				}
			}
			intervalsHaveSetInfo = true;
		}

		// Serialised while the finish interval is still last, so the stored JSON includes it.
		String intervalsJson = TabataStorage.intervalsToJson(workoutIntervals);
		if (intervalsJson == null) {
			logShouldNeverHappen("1");
			throw new NullPointerException("intervalsJson == null");
		}
		// The editor may be null (checked before apply); every setter below receives it either
		// way.
		SharedPreferences.Editor editor = AppPreferences.editTimerState();
		AppPreferences.setTimerStateIntervals(editor, intervalsJson);

		// Copied before fields are cleared and before the finish interval is removed, so
		// getIntervals sees the full annotated list.
		intervals = TabataIntervals.copyIntervals(workoutIntervals, true);

		// resetInvalidSettings still sees the finish interval as the last element, which its
		// skip-last-rest check reads.
		if (!doNotReset) {
			resetInvalidSettings(workoutIntervals);
		}

		// The first remaining interval seeds the timer state, so the list must still hold at least
		// one interval once the finish is removed.
		workoutIntervals.remove(workoutIntervals.size() - 1);
		Interval firstInterval = workoutIntervals.get(0);
		if (firstInterval == null) {
			throw new NullPointerException("firstInterval == null");
		}

		AppPreferences.setTimerStatePaused(editor, false);
		AppPreferences.setTimerStateNeedToUnpause(editor, false);
		AppPreferences.setTimerStateCurrentInterval(editor, 0);
		// A reps-mode first interval stores its reps with time 0; a timed one stores its time with
		// reps 0.
		AppPreferences.setTimerStateTime(editor, firstInterval.isRepsMode ? 0 : firstInterval.time);
		AppPreferences.setTimerStateReps(editor, firstInterval.isRepsMode ? firstInterval.reps : 0);
		AppPreferences.setTimerStateTotalTime(editor, intervalsTime);
		// -1 marks the timer as not yet started.
		AppPreferences.setTimerStateStartedTimestamp(editor, -1);
		AppPreferences.setTimerStateServiceRestarted(editor, false);
		AppPreferences.setTimerStateElapsedTime(editor, 0);
		AppPreferences.setTimerStateNeedToShowTitleTime(editor, false);

		// An unknown type yields resource id 0, which is stored as an empty title.
		int titleResId = getTitleStringRes(firstInterval.type);
		if (titleResId != 0) {
			AppPreferences.setTimerStateTitleTimeOrText(editor, ResourceUtils.getString(titleResId));
		} else {
			AppPreferences.setTimerStateTitleTimeOrText(editor, "");
		}

		AppPreferences.setTimerStateCancelled(editor, false);
		AppPreferences.setTimerStateStartedFromWorkoutsList(editor, startedFromWorkoutsList);
		AppPreferences.setTimerStateNoSetupScreen(editor, noSetupScreen);
		AppPreferences.setTimerStateMuted(editor, false);
		AppPreferences.setTimerStateLocked(editor, false);

		if (editor != null) {
			// All timer-state keys are written together in a single asynchronous apply.
			editor.apply();
		}

		// Resets only the groups of fields this call filled in, on the caller's list.
		clearIntervalsFields(workoutIntervals, sequence, intervalsAddedAfterAppliedTabatas, intervalsHaveSetInfo);
	}

	// CHECKSTYLE IGNORE: Cyclomatic Complexity FOR NEXT 5 LINES
	private static boolean applyTabatas(ArrayList<Interval> intervalsList, int tabatasCount, boolean addCycles,
			boolean doNotRepeatFirstPrepareAndLastCoolDown, boolean skipLastRestInterval, boolean sequence,
			int sequenceRestBetweenWorkoutsTime, boolean sequenceRestBetweenWorkoutsRepsMode,
			int sequenceRestBetweenWorkoutsReps) {
		// Returns true when cycle numbers were assigned, sets were repeated or a trailing rest
		// removed, which tells callers that cycle and set fields need clearing afterwards.
		boolean intervalsAdded = false;

		// -1 means no work interval has been seen yet.
		int cyclesCount = -1;
		int cycleIndex = -1;

		// First pass counts cycles: each work interval (type 1) starts one.
		if (addCycles) {
			for (Interval interval : intervalsList) {
				if (interval == null) {
					continue;
				}

				if (interval.type == 1) {
					if (cyclesCount == -1) {
						cyclesCount = 1;
					} else {
						cyclesCount++;
					}
				}
			}

			if (cyclesCount > 0) {
				intervalsAdded = true;

				// Second pass numbers cycles: intervals before the first work get 1, others the
				// number of the latest work. Prepare, work, rest, work, rest gives 1,1,1,2,2 with
				// count 2.
				for (Interval interval : intervalsList) {
					if (interval == null) {
						continue;
					}

					if (interval.type == 1) {
						if (cycleIndex == -1) {
							cycleIndex = 1;
						} else {
							cycleIndex++;
						}

						// Both passes walk the same list, so this clamp only guards against an
						// inconsistent count.
						if (cycleIndex > cyclesCount) {
							logShouldNeverHappen("5." + cycleIndex + "," + cyclesCount);
							cycleIndex = cyclesCount;
						}
					}

					interval.cycle = cycleIndex > 0 ? cycleIndex : 1;
					interval.cyclesCount = cyclesCount;
				}
			}
		}

		if (tabatasCount > 1) {
			intervalsAdded = true;
			// Snapshot of the same interval objects taken before the cool down is removed, so
			// later sets are copied with their own prepare and cool down and trimmed separately.
			ArrayList<Interval> baseIntervals = new ArrayList<>(intervalsList);

			// With this option only the final set keeps its cool down; the first set keeps its
			// prepare.
			if (doNotRepeatFirstPrepareAndLastCoolDown && !intervalsList.isEmpty()) {
				int lastIntervalIndex = intervalsList.size() - 1;
				if (intervalsList.get(lastIntervalIndex) != null
						&& intervalsList.get(lastIntervalIndex).type == 4) {
					intervalsList.remove(lastIntervalIndex);
				}
			}

			// After cycle numbering cycleIndex equals the last work's number, so the rest between
			// workouts carries that cycle.
			if (sequence && (sequenceRestBetweenWorkoutsTime > 0 || sequenceRestBetweenWorkoutsRepsMode)) {
				if (addCycles && cyclesCount > 0) {
					intervalsList.add(new Interval(3, sequenceRestBetweenWorkoutsTime,
							cycleIndex > 0 ? cycleIndex : 1, cyclesCount, -1, -1,
							sequenceRestBetweenWorkoutsRepsMode, sequenceRestBetweenWorkoutsReps, 0, null, null));
				} else {
					intervalsList.add(new Interval(3, sequenceRestBetweenWorkoutsTime,
							sequenceRestBetweenWorkoutsRepsMode, sequenceRestBetweenWorkoutsReps, 0, null, null));
				}
			}

			// Marks everything in set 1, including any rest just appended, as tabata 1 of
			// tabatasCount.
			for (Interval interval : intervalsList) {
				if (interval == null) {
					continue;
				}

				interval.tabata = 1;
				interval.tabatasCount = tabatasCount;
			}

			// Sets 2 to tabatasCount are built from fresh copies of the snapshot and appended in
			// order.
			for (int i = 2; i <= tabatasCount; i++) {
				ArrayList<Interval> intervalsCopy = TabataIntervals.copyIntervals(baseIntervals, true);

				// Later sets drop their leading prepare; in a sequence its workout title, set
				// description and set image move to the new first interval unless that interval
				// has its own.
				if (doNotRepeatFirstPrepareAndLastCoolDown && !intervalsCopy.isEmpty()) {
					if (intervalsCopy.get(0) != null && intervalsCopy.get(0).type == 0) {
						Interval firstInterval = intervalsCopy.remove(0);
						if (sequence &&
								firstInterval != null && !intervalsCopy.isEmpty() && intervalsCopy.get(0) != null) {
							if (firstInterval.hasWorkoutTitle() && !intervalsCopy.get(0).hasWorkoutTitle()) {
								intervalsCopy.get(0).workoutTitle = firstInterval.workoutTitle;
							}
							if (firstInterval.hasSequenceSetDescription() && !intervalsCopy.get(0)
									.hasSequenceSetDescription()) {
								intervalsCopy.get(0).sequenceSetDescription = firstInterval.sequenceSetDescription;
							}
							if (firstInterval.hasSequenceSetImage() && !intervalsCopy.get(0).hasSequenceSetImage()) {
								intervalsCopy.get(0).sequenceSetUrl = firstInterval.sequenceSetUrl;
							}
						}
					}
					// Every set except the last drops its trailing cool down.
					if (i != tabatasCount && !intervalsCopy.isEmpty()) {
						int lastIntervalIndex = intervalsCopy.size() - 1;
						if (intervalsCopy.get(lastIntervalIndex) != null
								&& intervalsCopy.get(lastIntervalIndex).type == 4) {
							intervalsCopy.remove(lastIntervalIndex);
						}
					}
				}

				// Together with the rest added after set 1 this gives one rest between each pair
				// of sets: for 3 sets, after set 1 and set 2 but not after set 3.
				if (i != tabatasCount && sequence && (sequenceRestBetweenWorkoutsTime > 0
						|| sequenceRestBetweenWorkoutsRepsMode)) {
					if (addCycles && cyclesCount > 0) {
						// The set number given here is overwritten by the loop below.
						intervalsCopy.add(new Interval(3,
								sequenceRestBetweenWorkoutsTime, cycleIndex > 0 ? cycleIndex : 1, cyclesCount, 1,
								tabatasCount, sequenceRestBetweenWorkoutsRepsMode, sequenceRestBetweenWorkoutsReps, 0,
								null, null));
					} else {
						intervalsCopy.add(new Interval(3,
								sequenceRestBetweenWorkoutsTime, sequenceRestBetweenWorkoutsRepsMode,
								sequenceRestBetweenWorkoutsReps, 0, null, null));
					}
				}

				for (Interval interval : intervalsCopy) {
					if (interval == null) {
						continue;
					}

					interval.tabata = i;
					interval.tabatasCount = tabatasCount;
				}

				intervalsList.addAll(intervalsCopy);
			}

			// When the list ends in a rest (type 2 or 3) that rest is dropped; when it ends in a
			// cool down and rest before cool down is not kept, the rest just before the cool down
			// is dropped instead, so work, rest, cool down becomes work, cool down.
			if (skipLastRestInterval && !intervalsList.isEmpty()) {
				int lastIntervalIndex = intervalsList.size() - 1;
				Interval interval = intervalsList.get(lastIntervalIndex);

				if (interval != null && (interval.type == 2
						|| interval.type == 3 || (interval.type == 4
						&& !AppPreferences.isKeepRestBeforeCoolDown()))) {
					if (interval.type == 4) {
						if (intervalsList.size() > 1) {
							int secondToLastIntervalIndex = intervalsList.size() - 2;
							Interval secondToLastInterval = intervalsList.get(secondToLastIntervalIndex);

							if (secondToLastInterval != null && (secondToLastInterval.type == 2
									|| secondToLastInterval.type == 3)) {
								Interval removedRest = intervalsList.remove(secondToLastIntervalIndex);
								// In a sequence the removed rest's title, description and image
								// pass to the cool down unless it already has them.
								if (sequence && removedRest != null && !intervalsList.isEmpty()
										&& intervalsList.get(intervalsList.size() - 1) != null) {
									if (removedRest.hasWorkoutTitle() && !intervalsList.get(intervalsList.size() - 1)
											.hasWorkoutTitle()) {
										intervalsList.get(intervalsList.size() - 1).workoutTitle = removedRest
												.workoutTitle;
									}
									if (removedRest.hasSequenceSetDescription() && !intervalsList.get(
											intervalsList.size() - 1).hasSequenceSetDescription()) {
										intervalsList.get(intervalsList.size() - 1).sequenceSetDescription =
												removedRest.sequenceSetDescription;
									}
									if (removedRest.hasSequenceSetImage() && !intervalsList.get(
											intervalsList.size() - 1).hasSequenceSetImage()) {
										intervalsList.get(intervalsList.size() - 1).sequenceSetUrl =
												removedRest.sequenceSetUrl;
									}
								}
								intervalsAdded = true;
							}
						}
					} else {
						intervalsAdded = true;
						intervalsList.remove(lastIntervalIndex);
					}
				}
			}

			// The finish interval carries the last cycle and set, or -1 cycle values when cycles
			// were not applied.
			if (addCycles && cyclesCount > 0) {
				intervalsList.add(new Interval(5, 0, cyclesCount, cyclesCount, tabatasCount, tabatasCount,
						false, 0, 0, null, null));
			} else {
				intervalsList.add(new Interval(5, 0, -1, -1, tabatasCount, tabatasCount));
			}
		} else if (addCycles && cyclesCount > 0) {
			intervalsList.add(new Interval(5, 0, cyclesCount, cyclesCount, -1, -1, false, 0, 0, null,
					null));
		} else {
			// Single set without cycle numbering: a bare finish interval.
			intervalsList.add(new Interval(5, 0));
		}

		return intervalsAdded;
	}

	private static void clearIntervalsFields(ArrayList<Interval> workoutIntervals, boolean sequence,
			boolean intervalsAdded, boolean intervalsHaveSetInfo) {
		// The flags select which groups are reset, and -1 matches the value the finish intervals
		// here use for fields that are not set.
		if (sequence || intervalsAdded || intervalsHaveSetInfo) {
			for (Interval interval : workoutIntervals) {
				if (interval != null) {
					if (sequence) {
						interval.workoutTitle = null;
						interval.sequenceSetDescription = null;
						interval.sequenceSetUrl = null;
					}
					if (intervalsAdded) {
						interval.cycle = -1;
						interval.cyclesCount = -1;
						interval.tabata = -1;
						interval.tabatasCount = -1;
					}
					if (intervalsHaveSetInfo) {
						interval.setDescription = null;
						interval.setUrl = null;
						interval.addSet = false;
					}
				}
			}
		}
	}

	/**
	 * Returns the shared static list itself.
	 */
	public static ArrayList<Interval> getIntervals() {
		return intervals;
	}

	public static void clearWorkout() {
		// Resets every timer-state key written by saveWorkout to a neutral value and drops the
		// in-memory list.
		SharedPreferences.Editor editor = AppPreferences.editTimerState();

		AppPreferences.setTimerStateIntervals(editor, null);
		intervals = null;

		AppPreferences.setTimerStatePaused(editor, false);
		AppPreferences.setTimerStateNeedToUnpause(editor, false);
		AppPreferences.setTimerStateCurrentInterval(editor, 0);
		AppPreferences.setTimerStateTime(editor, 0);
		AppPreferences.setTimerStateReps(editor, 0);
		AppPreferences.setTimerStateTotalTime(editor, 0);
		AppPreferences.setTimerStateStartedTimestamp(editor, -1);
		AppPreferences.setTimerStateServiceRestarted(editor, false);
		AppPreferences.setTimerStateElapsedTime(editor, 0);
		AppPreferences.setTimerStateNeedToShowTitleTime(editor, false);
		AppPreferences.setTimerStateTitleTimeOrText(editor, "");
		AppPreferences.setTimerStateCancelled(editor, false);
		AppPreferences.setTimerStateStartedFromWorkoutsList(editor, false);
		AppPreferences.setTimerStateNoSetupScreen(editor, false);
		AppPreferences.setTimerStateMuted(editor, false);
		AppPreferences.setTimerStateLocked(editor, false);

		if (editor != null) {
			editor.apply();
		}
	}

	public static boolean isProcessing() {
		return processing;
	}

	public static void setProcessing(boolean processing) {
		WorkoutManager.processing = processing;
	}

	public static ArrayList<Interval> buildIntervals(Tabata tabata, boolean skipRestBetweenTabatas,
			boolean skipLastRest, boolean countRestsInCycles) {
		// A null tabata list is passed through to getSequenceIntervals.
		return buildIntervalsFromTabata(null, tabata, skipRestBetweenTabatas, skipLastRest, countRestsInCycles);
	}

	// CHECKSTYLE IGNORE: Cyclomatic Complexity FOR NEXT 6 LINES
	public static ArrayList<Interval> buildIntervalsFromTabata(ArrayList<Tabata> tabatas, Tabata tabata,
			boolean skipRestBetweenTabatas, boolean skipLastRest, boolean countRestsInCycles) {
		// Returns null for a null tabata or when no intervals can be built, logging the reason.
		if (tabata == null) {
			logNullTabata("1");
			return null;
		}

		boolean intervalsAddedAfterAppliedTabatas = false;

		// intervalsSetsCount drives set repetition for custom intervals; the plain branch below
		// uses tabata.tabatasCount instead.
		int tabatasCount = tabata.intervalsSetsCount;
		ArrayList<Interval> baseIntervals;
		boolean doNotRepeatFirstPrepareAndLastCoolDown = tabata.doNotRepeatFirstPrepareAndLastCoolDown;
		boolean skipLastRestInterval = tabata.skipLastRestInterval;
		boolean sequence = false;
		int sequenceRestBetweenWorkoutsTime = 0;
		boolean sequenceRestBetweenWorkoutsRepsMode = false;
		int sequenceRestBetweenWorkoutsReps = 0;
		boolean intervalsHaveSetInfo = false;

		if (tabata.hasSequence()) {
			baseIntervals = TabataIntervals.getSequenceIntervals(tabatas, tabata);
			sequence = true;
			// True only for sequences; it is passed to clearIntervalsFields as its sequence
			// argument, so sequence titles and images are cleared.
			intervalsHaveSetInfo = true;
			sequenceRestBetweenWorkoutsTime = tabata.restBetweenWorkoutsTime;
			sequenceRestBetweenWorkoutsRepsMode = tabata.restBetweenWorkoutsRepsMode;
			sequenceRestBetweenWorkoutsReps = tabata.restBetweenWorkoutsReps;

			if (baseIntervals == null) {
				logEmptyIntervals("1");
				return null;
			}
			if (baseIntervals.isEmpty()) {
				logEmptyIntervals("2");
				return null;
			}
		} else if (tabata.intervals == null || !tabata.hasIntervals()) {
			baseIntervals = TabataIntervals.createIntervals(tabata, skipRestBetweenTabatas, skipLastRest, countRestsInCycles,
					true);
		} else {
			baseIntervals = TabataIntervals.copyIntervals(tabata.intervals, false);
		}

		if (baseIntervals.isEmpty()) {
			logEmptyIntervals("3");
			return null;
		}

		// Generated intervals skip applyTabatas and get only a finish interval with the tabata's
		// cycle and set counts.
		if (tabata.hasIntervals() || sequence) {
			intervalsAddedAfterAppliedTabatas = applyTabatas(baseIntervals, tabatasCount,
					AppPreferences.isCyclesForCustomIntervals(tabata), doNotRepeatFirstPrepareAndLastCoolDown,
					skipLastRestInterval, sequence, sequenceRestBetweenWorkoutsTime,
					sequenceRestBetweenWorkoutsRepsMode, sequenceRestBetweenWorkoutsReps);
		} else {
			if (tabata.cycles == 0 || tabata.tabatasCount == 0) {
				logShouldNeverHappen("3." + tabata.cycles + "," + tabata.tabatasCount);
			}
			baseIntervals.add(new Interval(5, 0, tabata.cycles, tabata.cycles, tabata.tabatasCount,
					tabata.tabatasCount));
		}

		// The result keeps the finish interval; only the working list is trimmed and cleared
		// afterwards.
		ArrayList<Interval> result = TabataIntervals.copyIntervals(baseIntervals, true);
		baseIntervals.remove(baseIntervals.size() - 1);
		clearIntervalsFields(baseIntervals, intervalsHaveSetInfo, intervalsAddedAfterAppliedTabatas, false);

		return result;
	}

	public static int getTitleStringRes(int state) {
		// 0 is returned for unknown states, after logging.
		int titleStringRes = 0;

		switch (state) {
			case 0:
				titleStringRes = R.string.title_prepare;
				break;
			case 1:
				titleStringRes = R.string.title_work;
				break;
			case 2:
				titleStringRes = R.string.title_rest;
				break;
			case 3:
				titleStringRes = R.string.rest_between_tabatas;
				break;
			case 4:
				titleStringRes = R.string.cool_down;
				break;
			case 5:
				titleStringRes = R.string.finish;
				break;
			default:
				logUnknownState(state, "1");
				break;
		}

		return titleStringRes;
	}

	public static int getNotificationIconRes(int state) {
		// Same mapping as the titles, to notification icons; unknown states log and give 0.
		int iconRes = 0;

		switch (state) {
			case 0:
				iconRes = R.drawable.ic_notification_large_icon_prepare;
				break;
			case 1:
				iconRes = R.drawable.ic_notification_large_icon_work;
				break;
			case 2:
				iconRes = R.drawable.ic_notification_large_icon_rest;
				break;
			case 3:
				iconRes = R.drawable.ic_notification_large_icon_rest_between_tabatas;
				break;
			case 4:
				iconRes = R.drawable.ic_notification_large_icon_cool_down;
				break;
			case 5:
				iconRes = R.drawable.ic_notification_large_icon_finish;
				break;
			default:
				logUnknownState(state, "7");
				break;
		}

		return iconRes;
	}

	public static int getRowTitleRes(int type) {
		// Finish (5) has no row title, so it is logged as unknown and yields 0.
		int titleStringRes = 0;

		switch (type) {
			case 0:
				titleStringRes = R.string.row_tabata_prepare;
				break;
			case 1:
				titleStringRes = R.string.row_tabata_work;
				break;
			case 2:
				titleStringRes = R.string.row_tabata_rest;
				break;
			case 3:
				titleStringRes = R.string.row_tabata_rest_between_tabatas;
				break;
			case 4:
				titleStringRes = R.string.row_tabata_cool_down;
				break;
			default:
				logUnknownState(type, "8");
				break;
		}

		return titleStringRes;
	}

	public static int getUndoTitleRes(int type) {
		// Prepare and work map to the tabata undo title, types 2 to 4 to the interval one; unknown
		// types keep the interval title but are logged.
		int titleStringRes = R.string.interval_undo_title;

		switch (type) {
			case 0:
				titleStringRes = R.string.tabata_undo_title;
				break;
			case 1:
				titleStringRes = R.string.tabata_undo_title;
				break;
			case 2:
				titleStringRes = R.string.interval_undo_title;
				break;
			case 3:
				titleStringRes = R.string.interval_undo_title;
				break;
			case 4:
				titleStringRes = R.string.interval_undo_title;
				break;
			default:
				logUnknownState(type, "9");
				break;
		}

		return titleStringRes;
	}

	public static int getDefaultValue(int state) {
		// -1 serves as the not-found marker; an unknown state such as 5 logs and returns 1.
		int defValue = defaultValues.get(state, -1);
		if (defValue == -1) {
			defValue = 1;
			logUnknownState(state, "5");
		}
		return defValue;
	}

	public static int getMenuId(int state) {
		// 0 serves as the not-found marker and is returned as is after logging.
		int menuId = menuIds.get(state, 0);
		if (menuId == 0) {
			logUnknownState(state, "6");
		}
		return menuId;
	}

	// CHECKSTYLE IGNORE: IndentationCheck FOR NEXT 30 LINES
	private static void resetInvalidSettings(ArrayList<Interval> intervals) {
		// Flags at most one dialog: the first not yet shown whose condition holds, in the order
		// skip last rest, minutes, customize intervals, sound. Returns early once all four have
		// been shown.
		if (intervals == null || intervals.isEmpty()) {
			logEmptyIntervals("4");
			return;
		}

		boolean skipLastRestOptionDialogShown = AppPreferences.getSkipLastRestOptionDialogShown();
		boolean enableMinutesOptionDialogShown = AppPreferences.getEnableMinutesOptionDialogShown();
		boolean customizeIntervalsDialogShown = AppPreferences.getCustomizeIntervalsDialogShown();
		boolean soundSettingsDialogShown = AppPreferences.getSoundSettingsDialogShown();

		if (skipLastRestOptionDialogShown && enableMinutesOptionDialogShown && customizeIntervalsDialogShown
				&& soundSettingsDialogShown) {
			return;
		}

		boolean workoutWithCycles = AppPreferences.hasIntervals();
		// Called from saveWorkout this is the finish interval, whose cyclesCount holds the
		// workout's cycle total.
		Interval lastInterval = intervals.get(intervals.size() - 1);

		// Skip last rest dialog
		if (!skipLastRestOptionDialogShown && !workoutWithCycles && lastInterval != null
				&& lastInterval.hasCycles() && lastInterval.cyclesCount > 1
				&& !AppPreferences.isSkipLastSetRest()) {
			// A null editor is passed, leaving the write to that setter.
			AppPreferences.setNeedToShowSkipLastRestOptionDialog(null, true);

			// Enable minutes dialog
		} else if (!enableMinutesOptionDialogShown && !AppPreferences.isMinutes()
				&& hasLongInterval(intervals)) {
			AppPreferences.setNeedToShowEnableMinutesOptionDialog(null, true);

			// Customize intervals dialog
		} else if (!customizeIntervalsDialogShown && !AppPreferences.isUseIntervalsUiByDefault()
				&& !workoutWithCycles) {
			AppPreferences.setNeedToShowCustomizeIntervalsDialog(null, true);

			// Sound settings dialog
		} else if (!soundSettingsDialogShown && (AppPreferences.getSound() || AppPreferences.isVoice())) {
			AppPreferences.setNeedToShowSoundSettingsDialog(null, true);
		}
	}

	private static boolean hasLongInterval(ArrayList<Interval> intervals) {
		if (intervals == null) {
			logEmptyIntervals("5");
			return false;
		}

		for (Interval interval : intervals) {
			// Reps-mode intervals are ignored; a time of 60 or more counts as long.
			if (interval != null && interval.time > 59 && !interval.isRepsMode) {
				return true;
			}
		}

		return false;
	}

	private static void logUnknownState(int state, String method) {
		// The method string identifies the call site; each logger below reports under its own
		// fixed Analytics code.
		String msg = "state " + state + " is not defined in method " + method;
		Logger.d(msg);
		Analytics.logException("361", new Exception(msg));
	}

	private static void logShouldNeverHappen(String method) {
		String msg = "should never happen in method " + method;
		Logger.d(msg);
		Analytics.logException("503", new Exception(msg));
	}

	private static void logNullTabata(String method) {
		String msg = "tabata == null in method " + method;
		Logger.d(msg);
		Analytics.logException("1042", new Exception(msg));
	}

	private static void logEmptyIntervals(String method) {
		String msg = "intervals null or empty in method " + method;
		Logger.d(msg);
		Analytics.logException("1043", new Exception(msg));
	}
}
