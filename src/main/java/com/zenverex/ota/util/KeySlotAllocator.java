/*
 * Hands out slot numbers 1 to 4 in turn from a shared static counter and keeps one per key until
 * it is released.
 */
package com.zenverex.ota.util;

import android.util.SparseIntArray;

/**
 * A simple mapping table between non-negative key code and
 * positive slot id.
 */
public class KeySlotAllocator {
    public static int counter = 1;
    public static SparseIntArray slotMap = new SparseIntArray();

    /**
     * SparseIntArray returns 0 for a missing key, a value no stored slot uses. Counter values 1,
     * 2, 3, 4 and 5 give slots 1, 2, 3, 4 and 1.
     */
    public static int acquireSlot(int key) {
        int value = slotMap.get(key);
        if (value == 0) {
            value = (counter++) % 4;
            if (value % 4 == 0) value = 4;
            slotMap.put(key, value);
        }
        return value;
    }

    public static int releaseSlot(int key) {
        int value = slotMap.get(key);
        if (value > 0) {
            value = counter % 4;
            if (value % 4 == 0) value = 0;
            try {
                slotMap.delete(key);
            } catch (Exception exc) {
            }
        }
        return value;
    }
}
