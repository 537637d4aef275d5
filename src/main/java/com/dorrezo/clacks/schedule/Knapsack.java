package com.dorrezo.clacks.schedule;

/**
 * A bin of restricted capacity, for which the volume of an item (per copy) can be specified for
 * each one.
 * <p>
 * Access control does not matter here.
 *
 */
public interface Knapsack {

    /**
     * Reset all state of the sack.
     */
    public void reset();

    /**
     * @return Whether it's possible to stock the specified number of copies without exceeding
     *         available resources.
     */
    public boolean canPlace(Item item, int copies);

    /**
     * @return Amount of unused volume.
     */
    public int free();

    /**
     * @return Amount of unused volume in terms of copies of a specified item.
     */
    public int free(Item item);

    /**
     * Place the specified number of the specified item in the sack, updating the state as
     * necessary.
     * 
     * @param copies Number of copies, each with the item's unit volume.
     */
    public void place(Item item, int copies);
}
