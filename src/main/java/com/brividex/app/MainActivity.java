/*
 * Hosts one full-screen WebView that loads the bundled page from the appassets.androidplatform.net
 * host and wires native services around it. onCreate creates the notification channel, configures
 * the WebView, attaches the bridge through FrameChannel, installs a client that hands each
 * resource request to AssetServer and refuses navigation to other hosts, then applies stored
 * alarms and loads index.html. After each page load and each permission result, a script is
 * injected that shows bridge status in the page. Permission results are also forwarded to a page
 * callback, and onDestroy removes the bridge before destroying the WebView.
 */
package com.brividex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

  private WebView web;
  /**
   * Request codes passed to requestPermissions by NativeBridge; the same value comes back as code
   * in onRequestPermissionsResult, so the page can tell which request was answered.
   */
  static final int REQ_NOTIF = 1001;
  static final int REQ_LOC = 1002;

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle save) {
    super.onCreate(save);
    Notifier.ensureChannel(this);

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);                  // no arbitrary file access
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setTextZoom(100);                           // ignore system font scale for layout
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      s.setSafeBrowsingEnabled(false);
      web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
    }
    web.setBackgroundColor(0xFFFAF7F0);
    web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // single, origin-validated, frame-aware bridge
    FrameChannel.attach(this, web);

    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // Every request goes to AssetServer; a null return lets the WebView perform the load
        // itself, and any other response is used as is.
        return AssetServer.serve(MainActivity.this, req);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning true cancels the navigation, so only URLs on the asset host load in this
        // WebView; a null URL is blocked as well.
        return u == null || !AssetServer.HOST.equals(u.getHost());
      }
      @Override public void onPageFinished(WebView v, String url) {
        // When FrameChannel reports no support, the page gets a marker object so its script can
        // detect that no channel exists.
        if (!FrameChannel.supported()) {
          v.evaluateJavascript(
              "window.__sakinahShell={channel:'unsupported'}", null);
        }
        Log.i(Notifier.TAG, "channel=" + (FrameChannel.supported() ? "frame-aware" : "UNSUPPORTED")
            + " accepted=" + FrameChannel.accepted
            + " rejectedSubframe=" + FrameChannel.rejectedSubframe
            + " rejectedOrigin=" + FrameChannel.rejectedOrigin);
        Log.i(Notifier.TAG, "page finished: " + url
            + " (assets served=" + AssetServer.served + ", missing=" + AssetServer.notFound + ")");
        injectStatus();
      }
    });

    setContentView(web);

    // schedule stored alarms
    AlarmScheduler.applyAll(this);

    // Loaded only after the client is set, so the very first request already passes through
    // shouldInterceptRequest and the host check.
    web.loadUrl(AssetServer.ORIGIN + "/index.html");
  }

  /* small visible proof that the bridge is live */
  private void injectStatus() {
    // The script calls platform() and selfTest() on the bridge, parses both JSON replies and pins
    // a status bar to the bottom of the page; if the bridge object is absent or a call throws, the
    // outcome goes into document.title instead. Because selfTest runs SelfTest.run, each injection
    // also rewrites the self-test file.
    String js = "(function(){try{var b=window.SakinahNative;if(!b){document.title='SHELL: no bridge';return;}"
        + "var p=JSON.parse(b.platform());var st=JSON.parse(b.selfTest());"
        + "var d=document.createElement('div');d.id='__shell';"
        + "d.setAttribute('style','position:fixed;left:0;right:0;bottom:0;z-index:2147483647;background:#0E4A38;color:#fff;font:11px/1.5 system-ui,sans-serif;padding:4px 8px;text-align:center;opacity:.94;direction:ltr');"
        + "d.textContent='SHELL BRIDGE OK | Android '+p.sdk+' | assets '+p.assetsServed+' | external blocked '+p.externalBlocked+'"
        + " | exact '+p.exactAlarms+' | notif '+p.notifications+' | compass '+(st.sensors&&st.sensors.strategy)"
        + " | keystore '+(st.secureStore&&st.secureStore.roundTrip);"
        + "document.body.appendChild(d);}catch(e){document.title='SHELL BRIDGE FAIL: '+e.message;}})();";
    web.evaluateJavascript(js, null);
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // Only the first entry is read; for the location request that is ACCESS_FINE_LOCATION, and an
    // empty array, as from a dismissed dialog, counts as denied.
    boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
    Log.i(Notifier.TAG, "permission result code=" + code + " granted=" + granted);
    // The guard on the callback avoids a script error when the page defines no handler; the status
    // bar is injected again afterwards so it shows the new grant state.
    web.evaluateJavascript("window.__sakinahPermission && window.__sakinahPermission({code:" + code
        + ",granted:" + granted + "});", null);
    injectStatus();
  }

  @Override public void onBackPressed() {
    // Web history is walked back first; only at the first page does Back fall through to the
    // default activity behaviour.
    if (web != null && web.canGoBack()) { web.goBack(); return; }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    if (web != null) {
      // remove the bridge before destroying the WebView
      web.removeJavascriptInterface("SakinahNative");
      web.destroy();
      // Cleared so the null checks in onBackPressed and a repeated onDestroy skip the destroyed
      // WebView.
      web = null;
    }
    super.onDestroy();
  }
}
