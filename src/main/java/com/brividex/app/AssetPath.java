/*
 * Turns a request path into a path under the "www" asset folder, or returns null when the path
 * holds a NUL, ".." or a backslash. For example, "/" gives "www/index.html", "css/" gives
 * "www/css/index.html" and "app.js?v=2" gives "www/app.js".
 */
package com.brividex.app;

/** Maps a navigation/asset request path to a safe packaged-asset path. */
public final class AssetPath {
    public static final String HOST = "appassets.androidplatform.net";
    public static final String ORIGIN = "https://" + HOST;
    private AssetPath() {}

    /** Returns an asset path (under "www/") or null if the request must be rejected. */
    public static String resolve(String requestPath) {
        String p = (requestPath == null || requestPath.isEmpty() || "/".equals(requestPath))
                ? "/index.html" : requestPath;
        // strip query defensively
        int q = p.indexOf('?'); if (q >= 0) p = p.substring(0, q);
        // reject NUL bytes, traversal and backslashes outright
        if (p.indexOf(0) >= 0) return null;
        if (p.contains("..")) return null;
        if (p.contains("\\")) return null;
        if (!p.startsWith("/")) p = "/" + p;
        return "www" + (p.endsWith("/") ? p + "index.html" : p);
    }

    /** Whether a request URL belongs to our one trusted packaged origin. */
    public static boolean isLocal(String url) {
        // The trailing slash in the prefix stops a host that merely starts with the same text from
        // matching.
        return url != null && url.startsWith(ORIGIN + "/");
    }
}
