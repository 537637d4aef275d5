package com.dorrezo.clacks.schedule;

import java.io.Closeable;

/**
 * A scheduling engine.
 * 
 *
 */
public interface Scheduler extends Closeable {

    /**
     * Calculates for and writes a schedule.
     */
    public void schedule();

    /**
     * Closes the scheduler without throwing checked exceptions.
     */
    public void close();
}
