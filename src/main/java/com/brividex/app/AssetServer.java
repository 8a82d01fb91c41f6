/*
 * Answers WebView requests from the packaged www assets. Each request passes FramePolicy.decide,
 * then AssetPath.resolve, then an asset lookup with a folder-index retry. A failure at any stage
 * gets a plain-text reply and raises one of the public static counters, which only increase. A hit
 * is streamed with a MIME type from mime, and HTML also gets the FramePolicy CSP header.
 */
package com.brividex.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Serves the bundled web app from assets/www on the ONE trusted local origin, with a
 *  conservative content-type map and safe path resolution delegated to AssetPath. */
public final class AssetServer {
    public static final String HOST = AssetPath.HOST;
    public static final String ORIGIN = AssetPath.ORIGIN;

    // request counters for status reports and debugging
    public static int served = 0, notFound = 0, externalBlocked = 0, subframeBlocked = 0;

    private AssetServer() {}

    /** Build a response for an intercepted request. Never serves arbitrary files: only the
     *  packaged www tree, only via AssetPath, only for the trusted host. */
    public static WebResourceResponse serve(Context ctx, WebResourceRequest req) {
        Uri u = req.getUrl();
        String host = u.getHost();
        String accept = req.getRequestHeaders() == null ? null
                : req.getRequestHeaders().get("Accept");
        int decision = FramePolicy.decide(host, req.isForMainFrame(), accept, u.getPath());
        if (decision == FramePolicy.DENY_HOST) {
            externalBlocked++;
            return text(403, "blocked: offline shell");
        }
        if (decision == FramePolicy.DENY_SUBFRAME_DOCUMENT) {
            subframeBlocked++;
            return text(403, "blocked: subframe document");
        }
        String assetPath = AssetPath.resolve(u.getPath());
        // A null path means AssetPath found a NUL, ".." or a backslash; this is counted as
        // notFound, not as a block.
        if (assetPath == null) { notFound++; return text(400, "rejected: unsafe path"); }

        InputStream in = open(ctx, assetPath);
        // Paths without an extension are retried as a folder index, so "/about" tries "www/about"
        // and then "www/about/index.html".
        if (in == null && !assetPath.contains(".")) { assetPath += "/index.html"; in = open(ctx, assetPath); }
        if (in == null) { notFound++; return text(404, "not packaged: " + assetPath); }

        served++;
        String mime = mime(assetPath);
        // Text-like types get a UTF-8 charset; binary types such as PNG or fonts get none.
        boolean textish = mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript") || mime.contains("svg");
        WebResourceResponse res = new WebResourceResponse(mime, textish ? "utf-8" : null, in);
        // Only HTML responses carry the CSP and nosniff headers; other assets are sent with no
        // extra headers.
        if ("text/html".equals(mime)) {
            // enforce the CSP on the document itself
            Map<String, String> h = new HashMap<>();
            h.put("Content-Security-Policy", FramePolicy.csp());
            h.put("X-Content-Type-Options", "nosniff");
            res.setResponseHeaders(h);
        }
        return res;
    }

    private static InputStream open(Context ctx, String assetPath) {
        // A missing asset shows up as an IOException, which becomes null so that serve can fall
        // through to its retry or its 404 branch.
        try { return ctx.getAssets().open(assetPath); } catch (IOException e) { return null; }
    }

    private static WebResourceResponse text(int code, String msg) {
        return new WebResourceResponse("text/plain", "utf-8", code, msg, null,
                new ByteArrayInputStream(msg.getBytes()));
    }

    static String mime(String p) {
        // Matching is done on the lowercased path, so "INDEX.HTML" is also HTML; unknown
        // extensions fall back to application/octet-stream.
        String l = p.toLowerCase();
        if (l.endsWith(".html")) return "text/html";
        if (l.endsWith(".js") || l.endsWith(".mjs")) return "text/javascript";
        if (l.endsWith(".json") || l.endsWith(".webmanifest")) return "application/json";
        if (l.endsWith(".css")) return "text/css";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".woff2")) return "font/woff2";
        if (l.endsWith(".woff")) return "font/woff";
        if (l.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
