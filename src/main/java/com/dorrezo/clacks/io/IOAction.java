package com.dorrezo.clacks.io;

import com.dorrezo.clacks.ClacksException;

/**
 * Represents an action at the filesystem level.
 * 
 * This has a defined order of processing at a layer
 * 
 * If an exception is thrown in the IOAction; chain
 * processing stops
 * 
 *
 * @param <T>   Type being passed into the IO action
 */
public interface IOAction<T> {
	/**
	 * Throwing here stops processing of the rest of the chain.
	 */
	public T perform(T obj);

    /**
     * Thrown from perform(), which declares no checked exceptions.
     */
    public static class IOActionException extends ClacksException {
		private static final long serialVersionUID = -7471163771983277480L;

		public IOActionException(String message) {
            super(message);
        }

        public IOActionException(String message, Throwable t) {
            super(message, t);
        }

        public IOActionException(Throwable t) {
            super(t);
        }
    }
}
