/*
 * Unit tests of DoorSelectionHelper paging over three door slots. doors marks which slots exist
 * and the door count; incDoor and decDoor move an index over the available doors, and
 * getCurrent_pagedoor and its next and previous variants give slot numbers. With two doors the
 * index stops at both ends, with three it wraps both ways, and with one it stays put.
 */
package com.cymevia.cymevia.extensiones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorSelectionHelperTest {

    private static DoorSelectionHelper doors(boolean d1, boolean d2, boolean d3, int total) {
        DoorSelectionHelper helper = new DoorSelectionHelper();
        helper.setD1Available(d1);
        helper.setD2Available(d2);
        helper.setD3Available(d3);
        helper.setTotalDoors(total);
        return helper;
    }

    @Test
    public void twoDoorsMoveBetweenTheirSlotsWithoutWrapping() {
        // Slots 0 and 2 exist: index 0 is slot 0 and index 1 is slot 2, so "next" from the last
        // door stays 2 and "previous" gives 0.
        DoorSelectionHelper helper = doors(true, false, true, 2);
        assertEquals(0, helper.getCurrent_pagedoor());
        helper.incDoor();
        assertEquals(1, helper.getCurrentIndexDoor());
        assertEquals(2, helper.getCurrent_pagedoor());
        assertEquals(2, helper.getNextCurrent_pagedoor());
        assertEquals(0, helper.getPreviousCurrent_pagedoor());
        helper.incDoor();
        assertEquals(1, helper.getCurrentIndexDoor());
        helper.decDoor();
        helper.decDoor();
        assertEquals(0, helper.getCurrentIndexDoor());
    }

    @Test
    public void threeDoorsWrapBothWays() {
        // All three slots exist: "previous" of slot 0 wraps to 2, and incDoor from index 2 wraps
        // back to 0.
        DoorSelectionHelper helper = doors(true, true, true, 3);
        assertEquals(2, helper.getPreviousCurrent_pagedoor());
        helper.decDoor();
        assertEquals(2, helper.getCurrentIndexDoor());
        assertEquals(2, helper.getCurrent_pagedoor());
        assertEquals(0, helper.getNextCurrent_pagedoor());
        helper.incDoor();
        assertEquals(0, helper.getCurrentIndexDoor());
    }

    @Test
    public void oneDoorStaysOnItsOwnSlot() {
        // Only slot 1 exists, so the index stays 0 and every page getter gives 1.
        DoorSelectionHelper helper = doors(false, true, false, 1);
        helper.incDoor();
        helper.decDoor();
        assertEquals(0, helper.getCurrentIndexDoor());
        assertEquals(1, helper.getCurrent_pagedoor());
        assertEquals(1, helper.getNextCurrent_pagedoor());
    }
}
