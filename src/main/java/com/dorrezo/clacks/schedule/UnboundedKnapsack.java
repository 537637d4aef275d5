/*
 * Tracks the free volume of one sack: canPlace checks room for a number of copies of an item,
 * place subtracts their volume, and reset restores the full volume.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

/**
 * A knapsack with a fixed volume that accepts items of any type in any number,
 * as long as its free volume allows.
 */
public class UnboundedKnapsack implements Knapsack {

    private final int volume;
    private int free;

    public UnboundedKnapsack(int volume) {
        if (volume < 0) {
            throw new IllegalArgumentException(String.format("Volume must be non-negative: %d", volume));
        }
        this.volume = volume;
        reset();
    }

    @Override
    public void reset() {
        free = volume;
    }

    @Override
    public boolean canPlace(Item item, int copies) {
        // Negative counts are refused; zero copies always fit, since free never falls below zero.
        if (copies < 0) {
            return false;
        }
        return (free >= item.getVolume() * copies);
    }

    @Override
    public int free() {
        return free;
    }

    @Override
    public int free(Item item) {
        // Integer division: free 10 and item volume 3 give 3 whole copies.
        return free / item.getVolume();
    }

    @Override
    public void place(Item item, int copies) {
        if (!canPlace(item, copies)) {
            throw new ClacksException(String.format("Cannot place %d copies in sack", copies));
        }
        free -= item.getVolume() * copies;
    }

    @Override
    public String toString() {
        return String.format("%d / %d", free, volume);
    }
}
