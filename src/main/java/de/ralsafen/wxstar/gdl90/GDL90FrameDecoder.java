/*
 * Splits a UDP datagram on 0x7E flags into candidate frames. Each candidate is unstuffed, its
 * trailing CRC is checked with GDL90PacketParser.crc16, and payloads that pass are returned in
 * arrival order. This is the exact inverse of GDL90Encoder.frame. Rejected frames are only logged
 * at debug level, so callers see just the list of good payloads, which may be empty.
 */
package de.ralsafen.wxstar.gdl90;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extrahiert GDL90-Pakete aus HDLC-Datagram-Framing (0x7E-Flaggen).
 *
 * <p>Zusammen mit {@link GDL90PacketParser} bildet diese Klasse die
 * GDL90-Verarbeitung. Android wird nur zum Logging verwendet.</p>
 */
public final class GDL90FrameDecoder {
    private GDL90FrameDecoder() {}

    private static final int FLAG = 0x7E;
    private static final int ESCAPE = 0x7D;
    private static final String TAG = "WXStar-GDL90-Decode";

    /**
     * Dekodiert alle Frames aus Byte [0, Länge) dieses Datagrams und gibt die Nutz-Daten aller fehlerfreien Frames zurück.
     */
    public static List<byte[]> decode(byte[] datagram, int length) {
        List<byte[]> frames = new ArrayList<byte[]>();
        // current stays null until the first flag, so bytes before it are ignored. Bytes after the
        // last flag are never decoded. Back-to-back flags (7E 7E) close an empty segment, which is
        // neither counted nor decoded.
        ByteArrayOutputStream current = null;
        int candidateCount = 0;
        // A length beyond the array is clamped, so a caller's oversized length cannot read past
        // the buffer.
        int byteCount = Math.min(length, datagram.length);
        for (int index = 0; index < byteCount; index++) {
            int value = datagram[index] & 0xFF;
            if (value == FLAG) {
                if (current != null && current.size() > 0) {
                    // Counts only non-empty segments closed by a flag, which is why zero
                    // candidates is logged as no flag pair.
                    candidateCount++;
                    byte[] payload = decodeFrame(current.toByteArray());
                    if (payload != null) frames.add(payload);
                }
                current = new ByteArrayOutputStream();
            } else if (current != null) {
                current.write(value);
            }
        }
        if (candidateCount == 0 && byteCount > 0) {
            Log.d(TAG, "No 0x7E flag pair found in " + byteCount + " byte datagram, first bytes: " + hexDump(datagram, Math.min(byteCount, 16)));
        } else if (frames.isEmpty() && candidateCount > 0) {
            Log.d(TAG, candidateCount + " candidate frame(s) found but all failed CRC/unstuffing");
        }
        return frames;
    }

    /**
     * Hebt das Byte-Stuffing auf, prüft den Frame-CRC und gibt die Nutz-Bytes (ohne CRC) zurück oder {@code null},
     * wenn der Frame unvollständig, zu kurz oder der CRC falsch ist.
     */
    private static byte[] decodeFrame(byte[] stuffed) {
        ByteArrayOutputStream unstuffed = new ByteArrayOutputStream(stuffed.length);
        for (int index = 0; index < stuffed.length; index++) {
            int value = stuffed[index] & 0xFF;
            if (value == ESCAPE) {
                // An escape as the last byte has nothing to unescape, so the frame is rejected as
                // incomplete.
                if (index + 1 >= stuffed.length) return null;
                value = (stuffed[++index] & 0xFF) ^ 0x20;
            }
            unstuffed.write(value);
        }
        byte[] frame = unstuffed.toByteArray();
        // At least one payload byte plus two CRC bytes are needed.
        if (frame.length < 3) {
            Log.d(TAG, "Candidate frame too short after unstuffing: " + frame.length + " bytes");
            return null;
        }
        int payloadLength = frame.length - 2;
        // The CRC is stored low byte first: trailing bytes 0x34 0x12 give 0x1234.
        int expectedCrc = (frame[payloadLength] & 0xFF) | ((frame[payloadLength + 1] & 0xFF) << 8);
        int actualCrc = GDL90PacketParser.crc16(frame, 0, payloadLength);
        if (actualCrc != expectedCrc) {
            Log.d(TAG, "CRC mismatch: expected=0x" + Integer.toHexString(expectedCrc) + " computed=0x" + Integer.toHexString(actualCrc) + " msgId=0x" + Integer.toHexString(frame[0] & 0xFF) + " payloadLen=" + payloadLength + " bytes=" + hexDump(frame, Math.min(frame.length, 16)));
            return null;
        }
        byte[] payload = new byte[payloadLength];
        System.arraycopy(frame, 0, payload, 0, payloadLength);
        return payload;
    }

    /**
     * count must not exceed data.length; both callers cap it at 16 and at the available bytes.
     */
    private static String hexDump(byte[] data, int count) {
        StringBuilder sb = new StringBuilder(count * 3);
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
