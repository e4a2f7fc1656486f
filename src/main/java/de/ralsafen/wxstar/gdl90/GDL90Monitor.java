/*
 * Binds a UDP socket on the given port, holds a Wi-Fi multicast lock while listening, and runs a
 * receive thread. That thread passes each datagram to GDL90PacketParser.parse and reports results
 * containing at least one message to the Listener. start, stop, restart and markStopped are
 * synchronized on the monitor. Each receive thread keeps its own socket reference, so a loop left
 * over from an earlier start can tell its socket is no longer current. The 250 ms receive timeout
 * makes the loop recheck running at least that often.
 */
package de.ralsafen.wxstar.gdl90;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Lauscht auf einem lokalen UDP-Port auf GDL90-Datagramme.
 *
 * <p>Diese Klasse bindet nur an den Port. Die eigentliche GDL90-Handhabung findet in
 * {@link GDL90PacketParser} und {@link GDL90FrameDecoder} statt.</p>
 */
public final class GDL90Monitor {
    /**
     * Both callbacks run on the receive thread, so slow work there delays receiving the next
     * datagram.
     */
    public interface Listener {
        void onPacket(GDL90PacketParser.ParseResult result, InetAddress sender);
        void onError(Exception error);
    }

    private final int port;
    private final Listener listener;
    private final Context context;
    private volatile boolean running;
    private DatagramSocket socket;
    private Thread receiveThread;
    private WifiManager.MulticastLock multicastLock;

    public GDL90Monitor(int port, Listener listener, Context context) {
        this.port = port;
        this.listener = listener;
        // Only the application context is kept; it is used solely to look up the WifiManager.
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        if (running) return;
        acquireMulticastLock();
        try {
            // The socket is created unbound so that address reuse can be enabled before bind,
            // where it takes effect.
            final DatagramSocket bound = new DatagramSocket(null);
            try {
                bound.setReuseAddress(true);
                bound.bind(new InetSocketAddress(port));
                bound.setSoTimeout(RECEIVE_TIMEOUT_MS);
            } catch (IOException error) {
                // A partly set-up socket is closed, and the error is rethrown to the outer
                // handler. That handler releases the lock and reports onError.
                bound.close();
                throw error;
            }
            socket = bound;
            running = true;
            Log.i(TAG, "Listening for GDL90 datagrams on UDP port " + port);
            // The loop receives its own socket rather than reading the field, because stop clears
            // the field while the loop may still be blocked on the old socket.
            receiveThread = new Thread(new Runnable() { public void run() { receiveLoop(bound); } }, "WXStar-GDL90-Monitor");
            receiveThread.start();
        } catch (IOException error) {
            releaseMulticastLock();
            Log.e(TAG, "Failed to bind UDP port " + port, error);
            listener.onError(error);
        }
    }

    /**
     * Closing the socket makes a blocked receive throw. Because running is already false, or the
     * loop's own socket is closed after a restart, that exception triggers no onError.
     */
    public synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        receiveThread = null;
        releaseMulticastLock();
    }

    public synchronized void restart() {
        stop();
        start();
    }

    /**
     * If this fails, start continues without the lock. The lock is reference-counted, so each
     * acquire needs exactly one matching release.
     */
    private void acquireMulticastLock() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("WXStarGDL90");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        } catch (RuntimeException error) {
            Log.e(TAG, "Failed to acquire multicast lock", error);
        }
    }

    private void releaseMulticastLock() {
        // The isHeld check skips a lock whose acquire failed or was already released, so repeated
        // stop calls are harmless.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        multicastLock = null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Acts only if dead is still the current socket. A failure in a loop left over from before a
     * restart therefore cannot shut down the new socket.
     */
    private synchronized void markStopped(DatagramSocket dead) {
        if (socket == dead) {
            running = false;
            socket.close();
            socket = null;
            receiveThread = null;
            releaseMulticastLock();
        }
    }

    private static final String TAG = "WXStar-GDL90";
    private static final int RECEIVE_TIMEOUT_MS = 250;

    private void receiveLoop(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                // receive shrinks the packet length to the last datagram, so it is reset each time
                // to keep the full 4096-byte buffer available.
                packet.setLength(buffer.length);
                socket.receive(packet);
                Log.d(TAG, "Datagram received: " + packet.getLength() + " bytes from " + packet.getAddress().getHostAddress());
                if (packet.getLength() <= 0) continue;
                GDL90PacketParser.ParseResult result = GDL90PacketParser.parse(packet.getData(), packet.getLength());
                Log.d(TAG, "Parsed " + result.messageCount + " message(s), lastMessageId=0x" + Integer.toHexString(result.lastMessageId) + ", ffid=" + (result.ffid != null));
                // Datagrams with no CRC-valid frame cause no callback.
                if (result.messageCount > 0) {
                    listener.onPacket(result, packet.getAddress());
                }
            } catch (SocketTimeoutException expectedWhenIdle) {
                // Timeout: die Schleife prüft erneut das running-Flag.
            } catch (IOException error) {
                // After stop or restart the socket is closed or running is false. The resulting
                // exception is the normal shutdown path and ends the loop without onError.
                if (running && !socket.isClosed()) {
                    // Den defekten Socket freigeben und den Zustand zurücksetzen, damit ein erneutes Binden möglich ist.
                    Log.e(TAG, "Receive loop error, socket released for restart", error);
                    markStopped(socket);
                    listener.onError(error);
                }
                return;
            } catch (RuntimeException error) {
                // Ungültige oder beschädigte Pakete dürfen den Empfangsthread niemals beenden. Log zur Diagnose, aber sofort mit dem nächsten Datagramm
                // weitermachen.
                if (running) {
                    // Runtime errors are reported only while running, and the loop then continues
                    // with the next datagram.
                    Log.e(TAG, "Receive loop runtime error", error);
                    listener.onError(error);
                }
            }
        }
    }
}
