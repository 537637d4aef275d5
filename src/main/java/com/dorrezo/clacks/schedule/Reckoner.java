package com.dorrezo.clacks.schedule;

/**
 * Turns a caller-chosen set of records into one Tally for the scheduler.
 */
public interface Reckoner<T> {

    /**
     * @param recordSet A collection of records to compute tallies for. The logic of choosing these
     *        belongs to the caller.
     * @return A tally structure appropriate to the higher-level scheduler.
     */

    public Tally reckon(Iterable<T> recordSet);

}
