package com.lordaria.tabatatimer.model.mock;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.j;
import com.lordaria.tabatatimer.util.m;
import com.lordaria.utils.h;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds lists of Tabata instances from fixed or resource-bounded values. Each call returns a new
 * mutable ArrayList.
 */
public class Mock {


    /**
     * Always returns exactly three entries, titled with the default title plus " 1" to " 3".
     */
    public static List<Tabata> getScreenshotsTabatas() {
        List<Tabata> tabatas = new ArrayList<>();

        // Integers derive from index: for index 0, 1, 2 they are 1/0/0/1, 2/10/20/5 and 3/20/40/8.
        for (int index = 0; index < 3; index++) {
            tabatas.add(new Tabata(
                    j.aw(),
                    ResourceUtils.getString(R.string.default_title) + " " + (index + 1),
                    j.aD(),
                    j.aE(),
                    h.a(),
                    null,
                    j.aH(),
                    h.a(),
                    null,
                    j.aK(),
                    index + 1,
                    (index) * 10,
                    (index) * 10 * 2,
                    index == 0 ? 1 : index == 1 ? 5 : 8,
                    null,
                    null
            ));
        }

        return tabatas;
    }


    /**
     * A count of zero or less returns an empty list.
     */
    public static List<Tabata> getTabatas(final int count) {
        List<Tabata> tabatas = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            // Each bound pairs a resource minimum with a fixed 120, 10, 3 or 5, not the resource
            // maximum.
            tabatas.add(new Tabata(
                    j.aw(),
                    h.a(100, false),
                    h.a(ResourceUtils.getInteger(R.integer.prepare_min_value), 120),
                    h.a(ResourceUtils.getInteger(R.integer.work_min_value), 120),
                    h.a(),
                    null,
                    h.a(ResourceUtils.getInteger(R.integer.rest_min_value), 120),
                    h.a(),
                    null,
                    h.a(ResourceUtils.getInteger(R.integer.cycles_min_value), 10),
                    h.a(ResourceUtils.getInteger(R.integer.tabatas_count_min_value), 3),
                    h.a(ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), 120),
                    h.a(ResourceUtils.getInteger(R.integer.cool_down_min_value), 5),
                    m.b(),
                    null,
                    null
            ));
        }

        return tabatas;
    }


    /**
     * Like getTabatas, but every bound pairs the resource minimum with the resource maximum. Zero
     * or negative count gives an empty list.
     */
    public static List<Tabata> getTabatasMinMax(final int count) {
        List<Tabata> tabatas = new ArrayList<>();

        for (int index = 0; index < count; index++) {
            tabatas.add(new Tabata(
                    j.aw(),
                    h.a(50, false),
                    h.a(ResourceUtils.getInteger(R.integer.prepare_min_value), ResourceUtils.getInteger(R.integer.prepare_max_value)),
                    h.a(ResourceUtils.getInteger(R.integer.work_min_value), ResourceUtils.getInteger(R.integer.work_max_value)),
                    h.a(),
                    null,
                    h.a(ResourceUtils.getInteger(R.integer.rest_min_value), ResourceUtils.getInteger(R.integer.rest_max_value)),
                    h.a(),
                    null,
                    h.a(ResourceUtils.getInteger(R.integer.cycles_min_value), ResourceUtils.getInteger(R.integer.cycles_max_value)),
                    h.a(ResourceUtils.getInteger(R.integer.tabatas_count_min_value), ResourceUtils.getInteger(R.integer.tabatas_count_max_value)),
                    h.a(ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value), ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value)),
                    h.a(ResourceUtils.getInteger(R.integer.cool_down_min_value), ResourceUtils.getInteger(R.integer.cool_down_max_value)),
                    m.b(),
                    null,
                    null
            ));
        }

        return tabatas;
    }

}
