/*
 * Creates selectors: one that always returns 0, or a weighted round robin over the given weights.
 */
package com.dorrezo.clacks.io;

public class Selectors {
	public static Selector newDummySelector() {
		return new Selector() {
			@Override
			public int select() {
				return 0;
			}
		};
	}

	public static WeightedRoundRobin newWeightedRoundRobinSelector(final int[] weights) {
		return new WeightedRoundRobin(weights);
	}
}
