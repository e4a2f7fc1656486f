package de.ralsafen.wxstar.model;

/**
 * Identity of a captured device: the source IP, the short name, the long
 * name, the serial number and the firmware version.
 * Captured identities are persisted by WXStarConfig.
 */
public final class DeviceIdentity {

    /**
     * Fields start as empty strings and clear() restores them, so the length checks below work on
     * a fresh object.
     */
    public String sourceIp = "";

    public String shortName = "";
    public String longName = "";
    public String serialHex = "";

    public int firmwareMajor;
    public int firmwareMinor;

    public void clear() {
        sourceIp = "";
        shortName = "";
        longName = "";
        serialHex = "";
        firmwareMajor = 0;
        firmwareMinor = 0;
    }

    /** A device counts as identified as soon as its FFID fields are in. */
    public boolean hasFFID() {
        // Needs both a non-empty short name and a serial of exactly 12 characters. A partial
        // identity counts as unidentified.
        return shortName.length() > 0 && serialHex.length() == 12;
    }

    /** Firmware version as "vMAJOR.MINOR", or "-" while the device is not identified. */
    public String firmwareVersion() {
        return hasFFID() ? "v" + firmwareMajor + "." + firmwareMinor : "-";
    }
}
