package com.dorrezo.clacks.throttle;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.util.Clock;

import java.util.concurrent.TimeUnit;

/**
* Throttle that allows repeated bursts of acquires given a rate amount and duration of unit-time.
* Calling acquire() too fast will cause the thread to sleep until the next available unit time.
*/
public class BurstThrottler implements Throttler{

  private final long duration; // nanos
  private long last; // nanos
  private int rate;
  private int resource;

  public BurstThrottler( int rate ){
    this( rate, 1, TimeUnit.SECONDS );
  }

  public BurstThrottler( int rate, long duration, TimeUnit unit ){
    this.duration = unit.toNanos( duration );
    this.last = Clock.nanoTime();
    this.rate = rate;
    this.resource = rate;
  }

  public void acquire() throws InterruptedException{

    long now = Clock.nanoTime();
    // Once a full window has elapsed since the last refill, the whole burst allowance is restored
    // and a new window starts now.
    if( now - last >= duration ){
      resource = rate;
      last = now;
    }

    // With the allowance spent, sleep out the rest of the current window, then refill and restart
    // the window from the wake-up time.
    while( resource <= 0 ){
      try{
        Clock.snooze( last + duration - now, TimeUnit.NANOSECONDS );
      }catch( InterruptedException e ){
        throw e;
      }catch( Exception e ){
        throw new ClacksException( "Exception occured while throttling", e );
      }

      resource = rate;
      last = Clock.nanoTime();
    }
    --resource;
  }

}
