/*
 * Byte-level helpers that split a value into its two lowest bytes and join them back as an
 * unsigned 16-bit number. They also format bytes as colon-separated uppercase hex, parse hex
 * digits into a byte array and test strings for printable ASCII.
 */
package com.zenverex.ota.util;

import java.util.Formatter;

public class ByteUtil {
    public static byte lowByte(long in) {
        return (byte) (in & 0xff);
    }

    /**
     * Keeps bits 8 to 15: for 0x1234 it gives 0x12, while lowByte gives 0x34.
     */
    public static byte highByte(long in) {
        return (byte) (in >> 8);
    }

    /**
     * Joins the bytes as an unsigned 16-bit value, moving the sign bit of high to 0x8000 so a
     * negative byte never sign-extends. For example, high 0x81 and low 0x02 give 0x8102, which is
     * 33026.
     */
    public static long bytesToLong(byte high, byte low) {
        if ((high & (byte) 0x80) == 0) {
            return (high << 8l) | (low & 0xff);
        } else {
            return ((high & 0x7f) << 8l) | (low & 0xff) | 0x8000;
        }
    }

    /**
     * Formats only the first length bytes, so {0x0A, 0xFF} gives "0A:FF". A length of 0 gives an
     * empty string, and a length beyond the array throws.
     */
    public static String toHexString(byte[] data, int length) {
        StringBuilder hexDump = new StringBuilder(data.length * 3);
        Formatter formatter = new Formatter(hexDump);
        for (int i = 0 ; i < length; i++) {
            if (i < length  -1) {
                formatter.format("%02X:", data[i]);
            } else {
                formatter.format("%02X", data[i]);
            }
        }
        formatter.close();
        return hexDump.toString();
    }

    /**
     * With reverse set, the bytes are printed last to first, so {0x01, 0x02} gives "02:01".
     */
    static String toHexStringDirectional(byte[] data, boolean reverse) {
        StringBuilder hexDump = new StringBuilder(data.length * 3);
        Formatter formatter = new Formatter(hexDump);

        if (reverse == false) {
            for (int i = 0; i < data.length; i++) {
                if (i < data.length - 1) {
                    formatter.format("%02X:", data[i]);
                } else {
                    formatter.format("%02X", data[i]);
                }
            }
        } else { //reverse
            for (int i = (data.length - 1); i >= 0; i--) {
                if (i > 0) {
                    formatter.format("%02X:", data[i]);
                } else {
                    formatter.format("%02X", data[i]);
                }
            }
        }

        formatter.close();
        return hexDump.toString();
    }

    /**
     * Converts hex char string to bytes.
     * @param hex odd number of chars will drop the last one.
     *            Capitalized letter supported
     * @param out where hex char is converted to
     * @return number of bytes in out
     */
    public static int hexStringToBytes(String hex, byte [] out){
        // Non-hex characters are skipped, so "1a:2B" fills out with 0x1A and 0x2B and returns 2.
        // The first digit of each pair sets the high nibble, and the second adds the low nibble
        // and counts the byte. A trailing unpaired digit is still written but not counted, so out
        // needs room for it. A null string returns 0.
        int byteCount = 0;
        boolean upper = false;

        if (hex != null) {
            for(int i = 0; i < hex.length(); i++){
                if ((hex.charAt(i) >= '0' && hex.charAt(i) <= '9') ||
                        (hex.charAt(i) >= 'a' && hex.charAt(i) <= 'f') ||
                        (hex.charAt(i) >= 'A' && hex.charAt(i) <= 'F')) {
                    if (upper) {
                        out[byteCount] += (byte)Character.digit(hex.charAt(i), 16);
                        byteCount++;
                    } else {
                        out[byteCount] = (byte)(Character.digit(hex.charAt(i), 16) << 4);
                    }

                    upper = !upper;
                }
            }
        }
        return byteCount;
    }

    public static boolean isPrintableAscii(String s) {
        if (s == null) {
            return false;
        }
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (!isPrintableChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts space through tilde, 0x20 to 0x7E, so isPrintableAscii is true for an empty string
     * and false for null.
     */
    private static boolean isPrintableChar(char c) {
        return c >= ' ' && c < 127;
    }
}
