package com.dorrezo.clacks.io;

import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.journal.JournalKey;
import com.dorrezo.clacks.journal.Journaler;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * A {@link DogEar} implementation which persists and restores line counts
 * through a {@link Journal}.
 * <p/>
 * One instance is shared per {@link Journal}; it is reference counted and
 * written back to the journal when the last holder closes it.
 */
public class JournaledDogEar implements DogEar, Journaler {
	/**
	 * This holds one entry per journal. close removes the entry at zero holders, so a later
	 * getInstance builds a new instance and loads it again.
	 */
	private static Map<Journal, JournaledDogEar> instances = new HashMap<Journal, JournaledDogEar>();
	private static Logger logger = LogManager.getLogger(JournaledDogEar.class);
	private final Map<Path, Integer> bookmarks = new HashMap<Path, Integer>();
	private final Journal journal;
	private JournalKey journalKey;
	private int refs;

	/**
	 * Each call adds a holder, so every call must be matched by one close.
	 */
	public static JournaledDogEar getInstance(final Journal journal) {
		if (!instances.containsKey(journal)) {
			instances.put(journal, new JournaledDogEar(journal));
		}

		final JournaledDogEar instance = instances.get(journal);
		instance.increment();
		return instance;
	}

	private JournaledDogEar(final Journal journal) {
		this.journal = journal;
		this.journalKey = null;
		this.refs = 0;

		// load reads with journalKey, which only grant sets. The request comes first, so a key
		// granted during it is in place for the read.
		journal.request(this, JournalKey.Mode.WRITE);
		load();
	}

	private void load() {
		final JSONObject json = journal.read(journalKey);

		if (null == json) {
			return;
		}

		for (final Object key : json.keySet()) {
			// One malformed entry discards all counts, including entries already accepted.
			if (!(key instanceof String) || !(json.get(key) instanceof Long)) {
				logger.warn("Persisted dog-ears are corrupted. Resetting all counts");
				bookmarks.clear();
				return;
			}

			final Path dePath = Paths.get((String) key);
			final int deLines = ((Long) json.get(key)).intValue();
			// Counts of zero or less are not restored.
			if (deLines <= 0) {
				continue;
			}

			bookmarks.put(dePath, deLines);
		}
	}

	private void dump() {
		final JSONObject json = new JSONObject(bookmarks);
		journal.write(journalKey, json);
	}

	@Override
	public void mark(final Path path, final int linesIn) {
		bookmarks.put(path, linesIn);
	}

	@Override
	public int recall(final Path path) {
		if (bookmarks.containsKey(path)) {
			// A bookmark is handed out only once. A second recall returns 0 unless the path is
			// marked again.
			return bookmarks.remove(path);
		}
		return 0;
	}

	public void increment() {
		++refs;
	}

	@Override
	public void clear(final Path path) {
		bookmarks.remove(path);
	}

	@Override
	public void close() {
		// Extra closes are ignored, so the count never goes negative and nothing is dumped twice.
		if (refs <= 0) {
			// thou shalt not go into negative zone
			return;
		}

		if (refs > 0) {
			refs--;
		}

		if (refs == 0) {
			// The dump happens before relinquishing because the write still uses the held key.
			dump();

			// relinquish the journal hold to let closing occur and reset internal state
			journal.relinquish(journalKey);
			journalKey = null;

			// remove this instance from instances cache
			instances.remove(journal);
		}
	}

	public void grant(final JournalKey key) {
		journalKey = key;
	}
}
