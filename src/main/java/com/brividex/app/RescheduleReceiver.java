/*
 * Re-arms every stored alarm after a reboot, a time or time-zone change, an app update or a change
 * of the exact-alarm permission. It asks ScheduleMath.shouldReschedule whether the broadcast is one
 * of those, then calls AlarmScheduler.applyAll.
 */
package com.brividex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Declared in the manifest for the five actions ScheduleMath.shouldReschedule lists. */
public class RescheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ScheduleMath.shouldReschedule(intent.getAction())) return;
        int n = AlarmScheduler.applyAll(ctx);
        Log.i(AlarmScheduler.TAG, "rescheduled " + n + " alarm(s) after " + intent.getAction());
    }
}
