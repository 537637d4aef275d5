/*
 * Builds PathAction instances. delete and move act on the file system and wrap any IOException in
 * an IOActionException, while none and transpose only compute a path.
 */
package com.dorrezo.clacks.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PathActions {
	public static PathAction delete() {
		return new PathAction() {
			@Override
			public Path perform(final Path p) {
				try {
					Files.deleteIfExists(p);
				} catch (IOException ioE) {
					throw new IOActionException(ioE);
				}
				return p;
			}
		};
	}

	public static PathAction move(final Path target) {
		return new PathAction() {
			@Override
			public Path perform(final Path p) {
				try {
					// The file keeps its name under the target directory and replaces any file
					// already there; the result is the new location.
					return Files.move(p, target.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ioE) {
					throw new IOActionException(ioE);
				}
			}
		};
	}

	public static PathAction none() {
		return new PathAction() {
			@Override
			public Path perform(final Path p) {
				return p;
			}
		};
	}

	public static PathAction transpose(final Path target) {
		return new PathAction() {
			@Override
			public Path perform(final Path p) {
				// Only the path is built; nothing on disk changes.
				return target.resolve(p.getFileName());
			}
		};
	}
}
