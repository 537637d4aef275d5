/*
 * Marker result telling a trunk to end the current run.
 */
package com.dorrezo.clacks.trunk;

public class StopNavigating implements Navigation {
}
