package de.ralsafen.wxstar.model;

/**
 * Snapshot of the app's own GPS.
 */
public final class GpsSnapshot {

    /** True for a fresh fix with a non-zero position. */
    public boolean valid;

    public double latitude;
    public double longitude;

    /**
     * Altitude, track and speed hold zero when the fix lacked them.
     */
    public double altitudeFt;
    public double trackDeg;
    public double speedKt;

    /**
     * UTC time of day of the fix.
     */
    public int utcHour;
    public int utcMinute;
    public int utcSecond;
}
