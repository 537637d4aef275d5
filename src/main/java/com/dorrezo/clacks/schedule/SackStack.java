/*
 * Presents an array of knapsacks as a single one. Each item has its own current sack index, stored
 * in a map keyed by the item; canPlace and place act only on that sack, while free adds up all
 * sacks. Callers move an item on to the next sack with shift once its current sack can't take it.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

import java.util.HashMap;
import java.util.Map;

public class SackStack implements Knapsack {

    /** Current sack index for each item */
    private Map<Item, Integer> index;
    private final Knapsack[] sacks;

    public SackStack(Knapsack[] sacks) {
        if (sacks == null || sacks.length == 0) {
            throw new IllegalArgumentException("Refusing to initialize empty sack stack");
        }
        this.sacks = sacks;
        index = new HashMap<>();
    }

    @Override
    public void reset() {
        index.clear();
        for (Knapsack sack: sacks) {
            sack.reset();
        }
    }

    @Override
    public boolean canPlace(Item item, int copies) {
        if (!index.containsKey(item)) {
            // An item seen for the first time starts at sack 0; the lookup depends on the item's
            // equals and hashCode.
            index.put(item, 0);
        }
        return sacks[index.get(item)].canPlace(item, copies);
    }

    /**
     * Advance current sack index for accommodation of the given item.
     * 
     * @param item
     * @return {@code true} unless there are no more sacks for the item
     */
    public boolean shift(Item item) {
        if (!index.containsKey(item)) {
            index.put(item, 0);
            // The first call for an unseen item only registers it at sack 0 rather than advancing
            // it.
            return true;
        }
        int sackIndex = index.get(item);
        if (sackIndex >= sacks.length - 1) {
            return false;
        }
        index.put(item, ++sackIndex);
        return true;
    }

    @Override
    public int free() {
        int total = 0;
        for (Knapsack sack: sacks) {
            total += sack.free();
        }
        return total;
    }

    @Override
    public int free(Item item) {
        int total = 0;
        for (Knapsack sack: sacks) {
            total += sack.free(item);
        }
        return total;
    }

    @Override
    public void place(Item item, int copies) {
        // canPlace also registers an unseen item, so the index lookup below always finds an entry.
        if (!canPlace(item, copies)) {
            throw new ClacksException(String.format("Cannot place %d copies in sack", copies));
        }
        sacks[index.get(item)].place(item, copies);
    }

}
