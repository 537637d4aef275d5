/*
 * Marker type for what a tower tells the trunk to do next.
 */
package com.dorrezo.clacks.trunk;

public interface Navigation {

	public enum NavigationType {
		CONTINUE,
		STOP,
		JUMP
	}
	
}
