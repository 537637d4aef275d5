/*
 * Marker result telling a trunk to move on to the next tower.
 */
package com.dorrezo.clacks.trunk;

public class ContinueNavigating implements Navigation {
}
