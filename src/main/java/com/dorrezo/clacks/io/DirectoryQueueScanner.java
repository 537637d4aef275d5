package com.dorrezo.clacks.io;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scans directories in queue order. Only the head directory has an open DirectoryScanner, opened
 * lazily.
 */
public class DirectoryQueueScanner implements Scanner<Path> {
	private final List<Path> queue;
	private final boolean autoPop;
	
	private DirectoryScanner scanner;

	private boolean isClosed;

	public DirectoryQueueScanner() {
		this(false);
	}

	public DirectoryQueueScanner(boolean autoPop) {
		this.autoPop = autoPop;
		this.queue = new ArrayList<>();
		this.scanner = null;
		this.isClosed = false;
	}

	public synchronized DirectoryQueueScanner append(Path directoryPath) {
		queue.add(directoryPath);
		openHead();
		return this;
	}

	@Override
	public Iterator<Path> iterator() {
		if (isClosed) {
            throw new ScannerException("Cannot acquire iterator after close");
        }
		if (queue.isEmpty()) {
			// This isn't being tracked
			// A subsequent append() will be an iterator breaker
			// Any subsequent additions of paths will be auto-tracked
			return queue.iterator();
		}
		openHead();
		Iterator<Path> childIterator = scanner.iterator();
		// If autoPop isn't set, we return the iterator to the top queue
		// irrespective of it being exhausted
		if (autoPop) {
			// Each exhausted head is closed and dropped until a directory with files is found or
			// the queue runs out.
			while (!childIterator.hasNext()) {
				// Normally this is controlled externally. This is a convenience utility.
				pop().close();
				if (queue.isEmpty()) {
					return queue.iterator();
				}
				childIterator = scanner.iterator();
			}
		}
		return childIterator;
	}

	/**
	 * Removes the head and returns its scanner unclosed, so the caller owns closing it. Returns
	 * null when nothing was open.
	 */
	public synchronized DirectoryScanner pop() {
		if (!queue.isEmpty()) {
			queue.remove(0);
		}
		DirectoryScanner popped = scanner;
		scanner = null;
		openHead();
		return popped;
	}

	public boolean isQueueEmpty() {
		return queue.isEmpty();
	}

	private synchronized void openHead() {
		// An open head is kept, so append() never replaces it.
		if (scanner == null) {
			scanner = queue.isEmpty() ? null : new DirectoryScanner(queue.get(0));
		}
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void close() {
		// Cleared first so later openHead() calls find nothing to open.
		queue.clear();
		isClosed = true;
		if (scanner != null) {
			scanner.close();
		}
	}
}
