/*
 * Pins down BleProtocol's packet format, with packets given as hex and turned back into bytes: a
 * 20-byte header of FF, a type byte, the easyTag name, a zero byte, a 4-byte payload length, a
 * 2-byte packet count, 42 54 and a CRC, then data packets of a 2-byte number, 200 payload bytes
 * and a CRC. It covers reply decoding, awaken and config commands, image encoding in two and three
 * colours, and refusal of a wrongly sized bitmap.
 */
package com.norbenix.blesdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norbenix.blesdk.Constants.TagType;
import com.norbenix.blesdk.TagColor;
import com.norbenix.blesdk.imagefilters.ImageDither;
import com.norbenix.blesdk.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void feedbackGivesBatteryAndTemperature() {
        // Bytes 2 and 3 carry the reply: 30 tenths of a volt gives 3.0 and 0x19 gives 25 degrees.
        BleDeviceFeedback feedback = BleProtocol.getBleFeedback(new byte[]{0, 0, 30, 0x19});
        assertEquals(3.0, feedback.getPower(), 1e-9);
        assertEquals(25, feedback.getTemperature());

        // The hex overload reads the same layout: 0x1C is 28, so 2.8 V, and 0x8A has the sign bit
        // set, so -10.
        feedback = BleProtocol.getBleFeedback("00001C8A");
        assertEquals(2.8, feedback.getPower(), 1e-9);
        assertEquals(-10, feedback.getTemperature());

        // Empty text or fewer than four bytes gives zeros rather than an exception.
        for (BleDeviceFeedback empty : Arrays.asList(BleProtocol.getBleFeedback(""),
                BleProtocol.getBleFeedback(new byte[]{0, 0, 30}))) {
            assertEquals(0.0, empty.getPower(), 0);
            assertEquals(0, empty.getTemperature());
        }
    }

    @Test
    public void awakenDataIsHeaderAndOnePacket() {
        List<byte[]> packets = bytes(new BleProtocol().getAwakenData(MAC));
        assertEquals(2, packets.size());
        byte[] header = packets.get(0);
        assertHeader(header, 0x54, 16, 1);

        byte[] data = packets.get(1);
        // 204 bytes is a 2-byte number starting at 1, 200 payload bytes and a 2-byte CRC; the
        // header announces 16 payload bytes, yet all 200 are zero.
        assertEquals(204, data.length);
        assertEquals(1, data[0] << 8 | data[1]);
        assertArrayEquals(new byte[200], Arrays.copyOfRange(data, 2, 202));
        assertCrc(data);
    }

    @Test
    public void configDataCarriesServerAddress() {
        List<byte[]> packets = bytes(new BleProtocol().configData(MAC, "127.0.0.1", 9100));
        // The header length counts the whole command, the 0020 prefix and the trailing CR LF
        // included.
        String command = "0020AT+MIPOPEN=1,,\"127.0.0.1\",9100,0\r\n";
        assertHeader(packets.get(0), 0xFF, command.length(), 1);
        byte[] data = packets.get(1);
        assertArrayEquals(new byte[]{0, 1}, Arrays.copyOf(data, 2));
        assertEquals(command, new String(data, 2, command.length(), StandardCharsets.US_ASCII));
        assertCrc(data);
    }

    /**
     * With no ImageDither the image goes out in three colours, a black plane then a red plane,
     * each as a run list rather than one bit per pixel.
     */
    @Test
    public void imageDataHoldsBlackAndRedPlanes() {
        // rows 0-9 black, rows 10-19 red, the rest white
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 400; x++) {
                bitmap.setPixel(x, y, y < 10 ? Color.BLACK : Color.RED);
            }
        }
        // Each run is a flag byte, 40 for set or 00 for clear, then a little-endian count: A00F is
        // 4000, and FFFF plus 21C5 (50465) make 116000. The 4-byte field before the runs is their
        // byte length, 9 for three runs and 0C for four; the red plane's leading fields differ
        // from the black one's only by the high bit. In two colours the run 40 401F is 8000, rows
        // 0-19 together, then 65535 plus 81B5 (46465) make 112000.
        BleProtocol protocol = new BleProtocol();

        // black: 4000 set, 116000 clear (runs of at most 0xFFFF); red: 4000 clear, 4000 set, 112000 clear
        assertEquals("FC" + "0000" + "0000" + "012B" + "018F" + "00000009" + "40A00F" + "00FFFF" + "0021C5"
                        + "FC8000" + "0000" + "812B" + "018F" + "0000000C" + "00A00F" + "40A00F" + "00FFFF" + "0081B5",
                image(protocol.getData(TagType.ETR420R, MAC, bitmap, null)));

        // two colours: red falls to black, and only the black plane is sent
        assertEquals("FC" + "0000" + "0000" + "012B" + "018F" + "00000009" + "40401F" + "00FFFF" + "0081B5",
                image(protocol.getData(TagType.ETR420R, MAC, bitmap, new ImageDither(false, TagColor.Black_White))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void imageOfWrongSizeIsRefused() {
        // 296 by 128 is the ETR290R size, not the ETR420R one, so getData throws.
        new BleProtocol().getData(TagType.ETR420R, MAC, Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888), null);
    }

    /** Checks the header and joins the payload of the data packets that it announces. */
    private static String image(List<String> hexPackets) {
        List<byte[]> packets = bytes(hexPackets);
        byte[] header = packets.get(0);
        // Length is taken from the low two bytes of the 4-byte field at bytes 10-13; the count is
        // bytes 14-15.
        int length = (header[12] & 0xff) << 8 | header[13] & 0xff;
        int count = (header[14] & 0xff) << 8 | header[15] & 0xff;
        assertHeader(header, 0xFC, length, count);
        assertEquals(count + 1, packets.size());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] packet : packets.subList(1, packets.size())) {
            assertCrc(packet);
            // Each data packet's body is bytes 2 to 201; the last one is padded, so the joined
            // payload is cut back to length.
            payload.write(packet, 2, 200);
        }
        return StringUtils.bytesToHex(Arrays.copyOf(payload.toByteArray(), length));
    }

    private static void assertHeader(byte[] header, int type, int length, int count) {
        assertEquals(20, header.length);
        assertEquals("FF" + String.format("%02X", type) + StringUtils.bytesToHex("easyTag".getBytes())
                        + "00" + String.format("%08X", length) + String.format("%04X", count) + "4254",
                StringUtils.bytesToHex(Arrays.copyOf(header, 18)));
        assertCrc(header);
    }

    /** The last two bytes are the CRC-16/CCITT-FALSE of the rest. */
    private static void assertCrc(byte[] packet) {
        int crc = 0xFFFF;
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= (packet[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Polynomial 0x1021, most significant bit first, start 0xFFFF; the mask keeps crc
                // at 16 bits after each shift.
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
            }
        }
        // The CRC is stored high byte first.
        assertEquals(crc, (packet[packet.length - 2] & 0xff) << 8 | packet[packet.length - 1] & 0xff);
    }

    private static List<byte[]> bytes(List<String> hexPackets) {
        return hexPackets.stream().map(StringUtils::hexStringToBytes).collect(Collectors.toList());
    }
}
