package com.dorrezo.clacks.schedule;

/**
 * An object that converts part of a {@link Key} to a number that ranks keys by importance.
 *
 */
public interface PriorityDecoder<K> {

    /**
     * @param raw The applicable part of the key.
     * @return Lower values indicate priority.
     */
    public int decode(K raw);

}
