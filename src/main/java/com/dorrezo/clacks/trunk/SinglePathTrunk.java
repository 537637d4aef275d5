/*
 * Trunk that runs every tower in a fixed order and ignores labels and every navigation result the
 * towers return.
 */
package com.dorrezo.clacks.trunk;

import java.util.ArrayList;
import java.util.List;

public class SinglePathTrunk implements Trunk {
	
	private List<Tower> route = new ArrayList<Tower>();
	
	@Override
	public Trunk addTower(Tower tower) {
		route.add(tower);
		return this;
	}

	@Override
	public Trunk addTower(Tower tower, String label) {
		return addTower(tower);
	}

	@Override
	public void receive(Flimsy flimsy) {
		// Receive walks the towers from last to first, the reverse of send.
		for (int i = route.size(); i > 0; i--) {
			Tower tower = route.get(i - 1);
			tower.receive(flimsy);
		}
	}

	@Override
	public void send(Flimsy flimsy) {
		for (Tower tower : route) {
			tower.send(flimsy);
		}
	}

	@Override
	public void shutdown(Flimsy flimsy) {
		for (Tower tower : route) {
			tower.shutdown(flimsy);
		}
	}

}
