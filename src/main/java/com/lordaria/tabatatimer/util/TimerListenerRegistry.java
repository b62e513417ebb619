/*
 * Keeps process-wide sets of timer state and progress listeners and fans each notification out to
 * them. Add, remove and notify each catch any Throwable and log it to Analytics rather than
 * passing it to the caller. notifyState handles state 14 specially: with no state listener
 * registered, it stores a cancelled flag in AppPreferences and logs an error.
 */
package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.util.core.Logger;

import java.util.HashSet;
import java.util.Set;

public class TimerListenerRegistry {
  /**
   * A static HashSet, so adding the same listener twice keeps one entry and notification order is
   * unspecified. Listeners stay registered until removed.
   */
  private static final Set<StateListener> stateListeners = new HashSet<StateListener>();

  private static final Set<ProgressListener> progressListeners = new HashSet<ProgressListener>();

  public static void addStateListener(StateListener listener) {
    try {
      stateListeners.add(listener);
    } catch (Throwable t) {
      Analytics.logException("367", t);
    }
  }

  public static void removeStateListener(StateListener listener) {
    try {
      stateListeners.remove(listener);
    } catch (Throwable t) {
      Analytics.logException("368", t);
    }
  }

  public static boolean hasStateListeners() {
    return !stateListeners.isEmpty();
  }

  /**
   * When there are no listeners, the cancelled flag is recorded before the loop runs, and the loop
   * then has nothing to call.
   */
  public static void notifyState(int state) {
    try {
      // 14 is the cancelled state
      if (state == 14 && !hasStateListeners()) {
        AppPreferences.setTimerStateCancelled(null, true);
        logCancelledBeforeStart("1");
      }
      // Iterating over a copy lets a listener add or remove state listeners from inside onState
      // without disturbing the loop.
      for (StateListener listener : new HashSet<StateListener>(stateListeners)) {
        if (listener != null) {
          listener.onState(state);
        }
      }
    } catch (Throwable t) {
      Analytics.logException("369", t);
    }
  }

  public static void addProgressListener(ProgressListener listener) {
    try {
      progressListeners.add(listener);
    } catch (Throwable t) {
      Analytics.logException("370", t);
    }
  }

  public static void removeProgressListener(ProgressListener listener) {
    try {
      progressListeners.remove(listener);
    } catch (Throwable t) {
      Analytics.logException("371", t);
    }
  }

  public static boolean hasProgressListeners() {
    return !progressListeners.isEmpty();
  }

  /**
   * Unlike notifyState, this iterates the live set directly.
   */
  public static void notifyProgress(int progress) {
    try {
      for (ProgressListener listener : progressListeners) {
        if (listener != null) {
          listener.onProgress(progress);
        }
      }
    } catch (Throwable t) {
      Analytics.logException("372", t);
    }
  }

  /**
   * Logs locally and also reports an Exception carrying the same message to Analytics.
   */
  private static void logCancelledBeforeStart(String id) {
    String error = "timer has been cancelled before the service is started in method " + id;
    Logger.logError(error);
    Analytics.logException("1116", new Exception(error));
  }

  public interface StateListener {
    void onState(int state);
  }

  public interface ProgressListener {
    void onProgress(int progress);
  }
}
