/*
 * Routes every read of time and every sleep through one class, over Joda-Time and System.nanoTime.
 * snooze passes an interrupt on as InterruptedException. sleep returns early with the thread's
 * interrupt status cleared, so later blocking calls in that thread will not see it.
 */
package com.dorrezo.clacks.util;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * The one source of time for the program: wall-clock instants, a monotonic nano count and sleeps.
 */
public class Clock
{
	public static DateTime now()
	{
		return DateTime.now();
	}

	/**
	 * The start of the current day.
	 */
	public static DateTime today()
	{
		// Uses the default time zone.
		return DateTime.now().withTimeAtStartOfDay();
	}

	public static long nanoTime()
	{
		return System.nanoTime();
	}

	public static void snooze(long duration, TimeUnit unit) throws InterruptedException
	{
		unit.sleep(duration);
	}

	/**
	 * Like snooze, but an interrupt only cuts the sleep short.
	 */
	public static void sleep(long duration, TimeUnit unit)
	{
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			// The caller goes on at once; the interrupt is spent here.
		}
	}
}
