/*
 * Carries a mutable set of public fields that the UI reads to render the app: the enable flag and
 * connection state, own GPS position and motion, packet and silence counters, fallback knobs, and
 * the device and Wi-Fi details. Field initializers give empty strings, DORMANT, DISCONNECTED, NONE
 * and -1 sentinels, so a freshly built snapshot has no null strings or enums.
 */
package de.ralsafen.wxstar.model;

import de.ralsafen.wxstar.net.WifiReconnector;

/**
 * State snapshot as needed for the UI.
 */
public final class StatusSnapshot {

    public boolean enabled;
    public ConnectionState state = ConnectionState.DORMANT;
    public String detail = "";

    public boolean gpsValid;
    public boolean moving;
    public boolean gpsEverValid;
    public double latitude;
    public double longitude;
    public double speedKt;

    public long packetCount;

    /**
     * -1 marks silence as not measured, the same sentinel GPSManager.silenceMs returns while
     * stopped.
     */
    public long silenceMs = -1;

    public int gpsRestarts;
    /**
     * Whole seconds, unlike the millisecond fields around it.
     */
    public long fallbackElapsedSec;
    /** Age of the freshest fix stamp; -1 before the first fix. */
    public long gpsFixAgeMs = -1;

    /**
     * Floats, matching the float knobs WXStarConfig stores.
     */
    public float startDelaySec;
    public float maxDurationSec;

    /**
     * Knots, like speedKt, so the two can be compared without conversion.
     */
    public float movingThresholdKt;

    public int firmwareMajor;
    public int firmwareMinor;

    // Device identity

    public String deviceShort = "";
    public String deviceLong = "";
    public String deviceSerial = "";
    public String deviceIp = "";

    // Wi-Fi state

    public WifiReconnector.State wifiState = WifiReconnector.State.DISCONNECTED;
    public String wifiSsid = "";
    public String wifiPairedSsid = "";
    public WifiReconnector.Prompt wifiPrompt = WifiReconnector.Prompt.NONE;
    public String wifiPromptSsid = "";
    public String wifiDetail = "";
}
