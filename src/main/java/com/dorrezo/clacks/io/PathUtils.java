/*
 * Helpers for listing output paths. filterFinalised passes regular files whose names lack the
 * partial-file extension, and Grafter re-roots each path of a source iterable under a target
 * directory as it is iterated, using PathActions.transpose.
 */
package com.dorrezo.clacks.io;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

public class PathUtils {
	public static final DirectoryStream.Filter<Path> filterFinalised = new DirectoryStream.Filter<Path>() {
		@Override
		public boolean accept(final Path entry) throws IOException {
			return Files.isRegularFile(entry) && !entry.getFileName().toString().endsWith(Constants.PARTIAL_FILE_EXT);
		}
	};

	public static class Grafter implements Iterable<Path> {
		private final Iterable<Path> source;
		private final GraftingIterator iterator;

		public Grafter(final Path target, final Iterable<Path> source) {
			iterator = new GraftingIterator(target);
			this.source = source;
		}

		@Override
		public Iterator<Path> iterator() {
			// One GraftingIterator is reused: each call points it at a fresh source iterator,
			// which restarts any iteration already under way.
			iterator.wrap(source.iterator());
			return iterator;
		}

		private static class GraftingIterator implements Iterator<Path> {
			private Iterator<Path> wrapped;
			private IOAction<Path> graft;

			private GraftingIterator(final Path target) {
				graft = PathActions.transpose(target);
			}

			private void wrap(final Iterator<Path> wrapped) {
				this.wrapped = wrapped;
			}

			@Override
			public boolean hasNext() {
				return wrapped.hasNext();
			}

			@Override
			public Path next() {
				// Only the file name is kept, so a/b/x.log under target t becomes t/x.log.
				return graft.perform(wrapped.next());
			}

			@Override
			public void remove() {
				// no-op
			}
		}
	}
}
