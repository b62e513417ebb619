/*
 * Turns repetition counts, metronome tempos and durations into display and text-to-speech strings,
 * mostly through plural and string resources read with ResourceUtils. When a resource lookup
 * throws, the error is logged to Analytics with a numeric tag and a simpler non-plural string is
 * used instead. The tempo and total-time methods share one lazily built US-locale NumberFormat.
 * Clock-style output comes from formatHmsTime, using three format strings read once at class
 * initialization. Spoken summaries put a "left" label before or after the time parts, depending on
 * whether the current TTS language equals the English one.
 */
package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.text.NumberFormat;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
  /**
   * A count of zero skips the plural lookup and returns the fixed repetitions label. Any other
   * count, negative included, selects the plural form and is also passed as the format argument.
   */
  public static String formatRepetitionsCount(int repetitionsCount) {
    if (repetitionsCount == 0) {
      return LocalizedStrings.repetitionsCountLabel;
    }

    try {
      return ResourceUtils.getQuantityString(R.plurals.repetitions_count, repetitionsCount, repetitionsCount);
    } catch (Throwable e) {
      Analytics.logException("1596", e);
      // Fallback
      return ResourceUtils.getString(R.string.repetitions_count_fallback, repetitionsCount);
    }
  }

  /**
   * A count above 1 gets the plural suffix, and 1 or any negative count gets the singular one. For
   * example, 3 gives "3" plus repsCountLabel, and -2 gives "-2" plus repCountLabel.
   */
  public static String formatRepsUnit(int repsCount) {
    if (repsCount == 0) {
      return LocalizedStrings.repetitionsCountLabel;
    }

    return repsCount + (repsCount > 1 ? LocalizedStrings.repsCountLabel : LocalizedStrings.repCountLabel);
  }

  /**
   * Unlike formatRepsUnit, zero is not special-cased here. Every count other than exactly 1,
   * including 0, takes the plural suffix.
   */
  public static String formatRepsUnitPlural(int repsCount) {
    return repsCount + (repsCount != 1 ? LocalizedStrings.repsCountLabel : LocalizedStrings.repCountLabel);
  }

  /**
   * A count of zero yields the bare reps label instead of formatRepetitionsCount's repetitions
   * label. Every other count goes through the plural lookup.
   */
  public static String formatRepsOrEmpty(int repsCount) {
    return (repsCount == 0) ? LocalizedStrings.repsLabel : formatRepetitionsCount(repsCount);
  }

  /**
   * Created on first use by whichever of formatMetronomeBpm, formatMetronomeBpmShort or
   * formatRepsBpmTotalTime runs first, and reused afterwards. It uses Locale.US, so the decimal
   * separator is always a period.
   */
  private static NumberFormat numberFormat;

  /**
   * Read once when the class initializes. In debug builds, each numberFormat user logs an error
   * and shows a toast when called off the main thread.
   */
  private static final boolean threadCheckEnabled = AppUtils.isDebug();

  /**
   * The second value is 60 divided by bpm, rounded to two decimals. For example, 120 gives "0.5"
   * and 7 gives "8.57", while zero or a negative bpm gives "0". If the failure happens after that
   * value is built, the fallback still shows both numbers; otherwise it shows only bpm.
   */
  public static String formatMetronomeBpm(int bpm) {
    if (threadCheckEnabled && !AppUtils.isMainThread()) {
      Logger.logError("wrong thread");
      ToastUtils.show("wrong thread");
    }

    String beatsPerSecond = null;

    try {
      if (numberFormat == null) {
        numberFormat = NumberFormat.getNumberInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
      }

      beatsPerSecond = (bpm > 0) ? numberFormat.format(60f / bpm) : "0";
      return ResourceUtils.getQuantityString(R.plurals.summary_sound_metronome_bpm, bpm, bpm, beatsPerSecond);
    } catch (Throwable e) {
      Analytics.logException("1639", e);
      // Fallback
      return (beatsPerSecond != null) ?
          ResourceUtils.getString(R.string.summary_sound_metronome_bpm_fallback, bpm, beatsPerSecond) :
          ResourceUtils.getString(R.string.row_bpm_short, bpm);
    }
  }

  /**
   * Uses the same bpm computation as formatMetronomeBpm but a single non-plural string. On
   * failure, only bpm is shown.
   */
  public static String formatMetronomeBpmShort(int bpm) {
    if (threadCheckEnabled && !AppUtils.isMainThread()) {
      Logger.logError("wrong thread");
      ToastUtils.show("wrong thread");
    }

    try {
      if (numberFormat == null) {
        numberFormat = NumberFormat.getNumberInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
      }

      String beatsPerSecond = (bpm > 0) ? numberFormat.format(60f / bpm) : "0";
      return ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short, bpm, beatsPerSecond);
    } catch (Throwable e) {
      Analytics.logException("1675", e);
      // Fallback
      return ResourceUtils.getString(R.string.row_bpm_short, bpm);
    }
  }

  /**
   * A non-positive count or bpm is logged and yields an empty string. A duration under 60 seconds
   * is shown as a decimal number with the seconds label. Longer durations are rebuilt from integer
   * milliseconds as a clock time, with a two-digit fraction appended when there are leftover
   * milliseconds.
   */
  public static String formatRepsBpmTotalTime(StringBuilder sb, int count, int bpm) {
    if (count <= 0 || bpm <= 0) {
      String error = "formatRepsBpmTotalTime repsCount " + count + ", repsBpm " + bpm;
      Logger.logError(error);
      Analytics.logException("1689", new Exception(error));
      return "";
    }

    float secondsFloat = TabataIntervals.calculateRepsDuration(count, bpm);
    if (secondsFloat < 60) {
      if (threadCheckEnabled && !AppUtils.isMainThread()) {
        Logger.logError("wrong thread");
        ToastUtils.show("wrong thread");
      }

      if (numberFormat == null) {
        numberFormat = NumberFormat.getNumberInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
      }

      return numberFormat.format(secondsFloat) + LocalizedStrings.secondsLabel;
    }

    // The long casts keep count * 60000 from overflowing int. Integer division truncates, so 100
    // reps at 90 bpm gives 66666 ms.
    long totalMillis = (long) count * 1000L * 60L / (long) bpm;
    long totalHours = TimeUnit.MILLISECONDS.toHours(totalMillis);
    long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis - TimeUnit.HOURS.toMillis(totalHours));
    long totalSeconds = TimeUnit
        .MILLISECONDS
        .toSeconds(totalMillis - TimeUnit.HOURS.toMillis(totalHours) - TimeUnit.MINUTES.toMillis(totalMinutes));
    // This is the remainder below one second, from 0 to 999. In the 66666 ms example it is 666.
    long millis = TimeUnit
        .MILLISECONDS.toMillis(
            totalMillis
                - TimeUnit.HOURS.toMillis(totalHours)
                - TimeUnit.MINUTES.toMillis(totalMinutes)
                - TimeUnit.SECONDS.toMillis(totalSeconds));

    // An exact whole second needs no fraction. Here sb is not passed, so formatHmsTime allocates
    // its own builder.
    if (millis == 0) {
      return formatDuration(null, (int) TimeUnit.MILLISECONDS.toSeconds(totalMillis));
    }

    // For example, 666 ms rounds 66.6 to 67, giving formatHmsTime(66 s) followed by ".67".
    int tenths = Math.round((float) millis / 10);
    // Remainders of 995 ms or more round to 100. They are carried into the next whole second
    // instead of printing ".100".
    if (tenths == 100) {
      return formatDuration(sb, (int) TimeUnit.MILLISECONDS.toSeconds(totalMillis) + 1);
    }

    // A fraction below 10 is zero-padded, so 50 ms gives ".05".
    return formatHmsTime(sb, (int) TimeUnit.MILLISECONDS.toSeconds(totalMillis), true)
        + "." + (tenths > 9 ? tenths : "0" + tenths);
  }

  /**
   * Up to 59 seconds is shown as the number plus the seconds label. From 60 seconds on, it is
   * shown as a zero-padded clock via formatHmsTime.
   */
  public static String formatDuration(StringBuilder sb, int seconds) {
    return seconds > 59 ? formatHmsTime(sb, seconds, true) : seconds + LocalizedStrings.secondsLabel;
  }

  public static String formatDurationNoSpaces(StringBuilder sb, int seconds, boolean allowClockFormat) {
    // The clock form uses the unpadded minute format. Otherwise the bare number is returned with
    // no unit.
    String result = seconds > 59 && allowClockFormat ? formatHmsTime(sb, seconds, false) : String.valueOf(seconds);
    return result.replace(" ", "");
  }

  /**
   * These three format strings are read from resources once at class initialization and then
   * reused by every formatHmsTime call.
   */
  private static final String elapsedHourFormat = ResourceUtils.getString(R.string.elapsed_time_short_format_h_mm_ss);

  private static final String elapsedMinuteSecondFormat =
      ResourceUtils.getString(R.string.elapsed_time_short_format_m_ss);

  private static final String elapsedPaddedMinuteSecondFormat =
      ResourceUtils.getString(R.string.elapsed_time_short_format_mm_ss);

  /**
   * Splits seconds into hours, minutes and seconds; for example, 3725 becomes 1, 2 and 5. It picks
   * the hour format whenever hours is non-zero. Otherwise it picks the padded or unpadded minute
   * format according to prependZero. All spaces are stripped from the result.
   */
  public static String formatHmsTime(StringBuilder sb, int seconds, boolean prependZero) {
    String result = "";
    int totalSeconds = seconds;

    try {
      int hours = 0;
      int minutes = 0;

      if (seconds >= 3600) {
        hours = seconds / 3600;
        seconds -= hours * 3600;
      }

      if (seconds >= 60) {
        minutes = seconds / 60;
        seconds -= minutes * 60;
      }

      // The Formatter appends to sb, so a caller's builder is cleared first. Otherwise its earlier
      // contents would prefix the result.
      if (sb == null) {
        sb = new StringBuilder(8);
      } else {
        sb.setLength(0);
      }
      
      Formatter formatter = new Formatter(sb, Locale.US);

      if (hours > 0) {
        result = formatter.format(elapsedHourFormat, hours, minutes, seconds).toString();
      } else {
        result = formatter.format(prependZero
            ? elapsedPaddedMinuteSecondFormat
            : elapsedMinuteSecondFormat, minutes, seconds).toString();
      }

      if (result != null) {
        result = result.replace(" ", "");
      }
    } catch (Throwable t) {
      // If formatting threw before producing text, the raw second count is returned instead.
      if (AppUtils.isEmpty(result)) {
        result = String.valueOf(totalSeconds);
      }
      Analytics.logExceptionWithResId("362", t, R.string.message_unknown_error);
    }

    if (result == null) {
      result = "";
    }

    return result;
  }

  /**
   * Read once at class initialization. Compared against LocalizedStrings.ttsLanguageLabel to
   * decide word order in the spoken summaries.
   */
  public static final String ttsLanguageEn = ResourceUtils.getString(R.string.tts_language_en);
  
  /**
   * In the abbreviated case this delegates to formatTtsTime with the total-time label, the
   * non-up-next plurals and the seconds unit. Otherwise it pairs the seconds plural with a "left"
   * label counted in seconds. A non-positive totalSeconds leaves both strings empty, so the result
   * is "".
   */
  public static String formatTimeSummary(int totalSeconds, boolean abbreviated) {
    if (abbreviated) {
      return formatTtsTime(totalSeconds, true, false, true);
    }
    
    StringBuilder sb = new StringBuilder(25);
    
    String timeSummary = null;
    
    if (totalSeconds > 0) {
      try {
        timeSummary = ResourceUtils.getQuantityString(R.plurals.summary_time, totalSeconds, totalSeconds);
      } catch (Throwable e) {
        Analytics.logException("879", e);
        // Fallback
        timeSummary = ResourceUtils.getString(R.string.summary_time_fallback, totalSeconds);
      }
    }
    
    String totalTimeSummary = formatTtsLeft(false, totalSeconds);

    if (AppUtils.isEmpty(totalTimeSummary) || AppUtils.isEmpty(timeSummary)) {
      return sb.toString();
    }

    if (ttsLanguageEn.equals(LocalizedStrings.ttsLanguageLabel)) {
      // English
      sb.append(timeSummary);
      sb.append(" ");
      sb.append(totalTimeSummary);
    } else {
      sb.append(totalTimeSummary);
      sb.append(" ");
      sb.append(timeSummary);
    }

    return sb.toString();
  }

  /**
   * Each non-zero unit becomes its own plural phrase, using the up-next variants when isUpNext is
   * set. Without withSecondsUnit, the seconds part is just the number. The "left" label is
   * appended last for English and placed first otherwise, and only when withTotalTime is set and
   * at least one part exists.
   */
  public static String formatTtsTime(int totalSeconds, boolean withTotalTime,
      boolean isUpNext, boolean withSecondsUnit) {
    StringBuilder sb = new StringBuilder(40);
    int totalMinutes = 0;
    int totalHours = 0;
    String hoursTimeSummary = null;
    String minutesTimeSummary = null;
    String secondsTimeSummary = null;

    if (totalSeconds >= 3600) {
      totalHours = totalSeconds / 3600;
      totalSeconds -= totalHours * 3600;
    }

    if (totalSeconds >= 60) {
      totalMinutes = totalSeconds / 60;
      totalSeconds -= totalMinutes * 60;
    }

    if (totalHours > 0) {
      int pluralResId = isUpNext ? R.plurals.tts_up_next_hours : R.plurals.tts_hours;
      try {
        hoursTimeSummary = ResourceUtils.getQuantityString(pluralResId, totalHours, totalHours);
      } catch (Throwable e) {
        Analytics.logException("1552", e);
        // Fallback
        hoursTimeSummary = ResourceUtils.getString(
            isUpNext ? R.string.tts_up_next_hours_fallback : R.string.tts_hours_fallback, totalHours);
      }
    }

    if (totalMinutes > 0) {
      int pluralResId = isUpNext ? R.plurals.tts_up_next_minutes : R.plurals.tts_minutes;
      try {
        minutesTimeSummary = ResourceUtils.getQuantityString(pluralResId, totalMinutes, totalMinutes);
      } catch (Throwable e) {
        Analytics.logException("877", e);
        // Fallback
        minutesTimeSummary = ResourceUtils.getString(
            isUpNext ? R.string.tts_up_next_minutes_fallback : R.string.tts_minutes_fallback, totalMinutes);
      }
    }

    if (totalSeconds > 0) {
      if (withSecondsUnit) {
        int pluralResId = isUpNext ? R.plurals.tts_up_next_seconds : R.plurals.summary_time;
        try {
          secondsTimeSummary = ResourceUtils.getQuantityString(pluralResId, totalSeconds, totalSeconds);
        } catch (Throwable e) {
          Analytics.logException("878", e);
          // Fallback
          secondsTimeSummary = ResourceUtils.getString(
              isUpNext ? R.string.tts_up_next_seconds_fallback : R.string.summary_time_fallback, totalSeconds);
        }
      } else {
        secondsTimeSummary = String.valueOf(totalSeconds);
      }
    }

    // The "left" label agrees with the largest non-zero unit
    boolean isHours = false;
    if (totalHours > 0) {
      isHours = true;
    }
    // By this point totalSeconds holds only the leftover seconds. For example, 125 s leaves 5
    // here, but leftCount becomes 2 because minutes is the largest non-zero unit.
    int leftCount = totalSeconds;
    if (totalHours > 0) {
      leftCount = totalHours;
    } else if (totalMinutes > 0) {
      leftCount = totalMinutes;
    }
    String totalTimeSummary = formatTtsLeft(isHours, leftCount);

    // A total of zero gives a leftCount of zero, so formatTtsLeft returns null and the result is
    // an empty string.
    if (AppUtils.isEmpty(totalTimeSummary)) {
      return sb.toString();
    }

    boolean hasHours = !AppUtils.isEmpty(hoursTimeSummary);
    boolean hasMinutes = !AppUtils.isEmpty(minutesTimeSummary);
    boolean hasSeconds = !AppUtils.isEmpty(secondsTimeSummary);

    if (ttsLanguageEn.equals(LocalizedStrings.ttsLanguageLabel)) {
      // English
      if (hasHours) {
        sb.append(hoursTimeSummary);
      }

      if (hasMinutes) {
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(minutesTimeSummary);
      }

      if (hasSeconds) {
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(secondsTimeSummary);
      }

      if (withTotalTime && sb.length() > 0) {
        sb.append(" ");
        sb.append(totalTimeSummary);
      }
    } else {
      if (withTotalTime && (hasHours || hasMinutes || hasSeconds)) {
        sb.append(totalTimeSummary);
      }

      if (hasHours) {
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(hoursTimeSummary);
      }

      if (hasMinutes) {
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(minutesTimeSummary);
      }

      if (hasSeconds) {
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(secondsTimeSummary);
      }
    }

    return sb.toString();
  }

  /**
   * Returns null for a count of zero or less. The count only selects the plural form and is not
   * passed as a format argument.
   */
  private static String formatTtsLeft(boolean hours, int count) {
    String result = null;
    if (count > 0) {
      int pluralResId = hours ? R.plurals.tts_left_hours : R.plurals.tts_left;
      try {
        result = ResourceUtils.getQuantityString(pluralResId, count);
      } catch (Throwable e) {
        Analytics.logException("880", e);
        // Fallback
        result = ResourceUtils.getString(hours ? R.string.tts_left_hours_fallback : R.string.tts_left_fallback);
      }
    }
    return result;
  }
}
