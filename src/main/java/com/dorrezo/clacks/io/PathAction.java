package com.dorrezo.clacks.io;

import java.nio.file.Path;

/**
 * A {@link PathAction} is an {@link IOAction} applied on
 * a {@link Path}.
 */
public interface PathAction extends IOAction<Path> {
}
