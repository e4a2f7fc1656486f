/*
 * Turns one received datagram into a ParseResult. GDL90FrameDecoder supplies the CRC-checked
 * payloads, and parse counts them, records the last message id, and decodes any FF ID message into
 * GDL90FFIDInfo. The class also owns the table-driven CRC-16 used by both GDL90Encoder and
 * GDL90FrameDecoder, so the checksum rule is defined in one place.
 */
package de.ralsafen.wxstar.gdl90;

import java.nio.charset.Charset;
import java.util.List;

/** Parses received UDP payloads into a summary of the contained GDL90 messages. */
public final class GDL90PacketParser {
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final int[] CRC_TABLE = createCrcTable();

    private GDL90PacketParser() {}

    public static ParseResult parse(byte[] datagram, int length) {
        ParseResult result = new ParseResult();
        List<byte[]> frames = GDL90FrameDecoder.decode(datagram, length);
        for (byte[] message : frames) {
            // Empty payloads are skipped without being counted or changing lastMessageId.
            if (message.length == 0) continue;
            int messageId = message[0] & 0xFF;
            result.messageCount++;
            result.lastMessageId = messageId;
            if (messageId == 0x65) {
                GDL90FFIDInfo ffid = parseFFID(message);
                // When a datagram holds several FF ID messages, the last valid one wins. An
                // invalid one leaves any earlier result in place.
                if (ffid != null) result.ffid = ffid;
            }
        }
        return result;
    }

    /**
     * Starts at 0 and uses no final XOR. Each step shifts the CRC left by one byte, XORs in the
     * table entry for the old high byte, then XORs in the data byte, masked to 16 bits. Empty
     * input returns 0.
     */
    static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int index = offset; index < offset + length; index++) {
            crc = ((crc << 8) ^ CRC_TABLE[(crc >>> 8) & 0xFF] ^ (data[index] & 0xFF)) & 0xFFFF;
        }
        return crc;
    }

    private static GDL90FFIDInfo parseFFID(byte[] payload) {
        // 35 bytes reach the end of the long name at offset 34; the four trailing bytes the
        // encoder writes are not required. The second byte must be 0x00.
        if (payload.length < 35 || (payload[1] & 0xFF) != 0x00) return null;
        byte[] serial = new byte[6];
        System.arraycopy(payload, 3, serial, 0, serial.length);
        String shortName = readPaddedAscii(payload, 11, 8);
        String longName = readPaddedAscii(payload, 19, 16);
        return new GDL90FFIDInfo(
                serial,
                payload[9] & 0xFF,
                payload[10] & 0xFF,
                shortName,
                longName
        );
    }

    private static String readPaddedAscii(byte[] bytes, int offset, int length) {
        int end = offset + length;
        while (end > offset && (bytes[end - 1] == 0 || bytes[end - 1] == ' ')) end--;
        return new String(bytes, offset, end - offset, ASCII);
    }

    /**
     * Erzeugt die Lookup-Tabelle für die CRC-CCITT (Polynom 0x1021).
     */
    private static int[] createCrcTable() {
        // Each entry is the byte shifted into the high half of a 16-bit value, then run through
        // eight shift steps that XOR in 0x1021 whenever the top bit was set.
        int[] table = new int[256];
        for (int dividend = 0; dividend < table.length; dividend++) {
            int value = dividend << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 0x8000) != 0) {
                    value = (value << 1) ^ 0x1021;
                } else {
                    value <<= 1;
                }
            }
            table[dividend] = 0xFFFF & value;
        }
        return table;
    }

    public static final class ParseResult {
        public GDL90FFIDInfo ffid;
        public int messageCount;
        /**
         * Stays -1 when no message was decoded.
         */
        public int lastMessageId = -1;
    }

    public static final class GDL90FFIDInfo {
        public final byte[] serial;
        public final int firmwareMajor;
        public final int firmwareMinor;
        public final String shortName;
        public final String longName;

        GDL90FFIDInfo(byte[] serial, int major, int minor, String shortName, String longName) {
            this.serial = serial;
            this.firmwareMajor = major;
            this.firmwareMinor = minor;
            this.shortName = shortName;
            this.longName = longName;
        }

        /**
         * Two uppercase hex digits per byte: bytes 0x0A 0xFF give "0AFF". Six bytes give the
         * 12-character form that GDL90FallbackSender parses back.
         */
        public String serialHex() {
            StringBuilder value = new StringBuilder(serial.length * 2);
            for (byte item : serial) {
                value.append(String.format("%02X", item & 0xFF));
            }
            return value.toString();
        }
    }
}
