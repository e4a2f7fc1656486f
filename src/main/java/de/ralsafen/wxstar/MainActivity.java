/*
 * Shows the state that WXStarService broadcasts and passes the user's actions back to that
 * service. While the activity is resumed, a receiver takes each STATUS broadcast and hands it to
 * render(). render() updates the enable switch, the state badge, the fallback line, position and
 * speed, the device fields, the warnings and the dashboard button. onResume also asks for location
 * permission when it is missing, refreshes the location and battery warnings and tells the service
 * the app is in the foreground. onPause undoes the registration and pauses wifiUi. Toggling the
 * switch sends SET_ENABLED, and the warning and battery buttons open system settings pages.
 */
package de.ralsafen.wxstar;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.ralsafen.wxstar.model.ConnectionState;
import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.service.WXStarService;

import java.util.Locale;

/**
 * Zentrale Bedienoberfläche. Die Logik liegt im Service — diese Activity nimmt
 * nur den Broadcast (STATUS) entgegen und stellt ihn dar.
 *
 * Warn-Hinweise:
 *  - Standort verweigert / kein Hintergrundzugriff
 *    → rot, verweist aufs App-Info
 *  - Energiesparmodus an → rot, verweist direkt auf die Energiesparmodus-Seite
 *  - Akkubetrieb nicht von der Akku-Optimierung ausgenommen → Knopf "Erlauben"
 */
public class MainActivity extends Activity {

    /**
     * Request code for the location permission request. onRequestPermissionsResult reacts the same
     * way whatever code comes back.
     */
    private static final int LOCATION_REQUEST = 1001;

    private View warnLocation;
    private TextView warnLocationText;
    private TextView warnNoGps;
    private TextView warnDevice;
    private View stateBadge, stateDot;
    private TextView stateLabel, fallbackText, stateDescription;
    private TextView valuePosition, valueSpeed;
    private TextView valueDevice, valueSourceIp, valueWifi;
    private WifiUi wifiUi;
    private View movingDot;
    private Switch fillInSwitch;
    /**
     * Set only by updateLocationWarning. It is true only while the warning shows the power-saver
     * message, so a tap then goes to the battery saver page instead of app info.
     */
    private boolean warnOpensBatterySaver;
    private View batteryGroup;
    private TextView batteryStatus;
    private Button batteryButton;
    private Button dashboardButton;
    /**
     * Null unless the last broadcast showed a current packet from a WXStar source with a known IP.
     * While it is null, taps on the dashboard button do nothing.
     */
    private String dashboardUrl;
    private boolean applyingSwitchState; // verhindert Rückkopplung beim setChecked()

    /**
     * Registered only between onResume and onPause, so render() runs only while the activity is in
     * the foreground.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            render(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        warnLocation = findViewById(R.id.warn_location);
        warnLocationText = findViewById(R.id.warn_location_text);
        warnNoGps = findViewById(R.id.warn_no_gps);
        warnDevice = findViewById(R.id.warn_device);
        stateBadge = findViewById(R.id.state_badge);
        stateDot = findViewById(R.id.state_dot);
        stateLabel = findViewById(R.id.state_label);
        fallbackText = findViewById(R.id.fallback_text);
        stateDescription = findViewById(R.id.state_description);
        valuePosition = findViewById(R.id.value_position);
        valueWifi = findViewById(R.id.value_wifi);
        wifiUi = new WifiUi(this);
        valueSpeed = findViewById(R.id.value_speed);
        movingDot = findViewById(R.id.moving_dot);
        valueDevice = findViewById(R.id.value_device);
        valueSourceIp = findViewById(R.id.value_source_ip);
        fillInSwitch = findViewById(R.id.fill_in_switch);
        batteryGroup = findViewById(R.id.battery_group);
        batteryStatus = findViewById(R.id.battery_status);
        batteryButton = findViewById(R.id.battery_button);
        dashboardButton = findViewById(R.id.dashboard_button);

        // Until the first broadcast arrives, the badge shows the starting text in the DORMANT
        // colour.
        stateLabel.setText(R.string.status_starting);
        applyStateColor(ConnectionState.DORMANT);

        // Einstellungen: eigener Bildschirm
        findViewById(R.id.settings_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                });

        // Standort-Warnung: je nach Ursache die passende Seite
        warnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag reflects the warning text currently shown, as set by the most recent
                // updateLocationWarning call.
                if (warnOpensBatterySaver) {
                    openBatterySaverSettings();
                } else {
                    openAppSettings();
                }
            }
        });

        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBatteryExemption();
            }
        });

        fillInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set while render() applies the service's value, so that echo is not sent back to
                // the service as a user command.
                if (applyingSwitchState) {
                    return;
                }
                Intent cmd = new Intent(MainActivity.this, WXStarService.class);
                // Action and extra name must match what WXStarService expects. The service is
                // started, or receives the command if it is already running.
                cmd.setAction("de.ralsafen.wxstar.SET_ENABLED");
                cmd.putExtra("enabled", isChecked);
                startService(cmd);
            }
        });

        // Kein Browser: die WXStar-Oberfläche läuft in der App selbst
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dashboardUrl != null) {
                    Intent d = new Intent(MainActivity.this, DashboardActivity.class);
                    d.putExtra("url", dashboardUrl);
                    startActivity(d);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter statusFilter = new IntentFilter("de.ralsafen.wxstar.STATUS");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 on; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Status kommt nur vom eigenen Service
            registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusFilter);
        }
        // Asked for on every resume while neither fine nor coarse location is granted.
        startGpsIfPermitted();
        updateLocationWarning();
        updateBatteryStatus();
        // Dem Service melden, dass die App im Vordergrund ist
        Intent fg = new Intent(this, WXStarService.class);
        fg.setAction("de.ralsafen.wxstar.APP_FOREGROUND");
        // Sent on every resume, including the first one after onCreate.
        startService(fg);
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(statusReceiver);
        wifiUi.pause();
        super.onPause();
    }

    private void render(Intent s) {
        wifiUi.render(valueWifi, s);
        wifiUi.showPrompt(s);
        ConnectionState state =
                ConnectionState.fromName(s.getStringExtra("state"));
        // A missing extra counts as enabled. A missing silenceMs becomes -1, which the receiving
        // check below rejects, so an absent value never counts as a current packet.
        boolean enabled = s.getBooleanExtra("enabled", true);
        boolean gpsValid = s.getBooleanExtra("gpsValid", false);
        boolean gpsEverValid = s.getBooleanExtra("gpsEverValid", false);
        boolean moving = s.getBooleanExtra("moving", false);
        double lat = s.getDoubleExtra("latitude", 0);
        double lon = s.getDoubleExtra("longitude", 0);
        double speedKt = s.getDoubleExtra("speedKt", 0);
        String devShort = valueOrEmpty(s.getStringExtra("deviceShort"));
        String devIp = valueOrEmpty(s.getStringExtra("deviceIp"));
        int fwMaj = s.getIntExtra("fwMajor", 0);
        int fwMin = s.getIntExtra("fwMinor", 0);
        long packets = s.getLongExtra("packets", 0);
        long elapsedSec = s.getLongExtra("fallbackElapsed", 0);
        long silenceMs = s.getLongExtra("silenceMs", -1);
        float startDelaySec = s.getFloatExtra("startDelay",
                WXStarConfig.DEFAULT_FALLBACK_START_DELAY);
        float fallbackMaxSec = s.getFloatExtra("maxDuration",
                WXStarConfig.DEFAULT_FALLBACK_MAX_DURATION);

        // CompoundButton calls its listener synchronously when setChecked changes the state. The
        // flag must therefore be true across this call; otherwise every broadcast would send
        // SET_ENABLED back to the service.
        applyingSwitchState = true;
        fillInSwitch.setChecked(enabled);
        applyingSwitchState = false;

        stateLabel.setText(state.labelRes);
        stateDescription.setText(state.descriptionRes);
        applyStateColor(state);

        // GAP ohne Bewegung: als "keine Daten" anzeigen
        if (state == ConnectionState.GAP && !moving) {
            // Replaces the GAP texts set just above, while the colour applied above stays the GAP
            // colour.
            stateLabel.setText(R.string.state_no_data);
            stateDescription.setText(R.string.desc_no_data);
        }

        if (state == ConnectionState.FALLBACK) {
            fallbackText.setVisibility(View.VISIBLE);
            // Example: elapsed 75 s and a maximum of 3600.0 s give "1:15" and "1:00:00", followed
            // by the packet count. Fractions of the maximum are dropped by the cast.
            fallbackText.setText(getString(R.string.fallback_line, hms(elapsedSec),
                    hms((long) fallbackMaxSec), packets));
        } else if (state == ConnectionState.GAP && moving) {
            // In Bewegung: Ersatzbetrieb steht bevor
            fallbackText.setVisibility(View.VISIBLE);
            fallbackText.setText(R.string.fallback_starting);
        } else {
            fallbackText.setVisibility(View.GONE);
        }

        if (gpsValid) {
            // Locale.US keeps the dot as the decimal separator whatever the device language.
            valuePosition.setText(String.format(Locale.US, "%.4f, %.4f", lat, lon));
            valueSpeed.setText(String.format(Locale.US, "%.0f kt", speedKt));
        } else {
            valuePosition.setText(R.string.no_gps_fix);
            valueSpeed.setText(R.string.no_gps_fix);
        }
        // The moving dot is updated even without a GPS fix.
        movingDot.setBackgroundResource(moving ? R.drawable.dot_moving : R.drawable.dot_stationary);

        // Nur behaupten, was gerade da ist: Quelle und Gerät bestätigt ein
        // aktuelles Paket (nicht älter als die Startverzögerung).
        boolean receiving = (state == ConnectionState.MONITORING
                || state == ConnectionState.DISABLED)
                && silenceMs >= 0
                && silenceMs <= (long) (startDelaySec * 1000);
        // receiving needs MONITORING or DISABLED and a silence between 0 and the start delay. With
        // a delay of 5.0 s the limit is 5000 ms, so 4000 ms counts, while 6000 ms and the default
        // -1 do not. An empty short ID is not treated as another device; any ID that does not
        // start with "wxstar" (ignoring case) is.
        boolean otherDevice = devShort.length() > 0
                && !devShort.toLowerCase(Locale.US).startsWith("wxstar");
        if (receiving && devIp.length() > 0) {
            // Example: ID "wxstar-a" with firmware 1.4 shows "wxstar-a  v1.4". A known IP with an
            // empty ID shows the no-ID text instead.
            valueDevice.setText(devShort.length() > 0
                    ? String.format(Locale.US, "%s  v%d.%d", devShort, fwMaj, fwMin)
                    : getString(R.string.device_no_id));
            valueSourceIp.setText(devIp);
        } else {
            valueDevice.setText(R.string.no_value);
            valueSourceIp.setText(R.string.no_value);
        }
        // Shown only in MONITORING; in DISABLED a foreign device is listed but not warned about.
        boolean showDeviceWarn = receiving && otherDevice
                && state == ConnectionState.MONITORING;
        warnDevice.setVisibility(showDeviceWarn ? View.VISIBLE : View.GONE);
        if (showDeviceWarn) {
            warnDevice.setText(getString(R.string.warn_unsupported_device, devShort));
        }

        // WXStar-Quelle: Dashboard anbieten
        boolean dashAvailable = receiving && devIp.length() > 0 && !otherDevice;
        dashboardUrl = dashAvailable ? "http://" + devIp + "/dashboard" : null;
        dashboardButton.setVisibility(dashAvailable ? View.VISIBLE : View.GONE);

        // Erlaubnis vorhanden, aber noch nie eine gültige Position
        boolean noGps = hasLocationPermission() && !gpsValid && !gpsEverValid;
        // Shown only with location permission, with no fix now and none ever reported by the
        // service.
        warnNoGps.setVisibility(noGps ? View.VISIBLE : View.GONE);

        // Repeated on every broadcast, so switching power saver on or off shows up without waiting
        // for the next resume.
        updateLocationWarning();
    }

    /** Überschrift und Anzeigen in der Farbe des Zustands. */
    private void applyStateColor(ConnectionState state) {
        int color = getResources().getColor(state.colorRes);
        // The fill keeps the state colour's RGB and replaces its alpha with 0x1A (26 of 255, about
        // 10 %). Example: 0xFFFF0000 becomes 0x1AFF0000.
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.RECTANGLE);
        // Fläche ins helle, Rand und Text kräftig — als Akzent, nicht als Block
        badge.setColor((color & 0x00FFFFFF) | 0x1A000000);
        // The 2 dp stroke is converted to pixels for the current display density.
        badge.setStroke(dp(2), color);
        stateBadge.setBackground(badge);
        stateLabel.setTextColor(color);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        stateDot.setBackground(dot);
    }

    private void updateLocationWarning() {
        // Reset first so that only the power-saver branch leaves it true. The order of the checks
        // sets the priority, denied before background before power saver, and only one message is
        // shown at a time.
        warnOpensBatterySaver = false;
        if (!hasLocationPermission()) {
            // Verweigert: nur über das App-Info nachholbar
            warnLocation.setVisibility(View.VISIBLE);
            warnLocationText.setText(R.string.warn_location_denied);
        } else if (!hasBackgroundLocationPermission()) {
            // Kein Hintergrundzugriff
            warnLocation.setVisibility(View.VISIBLE);
            warnLocationText.setText(R.string.warn_location_background);
        } else if (isPowerSaveMode()) {
            warnOpensBatterySaver = true;
            warnLocation.setVisibility(View.VISIBLE);
            warnLocationText.setText(R.string.warn_power_saver);
        } else {
            warnLocation.setVisibility(View.GONE);
        }
    }

    /** Dauerhafter GPS-Zugriff (API 29+); vor 29 gilt jede Erlaubnis dauerhaft. */
    private boolean hasBackgroundLocationPermission() {
        // Short-circuit: before API 29, checkSelfPermission is never called for the background
        // permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PowerManager.isPowerSaveMode exists from API 21 on, so older versions report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && pm != null
                && pm.isPowerSaveMode();
    }

    private void openBatterySaverSettings() {
        try {
            // If no activity handles the battery saver page, the warning falls back to the app
            // info page.
            startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
        } catch (ActivityNotFoundException e) {
            openAppSettings();
        }
    }

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // NEW_TASK opens the app info page as a separate task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void updateBatteryStatus() {
        // Battery optimisation exemptions start with API 23, so the group stays hidden before
        // that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            batteryGroup.setVisibility(View.GONE);
            return;
        }
        boolean exempt = isIgnoringBatteryOptimizations();
        batteryGroup.setVisibility(exempt ? View.GONE : View.VISIBLE);
        // Once the app is exempt, the whole group is hidden, so batteryStatus and the button need
        // no reset.
        if (!exempt) {
            batteryStatus.setText(R.string.battery_optimised);
            batteryButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Called only from updateBatteryStatus after its API 23 check;
        // isIgnoringBatteryOptimizations needs that level.
        return pm != null
                && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void requestBatteryExemption() {
        try {
            // The package URI names this app, so the system asks directly about exempting it.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Direktdialog nicht vorhanden — dann manuell
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /** Sekunden als "m:ss" bzw. "h:mm:ss". */
    private static String hms(long sec) {
        // Example: 3725 s gives h=1, m=2, s=5 and so "1:02:05"; 75 s gives "1:15". Minutes are not
        // zero-padded when there are no hours.
        long s = sec % 60;
        long m = (sec / 60) % 60;
        long h = sec / 3600;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    private static String valueOrEmpty(String v) {
        return v == null ? "" : v;
    }

    private int dp(int value) {
        // The result is truncated toward zero by the cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    private void startGpsIfPermitted() {
        if (!hasLocationPermission()) {
            // The background permission exists from API 29 on, but only API 29 grants it in the
            // same request; from API 30 on the system ignores such a request, so the warning's app
            // info page is where it is allowed.
            requestPermissions(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                    ? new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    : new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough. Before API 23, permissions are granted at
        // install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        // Runs for any request code and whether the permission was granted or denied. Starting the
        // service without an action lets it begin GPS once the permission exists.
        super.onRequestPermissionsResult(requestCode, perms, results);
        updateLocationWarning();
        startService(new Intent(this, WXStarService.class)); // GPS-Start anstoßen
    }
}
