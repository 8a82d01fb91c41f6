/*
 * Posts local notifications on a single high-importance channel and reports whether posting is
 * allowed right now. post first ensures the channel, then checks canPost, then builds a
 * notification whose tap reopens MainActivity. Outcomes are tallied in the static posted and
 * blocked counters, which live for the process and start at zero.
 */
package com.brividex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/** local notifications. */
public final class Notifier {

  static final String TAG = "SAKINAH";
  static final String CHANNEL = "prayer_alarms";
  /**
   * Process-wide tallies, incremented only by post and never reset here.
   */
  static int posted = 0;
  static int blocked = 0;

  private Notifier() {}

  public static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // An existing channel is left as it is, so this is cheap enough to call before every post.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Prayer reminders",
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Adhan and prayer reminders scheduled by the app");
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
  }

  /** Are we allowed to show notifications right now? Android 13+ needs POST_NOTIFICATIONS. */
  public static boolean canPost(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED;
    }
    // From API 24 to 32 the app-level notification switch decides; below 24 there is no such
    // query, so posting is assumed allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      return nm != null && nm.areNotificationsEnabled();
    }
    return true;
  }

  public static boolean post(Context ctx, int id, String title, String body) {
    ensureChannel(ctx);
    if (!canPost(ctx)) {
      blocked++;
      Log.w(TAG, "notification blocked by permission: " + title);
      return false;
    }
    Intent open = new Intent(ctx, MainActivity.class);
    // Using id as the request code gives each notification id its own PendingIntent;
    // FLAG_UPDATE_CURRENT refreshes a reused one, and FLAG_IMMUTABLE satisfies the mutability flag
    // that API 31+ requires.
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(ctx, CHANNEL)
        : new Notification.Builder(ctx);
    b.setSmallIcon(android.R.drawable.ic_popup_reminder)
     .setContentTitle(title)
     .setContentText(body)
     .setCategory(Notification.CATEGORY_REMINDER)
     .setAutoCancel(true)
     .setShowWhen(true).setWhen(System.currentTimeMillis())
     .setContentIntent(pi);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return false;
    // Posting with an id already shown replaces that notification instead of adding a second one.
    nm.notify(id, b.build());
    posted++;
    return true;
  }
}
