/*
 * Checks GPSManager, which subscribes to Android location updates and passes each fix to its
 * Listener as a GpsSnapshot. When it cannot subscribe, it reports a reason through onLocationError
 * instead. The tests inject fixes through the shadow LocationManager, backdating their
 * elapsed-realtime stamps to set their age. They read the snapshots collected in fixes and errors,
 * and silenceMs and fixAgeMs expose the manager's timing state across start, restart and stop.
 */
package de.ralsafen.wxstar.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import de.ralsafen.wxstar.model.GpsSnapshot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Every snapshot passed to the listener, in order, so a dropped fix shows up as an unchanged
     * size.
     */
    private final List<GpsSnapshot> fixes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final GPSManager gps = new GPSManager(app, new GPSManager.Listener() {
        @Override
        public void onLocation(GpsSnapshot fix) {
            fixes.add(fix);
        }

        @Override
        public void onLocationError(String reason) {
            errors.add(reason);
        }
    });

    /**
     * Fine-location permission and an enabled GPS provider are the baseline; the last test takes
     * them away to reach the error paths.
     */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lon, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(1000);
        location.setSpeed(10);
        location.setTime(1_700_000_000_000L);
        // The elapsed-realtime stamp sets the fix's age to ageMs milliseconds before the current
        // looper clock. The looper then runs so the delivery reaches the listener before the
        // caller checks.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesAreCheckedForAgeOrderAndPosition() {
        // Moves the clock forward first, so the backdated stamps used below stay positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        gps.start();
        fix(47.5, 8.25, 0);
        GpsSnapshot first = fixes.get(0);
        assertTrue(first.valid);
        // 1000 m times 3.28084 gives 3280.84 ft, and 10 m/s times 1.94384 gives 19.4384 kt. The
        // UTC fields come from the fix's wall-clock time, whose time of day is 22:13:20.
        assertEquals(3280.84, first.altitudeFt, 0.01);
        assertEquals(19.4384, first.speedKt, 0.0001);
        assertEquals(22, first.utcHour);
        assertEquals(13, first.utcMinute);
        assertEquals(20, first.utcSecond);

        // Stamped 1 s before the first fix, so it is older and is not passed on.
        fix(47.6, 8.3, 1000);
        assertEquals("an older fix is dropped", 1, fixes.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds later, a fix 5001 ms old is newer than the last one and is delivered. It is
        // past the accepted age, so it arrives marked invalid.
        fix(47.6, 8.3, 5001);
        assertFalse("stale", fixes.get(1).valid);
        // A 0,0 position counts as no position. Its age of 0 still updates fixAgeMs.
        fix(0.0, 0.0, 0);
        assertFalse("no position", fixes.get(2).valid);
        assertEquals(0, gps.fixAgeMs());
    }

    @Test
    public void aCachedFixIsReplayedOnStartButNotOnRestart() {
        // Delivered before start with no subscriber, so it only becomes the provider's last known
        // location.
        fix(47.5, 8.25, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        gps.start();
        assertEquals(1, fixes.size());
        // start replays the cached fix once. After 6 s it is past the accepted age and arrives
        // invalid.
        assertFalse(fixes.get(0).valid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // With no fresh fix, silence counts from start, so 31 s of looper time gives 31000.
        // restart clears it to 0 without replaying the cache, and stop returns it to -1, the
        // not-subscribed value.
        assertEquals(31_000, gps.silenceMs());
        gps.restart();
        assertEquals(1, fixes.size());
        assertEquals(0, gps.silenceMs());
        gps.stop();
        assertEquals(-1, gps.silenceMs());
    }

    @Test
    public void withoutPermissionOrProviderNothingIsSubscribed() {
        // Without fine location, start reports the permission error and leaves silenceMs at -1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.start();
        assertEquals(-1, gps.silenceMs());
        assertEquals(List.of("Location permission is not available"), errors);
        errors.clear();

        // Coarse permission alone gets past the permission check, so the next failure comes from
        // every provider being disabled, and no listener is registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        gps.start();
        assertEquals(List.of("No location provider is available"), errors);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
