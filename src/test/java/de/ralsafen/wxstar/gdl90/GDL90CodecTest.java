/*
 * Round-trips GDL90 frames through GDL90Encoder, GDL90FrameDecoder and GDL90PacketParser. The
 * encoder builds flagged, byte-stuffed frames with a CRC. The decoder splits a datagram into
 * unstuffed payloads. The parser counts messages and keeps an FFID only when it is whole and of
 * the expected form. The tests mix good frames with damaged, cut-off and foreign ones to pin down
 * what is dropped and what is counted.
 */
package de.ralsafen.wxstar.gdl90;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDL90CodecTest {

    /**
     * Concatenates frames into one datagram in the order given, so a test controls what precedes
     * and follows each frame.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Returns the unstuffed payload of the first frame in the buffer, letting tests inspect bytes
     * without flags or CRC.
     */
    private static byte[] payload(byte[] frame) {
        return GDL90FrameDecoder.decode(frame, frame.length).get(0);
    }

    @Test
    public void damagedOrUnfinishedFramesAreDroppedAndTheRestParses() {
        byte[] good = GDL90Encoder.ffid("WXStar-1", "Long name", new byte[] {0x7E, 0x7D, 3, 4, 5, 6}, 1, 9);
        byte[] damaged = GDL90Encoder.heartbeat(true, 1, 2, 3);
        // Flipping one bit inside the heartbeat makes its CRC fail, so that frame must be dropped
        // without stopping the parse.
        damaged[3] ^= 0x01;
        // An escape byte directly before the closing flag leaves nothing to unescape, and the
        // unterminated frame never closes, so neither may count. The two junk bytes ahead of the
        // first flag must be skipped too.
        byte[] danglingEscape = {0x7E, 0x00, 0x7D, 0x7E};
        byte[] unterminated = {0x7E, 0x0B, 0x00};
        byte[] datagram = join(new byte[] {0x55, 0x66}, damaged, good, danglingEscape, unterminated);

        GDL90PacketParser.ParseResult result = GDL90PacketParser.parse(datagram, datagram.length);
        // Only the FFID survives. Its serial holds 0x7E and 0x7D, so this also shows that stuffing
        // and unstuffing give those bytes back intact.
        assertEquals(1, result.messageCount);
        assertEquals(0x65, result.lastMessageId);
        assertEquals("7E7D03040506", result.ffid.serialHex());
        assertEquals("WXStar-1", result.ffid.shortName);
        assertEquals("Long name", result.ffid.longName);
        assertEquals(1, result.ffid.firmwareMajor);
        assertEquals(9, result.ffid.firmwareMinor);

        // The length limits the datagram: the FFID's closing flag lies outside it.
        assertEquals(0, GDL90PacketParser.parse(datagram, datagram.length - 10).messageCount);
    }

    @Test
    public void aShortOrForeignFfidIsCountedButNotTaken() {
        // The payload is taken out of its frame so the FFID can be cut or altered and reframed.
        // The 34-byte copy is too short, and changing the byte after the message id makes the
        // other one foreign.
        byte[] full = payload(GDL90Encoder.ffid("A", "B", new byte[6], 0, 0));
        byte[] shortFfid = GDL90Encoder.frame(Arrays.copyOf(full, 34));
        full[1] = 0x01;
        byte[] foreign = GDL90Encoder.frame(full);
        byte[] datagram = join(shortFfid, foreign);
        GDL90PacketParser.ParseResult result = GDL90PacketParser.parse(datagram, datagram.length);
        // Both still count as messages, but neither fills result.ffid.
        assertEquals(2, result.messageCount);
        assertNull(result.ffid);
    }

    @Test
    public void theSpecificationsHeartbeatExampleDecodes() {
        // Example frame from the GDL90 standard. Decoding must strip both flags and the two CRC
        // bytes, leaving the seven payload bytes.
        byte[] example = {0x7E, 0x00, (byte) 0x81, 0x41, (byte) 0xDB, (byte) 0xD0, 0x08, 0x02,
                (byte) 0xB3, (byte) 0x8B, 0x7E};
        assertArrayEquals(new byte[] {0x00, (byte) 0x81, 0x41, (byte) 0xDB, (byte) 0xD0, 0x08, 0x02},
                payload(example));
    }

    @Test
    public void fieldsAreEncodedAtTheirEdges() {
        // 23:59:59 = 0x1517F: bit 16 goes into status byte 2.
        assertArrayEquals(new byte[] {0x00, (byte) 0x81, (byte) 0x81, 0x7F, 0x51, 0, 0},
                payload(GDL90Encoder.heartbeat(true, 23, 59, 59)));

        byte[] ownship = payload(GDL90Encoder.ownship(false, -90.0, 180.0, -2000, -1, 90.0, "WXStar-1-long"));
        // The ownship payload is 28 bytes. The three-byte slices at offsets 5 and 8 check the
        // encodings of the extreme latitude and longitude passed in.
        assertEquals(28, ownship.length);
        assertArrayEquals(new byte[] {(byte) 0xC0, 0, 0}, Arrays.copyOfRange(ownship, 5, 8));
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 0}, Arrays.copyOfRange(ownship, 8, 11));
        // Below -1000 ft the altitude clamps to 0; no GPS: no NIC/NACp, unknown speed 0xFFF.
        assertArrayEquals(new byte[] {0x00, 0x08, 0x00, (byte) 0xFF, (byte) 0xF8, 0x00, 64, 0x01},
                Arrays.copyOfRange(ownship, 11, 19));
        // The callsign field is eight bytes, so the 13-character name is cut to its first eight.
        assertEquals("WXStar-1", new String(ownship, 19, 8));

        assertArrayEquals(new byte[] {0x0B, (byte) 0xFF, (byte) 0xEC, 0x00, 0x0A},
                payload(GDL90Encoder.ownshipGeoAltitude(-100)));
    }
}
