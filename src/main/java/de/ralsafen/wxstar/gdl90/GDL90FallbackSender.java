/*
 * Runs a background thread that sends four framed messages about once per second while started.
 * Each time it builds them from the latest GpsSnapshot and the DeviceIdentity given to start. It
 * sends them over one UDP socket, first to loopback and then to BROADCAST_HOST, on the configured
 * port. updateGps may be called from any thread, and the volatile gps field lets the next tick
 * pick up the new snapshot. start and stop are synchronized. Send failures are dropped, and the
 * next tick simply tries again.
 */
package de.ralsafen.wxstar.gdl90;

import de.ralsafen.wxstar.model.DeviceIdentity;
import de.ralsafen.wxstar.model.GpsSnapshot;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sendet einen minimalen GDL90-Datenstrom ohne angeschlossenes Gerät (Heartbeat,
 * Position, geometrische Höhe, Name) an 127.0.0.1 (für eine App auf demselben
 * Gerät) und als UDP-Broadcast. Er enthält keine Verkehrsmeldungen.
 */
public final class GDL90FallbackSender {
    /** The broadcast address; a system property points it elsewhere (tests: this machine). */
    private static final String BROADCAST_HOST =
            System.getProperty("wxstar.broadcastHost", "255.255.255.255");
    private final int port;
    private volatile boolean running;
    /**
     * An empty snapshot lets ticks run before updateGps is first called.
     */
    private volatile GpsSnapshot gps = new GpsSnapshot();
    /**
     * Written in start before the thread starts, so the sender thread sees it without being
     * volatile.
     */
    private DeviceIdentity identity;
    private volatile Thread senderThread;
    private DatagramSocket socket;

    public GDL90FallbackSender(int port) {
        this.port = port;
    }

    /**
     * Returns true when already running or newly started. Returns false only when creating the
     * socket or enabling broadcast fails, and running then stays false.
     */
    public synchronized boolean start(DeviceIdentity deviceIdentity) {
        if (running) return true;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            identity = deviceIdentity;
            running = true;
        } catch (Exception error) {
            socket = null;
            return false;
        }
        // Every start creates a new thread. The check in sendLoop makes an older thread, still
        // sleeping after a quick stop and start, exit instead of sending alongside the new one.
        senderThread = new Thread(new Runnable() { public void run() { sendLoop(); } }, "WXStar-GDL90-Fallback");
        senderThread.start();
        return true;
    }

    /**
     * The send loop sees running == false, or that it is no longer the sender thread, only after
     * its current sleep, so it can take up to one more second to exit.
     */
    public synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        senderThread = null;
    }

    public boolean isRunning() {
        return running;
    }

    public void updateGps(GpsSnapshot snapshot) {
        gps = snapshot;
    }

    private void sendLoop() {
        // An interrupt during sleep also ends the loop.
        while (running && senderThread == Thread.currentThread()) {
            sendTick();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException error) {
                return;
            }
        }
    }

    private void sendTick() {
        GpsSnapshot fix = gps;
        DeviceIdentity id = identity;
        byte[] serial = new byte[6];
        // Serial bytes are taken only from a 12-character serialHex, read as six hex pairs:
        // "0A1B2C3D4E5F" gives 0x0A, 0x1B, and so on. Other lengths leave six zero bytes.
        if (id != null && id.serialHex.length() == 12) {
            for (int index = 0; index < serial.length; index++) {
                serial[index] = (byte) Integer.parseInt(id.serialHex.substring(index * 2, index * 2 + 2), 16);
            }
        }
        // A missing identity or empty names fall back to fixed defaults.
        String shortName = id != null && id.shortName.length() > 0 ? id.shortName : "WXStar";
        String longName = id != null && id.longName.length() > 0 ? id.longName : "WXStar Fallback";
        int firmwareMajor = id == null ? 0 : id.firmwareMajor;
        int firmwareMinor = id == null ? 0 : id.firmwareMinor;

        // Without a fix, ownship gets a zero position, a fixed altitude and a speed of -1, which
        // the encoder turns into 0xFFF. The geometric altitude message always uses fix.altitudeFt.
        byte[][] messages = new byte[][] {
                GDL90Encoder.heartbeat(fix.valid, fix.utcHour, fix.utcMinute, fix.utcSecond),
                GDL90Encoder.ownship(
                        fix.valid,
                        fix.valid ? fix.latitude : 0.0,
                        fix.valid ? fix.longitude : 0.0,
                        fix.valid ? (int) fix.altitudeFt : 101_375,
                        fix.valid ? (int) fix.speedKt : -1,
                        fix.trackDeg,
                        shortName
                ),
                GDL90Encoder.ownshipGeoAltitude((int) fix.altitudeFt),
                GDL90Encoder.ffid(shortName, longName, serial, firmwareMajor, firmwareMinor)
        };
        sendFrames(messages, "127.0.0.1");
        sendFrames(messages, BROADCAST_HOST);
    }

    /**
     * The host is resolved on every call. The first failure, including a null socket after stop,
     * skips the remaining frames for that host only.
     */
    private void sendFrames(byte[][] frames, String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            for (byte[] frame : frames) {
                socket.send(new DatagramPacket(frame, frame.length, address, port));
            }
        } catch (Exception error) {
            // Fehler still verwerfen; der nächste Tick sendet erneut.
        }
    }
}
