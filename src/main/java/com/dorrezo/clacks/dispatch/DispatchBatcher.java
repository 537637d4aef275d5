/*
 * Tracks one batch of messages for a gate: writes put messages into a bounded queue of batchSize,
 * and reads take them out in the same order. drain() empties the queue and resets both counters,
 * returning whatever was left. The age field holds the latest time a write or read happened.
 */
package com.dorrezo.clacks.dispatch;

import com.dorrezo.clacks.util.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for keeping track of a gate's batch. Not threadsafe
 *
 */
class DispatchBatcher {
    private static final Logger logger = LogManager.getLogger(DispatchBatcher.class);
    private static final Collection<Object> vaccum = Arrays.asList(new Object[] {});

    private final int timeout;
    private int reads;
    private int writes;
    private final BlockingQueue<Object> buffer;
    private long age;

    public DispatchBatcher(int batchSize, int timeout) {
        this.timeout = timeout;
        this.reads = 0;
        this.writes = 0;
        this.buffer = new ArrayBlockingQueue<Object>(batchSize);
        this.age = Clock.now().getMillis();
    }

    /**
     * Notify write of message. This method blocks until there is space in the batch or the timeout is exceeded
     */
    public void notifyWrite(Object message) throws TimeoutException {
        // Offers in 200 ms steps and adds up the wait; with a timeout of 1000, the sixth failed
        // offer brings totalWait to 1200, which is over 1000, so it throws after about 1.2
        // seconds. An interrupt is logged and the loop tries again.
        int totalWait = 0;

        int inc = 200;

        for (;;) {
            try {
                if (buffer.offer(message, inc, TimeUnit.MILLISECONDS)) {
                    break;
                }

                totalWait += inc;

                if (totalWait > timeout) {
                    throw new TimeoutException("Batch timeout exceeded");
                }
            }
            catch (InterruptedException e) {
                logger.warn("Batcher was interrupted");
            }
        }

        writes++;
        age();
    }

    public Object notifyRead() {
        // With equal counts nothing is outstanding, so null is returned without touching the queue
        // or the counters.
        if (reads == writes) {
            logger.warn("Reads exceed writes. Probably a bug.");

            return null;
        }

        reads++;
        age();
        return buffer.poll(); // non-blocking!!;
    }

    public int getWrites() {
        return writes;
    }

    /**
     * Counters reset even when the queue is empty; leftover messages come back in queue order as a
     * new list.
     */
    public Collection<Object> drain() {
        reads = 0;
        writes = 0;

        if (buffer.isEmpty()) {
            return vaccum;
        }
        else {
            List<Object> unACKed = new ArrayList<Object>();

            buffer.drainTo(unACKed);

            return unACKed;
        }
    }

    public int getReads() {
        return reads;
    }

    public long getAge() {
        return age;
    }

    private synchronized void age() {
        long now = Clock.now().getMillis();

        // Age only moves forward, so a clock reading earlier than the stored value leaves it
        // unchanged.
        if (now > age) {
            age = now;
        }
    }
}
