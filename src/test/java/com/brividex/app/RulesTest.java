/*
 * Checks the rules and failure paths directly, without going through the page. It covers asset
 * path resolution, frame policy and tokens, asset server status codes and counters, and dispatch
 * errors. It also covers schedule math around a summer-time change, secure-store tamper detection,
 * location failures, sensor choice, and an alarm that carries no time. Where a case needs a
 * different system, a ContextWrapper swaps in a packaged folder's assets or a refusing location
 * manager.
 */
package com.brividex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Robolectric gives each test a fresh application, so permissions granted in one test do not
   * leak into the next.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void assetPathResolvesOnlySafePathsUnderWww() {
    // Null and "/" both map to www/index.html.
    assertEquals("www/index.html", AssetPath.resolve(null));
    assertEquals("www/index.html", AssetPath.resolve("/"));
    // A directory path gets index.html appended and its query dropped; the leading slash is
    // optional.
    assertEquals("www/a/index.html", AssetPath.resolve("/a/?q=1"));
    assertEquals("www/app.js", AssetPath.resolve("app.js"));
    // Parent segments, backslashes and NUL characters all give null instead of a path.
    assertNull(AssetPath.resolve("/../secret"));
    assertNull(AssetPath.resolve("/a\\b"));
    assertNull(AssetPath.resolve("/a\0.html"));
    assertTrue(AssetPath.isLocal("https://appassets.androidplatform.net/x"));
    // isLocal matches the whole host, so a longer host that merely begins with the asset host is
    // rejected.
    assertFalse(AssetPath.isLocal("https://appassets.androidplatform.net.example.com/x"));
    assertFalse(AssetPath.isLocal(null));
  }

  @Test public void framePolicyDecidesAndChecksTokens() {
    // Arguments are the host, whether the request is for the main frame, the Accept header and the
    // path. A null host is denied like any foreign one.
    assertEquals(FramePolicy.DENY_HOST, FramePolicy.decide("example.com", true, null, "/"));
    assertEquals(FramePolicy.DENY_HOST, FramePolicy.decide(null, true, null, "/"));
    assertEquals(FramePolicy.ALLOW, FramePolicy.decide(AssetPath.HOST, true, "text/html", "/index.html"));
    assertEquals(FramePolicy.DENY_SUBFRAME_DOCUMENT, FramePolicy.decide(AssetPath.HOST, false, "TEXT/HTML", "/x"));
    assertEquals(FramePolicy.DENY_SUBFRAME_DOCUMENT, FramePolicy.decide(AssetPath.HOST, false, null, "/dir/"));
    assertEquals(FramePolicy.ALLOW, FramePolicy.decide(AssetPath.HOST, false, "*/*", "/app.js"));

    // newToken depends only on its argument: 42 gives the same 64 lowercase hex characters each
    // time, while 44 gives another.
    String t = FramePolicy.newToken(42);
    assertTrue(t.matches("[0-9a-f]{64}"));
    assertEquals(t, FramePolicy.newToken(42));
    assertNotEquals(t, FramePolicy.newToken(44));
    assertTrue(FramePolicy.tokenOk(t, t));
    // A 31-character token is refused even when both sides match, so tokenOk checks length as well
    // as equality.
    assertFalse(FramePolicy.tokenOk(t.substring(0, 31), t.substring(0, 31)));
    assertFalse(FramePolicy.tokenOk(t, FramePolicy.newToken(44)));
    assertFalse(FramePolicy.tokenOk(null, t));
  }

  @Test public void assetServerRefusesRetriesFolderIndexAndCounts() throws Exception {
    // Both counters are static and shared across tests, so snapshots are taken first.
    int sub = AssetServer.subframeBlocked, missing = AssetServer.notFound;
    // An .html file requested from a subframe gets 403 and adds one to subframeBlocked.
    assertEquals(403, AssetServer.serve(app, JobsTest.request("https://appassets.androidplatform.net/f.html", false, null)).getStatusCode());
    // A name that merely contains ".." gets 400.
    assertEquals(400, AssetServer.serve(app, JobsTest.request("https://appassets.androidplatform.net/a..b.js", false, null)).getStatusCode());
    // /docs has no file and no docs/index.html, so it gets 404. The 400 and the 404 each add to
    // notFound, which is why it rises by 2 while subframeBlocked rises by 1.
    assertEquals(404, AssetServer.serve(app, JobsTest.request("https://appassets.androidplatform.net/docs", false, null)).getStatusCode());
    assertEquals(sub + 1, AssetServer.subframeBlocked);
    assertEquals(missing + 2, AssetServer.notFound);
    assertEquals("application/octet-stream", AssetServer.mime("www/file.bin"));

    // A folder with its own index.html, packaged beside the page.
    File apk = File.createTempFile("folder", ".apk");
    // A temporary zip laid out like an APK: AssetManager reads assets under "assets/", so this
    // entry appears as www/about/index.html.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/www/about/index.html"));
      zip.write("<p>about</p>".getBytes());
    }
    AssetManager assets = new AssetManager();
    assets.addAssetPath(apk.getPath());
    // Only getAssets is replaced. Everything else still comes from the real application.
    Context folder = new ContextWrapper(app) {
      @Override public AssetManager getAssets() { return assets; }
    };
    // "/about" has no trailing slash and no file of that name, so the server falls back to the
    // folder's index.html. That page carries the same CSP header as the main page.
    WebResourceResponse about = AssetServer.serve(folder, JobsTest.request("https://appassets.androidplatform.net/about", true, "text/html"));
    assertEquals("text/html", about.getMimeType());
    assertEquals(FramePolicy.csp(), about.getResponseHeaders().get("Content-Security-Policy"));
  }

  @Test public void dispatchErrors() throws Exception {
    // A null bridge is enough for these cases because none of them reaches a method. Malformed
    // JSON gives bad_request with no id at all.
    JSONObject bad = new JSONObject(FrameChannel.dispatch(null, "{not json"));
    assertEquals("bad_request", bad.getString("error"));
    assertFalse(bad.has("id"));
    // An unknown method keeps the caller's id and puts the error inside "r".
    assertEquals("{\"id\":5,\"r\":{\"error\":\"unknown_method\"}}", FrameChannel.dispatch(null, "{\"id\":5,\"m\":\"format\"}"));
    // A message without an id is answered with id 0.
    assertEquals(0, new JSONObject(FrameChannel.dispatch(null, "{\"m\":\"x\"}")).getInt("id"));
  }

  @Test public void scheduleMathEdgesDstAndRules() {
    TimeZone ny = TimeZone.getTimeZone("America/New_York");
    long at = 1772878200000L; // 7 March 2026 05:10 in New York, the day before summer time starts
    // A target 1001 ms ahead is still today. At 1000 ms ahead it counts as passed, so
    // nextOccurrence needs the target to be more than a second away.
    assertEquals(at, ScheduleMath.nextOccurrence(5, 10, ny, at - 1001));
    // The next 05:10 is 23 hours later, not 24, because New York's clocks jump forward an hour
    // overnight.
    assertEquals(at + 23 * 3_600_000L, ScheduleMath.nextOccurrence(5, 10, ny, at - 1000));
    // 02:30 does not exist on 8 March 2026 in New York: the clock jumps from 02:00 to 03:00.
    assertTrue(ScheduleMath.shiftedByDst(2, 30, ny, ScheduleMath.nextOccurrence(2, 30, ny, at)));
    // 05:10 on the day before the change is unaffected.
    assertFalse(ScheduleMath.shiftedByDst(5, 10, ny, at));

    // All five reschedule actions must pass; any other action, or a null one, must fail.
    for (String a : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_MY_PACKAGE_REPLACED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED})
      assertTrue(a, ScheduleMath.shouldReschedule(a));
    assertFalse(ScheduleMath.shouldReschedule(Intent.ACTION_SCREEN_ON));
    assertFalse(ScheduleMath.shouldReschedule(null));

    // mode maps (true,false) to 0, (false,true) to 1 and both true to 2.
    assertEquals(0, ScheduleMath.mode(true, false));
    assertEquals(1, ScheduleMath.mode(false, true));
    assertEquals(2, ScheduleMath.mode(true, true));
  }

  @Test public void tamperedSecureValueIsRefused() throws Exception {
    // Both SecureStore instances below share one key, because the stub keeps keys in a static map
    // for the whole process.
    keystore.AndroidKeyStoreStub.install();
    new SecureStore(app).put("k", "value");
    android.content.SharedPreferences p = app.getSharedPreferences("sakinah.secure", 0);
    byte[] blob = android.util.Base64.decode(p.getString("k", null), android.util.Base64.NO_WRAP);
    // Flips the lowest bit of the last stored byte, then writes the blob back in the same Base64
    // form.
    blob[blob.length - 1] ^= 1;
    p.edit().putString("k", android.util.Base64.encodeToString(blob, android.util.Base64.NO_WRAP)).commit();
    try {
      new SecureStore(app).get("k");
      // get must throw AEADBadTagException, the authenticated cipher's tag check, instead of
      // returning altered text.
      fail("tampered value decrypted");
    } catch (javax.crypto.AEADBadTagException expected) { }
  }

  @Test public void locationRequestDeniedTimeoutAndSecurity() {
    List<String> got = new ArrayList<>();
    // Without the permission, the refusal arrives at once, with no looper idle needed.
    LocationProbe.requestOnce(app, got::add, 1000);
    assertEquals("{\"error\":\"permission_denied\"}", got.get(0));

    // The permission check passes but the system refuses the listener.
    LocationManager refusing = new LocationManager(app, org.robolectric.util.ReflectionHelpers.getField(
        app.getSystemService(Context.LOCATION_SERVICE), "mService")) {
      @Override public boolean isProviderEnabled(String provider) { return true; }
      @Override public void requestLocationUpdates(String p, long t, float d, LocationListener l, Looper looper) {
        throw new SecurityException("revoked");
      }
    };
    Context claimsPermission = new ContextWrapper(app) {
      @Override public int checkSelfPermission(String permission) { return PackageManager.PERMISSION_GRANTED; }
      @Override public Object getSystemService(String name) { return refusing; }
    };
    // The permission check passes, but requestLocationUpdates throws SecurityException, and that
    // is reported as security_exception instead of escaping.
    LocationProbe.requestOnce(claimsPermission, got::add, 1000);
    assertEquals("{\"error\":\"security_exception\"}", got.get(1));

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationProbe.requestOnce(app, got::add, 1000);
    // With the permission granted but no fix, advancing the main looper by the 1000 ms limit
    // produces timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("{\"error\":\"timeout\"}", got.get(2));
    // Three requests, three answers: each failing request reports exactly once.
    assertEquals(3, got.size());
  }

  @Test public void sensorStrategyPrefersRotationThenFusionThenGame() throws Exception {
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // With only game rotation and an accelerometer, the strategy has no north reference.
    assertEquals("GAME_ROTATION_VECTOR_NO_NORTH", SensorProbe.capabilities(app).getString("strategy"));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    // Adding a magnetometer makes accelerometer-plus-magnetometer fusion preferred over game
    // rotation.
    assertEquals("ACCEL_MAG_FUSION", SensorProbe.capabilities(app).getString("strategy"));
  }

  @Test public void alarmWithoutHourAndMinutePostsButDoesNotRearm() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The intent carries only an id, with no label, hour or minute.
    new AlarmReceiver().onReceive(app, new Intent().putExtra("id", 4));
    // With no label, the title falls back to the fixed default string.
    assertEquals("تذكير", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
    // With no hour and minute, nothing is re-armed.
    assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
  }
}
