package com.lordaria.tabatatimer.util;

/**
 * An instance of this class will be thrown when the workout has too many interval images.
 */
public class WorkoutTooLongBecauseOfIntervalsImageCountException extends Exception {

    /**
     * Package-private, so only classes in this package can throw it.
     */
    WorkoutTooLongBecauseOfIntervalsImageCountException(String detailMessage) {
        super(detailMessage);
    }

}
