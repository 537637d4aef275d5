/*
 * Ordered route of towers that carries a flimsy through receive, send and shutdown.
 */
package com.dorrezo.clacks.trunk;

public interface Trunk {

	public Trunk addTower(Tower tower);
	public Trunk addTower(Tower tower, String label);
	
	public void receive(Flimsy flimsy);
	public void send(Flimsy flimsy);
	public void shutdown(Flimsy flimsy);
	
}
