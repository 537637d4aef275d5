/*
 * Wraps a millisecond count as a tick. compareTo returns -1, 0 or 1 by the sign of the difference,
 * and equality with another MillisTick means comparing to zero. toString prints the raw count.
 */
package com.dorrezo.clacks.metronome;

public class MillisTick implements Tick<MillisTick> {
    private final long millis;

    public MillisTick(long millis) {
        this.millis = millis;
    }

    @Override
    public int compareTo(MillisTick o) {
        return Long.signum(millis - o.millis);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MillisTick)) {
            return false;
        }
        return compareTo((MillisTick) other) == 0;
    }

    @Override
    public String toString() {
        return Long.toString(millis);
    }
}
