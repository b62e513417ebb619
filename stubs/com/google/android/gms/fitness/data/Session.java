/*
 * Stand-in for com.google.android.gms.fitness.data.Session (Google Play services fitness), which
 * no registry serves: a workout session with its name, identifier, activity and times.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String identifier;
    private final String activity;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private Session(Builder builder) {
        name = builder.name;
        identifier = builder.identifier;
        activity = builder.activity;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    /** 0 while the session is ongoing. */
    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isOngoing() {
        return endTimeMillis == 0;
    }

    @Override
    public String toString() {
        return "Session{name=" + name + ", identifier=" + identifier + ", activity=" + activity
                + ", start=" + startTimeMillis + ", end=" + endTimeMillis + "}";
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String activity;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        /** @param activity a FitnessActivities name, e.g. "circuit_training" */
        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startTimeMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (endTimeMillis != 0 && endTimeMillis < startTimeMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            return new Session(this);
        }
    }
}
