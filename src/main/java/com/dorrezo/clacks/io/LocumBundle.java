/*
 * Returns the next line from the scanners the selector chooses, sleeping for the timeout whenever
 * a round yields none, so it only returns with a line. The spots and locum fields keep their
 * values across read calls, so a replacement index keeps the turns it has earned.
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.util.Clock;

import java.util.concurrent.TimeUnit;

public class LocumBundle<K extends Enum<K>> extends AbstractBundle<K> {
	private int spots;
	private int locum;

	public LocumBundle(final Layout<K> layout) {
		// 5 seconds is default
		this(layout, TIMEOUT_IN_MILLIS);
	}

	public LocumBundle(final Layout<K> layout, final long timeOutInMillis) {
		super(layout, timeOutInMillis);
		this.spots = 0;
		this.locum = -1;
	}

	@Override
	public String read() throws InterruptedException {
		boolean inject = false;
		while (true) {
			int repeatsBeforeSleep = 0;
			int noDataFocusShiftsBeforeSleep = 0;
			while (readMask > 0 & noDataFocusShiftsBeforeSleep < bundles.length & repeatsBeforeSleep < MAX_SKIPS_BEFORE_SLEEP) {
				final int focus;
				if (inject || spots == 0) {
					focus = selector.select();
				} else {
					spots--;
					focus = locum;
				}
				final boolean isUnbarred = canRead(focus);
				if (isUnbarred) {
					final Scanner<String> scanner = getScanner(focus);
					if (scanner.iterator().hasNext()) {
						return scanner.iterator().next();
					}
				}
				// Each selection that is skipped is banked in spots. For example, a miss on 0
				// followed by picks 0 and 1 leaves locum at 1 and spots at 3, so index 1 is used
				// for the next three focus choices.
				spots++;
				locum = focus;
				while (repeatsBeforeSleep < MAX_SKIPS_BEFORE_SLEEP && focus == locum) {
					locum = selector.select();
					repeatsBeforeSleep += 1;
					spots++;
				}
				inject = repeatsBeforeSleep >= MAX_SKIPS_BEFORE_SLEEP;
				if (!inject) {
					repeatsBeforeSleep = 0;
					noDataFocusShiftsBeforeSleep += 1;
				}
			}
			Clock.snooze(timeoutInMillis, TimeUnit.MILLISECONDS);
		}
	}
}
