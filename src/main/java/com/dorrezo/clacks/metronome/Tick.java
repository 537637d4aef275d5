/*
 * Marker for tick types that compare against their own kind.
 */
package com.dorrezo.clacks.metronome;

public interface Tick<K> extends Comparable<K> {
}
