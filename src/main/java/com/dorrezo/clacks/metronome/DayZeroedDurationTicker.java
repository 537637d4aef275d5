/*
 * Measures milliseconds elapsed since the start of the day on which it was last reset, in Joda's
 * default zone, and compares that against a tick. At 10:00 elapsed is 36,000,000 ms, which reaches
 * any tick up to that value.
 */
package com.dorrezo.clacks.metronome;

import org.joda.time.DateTime;

public class DayZeroedDurationTicker implements Ticker<MillisTick> {
    private long origin;

    public DayZeroedDurationTicker() {
        reset();
    }

    @Override
    public int compareTo(MillisTick tick) {
        MillisTick elapsed = new MillisTick(DateTime.now().getMillis() - origin);
        return elapsed.compareTo(tick);
    }

    @Override
    public void reset() {
        origin = DateTime.now().withTimeAtStartOfDay().getMillis();
    }
}
