package com.dorrezo.clacks.schedule;

/**
 * A key type that allows for rapid mutation.
 * <p>
 * A gravid key can be reused by setting new values, and generates independent keys on demand.
 *
 */
public abstract class GravidKey extends Key {

    /**
     * Change the stored values.
     *
     * @param values Contents of the key.
     */
    public abstract void set(Object[] values);

    /**
     * Create a key with the current values for elements.
     * <p>
     * The implementation should copy the elements of the key so that changing the original
     * subsequently does not change the generated key.
     *
     * @return A key (not necessarily itself gravid) with copies of values from this gravid key.
     */
    public abstract Key generate();
}
