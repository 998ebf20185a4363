/*
 * Tests for VersionComparer, which decides firmware updates per device name from KeyMapConfig. The
 * G5 compares the part before the dash and has a separate suffix comparison; the X1 family
 * compares the first two digits once dots are removed; the VX compares all digits. Unknown, null
 * or malformed input returns 0 or throws as each case shows. Further checks cover when an MCU
 * update is needed, the minimum supported version for each device, dotted-version ordering with
 * missing parts counting as zero, and the VX format switch around 1.30 and 1.31.
 */
package com.zenverex.ota.util;

import static com.zenverex.ota.util.VersionComparer.RESULT_EQUAL;
import static com.zenverex.ota.util.VersionComparer.RESULT_HIGHER;
import static com.zenverex.ota.util.VersionComparer.RESULT_LOWER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenverex.ota.sdk.KeyMapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware version rules the update screen decides with (device names as KeyMapConfig holds them).
 * Robolectric: compareBluetoothVersion first asks OTAUtils for the connected device.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionComparerTest {

    @Test
    public void g5ComparesThePartBeforeTheDashThenTheSuffix() {
        assertEquals(RESULT_LOWER, VersionComparer.compareBluetoothVersion("3.10-3.05", "3.11-3.00", KeyMapConfig.DEVICE_G5));
        // The part before the dash is equal, so different suffixes still give EQUAL here.
        assertEquals(RESULT_EQUAL, VersionComparer.compareBluetoothVersion("3.10-3.05", "3.10-3.09", KeyMapConfig.DEVICE_G5));
        assertEquals(RESULT_LOWER, VersionComparer.compareSuffixVersion("3.10-3.05", "3.10-3.09", KeyMapConfig.DEVICE_G5));
        assertEquals(RESULT_HIGHER, VersionComparer.compareSuffixVersion("3.10-3.09", "3.10-3.05", KeyMapConfig.DEVICE_G5));
        // When the parts before the dash differ, the suffix comparison reports EQUAL rather than
        // ordering the suffixes.
        assertEquals(RESULT_EQUAL, VersionComparer.compareSuffixVersion("3.10-3.05", "3.11-3.09", KeyMapConfig.DEVICE_G5));
    }

    @Test
    public void x1FamilyComparesTheFirstTwoDigits() {
        // After dots are removed, both start with 32, so the remaining digits are ignored.
        assertEquals(RESULT_EQUAL, VersionComparer.compareBluetoothVersion("32.16", "3299", KeyMapConfig.DEVICE_X1));
        assertEquals(RESULT_HIGHER, VersionComparer.compareBluetoothVersion("3316", "3216", KeyMapConfig.DEVICE_Z1));
    }

    @Test
    public void vxComparesAllDigits() {
        // 131 is compared with 132, so a change in the last digit counts.
        assertEquals(RESULT_LOWER, VersionComparer.compareBluetoothVersion("1.31", "1.32", KeyMapConfig.DEVICE_VX));
    }

    @Test
    public void unknownOrBadInputFailsAsWritten() {
        // An unknown device gives 0, while a null device throws.
        assertEquals(0, VersionComparer.compareBluetoothVersion("1", "2", "Other-Pad"));
        assertThrows(NullPointerException.class, () -> VersionComparer.compareBluetoothVersion("1", "2", null));
        // "3" has fewer than two characters to take, so the substring throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> VersionComparer.compareBluetoothVersion("3", "3216", KeyMapConfig.DEVICE_X1));
        // Every digit is parsed, so a letter throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> VersionComparer.compareBluetoothVersion("1.3a", "1.32", KeyMapConfig.DEVICE_VX));
    }

    @Test
    public void mcuUpdateOnlyWithinTheSameFamilyAndAboveTen() {
        // Same family 32 and tails 16 to 18 gives true; a family change to 33 and the tails 05 to
        // 08 both give false.
        assertTrue(VersionComparer.needsMcuUpdate("3216", "3218", KeyMapConfig.DEVICE_X1));
        assertFalse(VersionComparer.needsMcuUpdate("3216", "3318", KeyMapConfig.DEVICE_X1));
        assertFalse(VersionComparer.needsMcuUpdate("3205", "3208", KeyMapConfig.DEVICE_X1));
        // For the Z2 the tails 05 to 08 still give true, so the X1 bound does not apply to it, and
        // the VX pair gives false.
        assertTrue(VersionComparer.needsMcuUpdate("0505", "0508", KeyMapConfig.DEVICE_Z2));
        assertFalse(VersionComparer.needsMcuUpdate("1.31", "1.32", KeyMapConfig.DEVICE_VX));
    }

    @Test
    public void supportedVersionsHaveAMinimumPerDevice() {
        assertTrue(VersionComparer.isVersionSupported(KeyMapConfig.DEVICE_X1, "3316"));
        // For the X1, 3316 is supported and 3216 is not.
        assertFalse(VersionComparer.isVersionSupported(KeyMapConfig.DEVICE_X1, "3216"));
        assertFalse(VersionComparer.isVersionSupported(KeyMapConfig.DEVICE_G5, "3.10-3.00"));
        assertFalse(VersionComparer.isVersionSupported(null, "3316"));
        assertTrue(VersionComparer.isSupportedUpgrade(KeyMapConfig.DEVICE_Z1, "3116"));
        assertFalse(VersionComparer.isSupportedUpgrade("Other-Pad", "9999"));
        assertTrue(VersionComparer.isHighVersion("3216"));
        // isHighVersion parses the whole string as an integer, so a dotted version throws.
        assertThrows(NumberFormatException.class, () -> VersionComparer.isHighVersion("32.16"));
    }

    @Test
    public void vxConfigFormatSwitchesAt130And131() {
        // Missing parts count as zero, so 1.30 equals 1.30.0, and 1.30.1 is above 1.30.
        assertEquals(0, VersionComparer.compareDotVersion("1.30", "1.30.0"));
        assertEquals(1, VersionComparer.compareDotVersion("1.30.1", "1.30"));
        assertEquals(-1, VersionComparer.compareDotVersion("1.29", "1.30"));
        assertTrue(VersionComparer.isVxVersionCompatible("1.30", "1.32", KeyMapConfig.DEVICE_VX));
        assertFalse(VersionComparer.isVxVersionCompatible("1.29", "1.30", KeyMapConfig.DEVICE_VX));
        assertTrue(VersionComparer.isNewFormatVersion("1.30"));
        // "1.3" is not read as 1.30 for the new-format check.
        assertFalse(VersionComparer.isNewFormatVersion("1.3"));
        assertTrue(VersionComparer.crossesThreshold131("1.30", "1.31"));
        // The threshold is crossed only when moving from below 1.31 to 1.31 or above; a null old
        // version gives false.
        assertFalse(VersionComparer.crossesThreshold131("1.31", "1.40"));
        assertFalse(VersionComparer.crossesThreshold131(null, "1.31"));
    }

    @Test
    public void removeDotsAndSpacesTrimFirst() {
        // Spaces are trimmed and every dot is removed; removeSpaces also drops the spaces inside,
        // around the dash.
        assertEquals("3216", VersionComparer.removeDots(" 32.1.6 "));
        assertEquals("3.10-3.05", VersionComparer.removeSpaces(" 3.10 - 3.05"));
        assertThrows(NullPointerException.class, () -> VersionComparer.removeDots(null));
    }
}
