/*
 * Tracks a fixed capacity in volume units for each item, plus how much of it is still free. It
 * answers how many whole copies of an item fit and deducts the space that placements use.
 * Capacities come from a Bounds map built up front, and reset() restores every item's free space
 * to its capacity. An item that is not in the bounds has no capacity.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BoundedKnapsack implements Knapsack {
    /**
     * Maps each bounded item to its position in volume and free, following Bounds iteration order.
     */
    private final Map<Item, Integer> index;
    private final int[] volume;
    private final int[] free;

    public BoundedKnapsack(Bounds bounds) {
        this.index = new HashMap<Item, Integer>();
        volume = new int[bounds.size()];
        free = new int[bounds.size()];

        int i = 0;

        for (Item item : bounds) {
            this.volume[i] = bounds.get(item);
            this.index.put(item, i++);
        }

        reset();
    }

    @Override
    public void reset() {
        for (int i = 0; i < free.length; ++i) {
            free[i] = volume[i];
        }
    }

    @Override
    public boolean canPlace(Item item, int copies) {
        if (copies < 0) {
            return false;
        }

        return free(item) >= copies;
    }

    @Override
    public int free() {
        int total = 0;

        for (int f : free) {
            total += f;
        }

        return total;
    }

    @Override
    public int free(Item item) {
        // Divides the item's free units by its volume, rounding down. A capacity of 10 with volume
        // 3 gives 3 copies, and an unknown item gives 0.
        return index.get(item) == null ? 0 : (free[index.get(item)] / item.getVolume());
    }

    @Override
    public void place(Item item, int copies) {
        if (!canPlace(item, copies)) {
            throw new ClacksException(String.format("Cannot place %d copies in sack", copies));
        }

        // Deducts volume times copies. Placing 2 copies of volume 3 into 10 units leaves 4, so
        // free(item) then returns 1.
        free[index.get(item)] -= (item.getVolume() * copies);
    }

    @Override
    public String toString() {
        int total = 0;

        for (int v : volume) {
            total += v;
        }

        // Shows the free units across all items over the total capacity.
        return String.format("%d / %d", free(), total);
    }

    public static class Bounds implements Iterable<Item> {
        private Map<Item, Integer> bounds = new HashMap<Item, Integer>();

        public Bounds() {
        }

        public Bounds set(Item item, Integer bound) {
            // Null and negative bounds are rejected, and setting the same item again replaces its
            // bound.
            if (bound == null || bound < 0) {
                throw new IllegalArgumentException(String.format("Item bound must be non-negative: %d", bound));
            }

            bounds.put(item, bound);
            return this;
        }

        public Iterator<Item> iterator() {
            return bounds.keySet().iterator();
        }

        public int size() {
            return bounds.size();
        }

        public Integer get(Item item) {
            return bounds.get(item);
        }
    }
}
