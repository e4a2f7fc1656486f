/*
 * Wraps one private SharedPreferences file holding the fallback tuning knobs, the fill-in toggle,
 * a one-way flag that a valid fix was once seen, and the last captured device identity. Each float
 * setter clamps its value into that knob's MIN..MAX range before writing, while getters return the
 * stored value or the default unchanged. All writes go through apply(), so they are queued
 * asynchronously rather than committed before the call returns.
 */
package de.ralsafen.wxstar.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the knobs and the captured device identity.
 * Once a device has been captured we store its identity, so the UI can show it
 * before the device has been seen again in the current run.
 */
public final class WXStarConfig {

    /**
     * All keys below live in this one file; renaming the file or a key leaves values already
     * stored under the old name unread.
     */
    private static final String PREFERENCES = "wxstar.config";

    // Operational control of fallback streaming process

    private static final String FILL_IN_ENABLED = "fillInEnabled";

    /**
     * Each knob has a DEFAULT, MIN and MAX triple with the default inside the range, here 5 within
     * 1..60.
     */
    public static final float DEFAULT_FALLBACK_START_DELAY = 5;
    public static final float MIN_FALLBACK_START_DELAY = 1;
    public static final float MAX_FALLBACK_START_DELAY = 60;
    private static final String FALLBACK_START_DELAY = "fallbackStartDelay";

    /**
     * 15 * 60 = 900 by default, within 60..3600.
     */
    public static final float DEFAULT_FALLBACK_MAX_DURATION = 15 * 60;
    public static final float MIN_FALLBACK_MAX_DURATION = 60;
    public static final float MAX_FALLBACK_MAX_DURATION = 60 * 60;
    private static final String FALLBACK_MAX_DURATION = "fallbackMaxDuration";

    /**
     * 5 * 60 = 300 by default, within 60..3600.
     */
    public static final float DEFAULT_DECELERATION_GRACE = 5 * 60;
    public static final float MIN_DECELERATION_GRACE = 60;
    public static final float MAX_DECELERATION_GRACE = 60 * 60;
    private static final String DECELERATION_GRACE = "decelerationGrace";

    /**
     * The default equals the minimum, so zero is both the starting value and the lowest allowed.
     */
    public static final float DEFAULT_MOVING_THRESHOLD = 0;
    public static final float MIN_MOVING_THRESHOLD = 0;
    public static final float MAX_MOVING_THRESHOLD = 50;
    private static final String MOVING_THRESHOLD = "movingThreshold";

    /**
     * 12 * 60 * 60 = 43200 by default, within 3600..86400.
     */
    public static final float DEFAULT_IDLE_SUSPEND_AFTER = 12 * 60 * 60;
    public static final float MIN_IDLE_SUSPEND_AFTER = 3600;
    public static final float MAX_IDLE_SUSPEND_AFTER = 24 * 60 * 60;
    private static final String IDLE_SUSPEND_AFTER = "idleSuspendAfter";

    // Whether a valid fix was ever seen on this install.
    private static final String EVER_HAD_FIX = "everHadValidFix";

    // Captured device identity

    private static final String DEVICE_SHORT = "capturedShortName";
    private static final String DEVICE_LONG = "capturedLongName";
    private static final String DEVICE_SERIAL = "capturedSerialHex";
    private static final String DEVICE_FW_MAJOR = "capturedFwMajor";
    private static final String DEVICE_FW_MINOR = "capturedFwMinor";
    private static final String DEVICE_IP = "capturedSourceIp";

    /**
     * A constant, not stored in preferences, so nothing in this class can change it.
     */
    public static final int GDL90_PORT = 4000;

    private final SharedPreferences preferences;

    public WXStarConfig(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so fill-in is on before the user ever touches the toggle.
     */
    public boolean isFillInEnabled() {
        return preferences.getBoolean(FILL_IN_ENABLED, true);
    }

    public void setFillInEnabled(boolean value) {
        preferences.edit().putBoolean(FILL_IN_ENABLED, value).apply();
    }

    /**
     * Returns the stored value as written; clamping happens only in the setter, so a value that
     * reached the file another way would come back unclamped.
     */
    public float getFallbackStartDelay() {
        return preferences.getFloat(FALLBACK_START_DELAY, DEFAULT_FALLBACK_START_DELAY);
    }

    public void setFallbackStartDelay(float value) {
        preferences.edit()
                .putFloat(FALLBACK_START_DELAY, clamp(value, MIN_FALLBACK_START_DELAY, MAX_FALLBACK_START_DELAY))
                .apply();
    }

    public float getFallbackMaxDuration() {
        return preferences.getFloat(FALLBACK_MAX_DURATION, DEFAULT_FALLBACK_MAX_DURATION);
    }

    public void setFallbackMaxDuration(float value) {
        preferences.edit()
                .putFloat(FALLBACK_MAX_DURATION,
                        clamp(value, MIN_FALLBACK_MAX_DURATION, MAX_FALLBACK_MAX_DURATION))
                .apply();
    }

    public float getDecelerationGrace() {
        return preferences.getFloat(DECELERATION_GRACE, DEFAULT_DECELERATION_GRACE);
    }

    public void setDecelerationGrace(float value) {
        preferences.edit()
                .putFloat(DECELERATION_GRACE, clamp(value, MIN_DECELERATION_GRACE, MAX_DECELERATION_GRACE))
                .apply();
    }

    public float getMovingThreshold() {
        return preferences.getFloat(MOVING_THRESHOLD, DEFAULT_MOVING_THRESHOLD);
    }

    public void setMovingThreshold(float value) {
        preferences.edit()
                .putFloat(MOVING_THRESHOLD, clamp(value, MIN_MOVING_THRESHOLD, MAX_MOVING_THRESHOLD))
                .apply();
    }

    public float getIdleSuspendAfter() {
        return preferences.getFloat(IDLE_SUSPEND_AFTER, DEFAULT_IDLE_SUSPEND_AFTER);
    }

    public void setIdleSuspendAfter(float value) {
        preferences.edit()
                .putFloat(IDLE_SUSPEND_AFTER,
                        clamp(value, MIN_IDLE_SUSPEND_AFTER, MAX_IDLE_SUSPEND_AFTER))
                .apply();
    }

    public boolean hasEverHadValidFix() {
        return preferences.getBoolean(EVER_HAD_FIX, false);
    }

    /**
     * Writes only while the flag is still false, so repeated calls cost a read rather than an
     * edit; nothing in this class ever sets it back to false.
     */
    public void setHasEverHadValidFix() {
        if (!hasEverHadValidFix()) {
            preferences.edit().putBoolean(EVER_HAD_FIX, true).apply();
        }
    }

    /**
     * Writes all six DeviceIdentity fields in one edit so they are applied together; empty strings
     * are stored as they are.
     */
    public void saveDevice(DeviceIdentity device) {
        preferences.edit()
                .putString(DEVICE_IP, device.sourceIp)
                .putString(DEVICE_SHORT, device.shortName)
                .putString(DEVICE_LONG, device.longName)
                .putString(DEVICE_SERIAL, device.serialHex)
                .putInt(DEVICE_FW_MAJOR, device.firmwareMajor)
                .putInt(DEVICE_FW_MINOR, device.firmwareMinor)
                .apply();
    }

    /**
     * Overwrites all six fields of the given object; missing keys yield empty strings and zero
     * firmware, which leaves hasFFID false.
     */
    public void loadDevice(DeviceIdentity device) {
        device.sourceIp = preferences.getString(DEVICE_IP, "");
        device.shortName = preferences.getString(DEVICE_SHORT, "");
        device.longName = preferences.getString(DEVICE_LONG, "");
        device.serialHex = preferences.getString(DEVICE_SERIAL, "");
        device.firmwareMajor = preferences.getInt(DEVICE_FW_MAJOR, 0);
        device.firmwareMinor = preferences.getInt(DEVICE_FW_MINOR, 0);
    }

    /**
     * Restores only the five clamped knobs; the fill-in toggle, the fix flag and the stored device
     * identity keep their values.
     */
    public void resetToDefaults() {
        preferences.edit()
                .putFloat(FALLBACK_START_DELAY, DEFAULT_FALLBACK_START_DELAY)
                .putFloat(FALLBACK_MAX_DURATION, DEFAULT_FALLBACK_MAX_DURATION)
                .putFloat(DECELERATION_GRACE, DEFAULT_DECELERATION_GRACE)
                .putFloat(MOVING_THRESHOLD, DEFAULT_MOVING_THRESHOLD)
                .putFloat(IDLE_SUSPEND_AFTER, DEFAULT_IDLE_SUSPEND_AFTER)
                .apply();
    }

    /**
     * Returns min below the range, max above it, otherwise the value: clamp(0.5, 1, 60) gives 1
     * and clamp(90, 1, 60) gives 60. A NaN fails both comparisons and passes through unchanged.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }
}
