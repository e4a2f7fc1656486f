/*
 * Drives the settings screen through Robolectric and checks that its controls read and write the
 * shared stores. Stepper rows change WXStarConfig and relabel themselves. The pairing rows start
 * the WXStar service with Wi-Fi intents, and they redraw from WifiCredentials when a status
 * broadcast arrives. The event log view follows WifiEventLog. Each test seeds storage before
 * open() so the first draw reads that state, then clicks views and inspects labels, stored values
 * and the intents the shadow application recorded.
 */
package de.ralsafen.wxstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.model.WifiCredentials;
import de.ralsafen.wxstar.net.WifiEventLog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WXStarConfig config = new WXStarConfig(app);
    private SettingsActivity activity;

    /**
     * Builds the activity and runs it through create, start and resume, then keeps it in the
     * field. text, rowLabel and click all search the views of the activity stored there, so each
     * test must call this before using them.
     */
    private SettingsActivity open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stepper rows share one layout, so the label is found inside the given row by the common
     * stepper_label id; click finds the plus or minus button the same way.
     */
    private String rowLabel(int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.stepper_label)).getText().toString();
    }

    private void click(int row, int button) {
        activity.findViewById(row).findViewById(button).performClick();
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock, for work the
     * activity posts rather than does inside a click or broadcast.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void steppersClampStoreAndReset() {
        // Stored before the activity opens, so the max-duration row starts at its top value and
        // the plus click below shows the clamp: 3600 s stays 3600 s and reads 60 min.
        config.setFallbackMaxDuration(3600);
        open();
        // The defaults are a 5 s start delay, a moving threshold of 0 (which the label words as
        // always moving), a 5 min grace and 12 h before dormancy.
        assertEquals("Fill-in starts after 5 s without data", rowLabel(R.id.row_start_delay));
        assertEquals("Always counted as moving", rowLabel(R.id.row_moving_threshold));
        assertEquals("Fill-in stops after 5 min without movement", rowLabel(R.id.row_grace));
        assertEquals("Dormant after 12 h without data", rowLabel(R.id.row_idle_suspend));

        // Each click writes through to the config at once. The start delay steps by 1 s (5 to 6),
        // and the threshold can't go below 0 and then steps to 1 kt. The grace steps down by 60 s
        // (300 to 240), and the idle suspension steps up by one hour (12 h to 13 h, 46800 s).
        click(R.id.row_start_delay, R.id.stepper_plus);
        assertEquals("Fill-in starts after 6 s without data", rowLabel(R.id.row_start_delay));
        assertEquals(6f, config.getFallbackStartDelay(), 0f);
        click(R.id.row_max_duration, R.id.stepper_plus);
        assertEquals("Fill-in runs at most 60 min", rowLabel(R.id.row_max_duration));
        assertEquals(3600f, config.getFallbackMaxDuration(), 0f);
        click(R.id.row_moving_threshold, R.id.stepper_minus);
        assertEquals(0f, config.getMovingThreshold(), 0f);
        click(R.id.row_moving_threshold, R.id.stepper_plus);
        assertEquals("Moving from 1 kt", rowLabel(R.id.row_moving_threshold));
        click(R.id.row_grace, R.id.stepper_minus);
        assertEquals(240f, config.getDecelerationGrace(), 0f);
        click(R.id.row_idle_suspend, R.id.stepper_plus);
        assertEquals("Dormant after 13 h without data", rowLabel(R.id.row_idle_suspend));
        assertEquals(13 * 3600f, config.getIdleSuspendAfter(), 0f);

        // Reset restores every row to its default, including the max duration seeded above, which
        // now reads 15 min.
        activity.findViewById(R.id.reset_button).performClick();
        assertEquals("Fill-in starts after 5 s without data", rowLabel(R.id.row_start_delay));
        assertEquals("Fill-in runs at most 15 min", rowLabel(R.id.row_max_duration));
        assertEquals(WXStarConfig.DEFAULT_IDLE_SUSPEND_AFTER, config.getIdleSuspendAfter(), 0f);

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairingRowsShowHideAndSendTheirCommands() {
        new WifiCredentials(app).save("WXSTAR-1", "secret123");
        open();
        assertEquals("Network: WXSTAR-1", text(R.id.wifi_network_text));
        assertEquals("Password: ********", text(R.id.wifi_password_text));
        activity.findViewById(R.id.wifi_show_password_button).performClick();
        assertEquals("Password: secret123", text(R.id.wifi_password_text));
        assertEquals("Hide", text(R.id.wifi_show_password_button));
        // Drops the services recorded during setup, so that each getNextStartedService below
        // returns the intent of exactly one click, in click order.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.wifi_change_password_button).performClick();
        // The change dialog's view is a LinearLayout whose first child is the password field.
        // Confirming sends a WIFI_PAIR start with the stored SSID and the new password; the
        // assertions check only that intent.
        AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((LinearLayout) shadowOf(change).getView()).getChildAt(0)).setText("newsecret1");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pair = shadowOf(app).getNextStartedService();
        assertEquals("de.ralsafen.wxstar.WIFI_PAIR", pair.getAction());
        assertEquals("WXSTAR-1", pair.getStringExtra("wifiSsid"));
        assertEquals("newsecret1", pair.getStringExtra("wifiPassword"));

        activity.findViewById(R.id.wifi_forget_button).performClick();
        AlertDialog forget = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Forget the pairing with WXSTAR-1?", shadowOf(forget).getMessage().toString());
        forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The forget command shows up only after the main looper runs, so the confirm button posts
        // it rather than starting the service inside the click.
        idle();
        assertEquals("de.ralsafen.wxstar.WIFI_FORGET", shadowOf(app).getNextStartedService().getAction());

        // The switch is on at this point, since its click sends enabled=false.
        activity.findViewById(R.id.wifi_auto_reconnect_switch).performClick();
        Intent auto = shadowOf(app).getNextStartedService();
        assertEquals("de.ralsafen.wxstar.WIFI_AUTO_RECONNECT", auto.getAction());
        assertFalse(auto.getBooleanExtra("enabled", true));

        activity.findViewById(R.id.wifi_settings_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // The service's status redraws the rows from storage: here the pairing is gone.
        new WifiCredentials(app).clear();
        // MainActivityTest.status builds the service's status intent for the given state. The last
        // assertion reads the Wi-Fi status line built from that intent's extras, while the network
        // row and the forget button come from the credentials just cleared.
        Intent status = MainActivityTest.status("MONITORING");
        status.putExtra("wifiDetail", "Forgot WXStar network 'WXSTAR-1'");
        app.sendBroadcast(status);
        idle();
        assertEquals("Network: none paired", text(R.id.wifi_network_text));
        assertFalse(activity.findViewById(R.id.wifi_forget_button).isEnabled());
        assertEquals("Forgot WXStar network 'WXSTAR-1'", text(R.id.wifi_detail_text));
        assertEquals("WXSTAR-7: receiving", text(R.id.wifi_status_text));
    }

    @Test
    public void eventLogIsShownRefreshedAndCleared() {
        // Appended before open so the first draw shows it. The log lists the newest line first, so
        // this lone line ends the text.
        WifiEventLog.append(app, "Wi-Fi monitor started");
        open();
        assertTrue(text(R.id.wifi_log_text).endsWith("Wi-Fi monitor started"));
        WifiEventLog.append(app, "'WXSTAR-1' visible (-50 dBm)");
        // Two seconds of looper time are enough for the view to reload the log by itself, with the
        // new line now above the older one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(R.id.wifi_log_text).contains("'WXSTAR-1' visible (-50 dBm)\n"));
        // Clearing empties the stored log as well as the view, which falls back to its placeholder
        // text.
        activity.findViewById(R.id.wifi_log_clear_button).performClick();
        assertEquals("No Wi-Fi events yet", text(R.id.wifi_log_text));
        assertEquals("", WifiEventLog.read(app));
    }

    @Test
    public void versionLineShowsTheManifestsVersionName() {
        open();
        // The manifest's version name is shown after the word Version.
        assertEquals("Version 1.0.0", text(R.id.version_text));
    }
}
