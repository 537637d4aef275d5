package com.dorrezo.clacks.schedule;

/**
 * An ordered set of comparable elements that uniquely identifies an index into a {@link Tally}.
 *
 */
public abstract class Key {


    /**
     * @return The contents of the key.
     */
    public abstract Object getContents();

    /**
     * @return A hash code for the key object.
     */
    @Override
    public abstract int hashCode();

    /**
     * @param o Some key with contents of the same type.
     * @return {@code true} if and only if this key and the argument key have the same contents with
     *         respect to equality and correspondence.
     */
    @Override
    public abstract boolean equals(Object o);
}
