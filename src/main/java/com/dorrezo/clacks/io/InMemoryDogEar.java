package com.dorrezo.clacks.io;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class InMemoryDogEar implements DogEar {
	/**
	 * One instance is shared by every scanner without a journal, so bookmarks from all of them
	 * share one map keyed by path.
	 */
	private static InMemoryDogEar instance = null;
	private Map<Path, Integer> bookmarks;
	
	public static InMemoryDogEar getInstance() {
		if (instance == null) {
			instance = new InMemoryDogEar();
		}
		return instance;
	}
	
	private InMemoryDogEar() {
		bookmarks = new HashMap<>();
	}

	@Override
	public void mark(Path path, int linesIn) {
		bookmarks.put(path, linesIn);
	}

	@Override
	public int recall(Path path) {
		if (bookmarks.containsKey(path)) {
			// A position is handed out only once: marking 12 then recalling gives 12, and
			// recalling again gives 0.
			return bookmarks.remove(path);
		}
		return 0;
	}

	@Override
	public void clear(Path path) {
		// We don't need a reclamation strategy for this case
		// A recalled entry is removed as well
		bookmarks.remove(path);
	}
	
	@Override
	public void close() { }
}
