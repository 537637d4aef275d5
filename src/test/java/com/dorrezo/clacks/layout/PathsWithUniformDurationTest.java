/*
 * Checks how PathsWithUniformDuration names its slot folders, where each slot's end tick falls
 * within the period, and which slot convert gives for a time.
 */
package com.dorrezo.clacks.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrezo.clacks.ClacksException;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class PathsWithUniformDurationTest {
    private static String names(PathsWithUniformDuration scheme) {
        StringBuilder names = new StringBuilder();
        for (Path slot : scheme.getSlots()) {
            names.append(slot.getFileName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void slotNamesAreZeroPaddedToTheLargestIndex() {
        // Eleven slots have a largest index of 10, so every name is padded to two digits; one slot
        // needs no padding, and the last argument replaces the "slot_" prefix.
        String eleven = names(new PathsWithUniformDuration(Paths.get("b"), 11));
        assertEquals("slot_00", eleven.split(" ")[0]);
        assertEquals("slot_10", eleven.split(" ")[10]);
        assertEquals("slot_0", names(new PathsWithUniformDuration(Paths.get("b"), 1)));
        assertEquals("q0 q1", names(new PathsWithUniformDuration(Paths.get("b"), 2, 1000, 0, "q")));
    }

    @Test
    public void ticksEndEachSlotAndConvertWrapsAroundTheOffset() {
        PathsWithUniformDuration scheme = new PathsWithUniformDuration(Paths.get("b"), 4, 1000, 100, null);
        // With period 1000 over four slots, each slot is 250 wide and the first starts at offset
        // 100, so the slots end at 350, 600, 850 and 1100.
        assertEquals("350 600 850 1100", scheme.getSlotTicks().toString().replaceAll("[\\[\\],]", ""));
        assertEquals(0, scheme.convert(100));
        // Times before the offset wrap into the last slot. 2400 reduces to 400 within the period,
        // just past the tick at 350, so it falls in slot 1.
        assertEquals(3, scheme.convert(99));
        assertEquals(3, scheme.convert(50));
        assertEquals(1, scheme.convert(2400));
        assertEquals(2, new PathsWithUniformDuration(Paths.get("b"), 4).convert(50000000));
        // Seven slots leave the period's last millisecond after the last tick, in the last slot.
        assertEquals(6, new PathsWithUniformDuration(Paths.get("b"), 7).convert(86399999));
        // Zero slots and a zero period are both refused.
        assertThrows(ClacksException.class, () -> new PathsWithUniformDuration(Paths.get("b"), 0));
        assertThrows(ClacksException.class, () -> new PathsWithUniformDuration(Paths.get("b"), 2, 0, 0, "s"));
    }
}
