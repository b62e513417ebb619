/*
 * Static helpers that turn a Tabata workout (prepare, work, rest, rest between tabatas, cool down,
 * repeated over cycles and tabatas) into a flat list of Interval objects, and that compute totals
 * from either form. createIntervals builds the list with a small state machine sized by
 * countTabataIntervals, while calculateTotalTime and calculateTotalReps reach matching totals
 * arithmetically without building it. The calculateIntervals* methods work on a custom interval
 * list that is replayed as several sets. The sequence methods join the intervals of the child
 * workouts named by a parent's sequenceIds, trimming prepare, cool down and last rests according
 * to parent and child flags; saveSequenceIntervals writes that result through AppPreferences.
 * Problems are reported through Logger and Analytics and answered with neutral results rather than
 * exceptions.
 */
package com.lordaria.tabatatimer.util;

import android.content.SharedPreferences;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Interval types and states: 0 prepare, 1 work, 2 rest, 3 rest between tabatas, 4 cool down,
// 5 end.
public class TabataIntervals {

	/**
	 * Read once from an integer resource when the class loads. createIntervals uses it only as the
	 * time of a rest added without cycle info whose rest value is 0, which can happen only in reps
	 * mode, so that interval still gets a nonzero time.
	 */
	private static final int minIntervalValue = ResourceUtils
			.getInteger(R.integer.interval_min_value);

	/**
	 * Returns the whole workout length, rounded to an int, in the unit of the tabata's time
	 * fields, with reps-mode parts converted through calculateRepsDuration. The three flags must
	 * match those later passed to createIntervals, or the total will not match the built list.
	 * Null returns 0 after a report.
	 */
	public static int calculateTotalTime(Tabata tabata, boolean skipRestBetweenTabatas,
			boolean skipLastRest, boolean countRestsInCycles) {
		if (tabata == null) {
			reportTabataNull("3");
			return 0;
		}
		// Zero cycles, tabatas or work are only reported; the sums below still run and simply
		// yield smaller totals.
		if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
			reportShouldNeverHappen("7." + tabata.cycles + "," + tabata.tabatasCount + ","
					+ tabata.work);
		}

		float workTotal;
		if (!tabata.isWorkRepsMode) {
			// Time mode: one work per cycle per tabata. For example, work 20, cycles 8 and tabatas
			// 2 give 20 * 8 * 2 = 320. The product is computed in int and then widened to float.
			workTotal = tabata.work * tabata.cycles * tabata.tabatasCount;
		} else {
			// Reps mode contributes time only when a bpm is set; otherwise work adds 0. For
			// example, 10 reps at 60 bpm is 10.0 per work, times cycles * tabatas.
			workTotal = tabata.hasWorkBpm()
					? calculateRepsDuration(tabata.workReps, tabata.workBpm) * (tabata.cycles
					* tabata.tabatasCount) : 0.0f;
		}

		float restTotal;
		// Per tabata, this branch counts cycles rests when skipLastRest is set or there is a
		// single cycle, and cycles - 1 otherwise. For example, rest 10, cycles 8, tabatas 2,
		// skipLastRest false gives 10 * 7 * 2 = 140. This mirrors the count-in-cycles transitions
		// in createIntervals.
		if (countRestsInCycles) {
			if (!tabata.isRestRepsMode) {
				restTotal = tabata.rest
						* (tabata.cycles - ((skipLastRest || tabata.cycles == 1) ? 0 : 1))
						* tabata.tabatasCount;
			} else {
				restTotal = tabata.hasRestBpm() ? calculateRepsDuration(tabata.restReps,
						tabata.restBpm)
						* (tabata.cycles - ((skipLastRest || tabata.cycles == 1) ? 0 : 1))
						* tabata.tabatasCount : 0.0f;
			}
		} else {
			// This branch starts from one rest after every work, then takes out the rests that
			// rests between tabatas replace and the single final rest.
			float allRestsTotal;
			if (!tabata.isRestRepsMode) {
				allRestsTotal = tabata.rest * tabata.cycles * tabata.tabatasCount;
			} else {
				allRestsTotal = tabata.hasRestBpm() ? calculateRepsDuration(tabata.restReps,
						tabata.restBpm)
						* (tabata.cycles * tabata.tabatasCount) : 0.0f;
			}
			float restBetween;
			// Rests are replaced only when skipping is requested and a positive rest between
			// tabatas exists: one rest for each gap between tabatas, so tabatasCount - 1 of them.
			if (skipRestBetweenTabatas && tabata.restBetweenTabatas > 0) {
				if (!tabata.isRestRepsMode) {
					restBetween = tabata.rest * (tabata.tabatasCount - 1);
				} else {
					restBetween = tabata.hasRestBpm() ? calculateRepsDuration(tabata.restReps,
							tabata.restBpm)
							* (tabata.tabatasCount - 1) : 0.0f;
				}
			} else {
				restBetween = 0.0f;
			}
			float lastRest;
			if (!tabata.isRestRepsMode) {
				// The final rest is removed only when skipLastRest is false and there is more than
				// one cycle, which matches createIntervals going straight from the last work to
				// cool down in that case.
				lastRest = (skipLastRest || tabata.cycles == 1) ? 0.0f : tabata.rest;
			} else {
				lastRest = (tabata.hasRestBpm() && !skipLastRest && tabata.cycles != 1) ? calculateRepsDuration(
						tabata.restReps, tabata.restBpm) : 0.0f;
			}
			// Worked example: rest 10, cycles 8, tabatas 3, skipRestBetweenTabatas true with
			// restBetweenTabatas 60, skipLastRest false gives 240 - 20 - 10 = 210.
			restTotal = allRestsTotal - restBetween - lastRest;
		}

		// Prepare and cool down are added once, and restBetweenTabatas once per gap whatever the
		// skip flag; a value of 0 adds nothing. Math.round rounds halves up, so a reps duration of
		// 12.5 becomes 13.
		return Math.round(tabata.prepare + workTotal + restTotal + tabata.restBetweenTabatas
				* (tabata.tabatasCount - 1) + tabata.coolDown);
	}

	/**
	 * Same structure as calculateTotalTime, but it counts only reps of the reps-mode work and
	 * rest; time-mode parts add 0, and no bpm is needed. Null returns 0 after a report.
	 */
	public static int calculateTotalReps(Tabata tabata, boolean skipRestBetweenTabatas,
			boolean skipLastRest, boolean countRestsInCycles) {
		if (tabata == null) {
			reportTabataNull("6");
			return 0;
		}
		if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
			reportShouldNeverHappen("15." + tabata.cycles + "," + tabata.tabatasCount + ","
					+ tabata.work);
		}

		int restTotal;
		if (countRestsInCycles) {
			// Rest reps follow the same per-tabata rest count as calculateTotalTime; a rest with 0
			// or fewer reps adds nothing.
			restTotal = (tabata.isRestRepsMode && tabata.restReps > 0) ? tabata.restReps
					* (tabata.cycles - ((skipLastRest || tabata.cycles == 1) ? 0 : 1))
					* tabata.tabatasCount : 0;
		} else {
			int allRestsTotal = (tabata.isRestRepsMode && tabata.restReps > 0) ? tabata.restReps
					* tabata.cycles * tabata.tabatasCount : 0;
			int restBetween = (tabata.isRestRepsMode && tabata.restReps > 0 && skipRestBetweenTabatas && tabata.restBetweenTabatas > 0) ? tabata.restReps
					* (tabata.tabatasCount - 1) : 0;
			int lastRest = (tabata.isRestRepsMode && tabata.restReps > 0 && !skipLastRest && tabata.cycles != 1) ? tabata.restReps
					: 0;
			restTotal = allRestsTotal - restBetween - lastRest;
		}

		// Work reps are counted once per cycle per tabata. For example, 10 reps, 4 cycles and 2
		// tabatas give 80, added to the rest reps.
		return restTotal + ((tabata.isWorkRepsMode && tabata.workReps > 0) ? tabata.workReps
				* tabata.cycles * tabata.tabatasCount : 0);
	}

	/**
	 * Sums one pass of a custom list, then scales it to tabatasCount sets. Null entries are
	 * skipped, and reps intervals without bpm add no time. Null input is reported and gives 0; an
	 * empty list gives 0 silently.
	 */
	public static int calculateIntervalsTime(ArrayList<Interval> intervals, int tabatasCount,
			boolean skipPrepareAndCoolDown, boolean skipLastRest) {
		if (intervals == null) {
			reportIntervalsNull("1");
			return 0;
		}

		if (intervals.isEmpty()) {
			return 0;
		}

		float total = 0.0f;

		for (Interval interval : intervals) {
			if (interval == null) {
				continue;
			}

			if (!interval.isRepsMode) {
				total += interval.time;
			} else {
				if (!interval.hasBpm()) {
					continue;
				}
				total += calculateRepsDuration(interval.reps, interval.bpm);
			}
		}

		// Sets are applied only when there is more than one and the single pass has time, so a
		// list made only of reps without bpm returns 0 for any set count.
		if (tabatasCount > 1 && total > 0.0f) {
			// The last element is read before scaling; it can be null, and each later use checks
			// for that.
			Interval last = intervals.get(intervals.size() - 1);

			if (skipPrepareAndCoolDown) {
				// The first pass keeps prepare and cool down, and each further set adds the pass
				// minus a leading prepare and a trailing cool down. For example, prepare 10, body
				// 100 and cool down 30 over 3 sets give 140 + 100 * 2 = 340, so prepare and cool
				// down are counted once.
				float setTotal = total;

				// If the first interval is prepare, remove it.
				Interval first = intervals.get(0);
				if (first != null && first.type == 0) {
					if (!first.isRepsMode) {
						setTotal -= first.time;
					} else if (first.hasBpm()) {
						setTotal -= calculateRepsDuration(first.reps, first.bpm);
					}
				}

				// If the last interval is cool down, remove it.
				if (last != null && last.type == 4) {
					if (!last.isRepsMode) {
						setTotal -= last.time;
					} else if (last.hasBpm()) {
						setTotal -= calculateRepsDuration(last.reps, last.bpm);
					}
				}

				total += setTotal * (tabatasCount - 1);
			} else {
				// Without skipping, every set is complete: the same list gives 140 * 3 = 420.
				total *= tabatasCount;
			}

			// Only one rest is removed, for the whole run rather than per set. A trailing rest (2)
			// or rest between tabatas (3) is dropped. A trailing cool down makes this drop the
			// rest just before it, when the keep-rest-before-cool-down preference is off and that
			// interval is type 2 or 3.
			if (skipLastRest
					&& last != null
					&& (last.type == 2
							|| last.type == 3 || (last.type == 4 && !AppPreferences
								.isKeepRestBeforeCoolDown()))) {
				if (last.type != 4) {
					if (!last.isRepsMode) {
						total -= last.time;
					} else if (last.hasBpm()) {
						total -= calculateRepsDuration(last.reps, last.bpm);
					}
				} else if (intervals.size() > 1) {
					// last is reused here for the element before the cool down; a one-element list
					// skips this lookup.
					last = intervals.get(intervals.size() - 2);
					if (last != null
							&& (last.type == 2 || last.type == 3)) {
						if (!last.isRepsMode) {
							total -= last.time;
						} else if (last.hasBpm()) {
							total -= calculateRepsDuration(last.reps, last.bpm);
						}
					}
				}
			}
		}

		return Math.round(total);
	}

	/**
	 * Same flow as calculateIntervalsTime, but it sums reps of reps-mode intervals only. Time-mode
	 * prepare, cool down or rest therefore subtract nothing in the trimming steps below.
	 */
	public static int calculateIntervalsReps(ArrayList<Interval> intervals, int tabatasCount,
			boolean skipPrepareAndCoolDown, boolean skipLastRest) {
		if (intervals == null) {
			reportIntervalsNull("12");
			return 0;
		}

		if (intervals.isEmpty()) {
			return 0;
		}

		int total = 0;

		for (Interval interval : intervals) {
			if (interval == null || !interval.isRepsMode) {
				continue;
			}
			total += interval.reps;
		}

		// A list without reps intervals returns 0 at once, whatever the set count.
		if (tabatasCount > 1 && total > 0) {
			Interval last = intervals.get(intervals.size() - 1);

			if (skipPrepareAndCoolDown) {
				int setTotal = total;

				// If the first interval is prepare, remove it.
				Interval first = intervals.get(0);
				if (first != null && first.type == 0) {
					if (first.isRepsMode) {
						setTotal -= first.reps;
					}
				}

				// If the last interval is cool down, remove it.
				if (last != null && last.type == 4) {
					if (last.isRepsMode) {
						setTotal -= last.reps;
					}
				}

				total += setTotal * (tabatasCount - 1);
			} else {
				total *= tabatasCount;
			}

			// A trailing rest must itself be in reps mode to be removed. For a trailing cool down,
			// its own mode does not matter, only that of the rest before it.
			if (skipLastRest
					&& last != null
					&& ((last.isRepsMode && (last.type == 2 || last.type == 3)) || (last.type == 4 && !AppPreferences
							.isKeepRestBeforeCoolDown()))) {
				if (last.type != 4) {
					total -= last.reps;
				} else if (intervals.size() > 1) {
					last = intervals.get(intervals.size() - 2);
					if (last != null
							&& last.isRepsMode
							&& (last.type == 2 || last.type == 3)) {
						total -= last.reps;
					}
				}
			}
		}

		return total;
	}

	/**
	 * Counts list entries, null ones included, with the same set and last-rest rules as
	 * calculateIntervalsTime. For example, [prepare, work, rest, work, coolDown] over 3 sets with
	 * skipping gives 5 + 3 * 2 = 11. Dropping a last rest then has no effect, because the interval
	 * before the cool down is a work.
	 */
	public static int calculateIntervalsCount(ArrayList<Interval> intervals, int tabatasCount,
			boolean skipPrepareAndCoolDown, boolean skipLastRest) {
		if (intervals == null) {
			reportIntervalsNull("5");
			return 0;
		}

		if (intervals.isEmpty()) {
			return 0;
		}

		int total = intervals.size();

		// The list is non-empty here, so no positive-total check is needed, unlike the time and
		// reps versions.
		if (tabatasCount > 1) {
			Interval last = intervals.get(intervals.size() - 1);

			if (skipPrepareAndCoolDown) {
				int setTotal = total;

				// If the first interval is prepare, remove it.
				Interval first = intervals.get(0);
				if (first != null && first.type == 0) {
					--setTotal;
				}

				// If the last interval is cool down, remove it.
				if (last != null && last.type == 4) {
					--setTotal;
				}

				total += setTotal * (tabatasCount - 1);
			} else {
				total *= tabatasCount;
			}

			if (skipLastRest
					&& last != null
					&& (last.type == 2
							|| last.type == 3 || (last.type == 4 && !AppPreferences
								.isKeepRestBeforeCoolDown()))) {
				if (last.type != 4) {
					--total;
				} else if (intervals.size() > 1) {
					last = intervals.get(intervals.size() - 2);
					if (last != null
							&& (last.type == 2 || last.type == 3)) {
						--total;
					}
				}
			}
		}

		return total;
	}

	/**
	 * Adds the full durations of intervals 0..currentInterval, then takes currentIntervalTime, or
	 * the duration of partialReps at its bpm, off the current one. For example, times 10, 20 and
	 * 30 with currentInterval 2 and currentIntervalTime 12 give 48. A currentInterval of -1 gives
	 * 0.
	 */
	public static int calculateTimeUpTo(ArrayList<Interval> intervals, int currentInterval,
			int currentIntervalTime, int partialReps) {
		if (intervals == null) {
			reportIntervalsNull("2");
			return 0;
		}

		float result = 0.0f;

		try {
			for (int i = 0; i < currentInterval + 1; i++) {
				Interval interval = intervals.get(i);
				// Null intervals and reps intervals without bpm are skipped as a whole, the
				// current one included, so nothing is subtracted for them.
				if (interval == null) {
					continue;
				}
				if (!interval.isRepsMode) {
					result += interval.time;
				} else {
					if (!interval.hasBpm()) {
						continue;
					}
					result += calculateRepsDuration(interval.reps, interval.bpm);
				}
				if (i == currentInterval) {
					if (!interval.isRepsMode) {
						result -= currentIntervalTime;
					} else if (interval.hasBpm() && partialReps >= 0) {
						result -= calculateRepsDuration(partialReps, interval.bpm);
					}
				}
			}
		} catch (Throwable t) {
			Analytics.logException("542", t);
		}

		// Negative results, possible when the subtracted time exceeds the interval, are clamped to
		// 0 before rounding.
		return result > 0.0f ? Math.round(result) : 0;
	}

	/**
	 * Appends a summary line to s, creating a 100-capacity builder when s is null: an optional "N
	 * x title: " prefix, duration and/or reps, the interval count, then either a trailing title or
	 * a tabata count. logId is joined to the Analytics codes so a failing caller can be told
	 * apart.
	 */
	public static StringBuilder appendSummary(StringBuilder s, int totalTime, StringBuilder durationBuilder,
			int totalReps, int intervalsCount, int tabatasCount, String sequenceTitle,
			boolean sequenceTitleFirst, String logId) {
		if (s == null) {
			s = new StringBuilder(100);
		}

		// A non-empty sequenceTitle marks a sequence; its repeat count then appears with the title
		// instead of as a separate tabata count.
		boolean isSequence = !AppUtils.isEmpty(sequenceTitle);

		// Intervals.
		String intervalsString;
		// Any failure of the plural lookup falls back to a plain formatted string, so the summary
		// is still built.
		try {
			intervalsString = ResourceUtils.getQuantityString(R.plurals.intervals,
					intervalsCount, intervalsCount);
		} catch (Throwable t) {
			Analytics.logException("665." + logId, t);
			intervalsString = ResourceUtils.getString(R.string.intervals_fallback,
					intervalsCount);
		}

		// The title of the sequence (if present).
		if (isSequence && sequenceTitleFirst) {
			if (tabatasCount > 1) {
				s.append(tabatasCount);
				s.append(" x ");
			}
			s.append(sequenceTitle);
			s.append(": ");
		}

		// Duration and reps.
		if (totalTime > 0 && totalReps > 0) {
			s.append(TimeFormatter.formatDuration(durationBuilder, totalTime));
			s.append(" \u2022 ");
			s.append(TimeFormatter.formatRepsUnit(totalReps));
		} else {
			// Reps alone are shown only when there is no time and at least one interval. For
			// example, time 0, reps 40 and 8 intervals show the reps, while time 0 with 0
			// intervals shows the zero duration.
			s.append((totalTime <= 0 && intervalsCount != 0) ? TimeFormatter
					.formatRepsUnit(totalReps) : TimeFormatter.formatDuration(durationBuilder, totalTime));
		}

		s.append(" \u2022 ");
		s.append(intervalsString);

		// The title of the sequence (if present).
		if (isSequence && !sequenceTitleFirst) {
			s.append(" \u2022 ");
			if (tabatasCount > 1) {
				s.append(tabatasCount);
				s.append(" x ");
			}
			s.append(sequenceTitle);
		} else if (!isSequence && tabatasCount > 1) {
			s.append(" \u2022 ");

			String tabatasString = null;
			try {
				tabatasString = ResourceUtils.getQuantityString(R.plurals.summary_tabatas,
						tabatasCount, tabatasCount);
			} catch (Throwable t) {
				Analytics.logException("663." + logId, t);
				tabatasString = ResourceUtils.getString(R.string.summary_tabatas_fallback,
						tabatasCount);
			}

			s.append(tabatasString);
		}

		return s;
	}

	/**
	 * Builds the interval list of one Tabata by stepping through the states named in the class
	 * comment: prepare once, then work and rest per cycle, rest between tabatas per gap, then cool
	 * down. With parseCyclesInfo each interval also records its 1-based cycle and tabata position
	 * and the totals. Null input is reported and gives an empty list.
	 */
	public static ArrayList<Interval> createIntervals(Tabata tabata,
			boolean skipRestBetweenTabatas, boolean skipLastRest, boolean countRestsInCycles,
			boolean parseCyclesInfo) {
		if (tabata == null) {
			reportTabataNull("1");
			return new ArrayList<Interval>();
		}

		if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
			reportShouldNeverHappen("6." + tabata.cycles + "," + tabata.tabatasCount + ","
					+ tabata.work);
		}

		// Starting at work when there is no prepare avoids one step; case 0 would add nothing
		// anyway.
		int state = tabata.prepare > 0 ? 0 : 1;

		int count = 1; // the tabata's count
		// The expected count sizes the list and the loop guard. Zero or fewer means there is
		// nothing to build, so an empty list is returned.
		int intervalsCount = countTabataIntervals(tabata, skipRestBetweenTabatas, skipLastRest,
				countRestsInCycles);
		if (intervalsCount <= 0) {
			reportShouldNeverHappen("12");
			return new ArrayList<Interval>();
		}

		ArrayList<Interval> intervals = new ArrayList<Interval>(intervalsCount);

		// intervalCount counts loop steps, states that add nothing included, not added intervals.
		// For example, an expected 17 intervals stops the loop at step 68.
		int maxIntervals = intervalsCount * 4;
		int intervalCount = 0;
		int cycleCount = 1;

		while (true) {
			if (state == 5) {
				break;
			}

			// Security: to make sure nothing is broken.
			if (++intervalCount == maxIntervals) {
				reportMaxIntervals(intervalsCount, "1");
				break;
			}

			switch (state) {
				case 0: // Prepare.
					if (tabata.prepare > 0) {
						if (parseCyclesInfo) {
							intervals.add(new Interval(0, tabata.prepare,
									cycleCount, tabata.cycles, count, tabata.tabatasCount));
						} else {
							intervals.add(new Interval(0, tabata.prepare));
						}
					}

					state = 1;
					break;

				case 1: // Work.
					// Rest between tabatas is the default next state; the rules below replace it,
					// except at the end of a tabata when no rest should follow the last work.
					state = 3;

					if (tabata.work > 0 || tabata.isWorkRepsMode) {
						if (parseCyclesInfo) {
							intervals.add(new Interval(1, tabata.work, cycleCount,
									tabata.cycles, count, tabata.tabatasCount, tabata.isWorkRepsMode,
									tabata.workReps, tabata.workBpm, tabata.workDescription,
									tabata.workUrl));
						} else {
							intervals.add(new Interval(1, tabata.work,
									tabata.isWorkRepsMode, tabata.workReps, tabata.workBpm,
									tabata.workDescription, tabata.workUrl));
						}
					} else {
						reportShouldNeverHappen("4");
					}

					// Count-in-cycles mode. With skipLastRest or a single cycle, every work is
					// followed by a rest. Otherwise the last cycle has no rest and moves to state
					// 3 (more tabatas) or 4.
					if (countRestsInCycles) {
						if (!skipLastRest && tabata.cycles != 1) {
							if (cycleCount != tabata.cycles) {
								state = 2;
							} else if (tabata.tabatasCount <= count) {
								state = 4;
							}
						} else {
							state = 2;
						}
					} else if (cycleCount == tabata.cycles) {
						if (tabata.tabatasCount > count) {
							if (!skipRestBetweenTabatas || tabata.restBetweenTabatas <= 0) {
								state = 2;
							}
						} else {
							state = (skipLastRest || tabata.cycles == 1) ? 2 : 4;
						}
					} else {
						state = 2;
					}
					break;

				case 2: // Rest.
					// A time-mode rest of 0 adds no interval, but the state still advances so
					// cycles and tabatas progress.
					if (tabata.rest > 0 || tabata.isRestRepsMode) {
						if (parseCyclesInfo) {
							intervals.add(new Interval(2, tabata.rest, cycleCount,
									tabata.cycles, count, tabata.tabatasCount, tabata.isRestRepsMode,
									tabata.restReps, tabata.restBpm, tabata.restDescription,
									tabata.restUrl));
						} else {
							intervals.add(new Interval(2, tabata.rest == 0
									? minIntervalValue
									: tabata.rest, tabata.isRestRepsMode, tabata.restReps,
									tabata.restBpm, tabata.restDescription, tabata.restUrl));
						}
					}

					// In count-in-cycles mode without skipLastRest and with several cycles, rest
					// is reached only between cycles, so it always returns to work.
					if (countRestsInCycles) {
						if (!skipLastRest && tabata.cycles != 1) {
							state = 1;
						} else if (cycleCount != tabata.cycles) {
							state = 1;
						} else if (tabata.tabatasCount > count) {
							state = 3;
						} else {
							state = 4;
						}
					} else {
						if (cycleCount != tabata.cycles) {
							state = 1;
						} else if (tabata.tabatasCount > count) {
							state = 3;
						} else {
							state = 4;
						}
					}

					// The cycle advances only on returning to work; the tabata change in state 3
					// resets it to 1 instead.
					if (state == 1) {
						++cycleCount;
					}
					break;

				case 3: // Rest between tabatas.
					// The state is visited even without a positive rest between tabatas, because
					// it is what advances the tabata counter.
					if (tabata.restBetweenTabatas > 0) {
						if (parseCyclesInfo) {
							intervals.add(new Interval(3,
									tabata.restBetweenTabatas, cycleCount, tabata.cycles, count,
									tabata.tabatasCount));
						} else {
							intervals.add(new Interval(3,
									tabata.restBetweenTabatas));
						}
					}

					count++;
					cycleCount = 1;
					state = 1;
					break;

				case 4: // Cool down.
					if (tabata.coolDown > 0) {
						if (parseCyclesInfo) {
							intervals.add(new Interval(4, tabata.coolDown,
									cycleCount, tabata.cycles, count, tabata.tabatasCount));
						} else {
							intervals.add(new Interval(4, tabata.coolDown));
						}
					}

					// State 5 is caught at the top of the loop, which ends building after cool
					// down.
					state = 5;
					break;

				default:
					// The state is left as it is, so the loop repeats and only the step guard ends
					// it.
					reportUndefinedState(state, "1");
			}
		}

		return intervals;
	}

	/**
	 * Closed-form count of what createIntervals adds with the same flags. Example: prepare 10,
	 * work 20, rest 10, 2 cycles, 1 tabata, no cool down, all flags false gives 1 + 2 + 2 - 1 = 4,
	 * matching [prepare, work, rest, work]. Null input is reported and gives 0.
	 */
	public static int countTabataIntervals(Tabata tabata, boolean skipRestBetweenTabatas,
			boolean skipLastRest, boolean countRestsInCycles) {
		if (tabata == null) {
			reportTabataNull("2");
			return 0;
		}

		if (tabata.cycles == 0 || tabata.tabatasCount == 0 || tabata.work == 0) {
			reportShouldNeverHappen("8." + tabata.cycles + "," + tabata.tabatasCount + ","
					+ tabata.work);
		}

		int count = tabata.prepare > 0 ? 1 : 0;

		if (tabata.work > 0 || tabata.isWorkRepsMode) {
			// Work needs either a positive time or reps mode, the same test createIntervals uses
			// before adding it.
			count += tabata.cycles * tabata.tabatasCount;
		} else {
			reportShouldNeverHappen("5");
		}

		if (tabata.rest > 0 || tabata.isRestRepsMode) {
			// The same per-tabata rest count as calculateTotalTime: cycles with skipLastRest or
			// one cycle, cycles - 1 otherwise.
			if (countRestsInCycles) {
				count += (tabata.cycles - ((skipLastRest || tabata.cycles == 1) ? 0 : 1))
						* tabata.tabatasCount;
			} else {
				count += tabata.cycles * tabata.tabatasCount;
				// One rest per gap is replaced by rest between tabatas, and the final rest is
				// dropped only when skipLastRest is false with several cycles.
				if (skipRestBetweenTabatas && tabata.restBetweenTabatas > 0) {
					count -= tabata.tabatasCount - 1;
				}
				if (!skipLastRest && tabata.cycles != 1) {
					--count;
				}
			}
		}

		if (tabata.restBetweenTabatas > 0) {
			count += tabata.tabatasCount - 1;
		}

		if (tabata.coolDown > 0) {
			count += 1;
		}

		return count;
	}

	/**
	 * True on the first non-null reps-mode interval; null input is reported and gives false.
	 */
	public static boolean hasRepsIntervals(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("3");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.isRepsMode) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds reps intervals whose duration cannot be computed, which the time calculations above
	 * skip.
	 */
	public static boolean hasRepsWithoutBpm(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("14");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.isRepsMode && !interval.hasBpm()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * type uses the codes from the class comment, 0 prepare through 4 cool down.
	 */
	public static boolean hasRepsIntervalOfType(ArrayList<Interval> intervals, int type) {
		if (intervals == null) {
			reportIntervalsNull("8");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.type == type && interval.isRepsMode) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Null entries are skipped; the first interval whose hasBpm is true ends the scan.
	 */
	public static boolean hasBpmIntervals(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("13");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.hasBpm()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks only each interval's own description; the set-level descriptions are covered by
	 * hasAnyDescriptions.
	 */
	public static boolean hasDescriptions(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("6");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.hasDescription()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For example, set intervals have separate descriptions from intervals (prepare, work, etc. -
	 * separate intervals).
	 */
	public static boolean hasAnyDescriptions(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("11");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null
					&& (interval.hasDescription() || interval.hasSetDescription() || interval
							.hasSequenceSetDescription())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches by exact equals on the stored description, and only for intervals of the given type
	 * whose hasDescription is true.
	 */
	public static boolean hasDescriptionOfType(ArrayList<Interval> intervals, int type,
			String description) {
		if (intervals == null) {
			reportIntervalsNull("7");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.type == type && interval.description != null
					&& interval.hasDescription() && interval.description.equals(description)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches by exact equals on url, and only for intervals of the given type whose hasImage is
	 * true.
	 */
	public static boolean hasImageOfType(ArrayList<Interval> intervals, int type, String url) {
		if (intervals == null) {
			reportIntervalsNull("17");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.type == type && interval.url != null
					&& interval.hasImage() && interval.url.equals(url)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks only each interval's own image; set-level images are covered by hasAnyImages.
	 */
	public static boolean hasImages(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("18");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null && interval.hasImage()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For example, set intervals have separate images from intervals (prepare, work, etc. - separate
	 * intervals).
	 */
	public static boolean hasAnyImages(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("15");
			return false;
		}

		for (Interval interval : intervals) {
			if (interval != null
					&& (interval.hasImage() || interval.hasSetImage() || interval
							.hasSequenceSetImage())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds the lengths of descriptions and image urls, each only when hasDescription or hasImage
	 * reports it present. Null input is reported and gives 0.
	 */
	public static int getTextLength(ArrayList<Interval> intervals) {
		if (intervals == null) {
			reportIntervalsNull("19");
			return 0;
		}

		int length = 0;

		for (Interval interval : intervals) {
			if (interval != null) {
				if (interval.hasDescription()) {
					length += interval.description.length();
				}
				if (interval.hasImage()) {
					length += interval.url.length();
				}
			}
		}

		return length;
	}

	/**
	 * reps * 60 / bpm in float, with bpm read as beats per minute, so 15 reps at 90 bpm last 10.0.
	 * Non-positive reps or bpm are reported and give 0.
	 */
	public static float calculateRepsDuration(int reps, int bpm) {
		if (reps <= 0 || bpm <= 0) {
			reportShouldNeverHappen("11." + reps + "," + bpm);
			return 0.0f;
		}
		return (reps * 60.0f / bpm);
	}

	/**
	 * Scans backward from start inclusive and returns the first index holding that type, or -1.
	 * start must be below the list size, or get throws.
	 */
	public static int findLastIndexOfType(int start, ArrayList<Interval> intervals, int type) {
		if (intervals == null) {
			reportIntervalsNull("9");
			return -1;
		}

		for (int i = start; i >= 0; i--) {
			Interval interval = intervals.get(i);
			if (interval != null && interval.type == type) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Scans forward from start inclusive; a start at or past the end returns -1 without scanning.
	 */
	public static int findFirstIndexOfType(int start, ArrayList<Interval> intervals, int type) {
		if (intervals == null) {
			reportIntervalsNull("10");
			return -1;
		}

		int size = intervals.size();
		for (int i = start; i < size; i++) {
			Interval interval = intervals.get(i);
			if (interval != null && interval.type == type) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds the joined interval list of a sequence parent and stores it as JSON, together with
	 * the set count and two flags, through one editor applied at the end. Unlike
	 * getSequenceIntervals it shares the children's Interval objects and adds no titles or set
	 * descriptions. Any Throwable is logged with a generic error message resource.
	 */
	public static void saveSequenceIntervals(Tabata parent, String tag) {
		try {
			// Read before the parent check; it is only stored, inverted, when the joined list is
			// empty.
			boolean skipLastSetRest = AppPreferences.isSkipLastSetRest(parent);

			if (parent == null || parent.sequenceIds == null || !parent.hasSequence()) {
				reportShouldNeverHappen("2");
				return;
			}

			ArrayList<Interval> sequenceIntervals = new ArrayList<Interval>();
			int sequenceSize = parent.sequenceIds.size();

			for (int i = 0; i < sequenceSize; i++) {
				Tabata child = TabataStorage.getById(parent.sequenceIds.get(i));

				if (child == null) {
					reportTabataNull(tag + ".1");
					continue;
				}

				if (child.intervals != null && child.hasIntervals()) {
					// A shallow copy, so removing prepare or cool down does not alter the stored
					// child list.
					ArrayList<Interval> intervals = new ArrayList<Interval>(child.intervals);

					// Between workouts, a prepare is removed from every child except the first and
					// a cool down from every child except the last.
					if (parent.skipPrepareAndCoolDownBetweenWorkouts && !intervals.isEmpty()) {
						Interval first, last;
						// If the first interval is prepare or the last one is cool down, remove
						// them.
						if (i > 0) {
							first = intervals.get(0);
							if (first != null && first.type == 0) {
								intervals.remove(0);
							}
						}
						if (i != sequenceSize - 1 && !intervals.isEmpty()) {
							int index = intervals.size() - 1;
							last = intervals.get(index);
							if (last != null && last.type == 4) {
								intervals.remove(index);
							}
						}
					}

					sequenceIntervals.addAll(intervals);

					// For several sets, the cool down just appended is removed when it should
					// appear only once at the end. Each further set is appended whole, unless the
					// flags apply and the list starts with prepare or ends with cool down. In that
					// case the set loses its prepare and, except on the final set, its cool down.
					if (child.intervalsSetsCount > 1) {
						if (child.doNotRepeatFirstPrepareAndLastCoolDown
								|| parent.skipPrepareAndCoolDownBetweenWorkouts) {
							Interval last;
							// If the last interval is cool down, remove it.
							if (!sequenceIntervals.isEmpty()) {
								int index = sequenceIntervals.size() - 1;
								last = sequenceIntervals.get(index);
								if (last != null && last.type == 4) {
									sequenceIntervals.remove(index);
								}
							}
						}

						if (!intervals.isEmpty()) {
							for (int set = 2; set <= child.intervalsSetsCount; set++) {
								int lastIndex = intervals.size() - 1;
								if (!(child.doNotRepeatFirstPrepareAndLastCoolDown || parent.skipPrepareAndCoolDownBetweenWorkouts)
										|| ((intervals.get(0) == null || intervals.get(0).type != 0)
												&& (intervals.get(lastIndex) == null
												|| intervals.get(lastIndex).type != 4))) {
									sequenceIntervals.addAll(intervals);
								} else {
									ArrayList<Interval> moreIntervals = new ArrayList<Interval>(intervals);

									Interval first, last;
									// If the first interval is prepare, remove it.
									if (!moreIntervals.isEmpty()) {
										first = moreIntervals.get(0);
										if (first != null && first.type == 0) {
											moreIntervals.remove(0);
										}
										if (set != child.intervalsSetsCount && !moreIntervals.isEmpty()) {
											// If the last interval is cool down, remove it.
											int index = moreIntervals.size() - 1;
											last = moreIntervals.get(index);
											if (last != null && last.type == 4) {
												moreIntervals.remove(index);
											}
										}
									}

									sequenceIntervals.addAll(moreIntervals);
								}
							}
						}

						// The child's last rest is removed once, after all its sets, by the same
						// rule as calculateIntervalsTime. The size checks make sure both the
						// joined list and the child list have an interval before the cool down.
						if (child.skipLastRestInterval && !sequenceIntervals.isEmpty()) {
							Interval last = sequenceIntervals.get(sequenceIntervals.size() - 1);

							if (last != null
									&& (last.type == 2
											|| last.type == 3 || (last.type == 4 && !AppPreferences
												.isKeepRestBeforeCoolDown()))) {
								if (last.type != 4) {
									sequenceIntervals.remove(sequenceIntervals.size() - 1);
								} else if (sequenceIntervals.size() > 1 && intervals.size() > 1) {
									last = sequenceIntervals.get(sequenceIntervals.size() - 2);

									if (last != null
											&& (last.type == 2 || last.type == 3)) {
										sequenceIntervals.remove(sequenceIntervals.size() - 2);
									}
								}
							}
						}
					}
				} else {
					// Children without custom intervals are generated by createIntervals. Trimming
					// is done on a new Tabata with prepare or cool down set to 0, so the child is
					// left unchanged. The flags passed come from AppPreferences resolved for
					// parent and copy.
					Tabata copy;
					boolean removePrepare = i > 0 && child.prepare > 0;
					boolean removeCoolDown = i != sequenceSize - 1 && child.coolDown > 0;
					if (parent.skipPrepareAndCoolDownBetweenWorkouts && (removePrepare || removeCoolDown)) {
						copy = new Tabata("", removePrepare ? 0 : child.prepare, child.work,
								child.isWorkRepsMode, child.workReps, child.workBpm,
								child.workDescription, child.workUrl, child.rest,
								child.isRestRepsMode, child.restReps, child.restBpm,
								child.restDescription, child.restUrl, child.cycles,
								child.tabatasCount, child.restBetweenTabatas,
								removeCoolDown ? 0 : child.coolDown, 0, child.settings,
								child.setDescriptions, child.setUrls);
					} else {
						copy = child;
					}

					sequenceIntervals.addAll(createIntervals(copy,
							AppPreferences.isSkipLastRestBeforeRestBetweenSets(parent, copy),
							AppPreferences.isSkipLastRest(parent, copy),
							AppPreferences.resolveLegacyRestBetweenSets(parent, copy), false));
				}

				// Rest between workouts is added after every child except the last, as a type 2
				// interval with bpm 0 and no description or image.
				if (i != sequenceSize - 1
						&& (parent.restBetweenWorkoutsTime > 0 || parent.restBetweenWorkoutsRepsMode)) {
					sequenceIntervals.add(new Interval(2,
							parent.restBetweenWorkoutsTime, parent.restBetweenWorkoutsRepsMode,
							parent.restBetweenWorkoutsReps, 0, null, null));
				}
			}

			SharedPreferences.Editor editor = AppPreferences.newEditor();

			// An empty result stores null intervals and the resource defaults instead of the
			// parent's values.
			boolean onEmpty = sequenceIntervals.isEmpty();

			AppPreferences.setIntervals(editor, (onEmpty ? null : TabataStorage.intervalsToJson(sequenceIntervals)));
			AppPreferences.setIntervalsSetsCount(editor, onEmpty ? ResourceUtils
					.getInteger(R.integer.tabatas_count_default_value)
					: parent.intervalsSetsCount);
			AppPreferences.setDoNotRepeatFirstPrepareAndLastCoolDown(editor, onEmpty ? ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value)
					: parent.doNotRepeatFirstPrepareAndLastCoolDown);
			AppPreferences.setIntervalsSkipLastRest(editor, onEmpty ? (!skipLastSetRest) : parent.skipLastRestInterval);

			// With no editor, nothing is stored.
			if (editor != null) {
				editor.apply();
			}
		} catch (Throwable t) {
			Analytics.logExceptionWithResId("899", t, R.string.message_unknown_error);
		}
	}

	/**
	 * Looks the children up in TabataStorage.
	 */
	public static ArrayList<Interval> getSequenceIntervals(Tabata parent) {
		return getSequenceIntervals(null, parent);
	}

	/**
	 * Returns the joined intervals of a sequence parent, or null when the parent has no sequence.
	 * Children are looked up in allTabatas when given, otherwise in TabataStorage. Missing ids or
	 * children are reported and skipped. Custom child intervals are copied, so the title and set
	 * text written below never reach the stored child.
	 */
	public static ArrayList<Interval> getSequenceIntervals(ArrayList<Tabata> allTabatas,
			Tabata parent) {
		if (parent == null || parent.sequenceIds == null || !parent.hasSequence()) {
			reportShouldNeverHappen("3");
			return null;
		}

		ArrayList<Interval> result = new ArrayList<Interval>();
		int sequenceSize = parent.sequenceIds.size();

		for (int i = 0; i < sequenceSize; i++) {
			Long childId = parent.sequenceIds.get(i);
			if (childId == null) {
				reportShouldNeverHappen("16");
				continue;
			}

			Tabata child = allTabatas != null ? ImportActivity.findTabataById(childId, allTabatas)
					: TabataStorage.getById(childId);
			if (child == null) {
				reportTabataNull("5");
				continue;
			}

			if (child.intervals != null && child.hasIntervals()) {
				ArrayList<Interval> intervals = copyIntervals(child.intervals, false);

				// The same between-workout trimming as saveSequenceIntervals: no prepare after the
				// first child, no cool down before the last.
				if (parent.skipPrepareAndCoolDownBetweenWorkouts && !intervals.isEmpty()) {
					Interval first, last;
					// If the first interval is prepare or the last one is cool down, remove them.
					if (i > 0) {
						first = intervals.get(0);
						if (first != null && first.type == 0) {
							intervals.remove(0);
						}
					}
					if (i != sequenceSize - 1 && !intervals.isEmpty()) {
						int index = intervals.size() - 1;
						last = intervals.get(index);
						if (last != null && last.type == 4) {
							intervals.remove(index);
						}
					}
				}

				// Per-set text is used only for multi-set children. It is looked up by set number
				// starting at 1, so the first set uses key 1 and repeats use key set.
				boolean separateDescriptions = child.setDescriptions != null
						&& child.hasSetDescriptions() && child.intervalsSetsCount > 1;
				boolean separateImages = child.setUrls != null && child.hasSetImages()
						&& child.intervalsSetsCount > 1;

				if (!intervals.isEmpty()) {
					// The child's title goes on its first interval only, so a player can tell
					// where each workout begins.
					Interval existingInterval = intervals.get(0);
					if (existingInterval != null) {
						existingInterval.workoutTitle = child.title;
						if (separateDescriptions && child.setDescriptions != null) {
							String description = child.setDescriptions.get(1);
							if (!AppUtils.isEmpty(description)) {
								existingInterval.sequenceSetDescription = description;
							}
						}
						if (separateImages && child.setUrls != null) {
							String url = child.setUrls.get(1);
							if (!AppUtils.isEmpty(url)) {
								existingInterval.sequenceSetUrl = url;
							}
						}
					}
					result.addAll(intervals);
				}

				// The same set rules as saveSequenceIntervals, except that every set is built from
				// new copies, so each set's first interval can hold its own set description and
				// image.
				if (child.intervalsSetsCount > 1) {
					if (child.doNotRepeatFirstPrepareAndLastCoolDown
							|| parent.skipPrepareAndCoolDownBetweenWorkouts) {
						Interval last;
						// If the last interval is cool down, remove it.
						if (!result.isEmpty()) {
							int index = result.size() - 1;
							last = result.get(index);
							if (last != null && last.type == 4) {
								result.remove(index);
							}
						}
					}

					ArrayList<Interval> setIntervals = copyIntervals(intervals, false);

					if (!setIntervals.isEmpty()) {
						for (int set = 2; set <= child.intervalsSetsCount; set++) {
							int lastIndex = setIntervals.size() - 1;
							if (!(child.doNotRepeatFirstPrepareAndLastCoolDown || parent.skipPrepareAndCoolDownBetweenWorkouts)
									|| ((setIntervals.get(0) == null || setIntervals.get(0).type != 0)
											&& (setIntervals.get(lastIndex) == null
											|| setIntervals.get(lastIndex).type != 4))) {
								ArrayList<Interval> moreIntervals = copyIntervals(setIntervals,
										false);

								if (separateDescriptions && !moreIntervals.isEmpty()) {
									Interval first = moreIntervals.get(0);
									if (first != null && child.setDescriptions != null) {
										String description = child.setDescriptions.get(set);
										if (!AppUtils.isEmpty(description)) {
											first.sequenceSetDescription = description;
										}
									}
								}
								if (separateImages && !moreIntervals.isEmpty()) {
									Interval first = moreIntervals.get(0);
									if (first != null && child.setUrls != null) {
										String url = child.setUrls.get(set);
										if (!AppUtils.isEmpty(url)) {
											first.sequenceSetUrl = url;
										}
									}
								}

								result.addAll(moreIntervals);
							} else {
								ArrayList<Interval> moreIntervals = copyIntervals(setIntervals,
										false);

								Interval first, last;
								// If the first interval is prepare, remove it.
								if (!moreIntervals.isEmpty()) {
									first = moreIntervals.get(0);
									if (first != null && first.type == 0) {
										moreIntervals.remove(0);
									}
									if (set != child.intervalsSetsCount
											&& !moreIntervals.isEmpty()) {
										// If the last interval is cool down, remove it.
										int index = moreIntervals.size() - 1;
										last = moreIntervals.get(index);
										if (last != null && last.type == 4) {
											moreIntervals.remove(index);
										}
									}
								}

								if (separateDescriptions && !moreIntervals.isEmpty()) {
									Interval firstInterval = moreIntervals.get(0);
									if (firstInterval != null && child.setDescriptions != null) {
										String description = child.setDescriptions.get(set);
										if (!AppUtils.isEmpty(description)) {
											firstInterval.sequenceSetDescription = description;
										}
									}
								}
								if (separateImages && !moreIntervals.isEmpty()) {
									Interval firstInterval = moreIntervals.get(0);
									if (firstInterval != null && child.setUrls != null) {
										String url = child.setUrls.get(set);
										if (!AppUtils.isEmpty(url)) {
											firstInterval.sequenceSetUrl = url;
										}
									}
								}

								result.addAll(moreIntervals);
							}
						}
					}

					// The last-rest rule is applied once per child after its sets. When the
					// removed rest sat before a cool down, its set text is handed on as described
					// below.
					if (child.skipLastRestInterval && !result.isEmpty()) {
						Interval last = result.get(result.size() - 1);

						if (last != null
								&& (last.type == 2
										|| last.type == 3 || (last.type == 4 && !AppPreferences
											.isKeepRestBeforeCoolDown()))) {
							if (last.type != 4) {
								result.remove(result.size() - 1);
							} else if (result.size() > 1 && intervals.size() > 1) {
								last = result.get(result.size() - 2);

								if (last != null
										&& (last.type == 2 || last.type == 3)) {
									// Keep the set description and image of the removed rest on the
									// interval that now ends the list.
									last = result.remove(result.size() - 2);
									if (last != null && !result.isEmpty()
											&& last.hasSequenceSetDescription()
											&& result.get(result.size() - 1) != null
											&& !result.get(result.size() - 1)
													.hasSequenceSetDescription()) {
										result.get(result.size() - 1).sequenceSetDescription = last.sequenceSetDescription;
									}
									if (last != null && !result.isEmpty()
											&& last.hasSequenceSetImage()
											&& result.get(result.size() - 1) != null
											&& !result.get(result.size() - 1)
													.hasSequenceSetImage()) {
										result.get(result.size() - 1).sequenceSetUrl = last.sequenceSetUrl;
									}
								}
							}
						}
					}
				}
			} else {
				Tabata copy;
				// Ints used as flags: a prepare is dropped from every child but the first, and a
				// cool down from every child but the last.
				int removePrepare = i > 0 && child.prepare > 0 ? 1 : 0;
				int removeCoolDown = i != sequenceSize - 1 && child.coolDown > 0 ? 1 : 0;
				if (parent.skipPrepareAndCoolDownBetweenWorkouts && (removePrepare == 1 || removeCoolDown == 1)) {
					copy = new Tabata("", removePrepare == 1 ? 0 : child.prepare, child.work,
							child.isWorkRepsMode, child.workReps, child.workBpm,
							child.workDescription, child.workUrl, child.rest, child.isRestRepsMode,
							child.restReps, child.restBpm, child.restDescription, child.restUrl,
							child.cycles, child.tabatasCount, child.restBetweenTabatas,
							removeCoolDown == 1 ? 0 : child.coolDown, 0, child.settings,
							child.setDescriptions, child.setUrls);
				} else {
					copy = child;
				}

				// For generated children, sets are the child's tabatas, so separate text needs
				// more than one tabata. Cycle info is then requested so each interval carries its
				// 1-based tabata number.
				boolean separateInfo = child.setDescriptions != null && child.hasSetDescriptions()
						&& child.tabatasCount > 1;
				boolean separateImages = child.setUrls != null && child.hasSetImages()
						&& child.tabatasCount > 1;

				ArrayList<Interval> intervals = createIntervals(copy,
						AppPreferences.isSkipLastRestBeforeRestBetweenSets(parent, copy),
						AppPreferences.isSkipLastRest(parent, copy),
						AppPreferences.resolveLegacyRestBetweenSets(parent, copy),
						separateInfo || separateImages);

				if (!intervals.isEmpty()) {
					Interval existingInterval = intervals.get(0);
					if (existingInterval != null) {
						existingInterval.workoutTitle = child.title;
					}
				}

				// Set text is keyed by the interval's tabata number, for example key 2 for the
				// first interval of the second tabata.
				if (separateInfo || separateImages) {
					for (int n = 0; n < intervals.size(); n++) {
						Interval existingInterval = intervals.get(n);

						if (existingInterval == null) {
							continue;
						}

						Interval prevInterval = null;
						if (n > 0) {
							prevInterval = intervals.get(n - 1);
						}

						// A set starts where the tabata number changes from the previous interval.
						boolean isNewTabata = n == 0 || (prevInterval != null
								&& existingInterval.tabata != prevInterval.tabata);

						if (isNewTabata) {
							if (separateInfo && child.setDescriptions != null) {
								String description = child.setDescriptions
										.get(existingInterval.tabata);
								if (!AppUtils.isEmpty(description)) {
									existingInterval.sequenceSetDescription = description;
								}
							}

							// separateImages already requires setUrls to be non-null, so no second
							// check is needed here.
							if (separateImages) {
								String url = child.setUrls.get(existingInterval.tabata);
								if (!AppUtils.isEmpty(url)) {
									existingInterval.sequenceSetUrl = url;
								}
							}
						}

						// Each interval's position fields are set to -1 once the next interval has
						// been compared with it, and the last one at the end. The positions
						// therefore serve only to find set boundaries here and do not stay in the
						// result.
						if (prevInterval != null) {
							prevInterval.cycle = -1;
							prevInterval.cyclesCount = -1;
							prevInterval.tabata = -1;
							prevInterval.tabatasCount = -1;
						}

						if (n == intervals.size() - 1) {
							existingInterval.cycle = -1;
							existingInterval.cyclesCount = -1;
							existingInterval.tabata = -1;
							existingInterval.tabatasCount = -1;
						}
					}
				}

				result.addAll(intervals);
			}

			if (i != sequenceSize - 1
					&& (parent.restBetweenWorkoutsTime > 0 || parent.restBetweenWorkoutsRepsMode)) {
				result.add(new Interval(2, parent.restBetweenWorkoutsTime,
						parent.restBetweenWorkoutsRepsMode, parent.restBetweenWorkoutsReps, 0, null,
						null));
			}
		}

		return result;
	}

	/**
	 * Copies each non-null interval through Interval.copy, passing generateNewIds on; null entries
	 * are dropped, so the result can be shorter. Null input is reported and gives an empty list.
	 */
	public static ArrayList<Interval> copyIntervals(ArrayList<Interval> intervals,
			boolean generateNewIds) {
		if (intervals == null) {
			reportIntervalsNull("4");
			return new ArrayList<Interval>();
		}

		ArrayList<Interval> result = new ArrayList<Interval>(intervals.size());
		for (Interval interval : intervals) {
			if (interval != null) {
				result.add(interval.copy(generateNewIds));
			}
		}

		return result;
	}

	/**
	 * Drops null entries and boxes each value into a new Long. Null input is reported and gives an
	 * empty list.
	 */
	public static ArrayList<Long> copyLongList(ArrayList<Long> list) {
		if (list == null) {
			reportShouldNeverHappen("1");
			return new ArrayList<Long>();
		}

		ArrayList<Long> result = new ArrayList<Long>(list.size());
		for (Long item : list) {
			if (item != null) {
				result.add(new Long(item));
			}
		}

		return result;
	}

	/**
	 * Entries with null keys are left out; values are copied by reference. Null input is reported
	 * and gives an empty map.
	 */
	public static HashMap<String, String> copyStringMap(HashMap<String, String> map) {
		if (map == null) {
			reportShouldNeverHappen("13");
			return new HashMap<String, String>();
		}

		HashMap<String, String> result = new HashMap<String, String>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry != null && entry.getKey() != null) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Same copy rules as copyStringMap, keyed by Integer, reporting tag 14 on null.
	 */
	public static HashMap<Integer, String> copyIntMap(HashMap<Integer, String> map) {
		if (map == null) {
			reportShouldNeverHappen("14");
			return new HashMap<Integer, String>();
		}

		HashMap<Integer, String> result = new HashMap<Integer, String>(map.size());
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			if (entry != null && entry.getKey() != null) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Same body as copyIntMap; only the report tag on null input differs.
	 */
	public static HashMap<Integer, String> copyIntMapSafe(HashMap<Integer, String> map) {
		if (map == null) {
			reportShouldNeverHappen("17");
			return new HashMap<Integer, String>();
		}

		HashMap<Integer, String> result = new HashMap<Integer, String>(map.size());
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			if (entry != null && entry.getKey() != null) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Looks the children up in TabataStorage.
	 */
	public static boolean[] getSequenceFlags(Tabata parent) {
		return getSequenceFlags(null, parent);
	}

	/**
	 * Returns four flags: [0] do-not-repeat prepare/cool down can remove something, [1] a last
	 * rest can be skipped, [2] between-workout trimming can remove something, [3] the parent has
	 * rest between workouts. Each is true only when the parent's setting is on and the children
	 * contain something it affects. parent must be non-null; empty ids show an error toast.
	 */
	public static boolean[] getSequenceFlags(ArrayList<Tabata> allTabatas, Tabata parent) {
		boolean doNotRepeatFirstPrepareAndLastCoolDown = false;
		boolean skipLastRestInterval = false;
		boolean skipPrepareAndCoolDownBetweenWorkouts = false;
		boolean hasRestBetweenWorkouts = false;

		ArrayList<Long> sequenceIds = parent.sequenceIds;
		if (sequenceIds == null || sequenceIds.isEmpty()) {
			showSequenceError(true, "1");
		} else {
			if (parent.restBetweenWorkoutsTime > 0 || parent.restBetweenWorkoutsRepsMode) {
				hasRestBetweenWorkouts = true;
			}
			int size = sequenceIds.size();
			for (int i = 0; i < size; i++) {
				Long childId = sequenceIds.get(i);

				if (childId == null) {
					reportShouldNeverHappen("10");
					continue;
				}

				Tabata tabata = allTabatas != null ? ImportActivity
						.findTabataById(childId, allTabatas) : TabataStorage.getById(childId);
				if (tabata == null) {
					reportShouldNeverHappen("9");
				} else if (tabata.intervals != null && tabata.hasIntervals()) {
					// Between-workout trimming matters if any non-first child starts with prepare
					// or any non-last child ends with cool down, checked on custom intervals or on
					// generated prepare and cool down values.
					if (parent.skipPrepareAndCoolDownBetweenWorkouts) {
						Interval interval;

						if (i > 0) {
							interval = tabata.intervals.get(0);
							if (interval != null && interval.type == 0) {
								skipPrepareAndCoolDownBetweenWorkouts = true;
							}
						}

						if (i != size - 1) {
							interval = tabata.intervals.get(tabata.intervals.size() - 1);
							if (interval != null && interval.type == 4) {
								skipPrepareAndCoolDownBetweenWorkouts = true;
							}
						}
					}
				} else {
					if (parent.skipPrepareAndCoolDownBetweenWorkouts) {
						if ((i > 0 && tabata.prepare > 0) || (i != size - 1 && tabata.coolDown > 0)) {
							skipPrepareAndCoolDownBetweenWorkouts = true;
						}
					}
				}
			}

			// Flags 0 and 1 concern repeated parent sets, so they are computed only for more than
			// one set.
			if (parent.intervalsSetsCount > 1) {
				if (parent.doNotRepeatFirstPrepareAndLastCoolDown) {
					Tabata tabata;

					Long childId = sequenceIds.get(0);
					if (childId != null) {
						tabata = allTabatas != null ? ImportActivity.findTabataById(childId,
								allTabatas) : TabataStorage.getById(childId);

						if (tabata != null) {
							if (tabata.intervals != null && tabata.hasIntervals()) {
								Interval interval = tabata.intervals.get(0);
								if (interval != null && interval.type == 0) {
									doNotRepeatFirstPrepareAndLastCoolDown = true;
								}
							} else if (tabata.prepare > 0) {
								doNotRepeatFirstPrepareAndLastCoolDown = true;
							}
						}
					}

					childId = sequenceIds.get(sequenceIds.size() - 1);
					if (childId != null) {
						tabata = allTabatas != null ? ImportActivity.findTabataById(childId,
								allTabatas) : TabataStorage.getById(childId);
						if (tabata != null) {
							if (tabata.intervals != null && tabata.hasIntervals()) {
								Interval interval = tabata.intervals.get(tabata.intervals.size() - 1);
								if (interval != null && interval.type == 4) {
									doNotRepeatFirstPrepareAndLastCoolDown = true;
								}
							} else if (tabata.coolDown > 0) {
								doNotRepeatFirstPrepareAndLastCoolDown = true;
							}
						}
					}
				}

				if (parent.skipLastRestInterval) {
					Tabata tabata;

					Long childId = sequenceIds.get(sequenceIds.size() - 1);
					if (childId != null) {
						tabata = allTabatas != null ? ImportActivity.findTabataById(childId,
								allTabatas) : TabataStorage.getById(childId);
						if (tabata != null) {
							if (tabata.intervals != null && tabata.hasIntervals()) {
								Interval interval = tabata.intervals.get(tabata.intervals.size() - 1);
								// offset moves the look-back past a rest the child already drops
								// itself. For example, a child ending [work, rest, coolDown] that
								// skips its own last rest effectively ends [work, coolDown]. With
								// offset 1, the check then examines the work, which is three
								// before the end.
								int offset = 0;

								// The workout already skips its own last rest, so look at what
								// remains before it.
								if (tabata.intervalsSetsCount > 1 && tabata.skipLastRestInterval
										&& interval != null && tabata.intervals.size() > 1
										&& (interval.type == 2
										|| interval.type == 3 || (interval.type == 4 && !AppPreferences
										.isKeepRestBeforeCoolDown()))) {
									if (interval.type == 4) {
										Interval beforeLast = tabata.intervals.get(tabata.intervals.size() - 2);
										if (beforeLast != null && (beforeLast.type == 2 || beforeLast.type == 3)) {
											offset = 1;
										}
									} else {
										interval = tabata.intervals.get(tabata.intervals.size() - 2);
									}
								}

								if (interval != null
										&& (interval.type == 2
										|| interval.type == 3 || (interval.type == 4 && !AppPreferences
										.isKeepRestBeforeCoolDown()))) {
									if (interval.type != 4) {
										skipLastRestInterval = true;
									} else if (tabata.intervals.size() > 1 + offset) {
										interval = tabata.intervals.get(tabata.intervals.size() - 2 - offset);
										if (interval != null
												&& (interval.type == 2 || interval.type == 3)) {
											skipLastRestInterval = true;
										}
									} else if (tabata.intervals.size() == 1
											&& hasRestBetweenWorkouts) {
										skipLastRestInterval = true;
									}
								}
							} else {
								// A generated child ends with a rest only with one cycle or
								// skip-last-rest, as in createIntervals. That rest counts only
								// with no cool down after it, or when rests before cool down are
								// not kept.
								if (tabata.cycles == 1
										|| AppPreferences.isSkipLastRest(parent, tabata)) {
									if ((tabata.rest > 0 || tabata.isRestRepsMode)
											&& (tabata.coolDown <= 0 || (tabata.coolDown > 0 && !AppPreferences
													.isKeepRestBeforeCoolDown()))) {
										skipLastRestInterval = true;
									}
								}
							}
						}
					}
				}
			}
		}

		boolean[] flags = new boolean[4];
		flags[0] = doNotRepeatFirstPrepareAndLastCoolDown;
		flags[1] = skipLastRestInterval;
		flags[2] = skipPrepareAndCoolDownBetweenWorkouts;
		flags[3] = hasRestBetweenWorkouts;

		return flags;
	}

	/**
	 * Returns two flags for a single tabata's custom intervals, each true only when the tabata's
	 * own setting would change something: [0] the list starts with prepare or ends with cool down,
	 * [1] its last rest can be skipped. tabata must be non-null; a missing or empty list is
	 * reported and gives two false values.
	 */
	public static boolean[] getIntervalFlags(Tabata tabata) {
		boolean doNotRepeatFirstPrepareAndLastCoolDown = false;
		boolean skipLastRestInterval = false;

		ArrayList<Interval> intervals = tabata.intervals;
		if (intervals == null || intervals.isEmpty()) {
			reportIntervalsNull("16");
		} else {
			Interval interval;
			if (tabata.doNotRepeatFirstPrepareAndLastCoolDown) {
				interval = intervals.get(intervals.size() - 1);
				if ((intervals.get(0) != null && intervals.get(0).type == 0)
						|| (interval != null && interval.type == 4)) {
					doNotRepeatFirstPrepareAndLastCoolDown = true;
				}
			}

			if (tabata.skipLastRestInterval) {
				interval = intervals.get(intervals.size() - 1);
				if (interval != null
						&& (interval.type == 2
								|| interval.type == 3 || (interval.type == 4 && !AppPreferences
									.isKeepRestBeforeCoolDown()))) {
					if (interval.type != 4) {
						skipLastRestInterval = true;
					} else if (intervals.size() > 1) {
						interval = intervals.get(intervals.size() - 2);
						if (interval != null
								&& (interval.type == 2 || interval.type == 3)) {
							skipLastRestInterval = true;
						}
					}
				}
			}
		}

		boolean[] flags = new boolean[2];
		flags[0] = doNotRepeatFirstPrepareAndLastCoolDown;
		flags[1] = skipLastRestInterval;

		return flags;
	}

	/**
	 * True when sound is on for the tabata and any of the 21 sound keys below has a value counted
	 * by isValueSet. Null tabata, missing settings or sound off give false.
	 */
	public static boolean hasSettingsValues(Tabata tabata) {
		if (tabata == null) {
			reportTabataNull("7");
			return false;
		}

		if (tabata.settings == null || tabata.settings.isEmpty()
				|| !AppPreferences.getSound(tabata)) {
			return false;
		}

		ArrayList<String> keys = new ArrayList<String>(21);
		keys.add(AppPreferences.keyWorkoutSoundPrepare);
		keys.add(AppPreferences.keyWorkoutSoundWork);
		keys.add(AppPreferences.keyWorkoutSoundRest);
		keys.add(AppPreferences.keyWorkoutSoundRestBetweenTabatas);
		keys.add(AppPreferences.keyWorkoutSoundCoolDown);
		keys.add(AppPreferences.keyWorkoutSoundFinish);
		keys.add(AppPreferences.keyWorkoutSoundPause);
		keys.add(AppPreferences.workoutSoundHalfwayWorkKey);
		keys.add(AppPreferences.workoutSoundHalfwayEachKey);
		keys.add(AppPreferences.workoutSoundEverySecondWorkKey);
		keys.add(AppPreferences.keyWorkoutSoundEverySecondEach);
		keys.add(AppPreferences.keyWorkoutSoundLastSecondsWork);
		keys.add(AppPreferences.keyWorkoutSoundLastSecondsEach);
		keys.add(AppPreferences.keyWorkoutSoundTimeLeftWork);
		keys.add(AppPreferences.keyWorkoutSoundTimeLeftEach);
		keys.add(AppPreferences.keyWorkoutSoundTimeEveryWork);
		keys.add(AppPreferences.keyWorkoutSoundTimeEveryEach);
		keys.add(AppPreferences.workoutSoundRandomWork);
		keys.add(AppPreferences.workoutSoundRandomEachKey);
		keys.add(AppPreferences.workoutSoundMetronomeWork);
		keys.add(AppPreferences.workoutSoundMetronomeEach);

		for (String key : keys) {
			if (hasSettingValue(tabata, key)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * tabata must be non-null; a key that is absent, or a value not counted by isValueSet, gives
	 * false.
	 */
	public static boolean hasSettingValue(Tabata tabata, String key) {
		if (tabata.settings != null && !tabata.settings.isEmpty()
				&& tabata.settings.containsKey(key)) {
			return isValueSet(tabata.settings.get(key));
		}
		return false;
	}

	/**
	 * A value counts only when it is non-empty and SoundPlayer2.isKnownSoundEntry does not
	 * recognise it.
	 */
	public static boolean isValueSet(String value) {
		return value != null
				&& !AppUtils.isEmpty(value)
				&& !SoundPlayer2
						.isKnownSoundEntry(value);
	}

	/**
	 * The global counterpart of hasSettingsValues: true when any of the same 21 sound preferences
	 * holds a value counted by isValueSet.
	 */
	public static boolean hasAnyPreference() {
		ArrayList<String> values = new ArrayList<String>(21);
		values.add(AppPreferences.getSoundPrepare());
		values.add(AppPreferences.getSoundWork());
		values.add(AppPreferences.getSoundRest());
		values.add(AppPreferences.getSoundRestBetweenTabatas());
		values.add(AppPreferences.getSoundCoolDown());
		values.add(AppPreferences.getSoundFinish());
		values.add(AppPreferences.getSoundPause());
		values.add(AppPreferences.getSoundHalfwayWork());
		values.add(AppPreferences.getSoundHalfwayEach());
		values.add(AppPreferences.getSoundEverySecondWork());
		values.add(AppPreferences.getSoundEverySecondEach());
		values.add(AppPreferences.getSoundLastSecondsWork());
		values.add(AppPreferences.getSoundLastSecondsEach());
		values.add(AppPreferences.getSoundTimeLeftWork());
		values.add(AppPreferences.getSoundTimeLeftEach());
		values.add(AppPreferences.getSoundTimeEveryWork());
		values.add(AppPreferences.getSoundTimeEveryEach());
		values.add(AppPreferences.getSoundRandomWork());
		values.add(AppPreferences.getSoundRandomEach());
		values.add(AppPreferences.getSoundMetronomeWork());
		values.add(AppPreferences.getMetronomeEach());

		for (String value : values) {
			if (isValueSet(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the message for this tag and shows the generic error toast when show is true.
	 */
	private static void showSequenceError(boolean show, String tag) {
		String message = "sequenceIds == null in method " + tag;

		Logger.d(message);
		Analytics.logException("1068", new Exception(message));

		if (show) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}

	/**
	 * Called when the createIntervals step guard trips; includes the expected interval count to
	 * help diagnosis.
	 */
	private static void reportMaxIntervals(int intervalsCount, String tag) {
		String message = "maxIntervals reached, intervalsCount = " + intervalsCount
				+ ", in method " + tag;

		Logger.d(message);
		Analytics.logException("402", new Exception(message));
	}

	/**
	 * Each reporter builds a message naming the call site by tag, writes a debug log and an
	 * Analytics exception with a fixed code, and throws nothing.
	 */
	private static void reportTabataNull(String tag) {
		String message = "tabata == null in method " + tag;

		Logger.d(message);
		Analytics.logException("403", new Exception(message));
	}

	private static void reportIntervalsNull(String tag) {
		String message = "intervals == null in method " + tag;

		Logger.d(message);
		Analytics.logException("404", new Exception(message));
	}

	private static void reportUndefinedState(int state, String tag) {
		String message = "state " + state + " is not defined in method " + tag;

		Logger.d(message);
		Analytics.logException("405", new Exception(message));
	}

	/**
	 * Public so other classes can report impossible states with the same logging path and a tag of
	 * their own.
	 */
	public static void reportShouldNeverHappen(String tag) {
		String message = "should never happen in method " + tag;

		Logger.d(message);
		Analytics.logException("540", new Exception(message));
	}
}
