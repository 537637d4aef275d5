/*
 * Package-wide IO constants, such as the suffix a file carries while it is still being written.
 */
package com.dorrezo.clacks.io;

public class Constants {
	
	// IO related
	static final String PARTIAL_FILE_EXT = ".partial";
}
