package com.dorrezo.clacks.io;

import com.dorrezo.clacks.ClacksException;

/**
 * A dumper is an agent that writes data to some medium That medium can be a
 * database, a file or something else. The basic thing is, dump() a record. Do
 * not deal with resource cleanup. The framework doesn't care (or micromanage) 
 * if you dump to STDOUT and close STDOUT. On the other hand, if the framework
 * creates a resource (like a file), it <b>is</b> responsible for closing it
 * 
 * @param <T>
 *            The type of data this dumper will accept and dump.
 */
public interface Dumper<T> extends AutoCloseable {
	/**
	 * Dump data
	 * <p>
	 * Implementations must dump data to their medium
	 * <p>
	 * Sinks must not dump the data in memory. This kind of defeats the purpose of
	 * this utility. Dump it to disk as quickly as possible
	 * 
	 * @param data
	 *            Data to dump
	 */
	public void dump(T data);

	/**
	 * Dumper exception
	 * 
	 * @see com.dorrezo.clacks.ClacksException
	 */
	public static class DumperException extends ClacksException {
		/**
		 * Declared explicitly so the serialised form doesn't rely on a computed default.
		 */
		private static final long serialVersionUID = 75368291189102067L;

		/**
		 * Unchecked: FileDumper.dump() throws it without a throws clause, so callers aren't forced
		 * to catch it.
		 */
		public DumperException(String message) {
			super(message);
		}

		public DumperException(String message, Throwable t) {
			super(message, t);
		}

		public DumperException(Throwable t) {
			super(t);
		}
	}
}
