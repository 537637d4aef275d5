/*
 * Trunk that sends a flimsy through its towers in order and lets each tower stop the run or jump
 * to a labelled tower. Receive does nothing.
 */
package com.dorrezo.clacks.trunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPathTrunk implements Trunk {
	
	private List<Tower> route = new ArrayList<Tower>();
	private Map<String, Integer> labelMap = new HashMap<String, Integer>();
	
	@Override
	public Trunk addTower(Tower tower) {
		route.add(tower);
		return this;
	}

	@Override
	public Trunk addTower(Tower tower, String label) {
		// The label maps to the index this tower is about to take, and a reused label points to
		// the later tower.
		labelMap.put(label, route.size());
		addTower(tower);
		return this;
	}

	@Override
	public void receive(Flimsy flimsy) {
		return;
	}

	@Override
	public void send(Flimsy flimsy) {
		send(flimsy, null);
	}
	
	public void send(Flimsy flimsy, String entry) {
		Integer location = entry != null ? chartLocation(entry) : 0;
		while (location < route.size()) {
			Tower tower = route.get(location);
			Navigation navigation = tower.send(flimsy);
			// Results are compared by identity with the flimsy's own instances, and any other
			// result counts as continue.
			if (navigation == flimsy.STOP) {
				break;
			} else if (navigation == flimsy.JUMP) {
				location = chartLocation(flimsy.JUMP.where());
			} else {
				location++;
			}
		}
	}
	
	protected Integer chartLocation(String label) {
		Integer location = labelMap.get(label);
		if (location == null) {
			// Thrown for an unknown entry or jump label, which ends the send.
			throw new NavigationException(String.format("Cannot navigate to unknown label: %s", label));
		}
		return location;
	}

	@Override
	public void shutdown(Flimsy flimsy) {
		for (Tower tower : route) {
			tower.shutdown(flimsy);
		}
	}

}
