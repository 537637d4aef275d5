/*
 * Bookmarks how many lines of each file were already read, so reading can resume after them.
 */
package com.dorrezo.clacks.io;

import java.io.Closeable;
import java.nio.file.Path;

public interface DogEar extends Closeable {
	void mark(Path path, int linesIn);

	int recall(Path path);

	void clear(Path path);

	void close();
}
