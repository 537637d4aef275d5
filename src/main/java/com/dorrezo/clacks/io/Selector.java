package com.dorrezo.clacks.io;

/**
 * Selects out a particular integer. Thereby,
 * indirectly selecting one among a set of Objects.
 */
public interface Selector {
	/**
	 * Callers use the result as an index into their set of objects.
	 */
	public abstract int select();
}
