package com.dorrezo.clacks.schedule;

/**
 * A packing method produces a packing solution.
 */
public interface SchedulingStrategy {

	/**
	 * Each call returns a Solution laid out with sacks as rows and item types as columns.
	 */
	public Solution pack();
}
