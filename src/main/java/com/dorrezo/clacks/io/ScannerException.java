/*
 * A ClacksException for scanning failures, built from a message, a cause or both, each handed
 * straight to the parent constructor.
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.ClacksException;

public class ScannerException extends ClacksException {
	private static final long serialVersionUID = -2419370186392548127L;

	public ScannerException(String message) {
		super(message);
	}

	public ScannerException(Throwable t) {
		super(t);
	}

	public ScannerException(String message, Throwable t) {
		super(message, t);
	}
}
