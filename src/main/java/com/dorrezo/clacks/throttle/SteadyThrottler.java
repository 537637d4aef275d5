/*
 * Paces callers by sleeping a fixed interval on every acquire, however long ago the previous call
 * returned; an interrupt is rethrown as is, and any other sleep failure becomes a ClacksException.
 */
package com.dorrezo.clacks.throttle;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.util.Clock;

import java.util.concurrent.TimeUnit;

public class SteadyThrottler implements Throttler{

  private final TimeUnit unit;
  private final long duration;

  public SteadyThrottler( long nanos ){
    this( nanos, TimeUnit.NANOSECONDS );
  }

  public SteadyThrottler( long duration, TimeUnit unit ){
    this.duration = duration;
    this.unit = unit;
  }

  public void acquire() throws InterruptedException{
    // A zero or negative interval turns throttling off, so acquire returns at once.
    if( duration <= 0 ){
      return;
    }

    try{
      Clock.snooze( duration, unit );
    }catch( InterruptedException e ){
      throw e;
    }catch( Exception e ){
      throw new ClacksException( "Exception occured while throttling", e );
    }
  }
}
