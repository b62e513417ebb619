/*
 * Robolectric tests of workout sequences, driven through TabatasListActivity. One test makes a
 * sequence from cards selected in selection mode. Another edits one in the in-list editor, adding
 * a member through a second list opened for a result. Others check the rules on too few cards and
 * on deleting a member, and the totals a member workout's card shows. Workouts are stored through
 * Steps.onlyWorkouts before the list opens, and results are read back from TabataStorage and from
 * the card titles.
 */
package com.lordaria.tabatatimer;

import android.content.Intent;

import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.TabatasListActivity;
import com.lordaria.tabatatimer.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.lordaria.tabatatimer.Steps.cardMenu;
import static com.lordaria.tabatatimer.Steps.cardTitles;
import static com.lordaria.tabatatimer.Steps.confirm;
import static com.lordaria.tabatatimer.Steps.idle;
import static com.lordaria.tabatatimer.Steps.list;
import static com.lordaria.tabatatimer.Steps.menu;
import static com.lordaria.tabatatimer.Steps.menuButton;
import static com.lordaria.tabatatimer.Steps.onlyWorkouts;
import static com.lordaria.tabatatimer.Steps.openList;
import static com.lordaria.tabatatimer.Steps.premium;
import static com.lordaria.tabatatimer.Steps.workout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sequences: made from the selected cards of the list, edited in the sequence editor, and kept in step when a
 * member workout is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SequenceTest {

    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * Builds a sequence directly, without the UI. It takes a fresh id from
     * AppPreferences.incrementUniqueId and the member ids in the order they are given. The
     * remaining constructor arguments are fixed for every sequence made here.
     */
    private static Tabata sequence(String title, Tabata... workouts) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Tabata t : workouts) ids.add(t.id);
        return new Tabata(AppPreferences.incrementUniqueId(), title, 3, 1, false, false, ids, false, 0, false, 0,
                null, null, null);
    }

    /** Opens the list in selection mode through the FAB menu's sequence button and selects the given cards. */
    private static TabatasListActivity selectCards(int... cards) {
        // The FAB menu and its sequence button animate, so each click is followed by an idle long
        // enough for the next view to be usable.
        TabatasListActivity activity = openList(new Intent());
        menuButton(activity.findViewById(R.id.fabMenu)).performClick();
        idle(300);
        activity.findViewById(R.id.fabSequence).performClick();
        idle(300);
        // Cards are clicked in the order given, and that order becomes the order of the members in
        // the sequence.
        for (int card : cards) list(activity).getChildAt(card).performClick();
        idle(100);
        return activity;
    }

    @Test
    public void makeSequence() {
        premium();
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30);
        onlyWorkouts(legs, arms);
        Recorded recorded = Recorded.mark();
        // The list shows Legs at 0 and Arms at 1. Clicking 1 and then 0 selects Arms before Legs,
        // which gives the title "Sequence: Arms, Legs" and the ids [arms, legs] checked below.
        TabatasListActivity activity = selectCards(1, 0);
        menu(activity, R.id.menu_done);
        // asked once how custom intervals repeat, then the sequence is made
        confirm();
        idle(500);

        // The new sequence is stored first, ahead of its members, and TabataStorage's first entry
        // is that sequence.
        assertEquals(List.of("Sequence: Arms, Legs", "Legs", "Arms"), cardTitles(activity));
        Tabata made = TabataStorage.getTabatas().get(0);
        assertEquals(List.of(arms.id, legs.id), made.sequenceIds);
        recorded.assertNoException();
    }

    @Test
    public void editSequence() {
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30), core = workout("Core", 40);
        // Both starts with Legs and Arms, and the list shows Both, Legs, Arms, Core.
        Tabata both = sequence("Both", legs, arms);
        onlyWorkouts(both, legs, arms, core);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());
        // Editing card 0 opens the editor in the list, where card 0 is now the first member.
        cardMenu(activity, 0, R.id.menu_edit);
        idle(1000); // the editor's tooltips come and go first
        cardMenu(activity, 0, R.id.menu_delete); // Legs leaves the sequence

        // The add button starts a list for a result. The test opens that list itself with the
        // request intent, picks a card, and hands the picker's result code and intent back through
        // receiveResult.
        activity.findViewById(R.id.fabAdd).performClick();
        idle(100);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        TabatasListActivity adding = openList(request.intent);
        // The picker shows Both, Legs, Arms and Core, so child 3 is Core.
        list(adding).getChildAt(3).performClick(); // Core
        menu(adding, R.id.menu_done);
        shadowOf(activity).receiveResult(request.intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        idle(300);
        menu(activity, R.id.menu_done);
        confirm();
        idle(500);

        // Legs was removed and Core appended, while the list of workouts itself is unchanged.
        assertEquals(List.of(arms.id, core.id), TabataStorage.getById(both.id).sequenceIds);
        assertEquals(List.of("Both", "Legs", "Arms", "Core"), cardTitles(activity));
        recorded.assertNoException();
    }

    @Test
    public void sequenceRules() {
        premium();
        Tabata legs = workout("Legs", 20), arms = workout("Arms", 30), core = workout("Core", 40);
        onlyWorkouts(legs, arms, core);

        // one card selected: a toast, nothing stored
        TabatasListActivity activity = selectCards(0);
        // Finishing selection with a single card shows a toast, and the count of stored workouts
        // stays at the three stored workouts.
        menu(activity, R.id.menu_done);
        assertEquals(activity.getString(R.string.new_sequence_not_enough_selected_cards), ShadowToast.getTextOfLatestToast());
        assertEquals(3, TabataStorage.getCount());

        // a deleted workout leaves its sequences; a sequence left with one workout goes too
        Tabata three = sequence("Three", legs, arms, core), two = sequence("Two", legs, arms);
        onlyWorkouts(three, two, legs, arms, core);
        activity = openList(new Intent());
        // Card 2 is Legs, after Three and Two. Three keeps Arms and Core. Two would be left with
        // Arms alone, so it is removed, and findById returns null for it.
        cardMenu(activity, 2, R.id.menu_delete);
        confirm();
        idle(300);
        assertEquals(List.of(arms.id, core.id), TabataStorage.getById(three.id).sequenceIds);
        assertNull(TabataStorage.findById(two.id));
        assertEquals(List.of("Three", "Arms", "Core"), cardTitles(activity));
    }

    @Test
    public void aWorkoutInASequenceShowsItsOwnTotalWithTheLastRestKept() {
        AppPreferences.setSkipLastRest(true); // the switch keeps the last rest
        Tabata legs = workout("Legs", 20), push = workout("Push day", 30);
        onlyWorkouts(sequence("Both", legs, push), legs, push);
        Recorded recorded = Recorded.mark();
        TabatasListActivity activity = openList(new Intent());

        // Card 2 is Push day on its own. Card 0, the sequence, lists Push day as its second member
        // with the same total. So a member's time does not change inside a sequence even though
        // the last-rest setting is on.
        assertTrue(EditWorkoutTest.cardText(activity, 2).endsWith("Total: 02:50 \u2022 9 intervals"));
        assertTrue(EditWorkoutTest.cardText(activity, 0).contains("2. Push day: 02:50 \u2022 9 intervals"));
        cardMenu(activity, 0, R.id.menu_edit);
        idle(1000);
        // In the editor the same member shows at index 1 with the same total.
        assertTrue(EditWorkoutTest.cardText(activity, 1).endsWith("Total: 02:50 \u2022 9 intervals"));
        recorded.assertNoException();
    }
}
