/*
 * Runs a background thread that, after each pause of Metronome.REST_IN_MILLIS, fires every
 * registered Ticking whose tick the ticker has reached. Alerts wait in a priority queue ordered by
 * tick. alert, forget and the firing pass are all synchronized on the metronome, so registration
 * never interleaves with firing. The thread starts in the constructor.
 */
package com.dorrezo.clacks.metronome;

import com.dorrezo.clacks.util.Clock;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class BasicMetronome<K extends Tick<K>> implements Metronome<K> {
    private final Queue<Alert<K>> registry = new PriorityQueue<>();
    private final Ticker<K> ticker;
    private final Thread rhythm;

    public BasicMetronome(Ticker<K> ticker) {
        this.ticker = ticker;
        rhythm = new Thread(this);
        rhythm.start();
    }

    public void run() {
        while (true) {
            tick();
            Clock.sleep(Metronome.REST_IN_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        rhythm.interrupt();
    }

    public synchronized Metronome<K> alert(Ticking ticking, K at) {
        Alert<K> pair = new Alert<K>(ticking, at);
        registry.add(pair);
        return this;
    }

    public synchronized Metronome<K> forget(Ticking ticking) {
        // Each alert equals its own ticking, so this drops every alert registered for it.
        registry.removeIf(alert -> alert.equals(ticking));
        return this;
    }

    private synchronized void tick() {
        while (!registry.isEmpty()) {
            Alert<K> pair = registry.peek();

            // The queue head holds the earliest tick. If the ticker has not reached it, no later
            // alert is due either, so the pass stops.
            if (ticker.compareTo(pair.getTick()) < 0) {
                break;
            }

            // The alert is removed before onTick runs and the lock is reentrant. A callback that
            // registers an already-due alert therefore has it fired in this same pass.
            registry.poll();
            pair.getTicking().onTick();
        }
    }

    @Override
    public int query() {
        return 0;
    }
}
