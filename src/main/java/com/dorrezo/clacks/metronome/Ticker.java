/*
 * A resettable time source compared against ticks. BasicMetronome treats a negative result as not
 * yet due.
 */
package com.dorrezo.clacks.metronome;

public interface Ticker<K extends Tick<K>> {
    void reset();
    int compareTo(K e);
}
