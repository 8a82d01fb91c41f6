/*
 * Opens a named web-message channel between the page and NativeBridge, turning each JSON string
 * request into one JSON reply. attach registers the listener only when the WebView supports
 * WEB_MESSAGE_LISTENER. Each message must pass three checks (main frame, trusted origin, string
 * type) before dispatch maps its "m" field to a NativeBridge call. dispatch then wraps the result
 * with the caller's "id". Public counters record how many messages took each path.
 */
package com.brividex.app;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Frame-aware native bound object, used instead of @JavascriptInterface and its WebView-wide
 * injection.
 *
 * Design:
 *  - channel NAME ("sakinah") and allowed ORIGIN are fixed, compile-time constants;
 *  - any frame other than the top-level document on the one trusted origin is rejected;
 *  - untrusted origins are ignored (no reply); non-string messages get an error reply;
 *  - if WebView Message Listeners are unsupported, the channel is DISABLED — there is
 *    NO fallback to @JavascriptInterface/addJavascriptInterface.
 */
public final class FrameChannel {
    static final String NAME = "sakinah";
    static final String TAG = "SAKINAH";

    /**
     * Public static counters shared by every attached WebView; each one only increases.
     */
    public static int accepted = 0, rejectedSubframe = 0, rejectedOrigin = 0, unsupported = 0;

    private FrameChannel() {}

    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    /** Attach to the WebView. No-op when unsupported. */
    public static void attach(final Activity activity, final WebView webView) {
        // The bridge is created before the support check, so it exists even when the method
        // returns early.
        final NativeBridge api = new NativeBridge(activity, webView);
        if (!supported()) {
            unsupported++;
            Log.w(TAG, "WEB_MESSAGE_LISTENER unsupported by this WebView: native channel "
                    + "DISABLED, no JS-interface fallback");
            return;
        }
        // The allowed-origin set is also given to the WebView, which limits where the channel
        // object is exposed; the checks below verify each message again.
        Set<String> allowed = Collections.singleton(AssetServer.ORIGIN);
        WebViewCompat.addWebMessageListener(webView, NAME, allowed,
                new WebViewCompat.WebMessageListener() {
                    @Override
                    public void onPostMessage(WebView view, WebMessageCompat message,
                                              Uri sourceOrigin, boolean isMainFrame,
                                              JavaScriptReplyProxy replyProxy) {
                        // Subframe and untrusted-origin messages are dropped with no reply. Only a
                        // wrong message type from a trusted main frame gets an error reply.
                        if (!isMainFrame) { rejectedSubframe++;
                            Log.w(TAG, "rejected: subframe origin=" + sourceOrigin); return; }
                        if (!trustedOrigin(sourceOrigin)) { rejectedOrigin++;
                            Log.w(TAG, "rejected: untrusted origin=" + sourceOrigin); return; }
                        if (message == null || message.getType() != WebMessageCompat.TYPE_STRING) {
                            replyProxy.postMessage("{\"error\":\"unsupported_message_type\"}");
                            return;
                        }
                        accepted++;
                        replyProxy.postMessage(dispatch(api, message.getData()));
                    }
                });
        Log.i(TAG, "frame-aware channel attached name=" + NAME
                + " allowedOrigin=" + AssetServer.ORIGIN);
    }

    static boolean trustedOrigin(Uri origin) {
        if (origin == null) return false;
        return "https".equals(origin.getScheme())
                && AssetServer.HOST.equals(origin.getHost())
                && origin.getPort() == -1;
    }

    /** {"id":7,"m":"securePut","a":["k","v"]} -> {"id":7,"r":{...}} */
    static String dispatch(NativeBridge api, String json) {
        try {
            JSONObject m = new JSONObject(json);
            String method = m.optString("m");
            JSONArray a = m.optJSONArray("a");
            // A missing argument array becomes empty, so optString(0) yields "" and optInt(0)
            // yields 0 instead of throwing.
            if (a == null) a = new JSONArray();
            String r;
            if ("platform".equals(method)) r = api.platform();
            else if ("securePut".equals(method)) r = api.securePut(a.optString(0), a.optString(1));
            else if ("secureGet".equals(method)) r = api.secureGet(a.optString(0));
            else if ("secureDelete".equals(method)) r = api.secureDelete(a.optString(0));
            else if ("permissions".equals(method)) r = api.permissions();
            else if ("requestPermission".equals(method)) { api.requestPermission(a.optString(0));
                // The acknowledgement is fixed text, sent as soon as the request call returns.
                r = "{\"requested\":true}"; }
            else if ("schedule".equals(method)) r = api.schedule(a.optString(0));
            else if ("cancelAll".equals(method)) r = api.cancelAll();
            else if ("pending".equals(method)) r = api.pending();
            else if ("notifyNow".equals(method)) r = api.notifyNow(a.optInt(0), a.optString(1), a.optString(2));
            else if ("compass".equals(method)) r = api.compass();
            else if ("location".equals(method)) r = api.location();
            else if ("lastLocation".equals(method)) r = api.lastLocation();
            else if ("requestLocation".equals(method)) { api.requestLocation(); r = "{\"requested\":true}"; }
            else if ("selfTest".equals(method)) r = api.selfTest();
            else r = "{\"error\":\"unknown_method\"}";
            // r is spliced in without quotes, so each branch has to produce JSON text. For
            // {"id":7,"m":"platform"} the reply is {"id":7,"r":<platform result>}, and unknown
            // methods still get the id wrapper with the error object as "r". A missing id becomes
            // 0.
            return "{\"id\":" + m.optInt("id", 0) + ",\"r\":" + r + "}";
        } catch (Exception e) {
            // Parse errors and any exception thrown by a bridge call end up here, with no id.
            // Double quotes in the message become apostrophes and the rest is quoted, so the
            // detail stays inside its JSON string.
            return "{\"error\":\"bad_request\",\"detail\":"
                    + JSONObject.quote(e.toString().replace('"', '\'')) + "}";
        }
    }
}
