/*
 * Swaps only the dumper of FileSnipper: each constructor passes its arguments unchanged to the
 * matching superclass constructor, and wrapDumper writes every snipped path through a
 * JSONFileDumper.
 */
package com.dorrezo.clacks.io;

import java.nio.file.Path;

/**
 * {@link FileSnipper} whose snipped files are written through a {@link JSONFileDumper}.
 */
public class JSONFileSnipper extends FileSnipper {
	public JSONFileSnipper(final Path basePath) {
		super(basePath);
	}

	public JSONFileSnipper(final Path basePath, final long timeout) {
		super(basePath, timeout);
	}

	public JSONFileSnipper(final Path basePath, final String suffix, final int snipLength) {
		super(basePath, suffix, snipLength);
	}

	public JSONFileSnipper(final Path basePath, final String suffix, final int snipLength, final long timeoutInMillis) {
		super(basePath, suffix, snipLength, timeoutInMillis);
	}

	@Override
	protected FileDumper wrapDumper(final Path path) {
		// A new dumper is created on each call; nothing is cached here.
		return new JSONFileDumper(path);
	}
}
