/*
 * Tests the packing pieces: access masks that say which sacks an item may use, NeedCapitulation
 * packing items into sacks, and the sacks' own limits, used alone and stacked.
 */
package com.dorrezo.clacks.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.ClacksException;

import org.junit.jupiter.api.Test;

public class KnapsackTest {
    private static final Access FIRST_ONLY = new AccessMask(new boolean[] {true, false});
    private static final Access BOTH = new AccessMask(new boolean[] {true, true});

    @Test
    public void needBreaksPriorityTiesAndSackZeroIsRespected() {
        AccessControlledItem cornered = new ItemHeap(1, FIRST_ONLY);
        AccessControlledItem roaming = new ItemHeap(1, BOTH);
        // Both items carry the same first value, and cornered can use only sack 0. Packing
        // therefore gives sack 0 to cornered (item 1) and sack 1 to roaming (item 0), since get
        // takes the item first and then the sack.
        AccessControlledItem[] items = {roaming, cornered};
        Knapsack[] sacks = {new UnboundedKnapsack(1), new UnboundedKnapsack(1)};

        Solution solution = new NeedCapitulation(items, sacks).pack();
        assertEquals(1, solution.get(1, 0));
        assertEquals(1, solution.get(0, 1));

        // With the extra argument 1, sack 0 stays empty, so cornered, which has no access to sack
        // 1, is left out; the value 2 is refused.
        solution = new NeedCapitulation(items, sacks, 1).pack();
        assertEquals(0, solution.columnSum(0));
        assertEquals(0, solution.rowSum(1));
        assertThrows(ClacksException.class, () -> new NeedCapitulation(items, sacks, 2));
        // ANDing two masks keeps only the sacks both allow, and a blackout denies sack 0.
        assertFalse(BOTH.and(FIRST_ONLY).hasAccess(1));
        assertFalse(new Blackout().hasAccess(0));
    }

    @Test
    public void sacksRefuseWhatDoesNotFit() {
        Item item = new ItemHeap(5, 0, 2, BOTH);
        Item other = new ItemHeap(5, BOTH);
        UnboundedKnapsack open = new UnboundedKnapsack(5);
        // free reports that two copies of this item fit in a sack of 5, so placing three throws.
        assertEquals(2, open.free(item));
        assertThrows(ClacksException.class, () -> open.place(item, 3));

        BoundedKnapsack bounded = new BoundedKnapsack(new BoundedKnapsack.Bounds().set(item, 4));
        assertEquals(0, bounded.free(other));
        bounded.place(item, 2);
        assertFalse(bounded.canPlace(item, 1));

        SackStack stack = new SackStack(new Knapsack[] {bounded, new UnboundedKnapsack(2)});
        assertFalse(stack.canPlace(item, 1));
        // Once bounded refuses the item, shift succeeds once and a place of one then works. After
        // that, shift fails and a further place throws.
        assertTrue(stack.shift(item));
        stack.place(item, 1);
        assertFalse(stack.shift(item));
        assertThrows(ClacksException.class, () -> stack.place(item, 1));
    }
}
