/*
 * Builds GDL90 output messages as complete, ready-to-send framed byte arrays. Each public builder
 * assembles a payload whose first byte is the message id and hands it to frame. frame computes the
 * CRC with GDL90PacketParser.crc16, appends it low byte first, byte-stuffs payload and CRC, and
 * wraps everything in 0x7E flags. GDL90FrameDecoder undoes exactly this layout, so any change to
 * CRC byte order or the escape rule must be made there too. The class holds no state.
 */
package de.ralsafen.wxstar.gdl90;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Verpackt GDL90-Nutzdaten in HDLC-Framing (Flag 0x7E + Byte-Stuffing +
 * CRC-CCITT) und baut die für eine Fallback-App wichtigen Ausgangsnachrichten.
 */
public final class GDL90Encoder {
    private GDL90Encoder() {}

    public static byte[] heartbeat(boolean gpsValid, int utcHour, int utcMinute, int utcSecond) {
        // Seconds since midnight fit in 17 bits. For example, 23:59:59 gives 86399 = 0x1517F, so
        // bit 16 goes into the top bit of byte 2, byte 3 gets 0x7F and byte 4 gets 0x51, low byte
        // first.
        int utcSeconds = utcHour * 3600 + utcMinute * 60 + utcSecond;
        byte[] payload = new byte[7];
        payload[0] = 0x00;
        payload[1] = (byte) ((gpsValid ? 0x80 : 0x00) | 0x01);
        // The lowest bit of byte 2 is set only when gpsValid is true.
        payload[2] = (byte) ((gpsValid ? 0x01 : 0x00) | (((utcSeconds >> 16) & 0x01) << 7));
        payload[3] = (byte) (utcSeconds & 0xFF);
        payload[4] = (byte) ((utcSeconds >> 8) & 0xFF);
        payload[5] = 0;
        payload[6] = 0;
        return frame(payload);
    }

    public static byte[] ownship(
            boolean gpsValid,
            double latitude,
            double longitude,
            int altitudeFt,
            int groundSpeedKt,
            double trackDeg,
            String tail
    ) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream(28);
        payload.write(0x0A); // Ownship Report
        payload.write(0x00); // Alarmstatus / Adresstyp
        payload.write(0x00); // Teilnehmeradresse
        payload.write(0x00);
        payload.write(0x00);

        // Each coordinate becomes three big-endian bytes of a 24-bit two's-complement value from
        // signedCoordinate.
        writeCoordinate(payload, signedCoordinate(latitude));
        writeCoordinate(payload, signedCoordinate(longitude));

        // Altitude is stored in 25 ft steps offset by 1000 ft; 3500 ft gives 4500 / 25 = 180.
        // Negative results clamp to 0, and anything above 0xFFE becomes 0xFFF.
        int pressureAltitude = (altitudeFt + 1000) / 25;
        if (pressureAltitude < 0) pressureAltitude = 0;
        if (pressureAltitude > 0x0FFE) pressureAltitude = 0x0FFF;
        int miscByte = 0x08; // airborne
        if (gpsValid) miscByte |= 0x01;
        // The 12-bit altitude is split: the high 8 bits form one byte, and the low 4 bits fill the
        // upper nibble of the next byte, next to miscByte. For 180 = 0x0B4 this gives 0x0B, then
        // 0x40 | miscByte.
        payload.write((pressureAltitude >> 4) & 0xFF);
        payload.write(((pressureAltitude & 0x0F) << 4) | miscByte);
        payload.write(gpsValid ? 0xAA : 0x00); // NIC/NACp, wenn GPS gültig ist

        // A negative speed becomes 0xFFF, and other speeds are capped at 0xFFE. The value is then
        // split into bytes like the altitude.
        int velocity = groundSpeedKt < 0 ? 0xFFF : Math.min(groundSpeedKt, 0xFFE);
        payload.write((velocity >> 4) & 0xFF);
        payload.write(((velocity & 0x0F) << 4) | 0x08); // unbekannte vertikale Rate
        payload.write(0x00);
        // Track is scaled to 256 steps per circle with rounding: 90° gives 64, and 360° gives 256,
        // which the mask turns into 0.
        payload.write((int) ((trackDeg * 256.0 / 360.0) + 0.5) & 0xFF);
        payload.write(0x01); // Emitterkategorie: leichtes Luftfahrzeug

        // The tail is cut to 8 ASCII bytes or padded to 8 with spaces.
        writePadded(payload, tail, 8, (byte) ' ');
        payload.write(0x00); // Notfall-/Prioritätscode 0
        return frame(payload.toByteArray());
    }

    public static byte[] ownshipGeoAltitude(int altitudeFt) {
        // Geometric altitude uses 5 ft units as a 16-bit two's-complement value. Integer division
        // truncates toward zero, so -100 ft gives -20, which is stored as 0xFFEC.
        int geometricAltitude = altitudeFt / 5;
        int signedValue = geometricAltitude < 0 ? geometricAltitude + 0x10000 : geometricAltitude;
        byte[] payload = {
                0x0B,
                (byte) ((signedValue >> 8) & 0xFF),
                (byte) (signedValue & 0xFF),
                0x00,
                0x0A
        };
        return frame(payload);
    }

    /**
     * Layout: 0x65, 0x00, version, 6 serial bytes, firmware major and minor, an 8-byte short name,
     * a 16-byte long name and 4 zero bytes. Offsets 3, 9, 10, 11 and 19 must stay in step with
     * GDL90PacketParser.parseFFID.
     */
    public static byte[] ffid(
            String shortName,
            String longName,
            byte[] serialNumber,
            int firmwareMajor,
            int firmwareMinor
    ) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream(38);
        payload.write(0x65);
        payload.write(0x00); // FF ID Message
        payload.write(0x01); // Nachrichtenversion
        for (int index = 0; index < 6; index++) {
            // A serial number shorter than 6 bytes is filled with zeros, and a longer one is cut
            // to its first 6 bytes.
            payload.write(index < serialNumber.length ? serialNumber[index] & 0xFF : 0);
        }
        payload.write(firmwareMajor & 0xFF);
        payload.write(firmwareMinor & 0xFF);
        writePadded(payload, shortName, 8, (byte) 0);
        writePadded(payload, longName, 16, (byte) 0);
        payload.write(0x00);
        payload.write(0x00);
        payload.write(0x00);
        payload.write(0x00);
        return frame(payload.toByteArray());
    }

    private static int signedCoordinate(double degrees) {
        // Maps degrees so that 180° equals 2^23, truncating toward zero. Negative values wrap into
        // 24 bits, so -90 gives -4194304 + 0x1000000 = 0xC00000.
        int value = (int) ((degrees / 180.0) * 8_388_608.0);
        return value < 0 ? value + 0x1000000 : value;
    }

    private static void writeCoordinate(ByteArrayOutputStream output, int value) {
        output.write((value >> 16) & 0xFF);
        output.write((value >> 8) & 0xFF);
        output.write(value & 0xFF);
    }

    private static void writePadded(ByteArrayOutputStream output, String value, int length, byte padding) {
        // A null value writes only padding. Characters outside US-ASCII become the charset's
        // replacement byte.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(Charset.forName("US-ASCII"));
        int count = Math.min(bytes.length, length);
        for (int index = 0; index < count; index++) output.write(bytes[index] & 0xFF);
        for (int index = count; index < length; index++) output.write(padding & 0xFF);
    }

    /**
     * Baut die GDL90-Framing-Schicht aus der fertigen Nachrichtennutzlast.
     */
    static byte[] frame(byte[] payload) {
        // The CRC covers only the unstuffed payload and is computed before any escaping.
        int crc = GDL90PacketParser.crc16(payload, 0, payload.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream(payload.length + 8);
        output.write(0x7E);
        for (byte value : payload) writeStuffed(output, value & 0xFF);
        // The CRC bytes are stuffed as well, because either byte can equal 0x7E or 0x7D.
        writeStuffed(output, crc & 0xFF);
        writeStuffed(output, (crc >> 8) & 0xFF);
        output.write(0x7E);
        return output.toByteArray();
    }

    private static void writeStuffed(ByteArrayOutputStream output, int value) {
        // 0x7E becomes 7D 5E and 0x7D becomes 7D 5D, so a flag byte never appears inside a frame.
        if (value == 0x7E || value == 0x7D) {
            output.write(0x7D);
            output.write(value ^ 0x20);
        } else {
            output.write(value);
        }
    }
}
