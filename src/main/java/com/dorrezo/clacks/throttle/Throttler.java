/*
 * A single blocking call that each implementation uses to pace its callers.
 */
package com.dorrezo.clacks.throttle;

public interface Throttler{

  void acquire() throws InterruptedException;
}
