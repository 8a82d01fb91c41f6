/*
 * Drives each job end to end under Robolectric. Before every test a fresh MainActivity is built,
 * its WebView is taken from the content view, and a NativeBridge is wrapped around both. Page
 * messages go through FrameChannel.dispatch by way of call, which drains the main looper before
 * any assertion runs. Asset loading is driven by calling the activity's WebViewClient directly
 * with requests made by request. The results are read back from Robolectric's shadows of the
 * alarm, notification, sensor and location services.
 */
package com.brividex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** One test for each job, through the activity and receivers as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private MainActivity act;
  private WebView web;
  private NativeBridge api;

  /**
   * Runs before each test, so every test starts from a new activity. The keystore stub is
   * installed first so that secure-store calls find an "AndroidKeyStore" provider.
   */
  @Before public void start() {
    keystore.AndroidKeyStoreStub.install();
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Takes child 0 of android.R.id.content, so the test expects the activity's WebView to be the
    // first and outermost view it sets.
    web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    // A separate bridge on the same activity and WebView. Tests send messages straight to it
    // rather than through the page.
    api = new NativeBridge(act, web);
  }

  /**
   * dispatch answers synchronously with a JSON string. The idle step then runs anything the method
   * posted to the main thread, such as a permission request or a location listener, before the
   * test reads the shadows. The "r" value may be an object or an array depending on the method
   * ("pending" gives an array), which is why callers cast it.
   */
  private Object call(String json) throws Exception {
    String reply = FrameChannel.dispatch(api, json);
    shadowOf(Looper.getMainLooper()).idle();
    return new JSONObject(reply).get("r");
  }

  /**
   * Builds a minimal GET request that is neither a redirect nor a gesture. A null accept gives a
   * null header map rather than an empty one, which is how every main-frame request in these tests
   * is sent. RulesTest reuses this helper.
   */
  static WebResourceRequest request(String url, boolean mainFrame, String accept) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() {
        return accept == null ? null : Collections.singletonMap("Accept", accept);
      }
    };
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test public void startServesPageLogsChannelAndAppliesStoredAlarms() throws Exception {
    // The alarm is stored after the @Before activity was built, so only the second activity's
    // startup can schedule it. The assertion below therefore expects exactly one alarm.
    AlarmScheduler.store(act, new JSONArray("[{\"id\":3,\"label\":\"asr\",\"hour\":15,\"minute\":30}]"));
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(1, alarms().getScheduledAlarms().size());
    WebView w = (WebView) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0);
    String url = shadowOf(w).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/index.html", url);
    WebViewClient client = shadowOf(w).getWebViewClient();
    // A main-frame request with no Accept header still comes back as text/html.
    assertEquals("text/html", client.shouldInterceptRequest(w, request(url, true, null)).getMimeType());
    // Robolectric loads no real page, so onPageFinished is called by hand. Only then is the
    // "channel=" log line expected.
    client.onPageFinished(w, url);
    assertTrue(ShadowLog.getLogsForTag("SAKINAH").stream().anyMatch(l -> l.msg.startsWith("channel=")));
    assertTrue(((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotificationChannel("prayer_alarms") != null);
  }

  @Test public void servesAssetsWithCspAndBlocksOtherHosts() throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // served is a static counter shared by every test, so it is compared against a snapshot and
    // not against zero.
    int served = AssetServer.served;
    WebResourceResponse page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/", true, null));
    assertEquals(FramePolicy.csp(), page.getResponseHeaders().get("Content-Security-Policy"));
    assertTrue(page.getData().read() >= 0);
    assertEquals("text/javascript", client.shouldInterceptRequest(web,
        request("https://appassets.androidplatform.net/app.js", false, null)).getMimeType());
    // Two served responses: the root page, then app.js.
    assertEquals(served + 2, AssetServer.served);
    // Any host other than the asset host gets a 403 instead of a null that would let the request
    // through.
    assertEquals(403, client.shouldInterceptRequest(web, request("https://example.com/x.js", false, null)).getStatusCode());
    // Navigation to a foreign host is overridden (true), which keeps it out of the WebView; a
    // local page is let through (false).
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/", true, null)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/a.html", true, null)));
  }

  @Test public void platform() throws Exception {
    JSONObject r = (JSONObject) call("{\"id\":1,\"m\":\"platform\"}");
    assertEquals(35, r.getInt("sdk"));
    // Each test gets a fresh application with no permissions granted, so notifications reads false
    // here.
    assertFalse(r.getBoolean("notifications"));
  }

  @Test public void secureStorePutGetDelete() throws Exception {
    assertEquals(true, ((JSONObject) call("{\"id\":1,\"m\":\"securePut\",\"a\":[\"k\",\"secret\"]}")).get("ok"));
    // The stored preference must not hold the plaintext: whatever securePut writes under "k" is
    // the encrypted form.
    assertFalse(act.getSharedPreferences("sakinah.secure", 0).getString("k", "").contains("secret"));
    assertEquals("secret", ((JSONObject) call("{\"id\":2,\"m\":\"secureGet\",\"a\":[\"k\"]}")).get("value"));
    call("{\"id\":3,\"m\":\"secureDelete\",\"a\":[\"k\"]}");
    // After secureDelete, secureGet answers with a JSON null value rather than an error.
    assertTrue(((JSONObject) call("{\"id\":4,\"m\":\"secureGet\",\"a\":[\"k\"]}")).isNull("value"));
  }

  @Test public void permissionRequestIsAnsweredBackToThePage() throws Exception {
    assertFalse(((JSONObject) call("{\"id\":1,\"m\":\"permissions\"}")).getBoolean("notifications"));
    call("{\"id\":2,\"m\":\"requestPermission\",\"a\":[\"notifications\"]}");
    org.robolectric.shadows.ShadowActivity.PermissionsRequest p = shadowOf(act).getLastRequestedPermission();
    // The request code checked here also shows up in the expected log line below, which is why
    // that line reads code=1001.
    assertEquals(MainActivity.REQ_NOTIF, p.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, p.requestedPermissions[0]);
    // The shadow grant comes first so that the permissions check after the callback sees the
    // permission as held. answerPermissions only delivers the result to the activity.
    shadowOf(act.getApplication()).grantPermissions(p.requestedPermissions);
    Start.answerPermissions(act, p.requestCode, p.requestedPermissions, true);
    assertTrue(ShadowLog.getLogsForTag("SAKINAH").stream().anyMatch(l -> l.msg.equals("permission result code=1001 granted=true")));
    assertTrue(((JSONObject) call("{\"id\":3,\"m\":\"permissions\"}")).getBoolean("notifications"));
  }

  @Test public void scheduleFirePendingCancel() throws Exception {
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // schedule takes a single string argument that itself holds a JSON array, hence the double
    // escaping.
    JSONObject r = (JSONObject) call("{\"id\":1,\"m\":\"schedule\",\"a\":[\"[{\\\"id\\\":7,\\\"label\\\":\\\"fajr\\\",\\\"hour\\\":5,\\\"minute\\\":10}]\"]}");
    assertEquals(1, r.getInt("scheduled"));
    assertEquals("fajr", ((JSONArray) call("{\"id\":2,\"m\":\"pending\"}")).getJSONObject(0).getString("label"));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    // The trigger time is recomputed with the same ScheduleMath call for 05:10 in the default
    // zone, so the test does not depend on the current wall-clock time.
    assertEquals(ScheduleMath.nextOccurrence(5, 10, java.util.TimeZone.getDefault(), System.currentTimeMillis()), alarm.getTriggerAtMs());
    alarms().fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("fajr", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    // Still one alarm after firing: the receiver arms the next occurrence from the hour and minute
    // in the intent. RulesTest shows it does not re-arm when those are missing.
    assertEquals(1, alarms().getScheduledAlarms().size());
    call("{\"id\":3,\"m\":\"cancelAll\"}");
    assertEquals(0, alarms().getScheduledAlarms().size());
    assertEquals(0, ((JSONArray) call("{\"id\":4,\"m\":\"pending\"}")).length());
  }

  @Test public void bootRearmsStoredAlarmsAndOtherActionsDoNot() throws Exception {
    call("{\"id\":1,\"m\":\"schedule\",\"a\":[\"[{\\\"id\\\":2,\\\"label\\\":\\\"dhuhr\\\",\\\"hour\\\":12,\\\"minute\\\":0}]\"]}");
    AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
    // Cancels the armed alarm so that only a re-arm from the store can bring it back.
    am.cancel(alarms().peekNextScheduledAlarm().operation);
    // USER_PRESENT is not one of the reschedule actions, so the receiver returns early and nothing
    // is scheduled.
    new RescheduleReceiver().onReceive(act, new Intent("android.intent.action.USER_PRESENT"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, alarms().getScheduledAlarms().size());
    // Sent as a real broadcast, so it reaches RescheduleReceiver only through the manifest
    // declaration. The new alarm carries the stored label as an extra.
    act.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("dhuhr", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("label"));
  }

  @Test public void notifyNowPostsOnChannelAndOpensTheActivity() throws Exception {
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Arguments are the notification id, title and body in that order.
    assertEquals(true, ((JSONObject) call("{\"id\":1,\"m\":\"notifyNow\",\"a\":[4,\"Title\",\"Body\"]}")).get("posted"));
    Notification n = notifications().get(0);
    assertEquals("prayer_alarms", n.getChannelId());
    assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
    // Tapping the notification opens MainActivity: its content intent targets that class.
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void compass() throws Exception {
    // With no sensors registered the strategy is UNAVAILABLE. Adding just a rotation vector sensor
    // is enough for ROTATION_VECTOR.
    assertEquals("UNAVAILABLE", ((JSONObject) call("{\"id\":1,\"m\":\"compass\"}")).getString("strategy"));
    shadowOf((SensorManager) act.getSystemService(Context.SENSOR_SERVICE))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    assertEquals("ROTATION_VECTOR", ((JSONObject) call("{\"id\":2,\"m\":\"compass\"}")).getString("strategy"));
  }

  @Test public void locationLastLocationAndRequestedFix() throws Exception {
    shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(((JSONObject) call("{\"id\":1,\"m\":\"location\"}")).getBoolean("fineGranted"));
    // No fix has been received yet, so lastLocation answers with none set to true.
    assertTrue(((JSONObject) call("{\"id\":2,\"m\":\"lastLocation\"}")).getBoolean("none"));
    // Registers a one-shot request. The simulated fix is delivered on the main looper, hence the
    // idle step before the checks.
    call("{\"id\":3,\"m\":\"requestLocation\"}");
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(21.5);
    l.setLongitude(39.25);
    l.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
    // The fix is pushed to the page through window.__sakinahLocation, with lat and lon as the
    // first fields. After that, lastLocation returns the same fix.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__sakinahLocation({\"lat\":21.5,\"lon\":39.25,"));
    assertEquals(39.25, ((JSONObject) call("{\"id\":4,\"m\":\"lastLocation\"}")).getDouble("lon"), 0);
  }

  @Test public void selfTestWritesFileAndFindsBootReceiver() throws Exception {
    JSONObject r = (JSONObject) call("{\"id\":1,\"m\":\"selfTest\"}");
    assertTrue(r.getJSONObject("receivers").getBoolean("bootReceiverDeclared"));
    assertTrue(r.getJSONObject("secureStore").getBoolean("roundTrip"));
    assertTrue(r.getJSONObject("assets").getInt("indexHtmlBytes") > 0);
    // selfTest leaves selftest.json in the app's files directory as well as returning its report.
    assertTrue(new File(act.getFilesDir(), "selftest.json").length() > 0);
    assertNull(r.opt("error"));
  }
}
