/*
 * Static helpers between bytes and hex text, plus decoding of the tag's sign-and-magnitude
 * temperature byte.
 */
package com.norbenix.blesdk.utils;

public class StringUtils {

    /**
     * 十六进制字符串转字节数组, 每两位一个字节
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty gives null, not an empty array; an odd length drops the last digit, so ABC
        // gives the single byte 0xAB.
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组转大写十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking widens to 0-255, so byte -1 prints as FF.
            stringBuilder.append(String.format("%02X", b & 0xff));
        }
        return stringBuilder.toString();
    }

    /**
     * 标签温度字节: 最高位为1表示零下, 低7位为度数
     */
    public static int getTemperature(byte value) {
        // Sign and magnitude, not two's complement: 0x8A gives -10, 0x19 gives 25 and 0x80 gives
        // 0.
        int degrees = value & 0x7f;
        return (value & 0x80) != 0 ? -degrees : degrees;
    }
}
