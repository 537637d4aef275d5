package com.dorrezo.clacks.schedule;

/**
 * An item to be scheduled.
 *
 */
public interface Item {

    /**
     * The lowest priority, the value the decoders give to keys without a rank.
     */
    public static final int COMMON = Integer.MAX_VALUE;

    /**
     * @return A greater value indicates less importance in delivery.
     */
    public int getPriority();

    /**
     * @return Number of copies to be scheduled.
     */
    public int getCopies();

    /**
     * @return Volume of a single copy. Must be non-negative.
     */
    public int getVolume();
}
