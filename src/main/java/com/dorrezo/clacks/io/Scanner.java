/*
 * Combines Iterable with AutoCloseable and adds a check for whether the source has been closed.
 */
package com.dorrezo.clacks.io;

/**
 * A source of items that can be iterated over again as it fills, until it is closed.
 */
public interface Scanner<T> extends Iterable<T>, AutoCloseable {
	boolean isClosed();
}
