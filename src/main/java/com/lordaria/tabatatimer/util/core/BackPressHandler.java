/*
 * Declares a single callback that returns true when the implementer has handled a back press.
 */
package com.lordaria.tabatatimer.util.core;

public interface BackPressHandler {
    boolean handleBackPress();
}
