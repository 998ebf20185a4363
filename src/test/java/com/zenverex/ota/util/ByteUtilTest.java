/*
 * Unit tests for ByteUtil's frame helpers: two bytes combine into an unsigned 16-bit value,
 * lowByte and highByte keep only bits 0–15, and toHexString dumps just the given count of bytes.
 */
package com.zenverex.ota.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte rules of the BLE frames: 16-bit values, their halves and the hex dump. */
public class ByteUtilTest {

    @Test
    public void sixteenBitValuesAreUnsigned() {
        assertEquals(0x1234, ByteUtil.bytesToLong((byte) 0x12, (byte) 0x34));
        // The high byte 0x80 is not sign-extended, so the result is 0x80FF, or 33023, rather than
        // a negative number.
        assertEquals(0x80FF, ByteUtil.bytesToLong((byte) 0x80, (byte) 0xFF));
    }

    @Test
    public void halvesDropHigherBits() {
        assertEquals((byte) 0x34, ByteUtil.lowByte(0x11234));
        // 0x11234 loses bit 16, so the high half is 0x12.
        assertEquals((byte) 0x12, ByteUtil.highByte(0x11234));
    }

    @Test
    public void hexDumpCoversOnlyTheGivenLength() {
        byte[] data = {0x0A, (byte) 0xFF, 0x01};
        // Bytes print as uppercase pairs joined by colons; a length of 0 gives an empty string.
        assertEquals("0A:FF", ByteUtil.toHexString(data, 2));
        assertEquals("", ByteUtil.toHexString(data, 0));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void hexDumpPastTheEndThrows() {
        ByteUtil.toHexString(new byte[]{1}, 2);
    }
}
