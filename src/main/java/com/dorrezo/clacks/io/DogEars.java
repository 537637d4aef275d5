/*
 * Hands out dog ears: the single shared in-memory instance, or a journal-backed one for the given
 * journal.
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.journal.Journal;

public class DogEars {
	public static InMemoryDogEar getInMemory() {
		return InMemoryDogEar.getInstance();
	}

	public static JournaledDogEar getJournaled(Journal journal) {
		return JournaledDogEar.getInstance(journal);
	}
}
