/*
 * Tower that hands each sent flimsy to a dispatcher and always returns continue.
 */
package com.dorrezo.clacks.trunk;

import com.dorrezo.clacks.dispatch.Dispatcher;

public class HTTPDispatchTower implements Tower {
	
	private final Dispatcher<Flimsy> dispatcher;
	
	public HTTPDispatchTower(Dispatcher<Flimsy> dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	@Override
	public Navigation receive(Flimsy flimsy) {
		return flimsy.CONTINUE;
	}

	@Override
	public Navigation send(Flimsy flimsy) {
		dispatcher.send(flimsy);
		return flimsy.CONTINUE;
	}

	@Override
	public Navigation shutdown(Flimsy flimsy) {
		try {
			// Close failures are printed, not thrown, so the trunk's shutdown loop goes on to
			// later towers.
			dispatcher.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flimsy.CONTINUE;
	}

}
