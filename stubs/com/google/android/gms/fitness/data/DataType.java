/*
 * Stand-in for com.google.android.gms.fitness.data.DataType (Google Play services fitness), which
 * no registry serves: the kind of fitness data a recording subscription is for.
 */
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "DataType{" + name + "}";
    }
}
