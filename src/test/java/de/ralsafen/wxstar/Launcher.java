package de.ralsafen.wxstar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import de.ralsafen.wxstar.service.WXStarService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app's start on this machine, with Robolectric as its host: opens MainActivity, hands every
 * startService intent to WXStarService as Android would, runs the clock with real time for
 * run.seconds, feeds a GPS fix once a second when run.lat, run.lon and run.speed (kt) are given,
 * and prints the main screen's visible lines once a second. Not part of the test suite; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Frames wait for the clock, which follows real time, instead of moving it on by themselves.
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        long seconds = Long.getLong("run.seconds", 30);
        String lat = System.getProperty("run.lat");
        String lon = System.getProperty("run.lon");
        String speed = System.getProperty("run.speed");
        ServiceController<WXStarService> service = null;
        int startId = 0;
        long started = System.currentTimeMillis();
        long clock = started;
        long second = 0;
        while (second <= seconds) {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(WXStarService.class, command).create();
                }
                service.get().onStartCommand(command, 0, ++startId);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (now - started >= second * 1000) {
                if (lat != null && lon != null && speed != null) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(lat));
                    fix.setLongitude(Double.parseDouble(lon));
                    fix.setSpeed((float) (Double.parseDouble(speed) / 1.94384));
                    fix.setTime(now);
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(location).simulateLocation(fix);
                }
                System.out.println(String.format("[%3ds] %s", second, screen(main)));
                second++;
            }
            Thread.sleep(50);
        }
        service.destroy();
    }

    private static String screen(MainActivity main) {
        StringBuilder line = new StringBuilder();
        int[] ids = {R.id.state_label, R.id.state_description, R.id.fallback_text, R.id.value_position,
                R.id.value_speed, R.id.value_device, R.id.value_source_ip, R.id.value_wifi};
        for (int id : ids) {
            TextView view = main.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                line.append(line.length() == 0 ? "" : " | ").append(view.getText());
            }
        }
        return line.toString();
    }
}
