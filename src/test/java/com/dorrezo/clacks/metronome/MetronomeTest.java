/*
 * Registers one kept alert and two alerts for the same Ticking at different ticks, then forgets
 * that Ticking. It checks that every alert for the forgotten Ticking is dropped while the kept
 * alert fires exactly once.
 */
package com.dorrezo.clacks.metronome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class MetronomeTest {
    @Test
    public void forgottenAlertsDoNotFire() throws Exception {
        AtomicInteger kept = new AtomicInteger();
        AtomicInteger forgotten = new AtomicInteger();
        Metronome<MillisTick> metronome = new BasicMetronome<>(new SimpleDurationTicker());
        Ticking forget = forgotten::incrementAndGet;
        metronome.alert(kept::incrementAndGet, new MillisTick(100));
        metronome.alert(forget, new MillisTick(100));
        metronome.alert(forget, new MillisTick(200));
        metronome.forget(forget);
        // Three rest intervals give the metronome time to pass both ticks, and the counts are read
        // only after stop.
        Thread.sleep(3 * Metronome.REST_IN_MILLIS);
        metronome.stop();
        assertEquals(1, kept.get());
        assertEquals(0, forgotten.get());
    }
}
