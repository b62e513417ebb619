/*
 * Checks TabataIntervals and WorkoutManager against hand-written interval strings. workout()
 * builds a Tabata from a few numbers, createIntervals or saveWorkout turns it into intervals, and
 * shape() reduces each interval to a letter and a time so a whole workout compares as one string.
 * generated() also asserts that the count and total time computed from the settings alone agree
 * with the built list, so each expected string pins those two formulas as well. Saving through
 * WorkoutManager writes timer state to AppPreferences, which the custom-interval test reads back.
 * The sequence test resolves workouts by id from the list it passes in.
 */
package com.lordaria.tabatatimer;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.WorkoutTooLongBecauseOfTotalTimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * How a workout's intervals come from its settings: the generated workout (prepare, work, rest, cycles, sets,
 * rest between sets, cool down and the three rest options), reps mode, custom intervals repeated in sets as the
 * start saves them, and sequences of workouts.
 */
@RunWith(RobolectricTestRunner.class)
public class TabataIntervalsTest {

    /**
     * Fills the long Tabata constructor by position, passing the same reps count into two slots
     * and an empty title, zeros and nulls everywhere else.
     */
    private static Tabata workout(int prepare, int work, boolean workReps, int reps, int bpm, int rest, boolean restReps,
                                  int cycles, int sets, int restBetweenSets, int coolDown) {
        return new Tabata("", prepare, work, workReps, reps, bpm, null, null, rest, restReps, reps, 0, null, null,
                cycles, sets, restBetweenSets, coolDown, 0, null, null, null);
    }

    /** P(repare), W(ork), R(est), B (rest between sets), C(ool down), F(inish), each with its time. */
    private static String shape(ArrayList<Interval> intervals) {
        StringBuilder s = new StringBuilder();
        for (Interval interval : intervals) {
            // The type indexes the letter table, so a work interval (type 1) of 20 s prints as
            // W20; only the first item has no space before it.
            s.append(s.length() == 0 ? "" : " ").append("PWRBCF".charAt(interval.type)).append(interval.time);
        }
        return s.toString();
    }

    /** Builds the intervals, and checks that the count and total time computed beforehand agree with them. */
    private static String generated(Tabata tabata, boolean skipRestBeforeRestBetweenSets, boolean keepLastRest, boolean legacy) {
        ArrayList<Interval> intervals = TabataIntervals.createIntervals(tabata, skipRestBeforeRestBetweenSets, keepLastRest, legacy, true);
        // Count and total come from the settings without building intervals, so a change to
        // createIntervals that they do not follow fails here even when the shape is right.
        assertEquals(intervals.size(), TabataIntervals.countTabataIntervals(tabata, skipRestBeforeRestBetweenSets, keepLastRest, legacy));
        assertEquals(TabataIntervals.calculateIntervalsTime(intervals, 1, false, false),
                TabataIntervals.calculateTotalTime(tabata, skipRestBeforeRestBetweenSets, keepLastRest, legacy));
        return shape(intervals);
    }

    @Test
    public void generatedWorkoutFollowsCyclesSetsAndTheRestOptions() {
        Recorded recorded = Recorded.mark();
        // 10 s prepare, 20 s work, 10 s rest, 3 cycles, 2 sets, 60 s between sets and 30 s cool
        // down.
        Tabata tabata = workout(10, 20, false, 0, 0, 10, false, 3, 2, 60, 30);

        // By default the rest before the break between sets stays and the last rest before the
        // cool down goes; skipRestBeforeRestBetweenSets and legacy each drop the first, and
        // keepLastRest keeps the second.
        assertEquals("P10 W20 R10 W20 R10 W20 R10 B60 W20 R10 W20 R10 W20 C30", generated(tabata, false, false, false));
        assertEquals("P10 W20 R10 W20 R10 W20 B60 W20 R10 W20 R10 W20 C30", generated(tabata, true, false, false));
        assertEquals("P10 W20 R10 W20 R10 W20 R10 B60 W20 R10 W20 R10 W20 R10 C30", generated(tabata, false, true, false));
        assertEquals("P10 W20 R10 W20 R10 W20 B60 W20 R10 W20 R10 W20 C30", generated(tabata, false, false, true));
        assertEquals("P10 W20 R10 W20 R10 W20 R10 B60 W20 R10 W20 R10 W20 R10 C30", generated(tabata, false, true, true));
        // Zero prepare, rest and cool down leave no intervals at all, rather than intervals of 0
        // s.
        assertEquals("W20 W20", generated(workout(0, 20, false, 0, 0, 0, false, 2, 1, 0, 0), false, false, false));

        // Built again without the generated() checks so its fields can be read; calculateTimeUpTo
        // below adds P10, W20 and the 6 s already spent of R10 with 4 s left, giving 36.
        ArrayList<Interval> intervals = TabataIntervals.createIntervals(tabata, false, false, false, true);
        // Index 7 is B60, after P10, three W20 and three R10; index 8 opens the second set.
        Interval restBetweenSets = intervals.get(7), secondSet = intervals.get(8);
        // The break between sets still reports the last cycle, 3 of 3, and set 1 of 2.
        assertEquals(Arrays.asList(3, 3, 1, 2), Arrays.asList(restBetweenSets.cycle, restBetweenSets.cyclesCount,
                restBetweenSets.tabata, restBetweenSets.tabatasCount));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(secondSet.cycle, secondSet.tabata));
        // elapsed time with 4 s left in the first rest
        assertEquals(36, TabataIntervals.calculateTimeUpTo(intervals, 2, 4, 0));
        recorded.assertNoException();
    }

    @Test
    public void repsModeTakesItsTimeFromTheTempoOrNone() {
        Recorded recorded = Recorded.mark();
        // Work of 30 reps at 90 bpm lasts 30 × 60 / 90 = 20 s, the rest is 0 s in reps mode, and
        // there are 2 cycles; keepLastRest is on, so both rests stay as R0.
        Tabata withTempo = workout(0, 20, true, 30, 90, 0, true, 2, 1, 0, 0);
        ArrayList<Interval> intervals = TabataIntervals.createIntervals(withTempo, false, true, false, true);

        assertEquals("W20 R0 W20 R0", shape(intervals));
        assertEquals(Arrays.asList(true, 30, 90), Arrays.asList(intervals.get(0).isRepsMode, intervals.get(0).reps, intervals.get(0).bpm));
        // 30 reps at 90 bpm last 20 s, twice; the rests have no tempo
        assertEquals(40, TabataIntervals.calculateTotalTime(withTempo, false, true, false));
        // The rests count reps too, since the same 30 fills both slots: 4 intervals × 30 = 120.
        assertEquals(120, TabataIntervals.calculateTotalReps(withTempo, false, true, false));
        // Two intervals done (20 + 0 s) plus 15 of the third's 30 reps at 90 bpm (10 s) give 30.
        assertEquals(30, TabataIntervals.calculateTimeUpTo(intervals, 2, 0, 15));
        // 249 reps at 223 bpm last 66.995 s, which rounds up to the next second
        assertEquals("01:07", TimeFormatter.formatRepsBpmTotalTime(null, 249, 223));

        // Without a tempo a reps interval adds no time, so only the single 10 s rest counts, even
        // though the work intervals still carry 20.
        Tabata noTempo = workout(0, 20, true, 30, 0, 10, false, 2, 1, 0, 0);
        assertEquals(10, TabataIntervals.calculateTotalTime(noTempo, false, false, false));
        assertEquals("W20 R10 W20", shape(TabataIntervals.createIntervals(noTempo, false, false, false, false)));
        recorded.assertNoException();
    }

    /**
     * One custom set: P5, two work/rest pairs with the first work described as Push, and C30, as a
     * fresh list on each call.
     */
    private static ArrayList<Interval> oneSet() {
        return new ArrayList<>(Arrays.asList(new Interval(0, 5), new Interval(1, 20, false, 0, 0, "Push", null),
                new Interval(2, 10), new Interval(1, 20), new Interval(2, 10), new Interval(4, 30)));
    }

    @Test
    public void customIntervalsAreRepeatedInSetsWhenTheWorkoutIsSaved() throws Exception {
        AppPreferences.setCyclesForCustomIntervals(true);
        ArrayList<Interval> set = oneSet();
        AppPreferences.setIntervals(null, TabataStorage.intervalsToJson(set));
        HashMap<Integer, String> setDescriptions = new HashMap<>();
        setDescriptions.put(1, "Warm");
        setDescriptions.put(2, "Hard");
        Recorded recorded = Recorded.mark();

        // Two sets, with setDescriptions keyed by set number starting at 1.
        WorkoutManager.saveWorkout(set, 2, true, true, false, false, true, setDescriptions, null, false);

        ArrayList<Interval> saved = WorkoutManager.getIntervals();
        // Prepare once, W R W R over both sets with the rest between the sets kept, the last rest
        // before the cool down dropped, and a 0 s finish appended: 5 + 4 × 20 + 3 × 10 + 30 = 145,
        // the total checked below.
        assertEquals("P5 W20 R10 W20 R10 W20 R10 W20 C30 F0", shape(saved));
        assertEquals(Arrays.asList(2, 2, 2, 2), Arrays.asList(saved.get(9).cycle, saved.get(9).cyclesCount,
                saved.get(9).tabata, saved.get(9).tabatasCount));
        assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(saved.get(4).cycle, saved.get(5).cycle, saved.get(5).tabata));
        // Only the first interval of each set carries the set's description: index 0 for set 1 and
        // index 5 for set 2.
        assertEquals(Arrays.asList("Warm", "Hard", null), Arrays.asList(saved.get(0).setDescription,
                saved.get(5).setDescription, saved.get(6).setDescription));
        assertEquals("Push", saved.get(1).description);
        assertEquals(145, AppPreferences.getTimerStateTotalTime());
        // The timer state starts at the first interval's 5 s.
        assertEquals(5, AppPreferences.getTimerStateTime());

        AppPreferences.setLegacySkipLastRest(true);
        // With the third argument false and no set descriptions, the set repeats whole, prepare
        // and cool down included, and its last rest stays even though the legacy skip preference
        // is on.
        WorkoutManager.saveWorkout(oneSet(), 2, false, true, false, false, true, null, null, false);
        assertEquals("P5 W20 R10 W20 R10 C30 P5 W20 R10 W20 R10 C30 F0", shape(WorkoutManager.getIntervals()));

        ArrayList<Interval> tooLong = new ArrayList<>(Arrays.asList(new Interval(1, 50000)));
        try {
            // 50000 s in 2 sets makes 100000 s, and the exception's message carries that total.
            WorkoutManager.saveWorkout(tooLong, 2, true, false, false, false, true, null, null, false);
            fail("a workout of 100000 s was saved");
        } catch (WorkoutTooLongBecauseOfTotalTimeException expected) {
            assertEquals("100000", expected.getMessage());
        }
        recorded.assertNoException();
    }

    @Test
    public void sequenceJoinsItsWorkoutsWithRestsBetween() {
        // Legs: prepare 10, two work intervals of 20 with a rest of 10, and cool down 30.
        Tabata first = workout(10, 20, false, 0, 0, 10, false, 2, 1, 0, 30);
        first.id = 1;
        first.title = "Legs";
        Tabata second = new Tabata(2, "Arms", 0, 30, false, 0, 0, null, null, 0, false, 0, 0, null, null, 1, 1, 0, 0, 0,
                new ArrayList<>(Arrays.asList(new Interval(0, 5), new Interval(1, 30), new Interval(4, 20))),
                2, false, false, null, null, null);
        // The sequence lists the ids of Legs and Arms in order, with 45 s of rest between its
        // workouts.
        Tabata sequence = new Tabata(3, "Both", 0, 1, false, false, new ArrayList<>(Arrays.asList(1L, 2L)),
                true, 45, false, 0, null, null, null);
        ArrayList<Tabata> all = new ArrayList<>(Arrays.asList(first, second, sequence));
        Recorded recorded = Recorded.mark();

        ArrayList<Interval> intervals = TabataIntervals.getSequenceIntervals(all, sequence);

        // Legs loses its cool down and Arms its prepare; the 45 s rest joins them, Arms' W30
        // appears twice, and its cool down ends the sequence.
        assertEquals("P10 W20 R10 W20 R45 W30 W30 C20", shape(intervals));
        // The title is set only on the first interval of each workout.
        assertEquals(Arrays.asList("Legs", null, "Arms"), Arrays.asList(intervals.get(0).workoutTitle,
                intervals.get(1).workoutTitle, intervals.get(5).workoutTitle));
        recorded.assertNoException();
        // A workout that is not a sequence gives null.
        assertNull(TabataIntervals.getSequenceIntervals(all, first));
    }
}
