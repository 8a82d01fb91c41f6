/*
 * Exposes native services to the page's script as string-returning methods: platform and
 * permission status, an encrypted key-value store, alarm scheduling, immediate notifications,
 * sensor and location probes, and the self-test. Non-void methods answer with a JSON string, and
 * those that wrap their work in try turn exceptions into an error object through err instead of
 * letting them reach JavaScript. Permission requests and location delivery are posted to the UI
 * thread with runOnUiThread. Each store call builds a new SecureStore, so this class keeps no
 * state beyond the activity and WebView it was given.
 */
package com.brividex.app;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** SakinahNative bridge for the JS app. */
public final class NativeBridge {

  private final Activity act;
  private final WebView web;

  public NativeBridge(Activity a, WebView w) { this.act = a; this.web = w; }

  private boolean trusted() { return web != null && AssetPath.isLocal(web.getUrl()); }
  /**
   * Double quotes in the message become single quotes and the rest is quoted as a JSON string, so
   * the returned text stays parseable as a JSON object.
   */
  private static String err(Exception e){ return "{\"error\":" + JSONObject.quote(e.toString().replace('"','\'')) + "}"; }
  private static final String UNTRUSTED = "{\"error\":\"untrusted_origin\"}";

  public String platform() {
    try {
      JSONObject o = new JSONObject();
      o.put("sdk", Build.VERSION.SDK_INT);
      o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      o.put("timezone", TimeZone.getDefault().getID());
      o.put("exactAlarms", AlarmScheduler.exactAllowed(act));
      o.put("notifications", Notifier.canPost(act));
      o.put("assetsServed", AssetServer.served);
      o.put("assetsMissing", AssetServer.notFound);
      o.put("externalBlocked", AssetServer.externalBlocked);
      return o.toString();
    } catch (Exception e) { return err(e); }
  }

  public String securePut(String k, String v) {
    try { new SecureStore(act).put(k, v); return "{\"ok\":true}"; } catch (Exception e) { return err(e); }
  }
  public String secureGet(String k) {
    try { String v = new SecureStore(act).get(k); JSONObject o = new JSONObject();
      // JSONObject.NULL makes a missing key serialise as {"value":null} instead of omitting the
      // field.
      o.put("value", v == null ? JSONObject.NULL : v); return o.toString(); }
    catch (Exception e) { return err(e); }
  }
  public String secureDelete(String k) {
    try { new SecureStore(act).delete(k); return "{\"ok\":true}"; } catch (Exception e) { return err(e); }
  }

  public String permissions() {
    try { JSONObject o = new JSONObject();
      o.put("notifications", Notifier.canPost(act));
      o.put("exactAlarms", AlarmScheduler.exactAllowed(act));
      // optBoolean yields false when the probe's result has no fineGranted key.
      o.put("locationFine", LocationProbe.capabilities(act).optBoolean("fineGranted"));
      return o.toString(); } catch (Exception e) { return err(e); }
  }

  public void requestPermission(final String kind) {
    act.runOnUiThread(new Runnable() { @Override public void run() {
      if ("notifications".equals(kind)) {
        // Below API 33 no runtime request is made for notifications, so the page receives no
        // permission callback; an unrecognised kind is ignored the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.REQ_NOTIF);
      } else if ("location".equals(kind)) {
        act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.REQ_LOC);
      }
    }});
  }

  public String schedule(String alarmsJson) {
    // Malformed JSON throws here, before store is called, and comes back as an error object.
    try { JSONArray a = new JSONArray(alarmsJson);
      AlarmScheduler.store(act, a);
      int n = AlarmScheduler.applyAll(act);
      JSONObject o = new JSONObject(); o.put("scheduled", n);
      o.put("exact", AlarmScheduler.exactAllowed(act));
      // mode comes from a second exactAllowed call, separate from the one that fills the exact
      // field.
      o.put("mode", !AlarmScheduler.exactAllowed(act) ? "inexact-fallback" : "exact");
      return o.toString(); } catch (Exception e) { return err(e); }
  }
  public String cancelAll() {
    try { AlarmScheduler.cancelAll(act); return "{\"ok\":true}"; } catch (Exception e) { return err(e); }
  }
  public String pending() {
    try { return AlarmScheduler.load(act).toString(); } catch (Exception e) { return err(e); }
  }
  public String notifyNow(int id, String title, String body) {
    try { boolean p = Notifier.post(act, id, title, body); return "{\"posted\":" + p + "}"; }
    catch (Exception e) { return err(e); }
  }

  public String compass() {
    return SensorProbe.capabilities(act).toString();
  }
  public String location() {
    return LocationProbe.capabilities(act).toString();
  }
  public String lastLocation() {
    return LocationProbe.lastKnown(act).toString();
  }
  public void requestLocation() {
    // The sink's JSON is spliced unquoted into the script, so it must be a valid JavaScript
    // literal; evaluateJavascript is posted to the UI thread before it touches the WebView.
    LocationProbe.requestOnce(act, new LocationProbe.Sink() {
      @Override public void deliver(final String json) {
        act.runOnUiThread(new Runnable() { @Override public void run() {
          web.evaluateJavascript("window.__sakinahLocation && window.__sakinahLocation(" + json + ");", null);
        }});
      }
    }, 8000L);
  }

  public String selfTest() {
    return SelfTest.run(act).toString();
  }
}
