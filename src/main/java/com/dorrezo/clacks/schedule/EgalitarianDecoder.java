package com.dorrezo.clacks.schedule;

/**
 * A decoder for the trivial case in which all keys are equal in priority.
 *
 */
public class EgalitarianDecoder<K> implements PriorityDecoder<K> {

    /**
     * Every key gets Integer.MAX_VALUE, the same as Item.COMMON, so no key outranks another.
     */
    @Override
    public int decode(K raw) {
        return Item.COMMON;
    }
}
