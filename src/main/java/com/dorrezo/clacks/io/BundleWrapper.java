/*
 * Reads ahead from a wrapped Bundle on its own thread and hands records out of a queue bounded at
 * ten: take blocks and poll returns null when the queue is empty. A record that has been read but
 * not yet queued waits in cachedRecord, guarded by a one-permit semaphore that the buffering
 * thread holds for its whole run. So take and poll hand out that record only after the thread has
 * stopped and the queue is drained. stopBuffering relies on an earlier startBuffering having
 * created the thread.
 */
package com.dorrezo.clacks.io;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class BundleWrapper implements BufferedBundle, Runnable {
    private final Bundle bundle;
    private BlockingQueue<String> buffer;
    private String cachedRecord;
    private Semaphore cacheLock;
    private boolean keepRunning;
    private Thread bufferingThread;
    
    public static BufferedBundle wrap(Bundle bundle) {
        return new BundleWrapper(bundle);
    }
    
    private BundleWrapper(Bundle bundle) {
        this.bundle = bundle;
        buffer = new ArrayBlockingQueue<>(10);
        cachedRecord = null;
        cacheLock = new Semaphore(1);
        keepRunning = false;
    }
    
    @Override
    public void startBuffering() {
        // A second start while the thread is alive does nothing, so only one buffering thread runs
        // per wrapper at a time.
        if (bufferingThread != null && bufferingThread.isAlive()) {
            return;
        }
        keepRunning = true;
        bufferingThread = new Thread(this); 
        bufferingThread.start();
    }
    
    @Override
    public void stopBuffering() {
        keepRunning = false;
        // Interrupting wakes the thread from a blocked read or put, so it can see that keepRunning
        // is false and exit.
        bufferingThread.interrupt();
        try {
            bufferingThread.join();
        } catch (InterruptedException e) {
            return;
        }
    }
    
    @Override
    public String poll() {
        if (cacheLock.tryAcquire()) {
            // Lock acquired
            if (cachedRecord != null) {
                // The cached record was read after everything in the queue, so it is handed out
                // only once the queue is empty, which keeps read order.
                if (buffer.isEmpty()) {
                    String copy = cachedRecord;
                    cachedRecord = null;
                    // Release lock
                    cacheLock.release();
                    return copy;
                }
            } 
            cacheLock.release();
        }
        return buffer.poll();
    }
    
    @Override
    public String take() {
        if (cacheLock.tryAcquire()) {
            // Lock acquired
            if (cachedRecord != null) {
                if (buffer.isEmpty()) {
                    String copy = cachedRecord;
                    cachedRecord = null;
                    // Release lock
                    cacheLock.release();
                    return copy;
                }
            } 
            cacheLock.release();
        }
        
        // Return null on interruption
        try {
            return buffer.take();
        } catch (InterruptedException e) {
            return null;
        }
    }
    
    @Override
    public void run() {
        // The lock is held for as long as the buffering thread runs
        try {
            cacheLock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        while(keepRunning) {
            if (cachedRecord != null) {
                // If interrupted, the put is tried again
                try {
                    // Blocks while ten records are queued, and the record is cleared only after it
                    // has been queued.
                    buffer.put(cachedRecord);
                    cachedRecord = null;
                } catch (InterruptedException e) {
                    continue;
                }
            } else {
                // An interrupted read() leaves nothing cached;
                // the loop then checks whether it should keep running
                try {
                    cachedRecord = bundle.read();
                } catch (InterruptedException e) {
                    // Read interrupted
                }
            }
        }
        cacheLock.release();
    }
}
