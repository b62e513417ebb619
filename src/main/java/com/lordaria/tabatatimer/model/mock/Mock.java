/*
 * Builds in-memory lists of Tabata objects filled with sample values, for screenshots or for
 * loading the app with test data. Each method runs the same loop and passes its values
 * positionally to the Tabata constructor. Every entry draws a new id from
 * AppPreferences.incrementUniqueId, so each call also advances that stored counter by the number
 * of entries built. getScreenshotsTabatas mixes preference defaults with fixed per-index numbers.
 * getTabatas takes random values between resource minimums and fixed caps, and getTabatasMinMax
 * takes them between the resource minimum and maximum values. Nothing is saved here; the caller
 * owns the returned list.
 */
package com.lordaria.tabatatimer.model.mock;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.core.RandomHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class Mock {


    /**
     * Always returns exactly three entries, so screenshots show the same shape each time apart
     * from the random flags.
     */
    public static List<Tabata> getScreenshotsTabatas() {
        List<Tabata> tabatas = new ArrayList<>();

        for (int index = 0; index < 3; index++) {
            // The per-index values step in fixed patterns: for index 0, 1 and 2 the title suffix
            // and index + 1 give 1, 2, 3; index * 10 gives 0, 10, 20; index * 10 * 2 gives 0, 20,
            // 40; and the nested ternary gives 1, 5, 8.
            tabatas.add(new Tabata(
                    AppPreferences.incrementUniqueId(),
                    ResourceUtils.getString(R.string.default_title) + " " + (index + 1),
                    AppPreferences.getPrepare2(),
                    AppPreferences.getWork(),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    AppPreferences.getRest(),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    AppPreferences.getCycles(),
                    index + 1,
                    (index) * 10,
                    (index) * 10 * 2,
                    index == 0 ? 1 : index == 1 ? 5 : 8,
                    null,
                    1, false, false,
                    null, null,
                    null
            ));
        }

        return tabatas;
    }


    /**
     * A count of zero or less skips the loop and returns an empty list. Each randomInt call takes
     * its lower bound from an integer resource and uses a fixed upper bound of 120, 10, 3, 120 or
     * 5, so the numbers stay small enough to read in lists. The title is a random string built
     * with the argument 100.
     */
    public static List<Tabata> getTabatas(final int count) {
        List<Tabata> tabatas = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            tabatas.add(new Tabata(
                    AppPreferences.incrementUniqueId(),
                    RandomHelper.randomString(100, false),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.prepare_min_value), 120),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.work_min_value), 120),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.rest_min_value), 120),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.cycles_min_value), 10),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.tabatas_count_min_value), 3),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), 120),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.cool_down_min_value), 5),
                    ColorHelper.getRandomBgIndex(),
                    null,
                    1, false, false,
                    null, null,
                    null
            ));
        }

        return tabatas;
    }


    /**
     * Both bounds of each randomInt call come from the matching min and max integer resources, so
     * the generated values cover the whole configured range and can test limit values. The title
     * string uses the argument 50, not the 100 used in getTabatas.
     */
    public static List<Tabata> getTabatasMinMax(final int count) {
        List<Tabata> tabatas = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            tabatas.add(new Tabata(
                    AppPreferences.incrementUniqueId(),
                    RandomHelper.randomString(50, false),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)),
                    RandomHelper.randomBoolean(),
                    0, 0,
                    null,
                    null,
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)),
                    RandomHelper.randomInt(ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)),
                    ColorHelper.getRandomBgIndex(),
                    null,
                    1, false, false,
                    null, null,
                    null
            ));
        }

        return tabatas;
    }

}
