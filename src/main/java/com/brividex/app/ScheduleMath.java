/*
 * Holds stateless time helpers for daily alarms: the next instance of a wall-clock time,
 * formatting an epoch time as HH:MM, deciding which broadcasts call for rescheduling, and mapping
 * permission state to a precision level. Each takes the zone and current time as arguments, so
 * results can be checked with fixed inputs.
 */
package com.brividex.app;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ScheduleMath {

  private ScheduleMath() {}

  /** epoch ms of the next occurrence of HH:MM in `zone`, more than a second after `now`. */
  public static long nextOccurrence(int hour, int minute, TimeZone zone, long nowMillis) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(nowMillis);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // A target within one second of now moves to the next day. Example: now 05:29:59.500, target
    // 05:30 is 500 ms ahead, 500 <= 1000, so the result is 05:30 tomorrow.
    if (c.getTimeInMillis() <= nowMillis + 1000L) c.add(Calendar.DAY_OF_YEAR, 1);
    return c.getTimeInMillis();
  }

  /** does the wall clock at `atMillis` in `zone` differ from HH:MM (e.g. after a DST shift)? */
  public static boolean shiftedByDst(int hour, int minute, TimeZone zone, long atMillis) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(atMillis);
    // Seconds are ignored, so any instant inside the matching minute counts as unshifted.
    return c.get(Calendar.HOUR_OF_DAY) != hour || c.get(Calendar.MINUTE) != minute;
  }

  public static String wallClock(long epochMs, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(epochMs);
    return String.format(Locale.US, "%02d:%02d",
        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  public static boolean shouldReschedule(String action) {
    // Null and any action not listed below give false, so unrelated broadcasts never trigger
    // rescheduling.
    if (action == null) return false;
    switch (action) {
      case "android.intent.action.BOOT_COMPLETED":
      case "android.intent.action.TIMEZONE_CHANGED":
      case "android.intent.action.TIME_SET":
      case "android.intent.action.MY_PACKAGE_REPLACED":
      case "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED":
        return true;
      default:
        return false;
    }
  }

  /**
   * Pure scheduling decision: what precision is achievable right now.
   * 0 = none (notifications blocked)
   * 1 = inexact AlarmManager
   * 2 = exact AlarmManager
   */
  public static int mode(boolean exactAllowed, boolean notifAllowed) {
    // Notification permission comes first: with it denied the result is 0 even when exact alarms
    // are allowed.
    if (!notifAllowed) return 0;
    return exactAllowed ? 2 : 1;
  }
}
