/*
 * Handles a fired reminder alarm. It reads the id, label and time from the Intent extras, posts a
 * notification through Notifier, then calls AlarmScheduler.setOne to arm the next occurrence,
 * because each alarm fires only once.
 */
package com.brividex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Fires on schedule, posts the notification, and re-arms the SAME alarm for the next
 *  occurrence from the hour/minute carried in the Intent. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        int id = intent.getIntExtra("id", 1);
        String label = intent.getStringExtra("label");
        // Hour and minute default to -1, so an Intent without them still posts its notification
        // but skips the re-arm below.
        int hour = intent.getIntExtra("hour", -1);
        int minute = intent.getIntExtra("minute", -1);
        Log.i(AlarmScheduler.TAG, "ALARM FIRED id=" + id + " label=" + label);

        // title is the label; the body names the label too, with a generic fallback
        boolean ok = Notifier.post(ctx, id,
                label == null ? "تذكير" : label,
                "حان وقت " + (label == null ? "التذكير" : label) + " (وقت تجريبي)");
        Log.i(AlarmScheduler.TAG, "notification posted=" + ok + " (permission=" + Notifier.canPost(ctx) + ")");

        // re-arm from the intent extras (a one-shot alarm must reschedule itself explicitly,
        // it does not repeat on its own)
        if (hour >= 0 && minute >= 0) {
            // The id is reused as the request code, so the new alarm replaces this one instead of
            // adding a second.
            AlarmScheduler.setOne(ctx, id, label == null ? "reminder" : label, hour, minute);
        }
    }
}
