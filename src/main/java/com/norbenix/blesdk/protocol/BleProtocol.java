/*
 * Builds the packet lists written to a tag and parses the tag's replies. Each builder returns hex
 * strings, starting with a 20-byte header: 0xff, a second byte that differs per builder, the seven
 * characters of key, key_data, the payload length in four big-endian bytes, the data packet count
 * in two, 'B' 'T' and a CRC. The header is followed by 204-byte data packets, each holding a
 * two-byte index counting from 1, 200 payload bytes and a CRC. getData feeds a size-checked bitmap
 * through ImageProcess, getAwakenData sends 16 zero bytes, and configData sends an AT command
 * naming the server.
 */
package com.norbenix.blesdk.protocol;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.norbenix.blesdk.Constants;
import com.norbenix.blesdk.imagefilters.ImageDither;
import com.norbenix.blesdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BleProtocol {

    public static final boolean encrypt = false;
    /**
     * Its first seven characters fill header bytes 2 to 8 in every builder, so it needs at least
     * seven characters or charAt throws.
     */
    private static final String key = "easyTag";
    private static final String receiveKey = "";

    /**
     * One instance is reused by every image getData call; bitmapToData overwrites or resets its
     * settings each time, so one call's settings do not carry into the next.
     */
    private ImageProcess imageProcess = new ImageProcess();

    /**
     * 获得下发数据
     */
    public List<String> getData(Constants.TagType tagType, String mac, Bitmap bitmap, ImageDither filter) {
        // The bitmap must already match the tag type's width and height exactly. It is not scaled,
        // and any mismatch throws IllegalArgumentException.
        int width = tagType.getWidth();
        int height = tagType.getHeight();
        if (bitmap.getHeight() != height || bitmap.getWidth() != width) {
            throw new IllegalArgumentException(String.format("", width, height, bitmap.getWidth(), bitmap.getHeight()));
        }
        // ImageProcess yields the pixel data as a hex string, which is turned back into raw bytes
        // for packetizing.
        String imgData = bitmapToData(bitmap, filter);
        byte[] data = StringUtils.hexStringToBytes(imgData);
        return getData(mac, data);
    }

    private List<String> getData(String mac, byte[] data) {
        byte[] value_long = new byte[204];
        byte[] value = new byte[20];
        // Number of 200-byte data packets, computed as (length + 201) / 200; for example, 450
        // bytes gives 651 / 200 = 3. The loop below runs once more than this, for the header.
        int pac_cnt = (data.length + value_long.length - 3) / (value_long.length - 4);
        int key_data = 0;
        byte MAC_XOR = 0;
        // The MAC must give at least six bytes once colons are removed, or the XOR loop indexes
        // past the array.
        byte[] mac_hex = StringUtils.hexStringToBytes(mac.replace(":", ""));
        for (int k = 0; k < 6; k++) {
            MAC_XOR ^= mac_hex[k];
        }

        List<String> list = new ArrayList<String>();

        // Pass 0 fills the 20-byte header, and each later pass fills data packet j. Both buffers
        // are reused, so each is hex-encoded before the next pass changes it.
        for (int j = 0; j < pac_cnt + 1; j++) {
            if (j == 0) {
                value[0] = (byte) 0xff;
                value[1] = (byte) 0xfc;
                value[2] = (byte) key.charAt(0);
                value[3] = (byte) key.charAt(1);
                value[4] = (byte) key.charAt(2);
                value[5] = (byte) key.charAt(3);
                value[6] = (byte) key.charAt(4);
                value[7] = (byte) key.charAt(5);
                value[8] = (byte) key.charAt(6);
                value[9] = (byte) key_data;
                // Payload length is written big-endian; for example, 450 becomes 00 00 01 C2.
                // Bytes 14 and 15 then hold the data packet count.
                value[10] = (byte) ((data.length >> 24) & 0xff);
                value[11] = (byte) ((data.length >> 16) & 0xff);
                value[12] = (byte) ((data.length >> 8) & 0xff);
                value[13] = (byte) ((data.length >> 0) & 0xff);
                value[14] = (byte) ((pac_cnt >> 8) & 0xff);
                value[15] = (byte) ((pac_cnt >> 0) & 0xff);
                value[16] = (byte) 'B';
                value[17] = (byte) 'T';
            } else {
                // Clearing the payload first pads the last packet with zeros instead of bytes left
                // from the previous packet.
                for (int i = 0; i < value_long.length - 4; i++) {
                    value_long[2 + i] = 0;
                }
                for (int i = 0; i < value_long.length - 4; i++) {
                    // Packet j carries data from offset (j - 1) * 200; for example, packet 3 takes
                    // bytes 400 to 599, stopping at the end of data.
                    if (i + (j - 1) * (value_long.length - 4) < data.length) {
                        value_long[2 + i] = data[i + (j - 1) * (value_long.length - 4)];
                    }
                }
                // Bytes 0 and 1 hold the packet index big-endian, counting from 1.
                value_long[0] = (byte) ((j >> 8) & 0xff);
                value_long[1] = (byte) (j & 0xff);
            }

            int i = 0;
            if (j > 0) {
                // Data packets take a CRC over their first 202 bytes and the header over its first
                // 18, each stored high byte first in the last two bytes.
                i = CRC(value_long, value_long.length - 2);
                value_long[value_long.length - 2] = (byte) ((i >> 8) & 0xff);
                value_long[value_long.length - 1] = (byte) ((i >> 0) & 0x0ff);
            } else {
                i = CRC(value, 18);
                value[18] = (byte) ((i >> 8) & 0xff);
                value[19] = (byte) ((i >> 0) & 0xff);
            }

            list.add(j == 0 ? StringUtils.bytesToHex(value) : StringUtils.bytesToHex(value_long));

        }
        return list;
    }

    /**
     * 获得握手数据
     */
    public List<String> getAwakenData(String mac) {
        // Sixteen zero bytes fit one data packet, since (16 + 201) / 200 = 1, so the list holds a
        // header and one packet; header byte 1 is 0x54 here.
        byte[] data = new byte[16];
        byte[] value_long = new byte[204];
        byte[] value = new byte[20];
        int pac_cnt = (data.length + value_long.length - 3) / (value_long.length - 4);
        int key_data = 0;
        byte MAC_XOR = 0;
        byte[] mac_hex = StringUtils.hexStringToBytes(mac.replace(":", ""));
        for (int k = 0; k < 6; k++) {
            MAC_XOR ^= mac_hex[k];
        }

        List<String> list = new ArrayList<String>();

        for (int j = 0; j < pac_cnt + 1; j++) {
            if (j == 0) {
                value[0] = (byte) 0xff;
                value[1] = (byte) 0x54;
                value[2] = (byte) key.charAt(0);
                value[3] = (byte) key.charAt(1);
                value[4] = (byte) key.charAt(2);
                value[5] = (byte) key.charAt(3);
                value[6] = (byte) key.charAt(4);
                value[7] = (byte) key.charAt(5);
                value[8] = (byte) key.charAt(6);
                value[9] = (byte) key_data;
                value[10] = (byte) ((data.length >> 24) & 0xff);
                value[11] = (byte) ((data.length >> 16) & 0xff);
                value[12] = (byte) ((data.length >> 8) & 0xff);
                value[13] = (byte) ((data.length >> 0) & 0xff);
                value[14] = (byte) ((pac_cnt >> 8) & 0xff);
                value[15] = (byte) ((pac_cnt >> 0) & 0xff);
                value[16] = (byte) 'B';
                value[17] = (byte) 'T';
            } else {
                for (int i = 0; i < value_long.length - 4; i++) {
                    value_long[2 + i] = 0;
                }
                for (int i = 0; i < value_long.length - 4; i++) {
                    if (i + (j - 1) * (value_long.length - 4) < data.length) {
                        value_long[2 + i] = data[i + (j - 1) * (value_long.length - 4)];
                    }
                }
                value_long[0] = (byte) ((j >> 8) & 0xff);
                value_long[1] = (byte) (j & 0xff);
            }

            int i = 0;
            if (j > 0) {
                i = CRC(value_long, value_long.length - 2);
                value_long[value_long.length - 2] = (byte) ((i >> 8) & 0xff);
                value_long[value_long.length - 1] = (byte) ((i >> 0) & 0x0ff);
            } else {
                i = CRC(value, 18);
                value[18] = (byte) ((i >> 8) & 0xff);
                value[19] = (byte) ((i >> 0) & 0xff);
            }

            list.add(j == 0 ? StringUtils.bytesToHex(value) : StringUtils.bytesToHex(value_long));

        }
        return list;
    }

    /**
     * 获得下发配置
     */
    public List<String> configData(String mac, String ip, int port) {
        // The server IP is quoted, the port is written in decimal, and CR LF ends the command.
        String stringData = String.format("0020AT+MIPOPEN=1,,\"%s\",%d,0\r\n", ip, port);
        char[] charArr_data = stringData.toCharArray();
        byte[] data = new byte[charArr_data.length];
        // Each char is narrowed to its low eight bits, so only single-byte characters arrive
        // unchanged.
        for (int i = 0; i < charArr_data.length; i++) {
            data[i] = (byte) charArr_data[i];
        }

        byte[] value_long = new byte[204];
        byte[] value = new byte[20];
        // Fixed at one, so the whole command goes in a single data packet whatever its length.
        int pac_cnt = 1;
        int key_data = 0;
        byte MAC_XOR = 0;
        byte[] mac_hex = StringUtils.hexStringToBytes(mac.replace(":", ""));
        for (int k = 0; k < 6; k++) {
            MAC_XOR ^= mac_hex[k];
        }

        List<String> list = new ArrayList<String>();

        for (int j = 0; j < pac_cnt + 1; j++) {
            if (j == 0) {
                value[0] = (byte) 0xff;
                value[1] = (byte) 0xff;
                value[2] = (byte) key.charAt(0);
                value[3] = (byte) key.charAt(1);
                value[4] = (byte) key.charAt(2);
                value[5] = (byte) key.charAt(3);
                value[6] = (byte) key.charAt(4);
                value[7] = (byte) key.charAt(5);
                value[8] = (byte) key.charAt(6);
                value[9] = (byte) key_data;
                value[10] = (byte) ((data.length >> 24) & 0xff);
                value[11] = (byte) ((data.length >> 16) & 0xff);
                value[12] = (byte) ((data.length >> 8) & 0xff);
                value[13] = (byte) ((data.length >> 0) & 0xff);
                value[14] = (byte) ((pac_cnt >> 8) & 0xff);
                value[15] = (byte) ((pac_cnt >> 0) & 0xff);
                value[16] = (byte) 'B';
                value[17] = (byte) 'T';
            } else {
                // The index is set to packet 1, then the command is copied from byte 2; value_long
                // is new for each call, so the remaining bytes stay zero. Commands up to 200 bytes
                // stay clear of the CRC bytes, and commands of 203 or more bytes throw
                // ArrayIndexOutOfBoundsException.
                int i, f = 0;
                value_long[f++] = 0;
                value_long[f++] = 1;
                for (i = 0; i < data.length; i++) {
                    value_long[f++] = data[i];
                }
            }

            int i = 0;
            if (j > 0) {
                i = CRC(value_long, value_long.length - 2);
                value_long[value_long.length - 2] = (byte) ((i >> 8) & 0xff);
                value_long[value_long.length - 1] = (byte) ((i >> 0) & 0x0ff);
            } else {
                i = CRC(value, 18);
                value[18] = (byte) ((i >> 8) & 0xff);
                value[19] = (byte) ((i >> 0) & 0xff);
            }

            list.add(j == 0 ? StringUtils.bytesToHex(value) : StringUtils.bytesToHex(value_long));

        }
        return list;
    }

    private String bitmapToData(Bitmap bitmap, ImageDither filter) {
        // A filter copies its dither settings into imageProcess, and null resets them to the
        // defaults, so an earlier call's settings never reach this one.
        if (filter != null) {
            imageProcess.setShake(filter.isShake());
            imageProcess.setBlack(filter.getBlack());
            imageProcess.setRed(filter.getRed());
            imageProcess.setWhite(filter.getWhite());
            imageProcess.setTagColor(filter.getTagColor());
        } else {
            imageProcess.reset();
        }

        return imageProcess.getData(bitmap);
    }

    /**
     * Nibble-wise CRC-16 starting at 0xffff: each byte is fed as its high four bits, then its low
     * four, and each step shifts crc left four and XORs in a table entry. crc is never masked, so
     * bits above 16 pile up, but the low 16 bits that callers keep never depend on them.
     */
    private static int CRC(byte[] data, int Len) {
        int bit, counter = 0;
        int crc = 0xffff;
        for (counter = 0; counter < Len; counter++) {
            // The byte is sign-extended, but the lookup only reads bits 4 to 7 of var, so the
            // extension never reaches the index.
            int var = data[counter];
            for (bit = 0; bit < 2; bit++) {
                crc = crc << 4 ^ CRC_16_CCITT_Table[(crc >> 8 ^ var) >> 4 & 0xf];
                var <<= 4;
            }
        }
        return crc;
    }

    /**
     * Only the first 16 entries are read, since CRC masks its index with 0xf.
     */
    private static int[] CRC_16_CCITT_Table = new int[]{
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
            0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
            0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
            0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
            0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
            0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
            0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
            0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
            0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
            0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
            0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
            0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
            0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
            0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
            0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
            0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
            0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
            0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
            0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
            0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0, 0x0000, 0x0000,

    };

    /**
     * 解密反馈数据(前20字节依次与MAC异或值及密钥字符异或)
     */
    public static String decryptReceive(String mac, byte[] value) {
        int key_data = 0;
        int key_data_key = receiveKey.charAt(key_data);
        byte MAC_XOR = 0;
        byte[] mac_hex = StringUtils.hexStringToBytes(mac.replace(":", ""));
        for (int k = 0; k < 6; k++) {
            MAC_XOR ^= mac_hex[k];
        }
        // The first 20 bytes are changed in place, so the caller's array is altered and must hold
        // at least 20 bytes; running it again with the same MAC restores them.
        for (int k = 0; k < 20; k++) {
            value[k] ^= MAC_XOR;
            value[k] ^= key_data_key;
        }
        return StringUtils.bytesToHex(value);
    }

    /**
     * 反馈数据包 转换
     *
     * @param data
     */
    public static BleDeviceFeedback getBleFeedback(String data) {

        BleDeviceFeedback deviceFeedback = new BleDeviceFeedback();
        // Null or empty input returns an unfilled feedback instead of throwing.
        if (TextUtils.isEmpty(data)) {
            return deviceFeedback;
        }

        byte[] value = StringUtils.hexStringToBytes(data);

        return getBleFeedback(value);
    }

    public static BleDeviceFeedback getBleFeedback(byte[] value) {
        BleDeviceFeedback deviceFeedback = new BleDeviceFeedback();
        if (value == null || value.length == 0) {
            return deviceFeedback;
        }

        // Readings need at least four bytes; shorter replies return the unfilled feedback. Byte 2
        // is power in tenths (33 gives 3.3) and is read as a signed byte, so values above 127 turn
        // negative. Byte 3 goes through StringUtils.getTemperature.
        if (value.length > 3) {
            int power = value[2];
            int temperature = StringUtils.getTemperature(value[3]);
            deviceFeedback.setPower(power / 10.0);
            deviceFeedback.setTemperature(temperature);
        }

        return deviceFeedback;
    }
}
