/*
 * Gathers device, asset, WebView, secure-store, notification, alarm, sensor, location and receiver
 * state into one JSON object, logs it, writes it to selftest.json in the files directory and
 * returns it. Sections are filled in order inside one try; an exception outside an inner try skips
 * the remaining sections and records a fatal entry, while fields already added stay in the result.
 * The secure-store check writes a real entry under the key selftest, so each run leaves that value
 * stored. The file is written even after a fatal error.
 */
package com.brividex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Self-verification of the sensitive Android paths. Results go to logcat and to a file
    in the app's files directory. */
public final class SelfTest {

  static final String TAG = "SAKINAH_SELFTEST";

  private SelfTest() {}

  public static JSONObject run(Context ctx) {
    JSONObject out = new JSONObject();
    try {
      out.put("packageId", ctx.getPackageName());
      out.put("sdk", Build.VERSION.SDK_INT);
      out.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      out.put("fingerprint", Build.FINGERPRINT);
      // A substring guess from the build fingerprint and model, not a definite detection.
      out.put("emulatorLikely", Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("sdk"));
      out.put("timezone", TimeZone.getDefault().getID());
      out.put("locale", Locale.getDefault().toString());

      // assets
      JSONObject assets = new JSONObject();
      InputStream in = ctx.getAssets().open("www/index.html");
      // available() sets the buffer size, and n reports how many bytes the single read call
      // actually returned.
      byte[] b = new byte[in.available()];
      int n = in.read(b); in.close();
      assets.put("indexHtmlBytes", n);
      assets.put("served", AssetServer.served);
      assets.put("notFound", AssetServer.notFound);
      assets.put("externalBlocked", AssetServer.externalBlocked);
      out.put("assets", assets);

      // webview version
      JSONObject wv = new JSONObject();
      PackageManager pm = ctx.getPackageManager();
      // Below API 26 the webview section stays an empty object.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PackageInfo pi = WebView.getCurrentWebViewPackage();
        wv.put("package", pi == null ? "unknown" : pi.packageName);
        wv.put("version", pi == null ? "unknown" : pi.versionName);
      }
      out.put("webview", wv);

      // secure store roundtrip
      JSONObject sec = new JSONObject();
      try {
        SecureStore s = new SecureStore(ctx);
        // Timestamped so a value left by an earlier run cannot pass as this run's round trip.
        String probe = "probe-" + System.currentTimeMillis();
        s.put("selftest", probe);
        String back = s.get("selftest");
        sec.put("roundTrip", probe.equals(back));
        sec.put("storedKeys", s.count());
      } catch (Exception e) { sec.put("error", e.toString()); }
      out.put("secureStore", sec);

      // notifications
      JSONObject nf = new JSONObject();
      nf.put("canPost", Notifier.canPost(ctx));
      // Below API 26 there are no channels, so that case counts as present.
      nf.put("channelExists", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((NotificationManager) ctx
          .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(Notifier.CHANNEL) != null);
      out.put("notifications", nf);

      // alarms
      JSONObject al = new JSONObject();
      al.put("exactAllowed", AlarmScheduler.exactAllowed(ctx));
      JSONArray list = AlarmScheduler.load(ctx);
      JSONArray next = new JSONArray();
      for (int i = 0; i < list.length(); i++) {
        JSONObject a = list.optJSONObject(i);
        // Entries that are not objects are skipped; a missing hour or minute reads as 0 through
        // optInt.
        if (a == null) continue;
        JSONObject one = new JSONObject();
        one.put("id", a.optInt("id"));
        one.put("label", a.optString("label"));
        // Computed from the stored hour and minute at the current time, so it shows when each time
        // would next fall, not what is currently armed.
        long at = ScheduleMath.nextOccurrence(a.optInt("hour"), a.optInt("minute"),
            TimeZone.getDefault(), System.currentTimeMillis());
        one.put("nextAt", at);
        one.put("nextWall", ScheduleMath.wallClock(at, TimeZone.getDefault()));
        next.put(one);
      }
      al.put("stored", next);
      // Numeric level from ScheduleMath.mode: 0 none, 1 inexact, 2 exact.
      al.put("mode", ScheduleMath.mode(AlarmScheduler.exactAllowed(ctx), Notifier.canPost(ctx)));
      out.put("alarms", al);

      // sensors + location (reuse probes)
      out.put("sensors", SensorProbe.capabilities(ctx));
      out.put("location", LocationProbe.capabilities(ctx));

      // receivers
      JSONObject rx = new JSONObject();
      // True when at least one receiver in this package resolves for a BOOT_COMPLETED intent.
      boolean bootReg = !pm
          .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()), 0)
          .isEmpty();
      rx.put("bootReceiverDeclared", bootReg);
      out.put("receivers", rx);

      out.put("testedAt", System.currentTimeMillis());
    } catch (Exception e) {
      // put can itself throw a checked JSONException, which is ignored so the partial result is
      // still returned.
      try { out.put("fatal", e.toString()); } catch (Exception ignored) {}
    }
    String json = out.toString();
    Log.i(TAG, json);
    // also persist to app files
    try {
      // Opened without append, so each run replaces the previous file.
      File f = new File(ctx.getFilesDir(), "selftest.json");
      FileOutputStream fo = new FileOutputStream(f);
      fo.write(json.getBytes("UTF-8")); fo.close();
    } catch (Exception e) { Log.w(TAG, "write failed " + e); }
    return out;
  }
}
