/*
 * Tower that sends a flimsy back to a labelled entry tower a set number of times, then stops,
 * continues or jumps to an exit label. The remaining count is stored in the flimsy's meta data, so
 * each flimsy counts on its own, and receive and send draw on that one count.
 */
package com.dorrezo.clacks.trunk;

public class LoopingTower implements Tower {

	private final String loopEntry;
	private final String loopExit;
	private final Navigation.NavigationType type;
	private int times;

	private static final String COUNTER = "#retries";

	private LoopingTower(int times, Navigation.NavigationType type, String loopEntry, String loopExit) {
		this.times = times;
		this.type = type;
		this.loopEntry = loopEntry;
		this.loopExit = loopExit;
	}

	private LoopingTower(int times, Navigation.NavigationType type, String loopEntry) {
		this(times, type, loopEntry, null);
	}

	public static LoopingTower stopAfter(int times, String loopEntry) {
		return new LoopingTower(times, Navigation.NavigationType.STOP, loopEntry);
	}

	public static LoopingTower continueAfter(int times, String loopEntry) {
		return new LoopingTower(times, Navigation.NavigationType.CONTINUE, loopEntry);
	}

	public static LoopingTower jumpAfter(int times, String loopEntry, String loopExit) {
		return new LoopingTower(times, Navigation.NavigationType.JUMP, loopEntry, loopExit);
	}

	// The remaining pass count is kept in the flimsy's meta data
	private boolean decrement(Flimsy flimsy) {
		// The first pass starts from times: with times 3 the counts go 2, 1, 0, so the flimsy
		// jumps back twice and the third pass takes the exit path.
		Integer counter = flimsy.getMeta(COUNTER);

		if (counter == null) {
			counter = times;
		}

		counter--;
		flimsy.setMeta(COUNTER, counter);

		// Once the count reaches zero it only falls further, so later passes keep taking the exit
		// path.
		return counter > 0;
	}

	private Navigation navigate(Flimsy flimsy) {
		if (decrement(flimsy)) {
			return flimsy.JUMP.jumpTo(loopEntry);
		} else {
			switch (type) {
			case CONTINUE:
				return flimsy.CONTINUE;
			case JUMP:
				return flimsy.JUMP.jumpTo(loopExit);
			default:
				return flimsy.STOP;
			}
		}
	}

	@Override
	public Navigation receive(Flimsy flimsy) {
		return navigate(flimsy);
	}

	@Override
	public Navigation send(Flimsy flimsy) {
		return navigate(flimsy);
	}

	@Override
	public Navigation shutdown(Flimsy flimsy) {
		return flimsy.CONTINUE;
	}

}
