package com.dorrezo.clacks.schedule;

/**
 * A stored instance of an object with a separable portion used as a map key.
 * 
 *
 */
public interface KeyedRecord<T> extends Record<T> {

    /**
     * ParameterizedTextRecord returns one reused key here; call generate() to keep a snapshot.
     */
    public GravidKey extractGravidKey();
}
