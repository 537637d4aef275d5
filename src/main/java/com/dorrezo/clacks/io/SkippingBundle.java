/*
 * Returns the next line from the scanners the selector points at, sleeping for the timeout when a
 * round finds none, so it only returns with a line. After an empty pick it keeps selecting until
 * another index appears, then tries that index next.
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.util.Clock;

import java.util.concurrent.TimeUnit;

public class SkippingBundle<K extends Enum<K>> extends AbstractBundle<K> {
	public SkippingBundle(final Layout<K> layout) {
		// 5 seconds is default
		this(layout, TIMEOUT_IN_MILLIS);
	}

	public SkippingBundle(final Layout<K> layout, final long timeOutInMillis) {
		super(layout, timeOutInMillis);
	}

	@Override
	public String read() throws InterruptedException {
		int cachedFocus = -1;
		while (true) {
			int repeatsBeforeSleep = 0;
			int noDataFocusShiftsBeforeSleep = 0;
			while (readMask > 0 && noDataFocusShiftsBeforeSleep < bundles.length && repeatsBeforeSleep < MAX_SKIPS_BEFORE_SLEEP) {
				final int focus;
				if (cachedFocus != -1) {
					focus = cachedFocus;
					cachedFocus = -1;
				} else {
					focus = selector.select();
				}

				final boolean isUnbarred = canRead(focus);
				if (isUnbarred) {
					final Scanner<String> scanner = getScanner(focus);
					if (scanner.iterator().hasNext()) {
						return scanner.iterator().next();
					}
				}
				for (cachedFocus = focus; focus == cachedFocus && repeatsBeforeSleep < MAX_SKIPS_BEFORE_SLEEP; repeatsBeforeSleep++) {
					cachedFocus = selector.select();
				}
				// A shift counts only when the missed index was readable and a new index was
				// found. Barred picks keep adding to repeats, and the round ends once shifts reach
				// bundles.length or repeats reach the cap.
				if (isUnbarred && focus != cachedFocus) {
					repeatsBeforeSleep = 0;
					noDataFocusShiftsBeforeSleep += 1;
				}
			}
			Clock.snooze(timeoutInMillis, TimeUnit.MILLISECONDS);
		}
	}
}
