/*
 * Measures milliseconds elapsed since construction or the last reset() and compares that against a
 * tick. Two thousand ms after a reset, a 1,500 tick compares positive, which means it has been
 * reached.
 */
package com.dorrezo.clacks.metronome;

import org.joda.time.DateTime;

public class SimpleDurationTicker implements Ticker<MillisTick> {
    private long origin;

    public SimpleDurationTicker() {
        reset();
    }

    @Override
    public int compareTo(MillisTick tick) {
        MillisTick elapsed = new MillisTick(DateTime.now().getMillis() - origin);
        return elapsed.compareTo(tick);
    }

    @Override
    public void reset() {
        origin = DateTime.now().getMillis();
    }
}
