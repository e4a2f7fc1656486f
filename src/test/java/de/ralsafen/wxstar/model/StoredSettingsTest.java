/*
 * Tests the stores kept in shared preferences. These are WXStarConfig's clamped numeric settings
 * and its device record, WifiCredentials' password rules and its check when reading a stored
 * password, and the capped WifiEventLog. Each test writes through a store's API, or straight into
 * the preferences, and reads the result back.
 */
package de.ralsafen.wxstar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import de.ralsafen.wxstar.net.WifiEventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configClampsAndResetKeepsSwitchAndDevice() {
        WXStarConfig config = new WXStarConfig(app);
        // Out-of-range values are clamped on write. 0 s becomes the 1 s minimum start delay, 99 kt
        // becomes the 50 kt maximum threshold, and 10 s becomes the 3600 s minimum idle
        // suspension.
        config.setFallbackStartDelay(0);
        config.setMovingThreshold(99);
        config.setIdleSuspendAfter(10);
        assertEquals(1f, config.getFallbackStartDelay(), 0f);
        assertEquals(50f, config.getMovingThreshold(), 0f);
        assertEquals(3600f, config.getIdleSuspendAfter(), 0f);
        config.setFillInEnabled(false);
        DeviceIdentity device = new DeviceIdentity();
        device.shortName = "WXStar-1";
        device.serialHex = "0102030405";
        config.saveDevice(device);

        // Reset restores the numeric defaults but leaves the fill-in switch off and the saved
        // device in place.
        config.resetToDefaults();
        assertEquals(5f, config.getFallbackStartDelay(), 0f);
        assertEquals(0f, config.getMovingThreshold(), 0f);
        assertFalse(config.isFillInEnabled());
        DeviceIdentity loaded = new DeviceIdentity();
        // The serial given is ten hex digits, which is five bytes, so the name loads back but no
        // firmware version is shown.
        config.loadDevice(loaded);
        assertEquals("WXStar-1", loaded.shortName);
        // A serial that is not 6 bytes leaves the device unidentified.
        assertEquals("-", loaded.firmwareVersion());
    }

    @Test
    public void passwordsFollowTheWpaRulesAndADamagedOneIsReported() {
        // A 64-character key must be all hex digits, so one stray g fails it. Otherwise a
        // passphrase needs at least 8 characters (7 fails), and a non-ASCII character is rejected
        // even at a valid length.
        assertTrue(WifiCredentials.isValidPsk("0123456789abcdefABCDEF0123456789abcdef0123456789abcdef0123456789"));
        assertFalse(WifiCredentials.isValidPsk("0123456789abcdefABCDEF0123456789abcdef0123456789abcdef012345678g"));
        assertTrue(WifiCredentials.isValidPsk("12345678"));
        assertFalse(WifiCredentials.isValidPsk("1234567"));
        assertFalse(WifiCredentials.isValidPsk("passwört1"));

        WifiCredentials credentials = new WifiCredentials(app);
        credentials.save("WXSTAR-1", "secret123");
        assertEquals("secret123", credentials.getPassword());
        // A bare value written under the password key, bypassing save, makes getPassword throw
        // IllegalStateException with a message asking for the password again; it does not return
        // the value.
        app.getSharedPreferences("wxstar.wifi", Context.MODE_PRIVATE).edit()
                .putString("password", "A").apply();
        try {
            credentials.getPassword();
            throw new AssertionError("damaged password was read");
        } catch (IllegalStateException expected) {
            assertEquals("Saved Wi-Fi password is damaged; enter it again", expected.getMessage());
        }
    }

    @Test
    public void eventLogKeepsTheNewest120Lines() {
        // 125 lines go into a log capped at 120, so the five oldest are dropped. read lists the
        // newest first, so the text runs from event 125 down to event 6, each line with a prefix
        // before the message.
        for (int line = 1; line <= 125; line++) {
            WifiEventLog.append(app, "event " + line);
        }
        String[] lines = WifiEventLog.read(app).split("\n");
        assertEquals(120, lines.length);
        assertTrue(lines[0].endsWith(" event 125"));
        assertTrue(lines[119].endsWith(" event 6"));
    }
}
