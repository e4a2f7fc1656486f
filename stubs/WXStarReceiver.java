/*
 * Stand-in for the WXStar receiver (a device, not rebuilt here). It sends what the app watches
 * for: a GDL90 heartbeat and an FFID, framed with the project's own GDL90Encoder, once a second
 * to UDP 127.0.0.1:4000, from a loopback address other than 127.0.0.1 so the app does not take
 * it for its own fallback frames.
 *
 * Run with the JDK alone, after the build:
 *   java -cp target/classes stubs/WXStarReceiver.java [seconds=20] [bind address=127.0.0.2]
 */
import de.ralsafen.wxstar.gdl90.GDL90Encoder;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.time.ZoneOffset;

public class WXStarReceiver {
    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        String bind = args.length > 1 ? args[1] : "127.0.0.2";
        byte[] serial = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bind, 0))) {
            InetAddress app = InetAddress.getByName("127.0.0.1");
            for (int sent = 1; sent <= seconds; sent++) {
                LocalTime utc = LocalTime.now(ZoneOffset.UTC);
                ByteArrayOutputStream datagram = new ByteArrayOutputStream();
                datagram.writeBytes(GDL90Encoder.heartbeat(true,
                        utc.getHour(), utc.getMinute(), utc.getSecond()));
                datagram.writeBytes(GDL90Encoder.ffid("WXStar-1", "WXStar stand-in", serial, 3, 2));
                byte[] data = datagram.toByteArray();
                socket.send(new DatagramPacket(data, data.length, app, 4000));
                System.out.println("receiver stand-in: datagram " + sent + "/" + seconds
                        + " from " + bind + " to 127.0.0.1:4000");
                Thread.sleep(1000L);
            }
        }
    }
}
