/*
 * Keeps reminder specs as a JSON array string in SharedPreferences and turns each spec into one
 * AlarmManager alarm. store and load own the persisted list, and applyAll reads it and calls
 * setOne for each entry. setOne gets the fire time from ScheduleMath and packs the spec into the
 * broadcast Intent, so AlarmReceiver can call setOne again after the alarm fires. cancelAll
 * cancels by the stored ids and then empties the list, so it has to run before a new list is
 * stored if alarms missing from the new list are to be dropped.
 */
package com.brividex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable reminder scheduling. The persisted source of truth is a JSON list of alarm SPECS
 *  (id, label, hour, minute) in SharedPreferences; {@link #applyAll} re-derives and
 *  reschedules every spec from it.
 *
 *  Scheduling uses wall-clock time ("every day at h:m"), recomputed from the spec at each
 *  (re)schedule — see {@link ScheduleMath}. On Android 12+ an exact alarm is used only when
 *  the system allows it; otherwise a non-exact allow-while-idle alarm is set instead. */
public final class AlarmScheduler {
    static final String PREFS = "sakinah.alarms";
    static final String KEY = "specs";
    static final String TAG = "SAKINAH";

    private AlarmScheduler() {}

    /** True if we may use an exact alarm right now. Below API 31 always true; on 31+ ask the
     *  system. */
    public static boolean exactAllowed(Context ctx) {
        // API 31 is Android 12, where exact alarms first need system approval; older releases
        // allow them without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Persist the spec list (array of {id,label,hour,minute}). */
    public static void store(Context ctx, JSONArray specs) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString(KEY, specs.toString()).apply();
    }

    /** The persisted spec list (never null). */
    public static JSONArray load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key reads as "[]", and unparseable stored text also gives an empty list, so
        // callers then schedule nothing instead of failing.
        try { return new JSONArray(p.getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /** Re-schedule every persisted spec (idempotent). */
    public static int applyAll(Context ctx) {
        JSONArray specs = load(ctx);
        int n = 0;
        for (int i = 0; i < specs.length(); i++) {
            JSONObject s = specs.optJSONObject(i);
            // Entries that are not objects are skipped and not counted. Missing fields fall back
            // to id 0, hour 0 and minute 0 through optInt.
            if (s == null) continue;
            setOne(ctx, s.optInt("id"), s.optString("label", "reminder"),
                    s.optInt("hour"), s.optInt("minute"));
            n++;
        }
        Log.i(TAG, "rescheduled " + n + " alarms (tz=" + TimeZone.getDefault().getID()
                + ", exact=" + exactAllowed(ctx) + ")");
        return n;
    }

    /** Schedule ONE spec as a one-shot at its next wall-clock occurrence. hour/minute/label
     *  ride in the Intent so the receiver can re-arm the next occurrence. Uses an exact alarm
     *  when allowed, else a non-exact one. */
    static void setOne(Context ctx, int id, String label, int hour, int minute) {
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        long next = ScheduleMath.nextOccurrence(hour, minute, tz, now);

        Intent intent = new Intent(ctx, AlarmReceiver.class)
                .putExtra("id", id).putExtra("label", label)
                .putExtra("hour", hour).putExtra("minute", minute);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The spec id is the request code and FLAG_UPDATE_CURRENT swaps in the new extras, so
        // rescheduling an id replaces its pending alarm; two specs with the same id share one
        // alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, intent, flags);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no alarm is set and nothing is logged.
        if (am == null) return;
        if (exactAllowed(ctx)) {
            // Doze-safe, exact, single shot: the receiver re-arms the next one.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        } else {
            // Exact alarms not allowed: fall back to a non-exact allow-while-idle alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        }
        Log.i(TAG, "alarm " + id + " '" + label + "' at "
                + ScheduleMath.wallClock(next, tz)
                + (ScheduleMath.shiftedByDst(hour, minute, tz, next) ? " (DST-shifted)" : ""));
    }

    /** Cancel every persisted alarm and clear the spec list. */
    public static void cancelAll(Context ctx) {
        JSONArray specs = load(ctx);
        for (int i = 0; i < specs.length(); i++) {
            JSONObject s = specs.optJSONObject(i);
            if (s == null) continue;
            // No extras are needed here: PendingIntent matching compares the request code and the
            // Intent's filter fields, not its extras, so this finds the alarm setOne made for the
            // same id.
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, s.optInt("id"), intent, flags);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi);
        }
        // Clearing the list keeps a later applyAll from re-arming the cancelled alarms.
        store(ctx, new JSONArray());
    }
}
