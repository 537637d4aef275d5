/*
 * Holds a fixed-length array of elements as a reusable key. Callers overwrite the elements with
 * set, then call generate to get a separate key with its own copy of the array, so later calls to
 * set leave keys already handed out unchanged. Hashing and equality compare the arrays element by
 * element.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

/**
 * A key composed of a fixed number (chosen at construction) of other keys.
 *
 */
public class GravidCompositeKey extends GravidKey {

    private final Object[] keys;

    /**
     * A few arbitrary primes mixed into the element hashes by position.
     */
    private static final int[] somePrimes = {1019, 1087, 1153, 1229, 1297};

    public GravidCompositeKey(int n) {
        keys = new Object[n];
        for (int i = 0; i < keys.length; i++) {
            // Every slot starts as the boxed integer 0, so hashing and equality already work
            // before the first set.
            keys[i] = 0;
        }
    }

    private GravidCompositeKey(Object[] keys) {
        this.keys = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Only the array is copied; the element objects themselves are shared with the source.
            this.keys[i] = keys[i];
        }
    }

    @Override
    public void set(Object[] values) {
        try {
            for (int i = 0; i < keys.length; i++) {
                keys[i] = values[i];
            }
        } catch (IndexOutOfBoundsException e) {
            // Extra values are ignored. A shorter array fails partway through, after the earlier
            // slots have already been overwritten.
            throw new ClacksException(String.format("Key requires at least %d values. Got %d",
                    keys.length, values.length), e);
        }
    }

    @Override
    public Key generate() {
        return new GravidCompositeKey(keys);
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (int i = 0; i < keys.length; i++) {
            // Position i is mixed with prime i mod 5, so position 6 takes 1087; the sum may wrap
            // on overflow.
            hashCode += keys[i].hashCode() ^ somePrimes[i % somePrimes.length];
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GravidCompositeKey)) {
            return false;
        }
        GravidCompositeKey other = (GravidCompositeKey) o;
        if (keys.length != other.keys.length) {
            return false;
        }
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].equals(other.keys[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object getContents() {
        return keys;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Object o : keys) {
            builder.append(o.toString());
            builder.append(" ");
        }
        return builder.toString();
    }
}
