package com.dorrezo.clacks.schedule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A tally contains a mapping from {@linkplain Key keys} to counts. 
 * Elements of a tally may be iterated over and individual counts retrieved.
 */
public class Tally implements Iterable<Key> {

    /**
     * Keys need consistent equals and hashCode. Counts are only ever stored as 1 or more.
     */
    private final Map<Key, Integer> tally = new HashMap<Key, Integer>();

    @Override
    /**
     * Iterate over the keys present in this tally object.
     */
    public Iterator<Key> iterator() {
        // Iteration follows HashMap order, not the order in which keys were tallied.
        return tally.keySet().iterator();
    }

    /**
     * Number of occurrences of <tt>key</tt>.
     * @param key
     * @return count for <tt>key</tt>
     */
    public Integer get(Key key) {
        // An absent key counts as zero and is not inserted, so get never returns null.
        return tally.get(key) == null ? 0 : tally.get(key);
    }

    /**
     * Increment the count of <tt>key.</tt>
     * @param key an instance of key.
     */
    public void tally(Key key) {
        tally.put(key, get(key) + 1);
    }

    /**
     * The number of unique keys in the tally.
     * @return number of unique keys
     */
    public int entries() {
        return tally.size();
    }
}
