/*
 * Holds the decisions AssetServer relies on. decide classifies a request by host, frame and
 * whether it looks like a document, and csp supplies the header text for HTML. tokenOk and
 * newToken produce and compare 64-character hex tokens.
 */
package com.brividex.app;

import java.util.Locale;

/** Frame/navigation classification + CSP decision for the packaged shell. Pure logic, unit
 *  testable. Only the host AssetPath.HOST counts as packaged. */
public final class FramePolicy {
    public static final String READY_EVENT = "sakinah:ready";

    public static final int ALLOW = 1;
    public static final int DENY_HOST = 2;            // any host but the packaged one
    public static final int DENY_SUBFRAME_DOCUMENT = 3; // frames must not load documents

    private FramePolicy() {}

    /**
     * @param mainFrame      whether this request is for the top-level document
     * @param acceptHeader   request Accept header (for document detection on subresources)
     * @param path           request path
     */
    public static int decide(String host, boolean mainFrame, String acceptHeader, String path) {
        if (host == null || !AssetPath.HOST.equals(host)) return DENY_HOST;
        // Any main-frame request on the packaged host is allowed without looking at the path or
        // the Accept header.
        if (mainFrame) return ALLOW; // main frame allowed only on the trusted origin
        // subresource: html documents / .html paths are blocked even on our origin
        boolean looksDocument = (acceptHeader != null && acceptHeader.toLowerCase().contains("text/html"))
                || (path != null && (path.endsWith("/") || path.endsWith(".html") || path.endsWith(".htm")));
        if (looksDocument) return DENY_SUBFRAME_DOCUMENT;
        return ALLOW;
    }

    /** Strict CSP for the packaged shell: no remote anything, no framing, no base/form abuse.
     *  AssetServer serves it as a header on HTML documents. */
    public static String csp() {
        return "default-src 'self'; "
             + "script-src 'self'; "
             + "style-src 'self' 'unsafe-inline'; "
             + "img-src 'self' data:; "
             + "font-src 'self'; "
             + "connect-src 'self'; "
             + "media-src 'self'; "
             + "frame-src 'none'; child-src 'none'; worker-src 'self'; "
             + "object-src 'none'; base-uri 'none'; form-action 'none'";
    }

    /** A token is valid only if at least 32 characters long and equal to the session token. */
    public static boolean tokenOk(String token, String sessionToken) {
        return token != null && token.length() >= 32 && token.equals(sessionToken);
    }

    /** Deterministic token derived from the seed by an xorshift sequence (no Random dependency). */
    public static String newToken(long seed) {
        // Setting the low bit keeps the state nonzero, because xorshift starting from zero stays
        // at zero forever.
        long s = seed | 1L;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) { s ^= s << 13; s ^= s >>> 7; s ^= s << 17;
            // Each of the 8 rounds appends the low 32 bits as 8 hex digits, giving 64 characters,
            // above tokenOk's 32-character minimum. The same seed always gives the same token.
            sb.append(String.format(Locale.US, "%08x", (int) s)); }
        return sb.toString();
    }
}
