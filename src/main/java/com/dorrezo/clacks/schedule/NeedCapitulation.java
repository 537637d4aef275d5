package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

import java.util.PriorityQueue;

/**
 * A greedy strategy that fills sacks in order, preferring the items that need them most.
 * <p>
 * For each sack, items with access are ranked by priority, with ties broken by need: the ratio of
 * an item's remaining volume to the free capacity of the sacks still open to it. Higher need goes
 * first.
 * <p>
 * Items for which no free capacity remains are skipped.
 *
 */
public class NeedCapitulation implements SchedulingStrategy {

    private final AccessControlledItem[] items;
    private final Knapsack[] sacks;
    private final int sackZero;
    private final Solution solution;

    /**
     * Instantiates a strategy.
     *
     */
    public NeedCapitulation(AccessControlledItem[] items, Knapsack[] sacks) {
        this(items, sacks, 0);
    }

    /**
     * Instantiates a strategy that leaves the sacks before {@code sackZero} unfilled.
     *
     * @param sackZero Index of the first sack to fill; sacks before it are ignored.
     */
    public NeedCapitulation(AccessControlledItem[] items, Knapsack[] sacks, int sackZero) {
        this.items = items;
        this.sacks = sacks;
        this.sackZero = sackZero;
        // sackZero must index an existing sack, so an empty sack array always fails here.
        if (sackZero < 0 || sackZero >= sacks.length) {
            throw new ClacksException(String.format("Bad zeroth sack: %d", sackZero));
        }
        // One Solution of items by sacks, reused by every pack.
        solution = new Solution(items.length, sacks.length);
    }

    @Override
    public Solution pack() {
        // Resetting keeps repeated calls from accumulating; callers get the same Solution object
        // each time.
        solution.reset();
        for (int j = sackZero; j < solution.N; j++) {
            packSack(j);
        }
        return solution;
    }

    /**
     * Sacks are packed one at a time in index order, so rowSum already counts copies placed in
     * earlier sacks.
     */
    private void packSack(int sackIndex) {
        PriorityQueue<Need> scales = new PriorityQueue<>();
        for (int i = 0; i < solution.M; i++) {
            AccessControlledItem candidate = items[i];
            if (candidate.hasAccess(sackIndex)) {
                // How much volume is still to be placed?
                int remains = candidate.getVolume() * (candidate.getCopies() - solution.rowSum(i));

                // Free capacity in this and later sacks that can accommodate the item
                int free = 0;
                // Each sack counts at most the remaining volume: with remains 10 and open sacks
                // with 4 and 20 free, free is 4 + 10 = 14 and need is 10 / 14, about 0.71.
                for (int emptySack = sackIndex; emptySack < solution.N; emptySack++) {
                    free += candidate.hasAccess(emptySack) ? min(sacks[emptySack].free(), remains)
                            : 0;
                }

                // No room for the candidate, so skip it.
                if (free != 0) {
                    // The less room left elsewhere for the item, the greater its need here
                    double need = remains * 1.0 / free;
                    scales.offer(new Need(i, candidate.getPriority(), need));
                }
            }
        }

        // No items accommodate this sack.
        if (scales.isEmpty()) {
            return;
        }

        // Now place all we need to place
        Knapsack slotBudget = sacks[sackIndex];
        while (slotBudget.free() > 0 && !scales.isEmpty()) {
            // Each item is polled at most once per sack, so it gets at most one placement here.
            int itemIndex = scales.poll().index;
            Item neediest = items[itemIndex];

            // How much to insert?
            int remains = min(slotBudget.free(),
                    neediest.getVolume() * (neediest.getCopies() - solution.rowSum(itemIndex)));
            // Integer division drops partial copies: 7 free with volume 3 places 2 copies.
            int copies = remains / neediest.getVolume();
            slotBudget.place(neediest, copies);
            solution.set(itemIndex, sackIndex, copies);
        }
    }

    private static int min(int x, int y) {
        return x > y ? y : x;
    }

    private static class Need implements Comparable<Need> {

        private final int index;
        private final int priority;
        private final double need;

        public Need(int index, int priority, double need) {
            this.index = index;
            this.priority = priority;
            this.need = need;
        }

        /**
         * Lower priority values go first; within one priority, larger need goes first.
         */
        @Override
        public int compareTo(Need o) {
            if (o.priority == priority) {
                return Double.compare(o.need, need);
            } else {
                return Integer.compare(priority, o.priority);
            }
        }

        @Override
        public String toString() {
            return String.format("%d@%.4f", index, need);
        }
    }
}
