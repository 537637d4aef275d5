package com.dorrezo.clacks.layout;

import com.dorrezo.clacks.metronome.Tick;

/**
 * Maps instants onto an ordered set of slots. convert gives the index of the slot that holds an
 * instant.
 */
public interface SlotScheme<P, Q extends Tick<Q>> {
    Iterable<P> getSlots();
    Iterable<Q> getSlotTicks();
    int convert(long instant);
}
