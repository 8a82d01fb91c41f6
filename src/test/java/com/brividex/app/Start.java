/*
 * Start example, not a test: Robolectric plays the host. It builds MainActivity from the app's own
 * manifest, plays the WebView's part for the loaded URL and for each line of the input file, and
 * prints the app's SAKINAH log lines and each result. Input lines (# starts a comment):
 *   url URL                     main-frame request through the activity's WebViewClient
 *   msg JSON                    page message {"id","m","a"} through FrameChannel.dispatch
 *   grant | deny                answer the last permission request
 *   fix LAT LON                 a GPS location fix
 *   sensors                     add rotation vector, accelerometer and magnetometer
 *   fire                        the next scheduled alarm comes due
 *   broadcast ACTION            send a broadcast to the app
 * Run: mvn -B -q test-compile exec:exec [-Dstart.input=FILE]
 */
package com.brividex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private int logged;
  private String shown = "", js;

  public static void main(String[] args) {
    System.setProperty("start.input", args[0]);
    Result r = JUnitCore.runClasses(Start.class);
    r.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1); // the host's threads would keep the JVM alive
  }

  @Test public void run() throws Exception {
    keystore.AndroidKeyStoreStub.install();
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    NativeBridge api = new NativeBridge(act, web);
    request(web, shadowOf(web).getLastLoadedUrl());
    flush();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] w = line.split("\\s+", 2);
      String arg = w.length > 1 ? w[1] : "";
      if ("url".equals(w[0])) request(web, arg);
      else if ("msg".equals(w[0])) {
        System.out.println("reply " + FrameChannel.dispatch(api, arg));
      } else if ("grant".equals(w[0]) || "deny".equals(w[0])) {
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest p = shadowOf(act).getLastRequestedPermission();
        if (p == null) { System.out.println("no permission request"); continue; }
        boolean grant = "grant".equals(w[0]);
        if (grant) shadowOf(act.getApplication()).grantPermissions(p.requestedPermissions);
        answerPermissions(act, p.requestCode, p.requestedPermissions, grant);
      } else if ("fix".equals(w[0])) {
        String[] ll = arg.split("\\s+");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(ll[0]));
        l.setLongitude(Double.parseDouble(ll[1]));
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
      } else if ("sensors".equals(w[0])) {
        SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD})
          shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
      } else if ("fire".equals(w[0])) {
        ShadowAlarmManager am = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
        if (next == null) System.out.println("no alarm scheduled");
        else am.fireAlarm(next);
      } else if ("broadcast".equals(w[0])) {
        act.sendBroadcast(new Intent(arg));
      } else System.out.println("unknown command");
      flush();
      String last = shadowOf(web).getLastEvaluatedJavascript();
      if (last != null && !last.equals(js) && last.startsWith("window.__sakinah")) System.out.println("page <- " + last);
      js = last;
    }
  }

  /** Plays the system's permission dialog: its answer goes back the way the framework sends it. */
  static void answerPermissions(android.app.Activity act, int code, String[] perms, boolean grant) {
    int[] res = new int[perms.length];
    java.util.Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res);
    org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, act, "dispatchRequestPermissionsResult",
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, code),
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, data));
  }

  /** Plays the WebView: the request through shouldInterceptRequest and shouldOverrideUrlLoading. */
  private void request(WebView web, String url) throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceRequest req = JobsTest.request(url, true, null);
    System.out.println("navigation " + url + " overridden=" + client.shouldOverrideUrlLoading(web, req));
    WebResourceResponse res = client.shouldInterceptRequest(web, req);
    if (res == null) { System.out.println("not intercepted"); return; }
    int size = 0;
    try (InputStream in = res.getData()) { while (in.read() >= 0) size++; }
    // A response made without a status code is sent by the WebView as 200.
    int status = res.getStatusCode() == 0 ? 200 : res.getStatusCode();
    System.out.println("answer " + status + " " + res.getMimeType() + " " + size + " bytes");
    if (status == 200 && url.endsWith(".html")) client.onPageFinished(web, url);
  }

  /** Runs what is posted to the main thread, then prints new log lines, notifications and alarms. */
  private void flush() {
    shadowOf(Looper.getMainLooper()).idle();
    java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logged < logs.size(); logged++) {
      ShadowLog.LogItem i = logs.get(logged);
      if (i.tag.startsWith("SAKINAH")) System.out.println("log " + i.tag + ": " + i.msg);
    }
    Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
    StringBuilder now = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
      now.append("notification ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      now.append("alarm at ").append(ScheduleMath.wallClock(a.getTriggerAtMs(), TimeZone.getDefault()))
          .append(' ').append(shadowOf(a.operation).getSavedIntent().getStringExtra("label")).append('\n');
    if (!now.toString().equals(shown)) System.out.print(now.length() == 0 ? "no notifications or alarms\n" : now);
    shown = now.toString();
  }
}
