package com.dorrezo.clacks.schedule;

/**
 * A stored instance of an object with extractable fields and a separable portion used as a map key.
 * 
 *
 */
public interface ParameterizedRecord<T, K extends Enum<K>> extends KeyedRecord<T>{

    /**
     * @param param The field to retrieve.
     * @return Data corresponding to the specified parameter.
     */
    public T extract(K param);
}
