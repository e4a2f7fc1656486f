package de.ralsafen.wxstar.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import de.ralsafen.wxstar.model.GpsSnapshot;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Owns the app's location subscription and turns each fix into a
 * {@link GpsSnapshot} for the listener.
 */
public final class GPSManager implements LocationListener {

    /** Receives location events. */
    public interface Listener {
        void onLocation(GpsSnapshot fix);

        /** No fixes can be requested (permission unavailable or no provider). */
        void onLocationError(String reason);
    }

    /** Age beyond which a reported fix no longer counts as a usable fix. */
    public static final long STALE_FIX_MS = 5_000L;

    private final Context context;
    private final LocationManager locationManager;
    private final Listener listener;

    /**
     * True only between a successful requestLocationUpdates and stop(). It keeps start() and
     * stop() from subscribing or removing twice.
     */
    private boolean running;

    /**
     * Boot-clock time of the last successful subscribe. silenceMs() counts from here until a fix
     * arrives.
     */
    private long subscribedAt;

    /**
     * Freshest fix stamp received here; zero before the first one. Lets
     * {@link #onLocationChanged} drop fixes older than one already reported.
     */
    private long lastFixAt;

    public GPSManager(Context context, Listener listener) {
        // Keep the application context so a short-lived context passed in is not held by this
        // long-lived listener.
        this.context = context.getApplicationContext();
        this.locationManager =
                (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /** Starts location updates and reports a cached fix at once. No-op while running. */
    public void start() {
        start(true);
    }

    /**
     * reportCached false lets restart() resubscribe without replaying the cached fix.
     */
    private void start(boolean reportCached) {
        if (running) {
            return;
        }
        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission is not available");
            return;
        }
        String provider = chooseProvider();
        if (provider == null) {
            // Report and stay stopped.
            listener.onLocationError("No location provider is available");
            return;
        }
        try {
            // Asks for updates every 1000 ms with no minimum distance, so a device at rest still
            // gets fixes. running is set only after the call succeeds, so a SecurityException
            // leaves the manager stopped.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this);
            running = true;
            subscribedAt = SystemClock.elapsedRealtime();
        } catch (SecurityException e) {
            listener.onLocationError("Location permission is not available");
            return;
        }
        // The cached fix goes through onLocationChanged, so it is stamped and checked like a live
        // one. An old cached fix is reported with valid false.
        if (reportCached) {
            reportLastKnownLocation(provider);
        }
    }

    /**
     * Milliseconds since the freshest fix stamp this subscription has seen, or
     * -1 before the first fix.
     */
    public long fixAgeMs() {
        return lastFixAt == 0 ? -1 : SystemClock.elapsedRealtime() - lastFixAt;
    }

    /**
     * Milliseconds since subscribing or since the freshest fix stamp, whichever
     * is later, or -1 while stopped.
     */
    public long silenceMs() {
        if (!running) {
            return -1;
        }
        // Example: subscribed at 10 000 ms, last fix at 12 000 ms, now 15 000 ms gives 3000 ms. A
        // fix stamp older than the subscription does not shorten the silence.
        long lastSignal = Math.max(subscribedAt, lastFixAt);
        return SystemClock.elapsedRealtime() - lastSignal;
    }

    /**
     * Cycles the subscription in place while running. The cached-fix replay is
     * withheld on this path.
     */
    public void restart() {
        if (running) {
            // stop() clears running, so the start() below does not return early.
            stop();
            start(false);
        }
    }

    private void reportLastKnownLocation(String provider) {
        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            }
        } catch (SecurityException ignored) {
            // Permission is gone; there is nothing to report.
        }
    }

    /** Stops location updates. Idempotent. */
    public void stop() {
        if (running) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {
                // Nothing held; the subscription is gone either way.
            }
            running = false;
        }
    }

    private boolean hasLocationPermission() {
        // Before API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Either fine or coarse permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers the GPS provider when it is enabled, then the best enabled
     * fine-accuracy provider, then the network provider.
     */
    private String chooseProvider() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // With enabledOnly true, only an enabled provider can be returned.
        String best = locationManager.getBestProvider(criteria, true);
        if (best != null) {
            return best;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = SystemClock.elapsedRealtime();
        // The fix stamp is on the same boot clock as SystemClock.elapsedRealtime, so the two
        // compare directly. Example: 12 345 000 000 ns gives 12 345 ms.
        long fixAt = location.getElapsedRealtimeNanos() > 0
                ? location.getElapsedRealtimeNanos() / 1_000_000L
                : now; // no usable boot-clock stamp; treat as a live fix
        if (fixAt > now) {
            fixAt = now; // a boot-clock reading ahead of ours cannot be current
        }
        // Equal stamps pass, so a repeated fix is reported again.
        if (fixAt < lastFixAt) {
            // Older than a fix already reported.
            return;
        }
        lastFixAt = fixAt;
        GpsSnapshot fix = new GpsSnapshot();
        // Valid only for a non-zero position that is still fresh.
        boolean freshFix = now - fixAt <= STALE_FIX_MS;
        // An exact 0,0 position counts as no position.
        fix.valid = freshFix && !(location.getLatitude() == 0.0 && location.getLongitude() == 0.0);
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        // Missing altitude, bearing or speed read as zero.
        fix.altitudeFt = location.hasAltitude() ? location.getAltitude() * METERS_TO_FEET : 0;
        fix.trackDeg = location.hasBearing() ? location.getBearing() : 0;
        fix.speedKt = location.hasSpeed() ? location.getSpeed() * METERS_PER_SECOND_TO_KNOTS : 0;

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // getTime is wall-clock UTC milliseconds, unlike the boot-clock stamp used for freshness.
        utc.setTimeInMillis(location.getTime());
        fix.utcHour = utc.get(Calendar.HOUR_OF_DAY);
        fix.utcMinute = utc.get(Calendar.MINUTE);
        fix.utcSecond = utc.get(Calendar.SECOND);

        listener.onLocation(fix);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Example: 1000 m becomes about 3281 ft.
     */
    private static final double METERS_TO_FEET = 3.28084;

    /**
     * Example: 10 m/s becomes about 19.4 kt.
     */
    private static final double METERS_PER_SECOND_TO_KNOTS = 1.94384;

}
