/*
 * One stage of a trunk, asked what to do next for each operation.
 */
package com.dorrezo.clacks.trunk;

public interface Tower {

	public Navigation receive(Flimsy flimsy);
	public Navigation send(Flimsy flimsy);
	public Navigation shutdown(Flimsy flimsy);
	
}
