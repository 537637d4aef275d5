/*
 * Contract for a runnable that fires registered Ticking callbacks at ticks. BasicMetronome pauses
 * for REST_IN_MILLIS between passes.
 */
package com.dorrezo.clacks.metronome;

public interface Metronome<K extends Tick<K>> extends Runnable {
    long REST_IN_MILLIS = 500;

    void stop();

    Metronome<K> alert(Ticking ticking, K at);

    Metronome<K> forget(Ticking ticking);

    int query();
}
