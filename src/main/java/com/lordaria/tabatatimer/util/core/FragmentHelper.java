package com.lordaria.tabatatimer.util.core;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * All overloads funnel into the eleven-argument replaceFragment. Omitted arguments are filled with
 * -42 for no transition, 0 for no animation, and null for the back stack name.
 */
public final class FragmentHelper {

    /**
     * @see #replaceFragment(FragmentManager, int, Fragment, String, int, int, int, int, int,
     * boolean, String)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                       Fragment fragment, String tag) {
        // Plain replace: no transition, no animations, not added to the back stack.
        replaceFragment(fragmentManager, containerViewId, fragment, tag, false);
    }

    /**
     * @see #replaceFragment(FragmentManager, int, Fragment, String, int, int, int, int, int,
     * boolean, String)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                       Fragment fragment, String tag, boolean addToBackStack) {
        // -42 is the no-transition marker checked below, not a real transition id.
        replaceFragment(fragmentManager, containerViewId, fragment, tag, -42, addToBackStack);
    }

    /**
     * @see #replaceFragment(FragmentManager, int, Fragment, String, int, int, int, int, int,
     * boolean, String)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                       Fragment fragment, String tag, int transitionId,
                                       boolean addToBackStack) {
        // Transition only. All four animation ids are 0, so no custom animations are applied.
        replaceFragment(fragmentManager, containerViewId, fragment, tag, transitionId, 0, 0, 0, 0,
                addToBackStack);
    }

    /**
     * @see #replaceFragment(FragmentManager, int, Fragment, String, int, int, int, int, int,
     * boolean, String)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                       Fragment fragment, String tag, int enter, int exit,
                                       int popEnter, int popExit, boolean addToBackStack) {
        // Custom animations only; the transition is left unset.
        replaceFragment(fragmentManager, containerViewId, fragment, tag, -42, enter, exit, popEnter,
                popExit, addToBackStack);
    }

    /**
     * @see #replaceFragment(FragmentManager, int, Fragment, String, int, int,
     * int, int, int, boolean, String)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                       Fragment fragment, String tag, int transitionId, int enter,
                                       int exit, int popEnter, int popExit, boolean addToBackStack) {
        replaceFragment(fragmentManager, containerViewId, fragment, tag, transitionId, enter, exit,
                popEnter, popExit, addToBackStack, null);
    }

    /**
     * Replaces fragment.
     *
     * @param fragmentManager        See {@link FragmentManager}.
     * @param containerViewId        See {@link FragmentTransaction#replace(int, Fragment, String)}.
     * @param fragment               See {@link FragmentTransaction#replace(int, Fragment, String)}.
     * @param tag                    See {@link FragmentTransaction#replace(int, Fragment, String)}.
     * @param transitionId           See {@link FragmentTransaction#setTransition(int)}.
     * @param enter                  See {@link FragmentTransaction#setCustomAnimations(int, int)}.
     * @param exit                   See {@link FragmentTransaction#setCustomAnimations(int, int)}.
     * @param popEnter               See {@link FragmentTransaction#setCustomAnimations(int, int, int, int)}.
     * @param popExit                See {@link FragmentTransaction#setCustomAnimations(int, int, int, int)}.
     * @param addToBackStack         See {@link FragmentTransaction#addToBackStack(String)}.
     * @param backStackName          See {@link FragmentTransaction#addToBackStack(String)}.
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
                                    Fragment fragment, String tag, int transitionId, int enter,
                                    int exit, int popEnter, int popExit, boolean addToBackStack,
                                    String backStackName) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // -42 means that no transition is set
        if (transitionId != -42) {
            transaction.setTransition(transitionId);
        }
        // Any non-zero pop animation selects the four-argument form, passing enter and exit as
        // given even when they are 0. Only when all four are 0 is no custom animation set.
        if (popEnter != 0 || popExit != 0) {
            transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        } else if (enter != 0 || exit != 0) {
            transaction.setCustomAnimations(enter, exit);
        }
        // A null or empty tag is replaced by the fragment's simple class name, so the fragment can
        // later be found with findFragmentByTag using that name.
        transaction.replace(containerViewId, fragment,
                TextUtils.isEmpty(tag) ? fragment.getClass().getSimpleName() : tag);
        if (addToBackStack) {
            // backStackName may be null, and every shorter overload passes null.
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();
    }

    /**
     * Finds fragment by its id.
     *
     * @param fragmentManager See {@link FragmentManager}.
     * @param id              See {@link FragmentManager#findFragmentById(int)}.
     */
    public static <T extends Fragment> T findFragmentById(FragmentManager fragmentManager, int id) {
        //noinspection unchecked
        return (T) fragmentManager.findFragmentById(id);
    }

    /**
     * Finds fragment by tag.
     *
     * @param fragmentManager See {@link FragmentManager}.
     * @param tag             See {@link FragmentManager#findFragmentByTag(String)}.
     */
    public static <T extends Fragment> T findFragmentByTag(FragmentManager fragmentManager, String tag) {
        //noinspection unchecked
        return (T) fragmentManager.findFragmentByTag(tag);
    }

    /**
     * See {@link FragmentManager#popBackStack(String, int)}.
     *
     * @param fragmentManager See {@link FragmentManager}.
     */
    public static void popBackStack(FragmentManager fragmentManager) {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * See {@link FragmentManager#executePendingTransactions()}.
     *
     * @param fragmentManager See {@link FragmentManager}.
     */
    public static void executePendingTransactions(FragmentManager fragmentManager) {
        fragmentManager.executePendingTransactions();
    }

    /**
     * Null-safe wrapper for {@link Fragment#isAdded()}.
     *
     * @return false if the fragment is null.
     */
    public static boolean isFragmentAdded(Fragment fragment) {
        return fragment != null && fragment.isAdded();
    }
}
