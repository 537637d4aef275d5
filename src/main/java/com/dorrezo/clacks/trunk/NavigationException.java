/*
 * Error for failed trunk navigation, such as an unknown label, built on ClacksException with a
 * message, a cause or both.
 */
package com.dorrezo.clacks.trunk;

import com.dorrezo.clacks.ClacksException;

public class NavigationException extends ClacksException {

	private static final long serialVersionUID = 8134646082904466039L;

	public NavigationException(String message) {
		super(message);
	}
	
	public NavigationException(String message, Throwable t) {
		super(message, t);
	}
	
	public NavigationException(Throwable t) {
		super(t);
	}
	
}
