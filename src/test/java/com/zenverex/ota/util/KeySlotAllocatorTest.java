/*
 * Tests for KeySlotAllocator, which gives each new key code the next player slot from 1 to 4 and
 * wraps after 4, while a key it has already seen gets its stored slot back without moving the
 * counter. Its counter and slotMap are static, so reset restores them before each test.
 */
package com.zenverex.ota.util;

import static org.junit.Assert.assertEquals;

import android.util.SparseIntArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gamepad keys get player slots 1 to 4 in turn; a key keeps its slot. */
@RunWith(RobolectricTestRunner.class)
public class KeySlotAllocatorTest {

    @Before
    public void reset() {
        // Static state outlives a test, so without this reset a slot taken in one test would shift
        // the numbers in the next.
        KeySlotAllocator.counter = 1;
        KeySlotAllocator.slotMap = new SparseIntArray();
    }

    @Test
    public void slotsRunOneToFourThenWrap() {
        assertEquals(1, KeySlotAllocator.acquireSlot(10));
        assertEquals(2, KeySlotAllocator.acquireSlot(11));
        assertEquals(3, KeySlotAllocator.acquireSlot(12));
        assertEquals(4, KeySlotAllocator.acquireSlot(13));
        // The fifth new key wraps back to slot 1.
        assertEquals(1, KeySlotAllocator.acquireSlot(14));
    }

    @Test
    public void aKeyKeepsItsSlot() {
        assertEquals(1, KeySlotAllocator.acquireSlot(10));
        assertEquals(2, KeySlotAllocator.acquireSlot(11));
        // Key 10 gets its stored slot back and does not advance the counter, so key 12 still gets
        // 3.
        assertEquals(1, KeySlotAllocator.acquireSlot(10));
        assertEquals(3, KeySlotAllocator.acquireSlot(12));
    }
}
