/*
 * Tests the main screen under Robolectric by sending status broadcasts shaped like the service's
 * and idling the main looper so they are delivered. Each test then checks view texts and
 * visibility, the activities started, and the startService commands queued by the shadow
 * application. status() gives a baseline of a moving phone receiving fresh data, and tests change
 * single extras on it. setUp grants location first and builds the activity; tests that need
 * another setup build their own.
 */
package de.ralsafen.wxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ralsafen.wxstar.service.WXStarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granted before the activity is built, so its setup finds location allowed. The warning
        // test denies them and builds a second activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A status as the service sends it: fresh data from a WXStar at 127.0.0.2, moving. */
    static Intent status(String state) {
        // Uses the same keys as broadcastStatus. Extras not set here, such as packets,
        // fallbackElapsed and maxDuration, are absent, so the screen falls back to its own
        // defaults.
        Intent s = new Intent(WXStarService.STATUS);
        // Matches the service's setPackage, so the screen's receiver gets it.
        s.setPackage("de.ralsafen.wxstar");
        s.putExtra("state", state);
        s.putExtra("enabled", true);
        s.putExtra("gpsValid", true);
        s.putExtra("moving", true);
        s.putExtra("latitude", 47.12345);
        s.putExtra("longitude", 8.5);
        s.putExtra("speedKt", 96.4);
        s.putExtra("deviceShort", "WXStar-7");
        s.putExtra("deviceIp", "127.0.0.2");
        s.putExtra("fwMajor", 2);
        s.putExtra("fwMinor", 5);
        // 1000 ms of silence counts as fresh on the screen here; the dashboard test uses 5001 ms
        // as stale.
        s.putExtra("silenceMs", 1000L);
        s.putExtra("wifiState", "CONNECTED_PAIRED");
        s.putExtra("wifiSsid", "WXSTAR-7");
        s.putExtra("wifiPairedSsid", "WXSTAR-7");
        s.putExtra("wifiPrompt", "NONE");
        s.putExtra("wifiPromptSsid", "");
        return s;
    }

    /**
     * The broadcast is delivered only when the main looper idles, so the views are updated when
     * this returns.
     */
    private void send(Intent status) {
        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the next queued startService intent, or null when none is left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void monitoringShowsStateGpsAndReceiver() {
        // Before any status arrives, the label shows its starting text.
        assertEquals("Starting…", text(R.id.state_label));
        send(status("MONITORING"));
        assertEquals("Receiving", text(R.id.state_label));
        assertEquals("GDL90 data from the WXStar receiver is arriving.", text(R.id.state_description));
        assertEquals(app.getColor(R.color.cockpit_green),
                ((TextView) activity.findViewById(R.id.state_label)).getCurrentTextColor());
        assertFalse(shown(R.id.fallback_text));
        // Coordinates are shown with four decimals: 47.12345 becomes 47.1235.
        assertEquals("47.1235, 8.5000", text(R.id.value_position));
        // Speed is shown without decimals: 96.4 becomes 96 kt.
        assertEquals("96 kt", text(R.id.value_speed));
        assertEquals(R.drawable.dot_moving, shadowOf(
                activity.findViewById(R.id.moving_dot).getBackground()).getCreatedFromResId());
        assertEquals("WXStar-7  v2.5", text(R.id.value_device));
        assertEquals("127.0.0.2", text(R.id.value_source_ip));
        assertEquals("WXSTAR-7: receiving", text(R.id.value_wifi));
        assertFalse(shown(R.id.warn_device));
        assertFalse(shown(R.id.warn_no_gps));
    }

    @Test
    public void gapFallbackAndNoFixLines() {
        // A gap while not moving and without a fix selects the "not moving" description and shows
        // the GPS warning.
        Intent gap = status("GAP");
        gap.putExtra("moving", false);
        gap.putExtra("gpsValid", false);
        send(gap);
        assertEquals("No data", text(R.id.state_label));
        assertEquals("No WXStar data, and the phone is not moving.", text(R.id.state_description));
        assertFalse(shown(R.id.fallback_text));
        assertEquals("No fix", text(R.id.value_position));
        assertEquals(R.drawable.dot_stationary, shadowOf(
                activity.findViewById(R.id.moving_dot).getBackground()).getCreatedFromResId());
        assertTrue(shown(R.id.warn_no_gps));
        // Data older than the start delay: receiver rows show no value.
        assertEquals("–", text(R.id.value_device));

        // The same gap while moving reads as a lost stream with the fill-in about to start.
        send(status("GAP"));
        assertEquals("Stream lost", text(R.id.state_label));
        assertEquals("Fill-in starts shortly", text(R.id.fallback_text));

        Intent fallback = status("FALLBACK");
        // 3725 s is 1 h 2 min 5 s, shown as 1:02:05 against 1:00:00; the elapsed time may exceed
        // the maximum on screen.
        fallback.putExtra("fallbackElapsed", 3725L);
        fallback.putExtra("maxDuration", 3600f);
        fallback.putExtra("packets", 42L);
        send(fallback);
        assertEquals("Fill-in active", text(R.id.state_label));
        assertEquals("Fill-in 1:02:05 of 1:00:00 · 42 packets received", text(R.id.fallback_text));
    }

    @Test
    public void sourceThatIsNoWXStarIsWarnedAndGetsNoDashboard() {
        // Any short name that is not a WXStar device name raises the device warning and hides the
        // dashboard button.
        Intent other = status("MONITORING");
        other.putExtra("deviceShort", "Stratux");
        send(other);
        assertTrue(shown(R.id.warn_device));
        assertEquals("Stratux is not a WXStar receiver", text(R.id.warn_device));
        assertFalse(shown(R.id.dashboard_button));
        // In DISABLED the data stays visible, but the warning is left out.
        other.putExtra("state", "DISABLED");
        send(other);
        assertEquals("Stratux  v2.5", text(R.id.value_device));
        assertFalse(shown(R.id.warn_device));
    }

    @Test
    public void dashboardOpensTheReceiversPageForFreshWXStarDataOnly() {
        send(status("MONITORING"));
        assertTrue(shown(R.id.dashboard_button));
        activity.findViewById(R.id.dashboard_button).performClick();
        // The started intent carries the page address built from the source IP. Building
        // DashboardActivity with it loads that page into the WebView, the first child of the
        // content view.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), opened.getComponent().getClassName());
        DashboardActivity dashboard =
                Robolectric.buildActivity(DashboardActivity.class, opened).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) dashboard.findViewById(
                android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.2/dashboard", shadowOf(page).getLastLoadedUrl());

        Intent stale = status("MONITORING");
        // 5001 ms of silence makes the data stale, so the button is hidden.
        stale.putExtra("silenceMs", 5001L);
        send(stale);
        assertFalse(shown(R.id.dashboard_button));
        // Even a click on the hidden button starts no activity.
        activity.findViewById(R.id.dashboard_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fillInSwitchSendsSetEnabledAndAStatusDoesNotEchoIt() {
        // Clears earlier commands, so only the ones from this test are counted.
        shadowOf(app).clearStartedServices();
        Intent disabled = status("DISABLED");
        disabled.putExtra("enabled", false);
        // A status only sets the switch; setting it must not send a command back to the service.
        send(disabled);
        assertNull(nextService());
        // The click turns the switch on and sends SET_ENABLED with true, addressed to the service
        // class.
        activity.findViewById(R.id.fill_in_switch).performClick();
        Intent cmd = nextService();
        assertEquals("de.ralsafen.wxstar.SET_ENABLED", cmd.getAction());
        assertTrue(cmd.getBooleanExtra("enabled", false));
        assertEquals(WXStarService.class.getName(), cmd.getComponent().getClassName());
    }

    @Test
    public void locationWarningsOpenThePageThatMendsThem() {
        // With location denied, a newly built activity requests the permissions in setup.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity denied = controller.setup().get();
        // The request code 1001 identifies the request. Only two permissions are in it, without
        // background location.
        assertEquals(1001, shadowOf(denied).getLastRequestedPermission().requestCode);
        // From API 30 on the system ignores background location asked together with the rest.
        assertEquals(2, shadowOf(denied).getLastRequestedPermission().requestedPermissions.length);
        TextView warning = denied.findViewById(R.id.warn_location_text);
        assertEquals("Location is denied. Tap to allow it in the app info.", warning.getText().toString());
        denied.findViewById(R.id.warn_location).performClick();
        Intent info = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:de.ralsafen.wxstar", info.getData().toString());

        // The permission answer refreshes the warning and nudges the service to start GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).clearStartedServices();
        // Empty arrays show that the activity checks the permissions again itself instead of
        // reading the answer.
        denied.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // The command without an action matches the service's last branch, which starts GPS.
        assertNull(nextService().getAction());
        assertTrue(warning.getText().toString().contains("not allowed all the time"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With all permissions granted, power saver is the remaining cause, and the next status
        // refreshes the warning.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(status("MONITORING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(warning.getText().toString().startsWith("Power saver is on"));
        denied.findViewById(R.id.warn_location).performClick();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS,
                shadowOf(denied).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryButtonAsksForTheExemption() {
        // Shown while the app is not exempt from battery optimizations.
        assertTrue(shown(R.id.battery_group));
        activity.findViewById(R.id.battery_button).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:de.ralsafen.wxstar", ask.getData().toString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("de.ralsafen.wxstar", true);
        // A new activity checks the exemption during setup and hides the group.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shown(R.id.battery_group));
    }

    /**
     * Sends a status with the phone on a foreign network and the given prompt kind, then returns
     * the latest dialog.
     */
    private AlertDialog promptFor(String kind) {
        Intent prompt = status("MONITORING");
        prompt.putExtra("wifiState", "CONNECTED_OTHER");
        prompt.putExtra("wifiSsid", "WXSTAR-9");
        prompt.putExtra("wifiPairedSsid", "");
        prompt.putExtra("wifiPrompt", kind);
        prompt.putExtra("wifiPromptSsid", "WXSTAR-9");
        send(prompt);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The password field is the first child of the dialog's own layout.
     */
    private EditText passwordField(AlertDialog dialog) {
        LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
        return (EditText) content.getChildAt(0);
    }

    @Test
    public void pairPromptSavesAGoodPasswordOnly() {
        AlertDialog dialog = promptFor("PAIR");
        assertEquals("On WXSTAR-9, no WXStar network paired", text(R.id.value_wifi));
        assertTrue(dialog.isShowing());
        assertEquals("Pair WXStar Wi-Fi", shadowOf(dialog).getTitle().toString());
        shadowOf(app).clearStartedServices();

        // Five characters fail the length rule: the dialog stays open with an error, and no
        // command is sent.
        passwordField(dialog).setText("short");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("8 to 63 characters, or 64 hex digits", passwordField(dialog).getError().toString());
        assertNull(nextService());

        // Nine characters pass, so the dialog closes and a pair command is sent with the network
        // name and password.
        passwordField(dialog).setText("secret123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent pair = nextService();
        assertEquals("de.ralsafen.wxstar.WIFI_PAIR", pair.getAction());
        assertEquals("WXSTAR-9", pair.getStringExtra("wifiSsid"));
        assertEquals("secret123", pair.getStringExtra("wifiPassword"));
    }

    @Test
    public void notNowDeclinesAndSystemCopyPromptOpensWifiSettings() {
        AlertDialog dialog = promptFor("WRONG_PASSWORD");
        assertEquals("Wrong Wi-Fi password", shadowOf(dialog).getTitle().toString());
        shadowOf(app).clearStartedServices();
        // Idling lets the dialog's click handling run before the command queue is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent decline = nextService();
        assertEquals("de.ralsafen.wxstar.WIFI_DECLINE", decline.getAction());
        assertEquals("WXSTAR-9", decline.getStringExtra("wifiSsid"));

        AlertDialog forget = promptFor("FORGET_SYSTEM_COPY");
        // The positive button of this prompt opens the system Wi-Fi settings instead of sending a
        // command.
        forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The same prompt again does not reopen its dialog.
        assertEquals(forget, promptFor("FORGET_SYSTEM_COPY"));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        // The settings button starts the settings screen by class name.
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
