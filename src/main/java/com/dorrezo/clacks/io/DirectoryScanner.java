/*
 * Lists the entries of one directory that pass the finalised-file filter, through a
 * DirectoryStream. When the listing is exhausted and autoRefresh is on, iterator() opens a fresh
 * stream so that newly arrived files appear. Callers must call iterator() again to see them.
 */
package com.dorrezo.clacks.io;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

public class DirectoryScanner implements Scanner<Path>, AutoCloseable {
	private final Path directoryPath;
	private final boolean autoRefresh;
	private Iterator<Path> childIterator;
	private DirectoryStream<Path> directory;

	private boolean isClosed;

	public DirectoryScanner(Path directoryPath) {
		this(directoryPath, true);
	}

	public DirectoryScanner(Path directoryPath, boolean autoRefresh) {
		this.directoryPath = directoryPath;
		this.autoRefresh = autoRefresh;
		this.isClosed = false;
		// Opening here means an unreadable directory fails in the constructor with a
		// ScannerException.
		openStream();
	}

	@Override
	public Iterator<Path> iterator() {
		if (isClosed) {
            throw new ScannerException("Cannot acquire iterator after close");
        }
		if (!childIterator.hasNext() && autoRefresh) {
			// No more children and auto refresh set, see if we have anything
			// more to offer
			openStream();
		}
		return childIterator;
	}

	private void openStream() {
		try {
			if (directory != null) {
				directory.close();
			}
			// A DirectoryStream yields only one iterator, so each refresh needs a new stream, and
			// the old stream is closed first.
			directory = Files.newDirectoryStream(directoryPath, PathUtils.filterFinalised);
			childIterator = directory.iterator();
		} catch (IOException e) {
			throw new ScannerException(e);
		}
	}
	
	public Path getDirectoryPath() {
		return directoryPath;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void close() {
		isClosed = true;
		try {
			if (directory != null) {
				directory.close();
			}
		} catch (IOException e) {
			throw new ScannerException(e);
		}
	}
}
