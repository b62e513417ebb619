package com.lordaria.tabatatimer.util;

/**
 * An instance of this class will be thrown when the total time of the workout is too long.
 */
public class WorkoutTooLongBecauseOfTotalTimeException extends Exception {

    /**
     * Package-private, so only classes in this package can throw it.
     */
    WorkoutTooLongBecauseOfTotalTimeException(String detailMessage) {
        super(detailMessage);
    }

}
