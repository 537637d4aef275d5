/*
 * Tower that applies its transformation links to each sent flimsy in the order they were added,
 * then continues. Receive passes the flimsy through unchanged.
 */
package com.dorrezo.clacks.trunk;

import com.dorrezo.clacks.transform.TransformationLink;

import java.util.ArrayList;
import java.util.List;

public class TransformationChainTower implements Tower {
	
	private List<TransformationLink> chain = new ArrayList<TransformationLink>();
	
	public TransformationChainTower add(TransformationLink link) {
		chain.add(link);
		return this;
	}
	
	@Override
	public Navigation receive(Flimsy flimsy) {
		return flimsy.CONTINUE;
	}

	@Override
	public Navigation send(Flimsy flimsy) {
		for (TransformationLink link : chain) {
			link.transform(flimsy);
		}
		return flimsy.CONTINUE;
	}

	@Override
	public Navigation shutdown(Flimsy flimsy) {
		// After shutdown the chain is empty, so later sends leave the flimsy unchanged.
		chain.clear();
		return flimsy.CONTINUE;
	}
	
}
