/*
 * The stand-in's own memory of what the Fitness stand-in was given (no such class exists in
 * Google Play services fitness, which no registry serves): the data types with a recording
 * subscription, and the sessions started (with their name, identifier, activity and times) and
 * stopped. Tests read a workout's session back through getSessions.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FitnessRecords {
    private static final List<DataType> subscriptions = new ArrayList<>();
    private static final List<Session> sessions = new ArrayList<>();

    private FitnessRecords() {
    }

    public static synchronized List<DataType> getSubscriptions() {
        return Collections.unmodifiableList(new ArrayList<>(subscriptions));
    }

    /** Every session kept so far, in the order they were started; a stopped one has its end time. */
    public static synchronized List<Session> getSessions() {
        return Collections.unmodifiableList(new ArrayList<>(sessions));
    }

    public static synchronized void clear() {
        subscriptions.clear();
        sessions.clear();
    }

    static synchronized void subscribe(DataType dataType) {
        if (!subscriptions.contains(dataType)) {
            subscriptions.add(dataType);
        }
    }

    static synchronized void unsubscribe(DataType dataType) {
        subscriptions.remove(dataType);
    }

    static synchronized void unsubscribeAll() {
        subscriptions.clear();
    }

    /** Keeps the session; an ongoing session with the same identifier is replaced by it. */
    static synchronized void startSession(Session session) {
        for (int i = 0; i < sessions.size(); i++) {
            Session kept = sessions.get(i);
            if (kept.isOngoing() && equal(kept.getIdentifier(), session.getIdentifier())) {
                sessions.set(i, session);
                return;
            }
        }
        sessions.add(session);
    }

    /** Ends the ongoing sessions with this identifier (all of them for null), now, and returns them. */
    static synchronized List<Session> stopSessions(String identifier, long endTimeMillis) {
        List<Session> stopped = new ArrayList<>();
        for (int i = 0; i < sessions.size(); i++) {
            Session kept = sessions.get(i);
            if (kept.isOngoing() && (identifier == null || identifier.equals(kept.getIdentifier()))) {
                long start = kept.getStartTime(TimeUnit.MILLISECONDS);
                Session ended = new Session.Builder()
                        .setName(kept.getName())
                        .setIdentifier(kept.getIdentifier())
                        .setActivity(kept.getActivity())
                        .setStartTime(start, TimeUnit.MILLISECONDS)
                        .setEndTime(Math.max(start, endTimeMillis), TimeUnit.MILLISECONDS)
                        .build();
                sessions.set(i, ended);
                stopped.add(ended);
            }
        }
        return stopped;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
