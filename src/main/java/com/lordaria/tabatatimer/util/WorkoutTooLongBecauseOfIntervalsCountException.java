package com.lordaria.tabatatimer.util;

/**
 * An instance of this class will be thrown when the workout has too many intervals.
 */
public class WorkoutTooLongBecauseOfIntervalsCountException extends Exception {

    /**
     * Package-private, so only classes in this package can throw it.
     */
    WorkoutTooLongBecauseOfIntervalsCountException(String detailMessage) {
        super(detailMessage);
    }

}
