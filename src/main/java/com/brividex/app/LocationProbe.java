/*
 * Reports location data as JSON. capabilities describes permissions and providers, lastKnown picks
 * the newest cached fix, and requestOnce asks for one live fix and hands it, or an error, to a
 * Sink. capabilities and lastKnown catch exceptions and report them as an "error" field.
 * requestOnce pairs a listener with a main-looper timeout; the two share a done flag, so only the
 * first one to finish delivers.
 */
package com.brividex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Location queries over the platform LocationManager. */
public final class LocationProbe {
    private LocationProbe() {}

    /** Receives the JSON result of a one-shot location request. */
    public interface Sink { void deliver(String json); }

    /** Whether the given runtime permission is granted. */
    static boolean granted(Context c, String permission) {
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Permission, provider and hardware location capabilities. */
    public static JSONObject capabilities(Context c) {
        JSONObject o = new JSONObject();
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            o.put("fineGranted", granted(c, android.Manifest.permission.ACCESS_FINE_LOCATION));
            o.put("coarseGranted", granted(c, android.Manifest.permission.ACCESS_COARSE_LOCATION));
            o.put("gpsEnabled", lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
            o.put("networkEnabled", lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            // isLocationEnabled exists only from API 28, so on older releases the key is simply
            // absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm != null) {
                o.put("locationEnabled", lm.isLocationEnabled());
            }
            o.put("hasGpsFeature", c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
        } catch (Exception e) {
            // Keys written before the failure stay in the object alongside "error".
            try { o.put("error", e.toString()); } catch (Exception ignored) {}
        }
        return o;
    }

    /** Most recent cached fix across enabled providers, if any, with its age. Absence is a
     *  normal answer, not an error. */
    public static JSONObject lastKnown(Context c) {
        JSONObject o = new JSONObject();
        try {
            // Either fine or coarse permission is enough; with neither, the result is just
            // {"denied":true}.
            if (!granted(c, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(c, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                o.put("denied", true);
                return o;
            }
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked. The newest fix by getTime wins, and on equal times
            // the fix from the earlier provider is kept. A null LocationManager throws here and
            // ends up as "error".
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best == null) { o.put("none", true); return o; }
            o.put("lat", best.getLatitude());
            o.put("lon", best.getLongitude());
            o.put("accuracyM", best.getAccuracy());
            // The age is current wall-clock time minus the fix time, in milliseconds.
            o.put("ageMs", System.currentTimeMillis() - best.getTime());
            o.put("provider", best.getProvider());
        } catch (Exception e) {
            try { o.put("error", e.toString()); } catch (Exception ignored) {}
        }
        return o;
    }

    /** One-shot fix with a hard timeout. Without location permission the Sink gets a
     *  permission error and no listener is registered.
     *
     *  Requests location updates (GPS if enabled, else network) and delivers only the first
     *  one received, or a timeout error, then removes the listener. `done` guards that the
     *  Sink sees exactly one result. */
    public static void requestOnce(final Context c, final Sink s, long timeoutMs) {
        if (!granted(c, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(c, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            s.deliver("{\"error\":\"permission_denied\"}");
            return;
        }
        final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // Listener callbacks and the timeout both run on the main looper, so the plain done flag
        // is only touched from one thread.
        final Handler h = new Handler(Looper.getMainLooper());
        // mutable holder so the listener can unregister itself
        final LocationListener[] ref = new LocationListener[1];
        final boolean[] done = new boolean[]{ false };

        ref[0] = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                if (done[0]) return;
                done[0] = true;
                try { lm.removeUpdates(ref[0]); } catch (Exception ignored) {}
                s.deliver("{\"lat\":" + loc.getLatitude()
                        + ",\"lon\":" + loc.getLongitude()
                        + ",\"accuracyM\":" + loc.getAccuracy()
                        + ",\"provider\":\"" + loc.getProvider() + "\"}");
            }
            @Override public void onStatusChanged(String p, int st, Bundle b) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };

        try {
            // Network is chosen whenever GPS is off, without checking whether network is enabled.
            String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // A minimum time and distance of zero ask for updates as fast as possible; only the
            // first update is used.
            lm.requestLocationUpdates(provider, 0L, 0.0F, ref[0], Looper.getMainLooper());
            // hard timeout: report an error if no fix arrives in time
            h.postDelayed(new Runnable() {
                @Override public void run() {
                    // If a fix has already arrived, the timeout does nothing. Otherwise it
                    // unregisters the listener and delivers the error, so any later fix is
                    // ignored.
                    if (done[0]) return;
                    done[0] = true;
                    try { lm.removeUpdates(ref[0]); } catch (Exception ignored) {}
                    s.deliver("{\"error\":\"timeout\"}");
                }
            }, timeoutMs);
        } catch (SecurityException se) {
            // The timeout is posted only after requestLocationUpdates succeeds, so this path
            // delivers exactly once and leaves no pending timer.
            s.deliver("{\"error\":\"security_exception\"}");
        }
    }
}
