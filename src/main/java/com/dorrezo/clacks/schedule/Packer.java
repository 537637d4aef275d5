package com.dorrezo.clacks.schedule;

/**
 * A sink that applies {@link Solution} packing outcomes to records.
 *
 */
public interface Packer<T> extends AutoCloseable {
    /**
     * Apply the assignment of an item to a record.
     * 
     * @param something The item assigned.
     * @param task The record to which the item is assigned.
     */
    public void pack(Item something, T task);
}
