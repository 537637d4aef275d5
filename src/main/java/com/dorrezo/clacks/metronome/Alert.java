/*
 * Pairs a Ticking callback with the tick at which it is due, ordered by tick so a priority queue
 * yields the earliest first. Equality is checked against a Ticking object, not against another
 * Alert.
 */
package com.dorrezo.clacks.metronome;

class Alert<K extends Tick<K>> implements Comparable<Alert<K>> {
    private final Ticking ticking;
    private final K tick;

    public Alert(Ticking ticking, K at) {
        this.ticking = ticking;
        this.tick = at;
    }

    @Override
    public int compareTo(Alert<K> o) {
        return tick.compareTo(o.getTick());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Ticking)) {
            return false;
        }

        return ticking.equals(o);
    }

    public Ticking getTicking() {
        return ticking;
    }

    public K getTick() {
        return tick;
    }
}
