/*
 * Maps a palette index to colors from four parallel tables: background, status bar, selected and
 * secondary progress. Each table lists sixteen hues in the same order, so one index picks matching
 * shades across all four. A table is built on first use by filling it with color resource ids and
 * resolving them in place through ResourceUtils.getColor. An index outside a table's range is
 * logged and reported to Analytics, and entry 0 is returned instead. indexOfBgColor and
 * indexOfBgColorOrDefault do the reverse lookup, from a resolved background value back to its
 * index.
 */
package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.RandomHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class ColorHelper {

    /**
     * Both are resolved once, when the class is initialised, unlike the tables below, which wait
     * for their first getter call.
     */
    public static final int primaryColor = ResourceUtils.getColor(R.color.primary);
    public static final int primaryDarkColor = ResourceUtils.getColor(R.color.primary_dark);

    /**
     * Each starts null and is filled by its own getter. From then on it holds resolved color
     * values, not resource ids.
     */
    private static int[] bgColors;
    private static int[] statusBarColors;
    private static int[] selectedColors;
    private static int[] secProgressColors;

    public static int getBgColor(int colorId) {
        // The upper bound is the table length, sixteen today. For example, colorId 16 fails the
        // check, is reported, and gets the red entry at index 0.
        if (colorId >= 0 && colorId < getBgColors().length) {
            return getBgColors()[colorId];
        } else {
            // The last argument only tags which getter made the report ("1" background, "2"
            // selected, "3" status bar, "4" secondary progress).
            reportWrongColorId(colorId, getBgColors(), "1");
            return getBgColors()[0];
        }
    }

    /**
     * Scans the resolved values and returns the first match, so if two hues ever resolved to the
     * same value, the lower index would win. A value not in the table is reported and mapped to 0,
     * which looks the same as a real match on red.
     */
    public static int indexOfBgColor(int bgColor) {
        for (int i = 0; i < getBgColors().length; i++) {
            if (getBgColors()[i] == bgColor) {
                return i;
            }
        }

        final String message = "There is no such color, color 1 = " + bgColor;
        Logger.d(message);
        Analytics.logException("358", new Exception(message));
        return 0;
    }

    /**
     * Same scan as indexOfBgColor, but a miss returns defValue. A caller can pass, for example, -1
     * to tell a miss apart from a real index 0.
     */
    public static int indexOfBgColorOrDefault(int bgColor, int defValue) {
        for (int i = 0; i < getBgColors().length; i++) {
            if (getBgColors()[i] == bgColor) {
                return i;
            }
        }

        final String message = "There is no such color, color 2 = " + bgColor;
        Logger.d(message);
        Analytics.logException("479", new Exception(message));
        return defValue;
    }

    public static int getRandomBgIndex() {
        // randomInt returns a value from 0 up to length minus one, here 0..15, and returns 0 for a
        // non-positive bound.
        return RandomHelper.randomInt(getBgColors().length);
    }

    public static int getSecProgressColor(int colorId) {
        if (colorId >= 0 && colorId < getSecProgressColors().length) {
            return getSecProgressColors()[colorId];
        } else {
            reportWrongColorId(colorId, getSecProgressColors(), "4");
            return getSecProgressColors()[0];
        }
    }

    public static int getSelectedColor(int colorId) {
        if (colorId >= 0 && colorId < getSelectedColors().length) {
            return getSelectedColors()[colorId];
        } else {
            reportWrongColorId(colorId, getSelectedColors(), "2");
            return getSelectedColors()[0];
        }
    }

    public static int getStatusBarColor(int colorId) {
        if (colorId >= 0 && colorId < getStatusBarColors().length) {
            return getStatusBarColors()[colorId];
        } else {
            reportWrongColorId(colorId, getStatusBarColors(), "3");
            return getStatusBarColors()[0];
        }
    }

    private static int[] getSecProgressColors() {
        // The null check is what ensures resolveColors runs at most once per array. Resolving a
        // second time would treat color values as resource ids.
        if (secProgressColors == null) {
            secProgressColors = new int[] {
                    R.color.red_sec_progress,
                    R.color.pink_sec_progress,
                    R.color.purple_sec_progress,
                    R.color.deep_purple_sec_progress,
                    R.color.indigo_sec_progress,
                    R.color.light_blue_sec_progress,
                    R.color.cyan_sec_progress,
                    R.color.teal_sec_progress,
                    R.color.green_sec_progress,
                    R.color.light_green_sec_progress,
                    R.color.lime_sec_progress,
                    R.color.yellow_sec_progress,
                    R.color.amber_sec_progress,
                    R.color.orange_sec_progress,
                    R.color.deep_orange_sec_progress,
                    R.color.blue_grey_sec_progress
            };
            // After this call the array holds color values in place of the ids listed above.
            resolveColors(secProgressColors);
        }
        return secProgressColors;
    }

    private static int[] getSelectedColors() {
        if (selectedColors == null) {
            selectedColors = new int[] {
                    R.color.red_selected,
                    R.color.pink_selected,
                    R.color.purple_selected,
                    R.color.deep_purple_selected,
                    R.color.indigo_selected,
                    R.color.light_blue_selected,
                    R.color.cyan_selected,
                    R.color.teal_selected,
                    R.color.green_selected,
                    R.color.light_green_selected,
                    R.color.lime_selected,
                    R.color.yellow_selected,
                    R.color.amber_selected,
                    R.color.orange_selected,
                    R.color.deep_orange_selected,
                    R.color.blue_grey_selected
            };
            resolveColors(selectedColors);
        }
        return selectedColors;
    }

    /**
     * Unlike the other three getters this one is public, and it hands out the internal array
     * itself. A caller writing into it would change what getBgColor and indexOfBgColor see.
     */
    public static int[] getBgColors() {
        if (bgColors == null) {
            bgColors = new int[] {
                    R.color.red_bg,
                    R.color.pink_bg,
                    R.color.purple_bg,
                    R.color.deep_purple_bg,
                    R.color.indigo_bg,
                    R.color.light_blue_bg,
                    R.color.cyan_bg,
                    R.color.teal_bg,
                    R.color.green_bg,
                    R.color.light_green_bg,
                    R.color.lime_bg,
                    R.color.yellow_bg,
                    R.color.amber_bg,
                    R.color.orange_bg,
                    R.color.deep_orange_bg,
                    R.color.blue_grey_bg
            };
            resolveColors(bgColors);
        }
        return bgColors;
    }

    private static int[] getStatusBarColors() {
        if (statusBarColors == null) {
            statusBarColors = new int[] {
                    R.color.red_status_bar,
                    R.color.pink_status_bar,
                    R.color.purple_status_bar,
                    R.color.deep_purple_status_bar,
                    R.color.indigo_status_bar,
                    R.color.light_blue_status_bar,
                    R.color.cyan_status_bar,
                    R.color.teal_status_bar,
                    R.color.green_status_bar,
                    R.color.light_green_status_bar,
                    R.color.lime_status_bar,
                    R.color.yellow_status_bar,
                    R.color.amber_status_bar,
                    R.color.orange_status_bar,
                    R.color.deep_orange_status_bar,
                    R.color.blue_grey_status_bar
            };
            resolveColors(statusBarColors);
        }
        return statusBarColors;
    }

    // Replaces the color resource ids with the resolved color values
    private static void resolveColors(int[] array) {
        for (int i = 0; i < array.length; i++) {
            // Overwrites each id with its value in the same slot, so the order of hues, and
            // therefore every index, is kept.
            array[i] = ResourceUtils.getColor(array[i]);
        }
    }

    private static void reportWrongColorId(int colorId, int[] colors, String methodId) {
        // The message carries the bad id and the table length. For example, -1 against a
        // sixteen-entry table reads "colorId = -1, colors.length = 16".
        final String message = "colorId < 0 || colorId >= colors.length,"
                + " colorId = " + colorId + ", colors.length = " + colors.length
                + ", in method " + methodId;
        Logger.d(message);
        Analytics.logException("360", new Exception(message));
    }
}
