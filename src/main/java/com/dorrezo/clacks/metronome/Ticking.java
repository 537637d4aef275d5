/*
 * The callback a metronome fires when a registered tick is reached.
 */
package com.dorrezo.clacks.metronome;

public interface Ticking {
    void onTick();
}
