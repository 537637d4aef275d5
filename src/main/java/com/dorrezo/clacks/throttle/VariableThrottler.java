/*
 * Keeps at least one interval between successive acquire returns, sleeping only for the part of it
 * that has not already passed.
 */
package com.dorrezo.clacks.throttle;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.util.Clock;

import java.util.concurrent.TimeUnit;

public class VariableThrottler implements Throttler{

  private final long duration; // nanos
  private long last; // nanos

  public VariableThrottler( long nanos ){
    this( nanos, TimeUnit.NANOSECONDS );
  }

  public VariableThrottler( long duration, TimeUnit unit ){
    this.duration = unit.toNanos( duration );
    // Because the clock is stamped here, the first acquire also waits out the interval counted
    // from construction.
    last = Clock.nanoTime();
  }

  public void acquire() throws InterruptedException{

    // For example, a 100 ms interval with 30 ms elapsed leaves 70 ms; a caller already past the
    // interval gets a negative value and does not sleep.
    long rem = duration - (Clock.nanoTime() - last);

    if( rem > 0 ){
      try{
        Clock.snooze( rem, TimeUnit.NANOSECONDS );
      }catch( InterruptedException e ){
        throw e;
      }catch( Exception e ){
        throw new ClacksException( "Exception occured while throttling", e );
      }
    }

    // Stamped after sleeping, so the next gap is measured from this return.
    last = Clock.nanoTime();
  }

}
