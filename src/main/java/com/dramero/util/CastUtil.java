/*
 * Converts between byte arrays and hex strings. Null or empty input gives null in both directions.
 */
package com.dramero.util;

public class CastUtil {
    /**
     * 字节数组转换为十六进制字符串
     *
     * @param b 字节数组
     */
    public static String bytesToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }

        for (int i = 0; i < b.length; i++) {
            // Masking turns a signed byte into 0-255, so -1 becomes 255 and prints "ff". The
            // output is lowercase.
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero: 10 becomes "a", appended as "0a".
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param s 十六进制字符串
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.toUpperCase();
        // An odd trailing character is ignored: "0A1" yields the one byte 0x0A.
        int len = s.length() / 2;
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // Example "A3": 10 << 4 = 160, OR 3 = 163, stored as byte -93.
            bytes[i] = (byte) (charToByte(chars[pos]) << 4 | charToByte(chars[pos + 1]));
        }
        return bytes;
    }

    /**
     * Convert char to byte
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
