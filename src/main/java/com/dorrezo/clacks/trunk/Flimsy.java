/*
 * Base type for what towers pass along: a message, string-keyed meta data, and navigation results
 * per instance that trunks compare by identity.
 */
package com.dorrezo.clacks.trunk;

public abstract class Flimsy implements Iterable<String> {
	
	public final ContinueNavigating CONTINUE = new ContinueNavigating();
	public final StopNavigating STOP = new StopNavigating();
	public final JumpNavigation JUMP = new JumpNavigation();
	
	public abstract <T> T getMessage();
	public abstract <T> void setMessage(T message);
	public abstract <T> T getMeta(String key);
	public abstract <T> void setMeta(String key, T value);
	public abstract Flimsy clone();
	public abstract void merge(Flimsy from);
	
}
