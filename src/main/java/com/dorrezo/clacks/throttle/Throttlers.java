package com.dorrezo.clacks.throttle;

import java.util.concurrent.TimeUnit;

public class Throttlers{

  public static Throttler newFalseThrottler(){
    return new Throttler(){

      public void acquire() throws InterruptedException{
        // do nothing
      }
    };
  }

  public static SteadyThrottler newSteadyThrottler( double beatsPerSecond ){
    // Turns a rate into the rest between beats, e.g. 4 beats per second gives 250,000,000 nanos.
    long restInNanos = (long)(TimeUnit.SECONDS.toNanos( 1 ) / beatsPerSecond);
    return new SteadyThrottler( restInNanos );
  }

  public static VariableThrottler newVariableThrottler( double beatsPerSecond ){
    long restInNanos = (long)(TimeUnit.SECONDS.toNanos( 1 ) / beatsPerSecond);
    return new VariableThrottler( restInNanos );
  }

  public static BurstThrottler newBurstThrottler( double beatsPerSecond ){
    // Splits the per-second rate into quarter-second bursts, e.g. 10 per second rounds to 3 per
    // 250 ms.
    // A rate that rounds to no beat a quarter gets one beat every 1 / rate seconds instead.
    int burstRate = (int)Math.round( beatsPerSecond / 4.0 );
    if( burstRate < 1 ){
      return new BurstThrottler( 1, Math.round( 1000.0 / beatsPerSecond ), TimeUnit.MILLISECONDS );
    }

    return new BurstThrottler( burstRate, 250, TimeUnit.MILLISECONDS );
  }
}
