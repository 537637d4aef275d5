/*
 * Mutable jump result: jumpTo sets the target label and returns the same instance.
 */
package com.dorrezo.clacks.trunk;

public class JumpNavigation implements Navigation {
	
	private String label = "#TINUE#";
	
	public JumpNavigation jumpTo(String label) {
		this.label = label;
		return this;
	}
	
	public String where() {
		return label;
	}

}
