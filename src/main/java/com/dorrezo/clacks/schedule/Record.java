package com.dorrezo.clacks.schedule;

/**
 * A working copy of data usable for processing or storage.
 * 
 *
 */
public interface Record<T> {

    /**
     * Store the data in the record instance.
     * 
     * @param record The data to store.
     */
    public void write(T record);

    /**
     * Returns the stored data; ParameterizedTextRecord gives null before its first write.
     */
    public T read();
}
