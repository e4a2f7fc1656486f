package de.ralsafen.wxstar.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The stored Wi-Fi pairing and the toggle that gates automatic reconnection.
 */
public final class WifiCredentials {

    /**
     * A preferences file of its own, apart from the one WXStarConfig uses.
     */
    private static final String PREFERENCES = "wxstar.wifi";
    private static final String SSID = "ssid";
    private static final String PASSWORD = "password";
    private static final String AUTO_RECONNECT = "autoReconnect";
    private static final String NETWORK_ID = "networkId";

    /** Encoding for both the password bytes and the scramble key. */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Changing the key makes every stored password decode to different bytes.
     */
    private static final byte[] SCRAMBLE_KEY = "REPLACE_WITH_SCRAMBLE_KEY".getBytes(UTF8);

    private final SharedPreferences preferences;

    public WifiCredentials(Context context) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isPaired() {
        return getSsid().length() > 0;
    }

    public String getSsid() {
        return preferences.getString(SSID, "");
    }

    public String getPassword() {
        // Throws IllegalStateException when the stored value is not valid Base64.
        return unscramble(preferences.getString(PASSWORD, ""));
    }

    public void save(String ssid, String password) {
        preferences.edit()
                .putString(SSID, ssid)
                .putString(PASSWORD, scramble(password))
                .apply();
    }

    public boolean isAutoReconnect() {
        // Defaults to on when never set.
        return preferences.getBoolean(AUTO_RECONNECT, true);
    }

    public void setAutoReconnect(boolean value) {
        preferences.edit().putBoolean(AUTO_RECONNECT, value).apply();
    }

    /** The stored network id, or -1 if none is stored. */
    public int getNetworkId() {
        return preferences.getInt(NETWORK_ID, -1);
    }

    public void setNetworkId(int value) {
        preferences.edit().putInt(NETWORK_ID, value).apply();
    }

    public void clear() {
        // The auto-reconnect toggle survives clear().
        preferences.edit().remove(SSID).remove(PASSWORD).remove(NETWORK_ID).apply();
    }

    /**
     * Accepts a 64-char hex PSK or a passphrase of 8 to 63 printable ASCII characters.
     */
    public static boolean isValidPsk(String password) {
        // Tested first because 64 characters would fail the 8 to 63 length check below.
        if (password.matches("[0-9a-fA-F]{64}")) {
            return true;
        }
        if (password.length() < 8 || password.length() > 63) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            // Printable ASCII is space (0x20) through tilde (0x7E).
            if (password.charAt(i) < ' ' || password.charAt(i) > '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * XOR with a fixed key, then Base64. This keeps the password out of casual
     * sight, nothing more; it is not a security layer.
     */
    private static String scramble(String password) {
        // Null or empty stores an empty string, which unscramble maps back to empty.
        if (password == null || password.length() == 0) {
            return "";
        }
        byte[] data = password.getBytes(UTF8);
        xor(data);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String unscramble(String stored) {
        if (stored.length() == 0) {
            return "";
        }
        try {
            // NO_WRAP on both sides, so the stored value has no line breaks.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            xor(data);
            // Decoded as UTF-8, the same encoding scramble uses.
            return new String(data, UTF8);
        } catch (IllegalArgumentException e) {
            // The stored value is not valid Base64.
            throw new IllegalStateException("Saved Wi-Fi password is damaged; enter it again", e);
        }
    }

    private static void xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // The key repeats: byte i uses key byte i modulo the key length. XOR undoes itself, so
            // the same call scrambles and unscrambles.
            data[i] ^= SCRAMBLE_KEY[i % SCRAMBLE_KEY.length];
        }
    }
}
