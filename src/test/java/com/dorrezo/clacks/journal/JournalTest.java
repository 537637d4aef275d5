/*
 * Covers JournalLock's rule of one writer or many readers, and FileBackedJournal's use of it. A
 * journaler asks for a mode with request and, if granted, receives its key through grant; that key
 * then gates read, write and relinquish. While open, the file journal keeps a lock file. It stores
 * each write as a new page file and reads back the newest page, and when it opens it deletes pages
 * older than its window.
 */
package com.dorrezo.clacks.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.TestSupport;
import com.dorrezo.clacks.util.Clock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JournalTest {
    @TempDir
    Path dir;

    /**
     * Keeps the key the journal passes to grant, since request itself only reports whether access
     * was given.
     */
    private static class Holder implements Journaler {
        JournalKey key;

        @Override
        public void grant(JournalKey key) {
            this.key = key;
        }
    }

    @Test
    public void lockGrantsOneWriterOrManyReaders() {
        JournalLock lock = new JournalLock();
        JournalKey writer = new JournalKey(JournalKey.Mode.WRITE);
        JournalKey reader = new JournalKey(JournalKey.Mode.READ);
        assertTrue(lock.tryLock(writer));
        // The same write key can lock again, but no other key, reader or writer, gets in while it
        // holds the lock. A write key may also read.
        assertTrue(lock.tryLock(writer));
        assertFalse(lock.tryLock(reader));
        assertFalse(lock.tryLock(new JournalKey(JournalKey.Mode.WRITE)));
        assertTrue(lock.canAccess(writer, JournalKey.Mode.READ));
        lock.unlock(writer);
        assertFalse(lock.canAccess(writer, JournalKey.Mode.WRITE));
        assertTrue(lock.tryLock(reader));
        // After the writer unlocks, read keys share the lock and the writer is refused. Expiring a
        // key ends its access even though it was never unlocked.
        assertTrue(lock.tryLock(new JournalKey(JournalKey.Mode.READ)));
        assertFalse(lock.canAccess(reader, JournalKey.Mode.WRITE));
        assertFalse(lock.tryLock(writer));
        reader.expire();
        assertFalse(lock.canAccess(reader, JournalKey.Mode.READ));
    }

    @Test
    public void fileJournalReadsTheLatestPageAndHoldsItsLockFile() throws Exception {
        Journal journal = FileBackedJournal.open(dir);
        // A second open of the same directory fails while the first holds .journal.lck.
        assertThrows(Journal.JournalException.class, () -> FileBackedJournal.open(dir));

        Holder writer = new Holder();
        Holder reader = new Holder();
        assertTrue(journal.request(writer, JournalKey.Mode.WRITE));
        assertFalse(journal.request(reader, JournalKey.Mode.READ));
        // Nothing has been written yet, so read returns null; after two writes the newest page is
        // read.
        assertNull(journal.read(writer.key));
        journal.write(writer.key, TestSupport.json("{'n':1}"));
        journal.write(writer.key, TestSupport.json("{'n':2}"));
        assertEquals(2L, journal.read(writer.key).get("n"));
        try (var pages = Files.list(dir)) {
            // Two pages plus the lock file.
            assertEquals(3, pages.count());
        }

        journal.relinquish(writer.key);
        // A relinquished key can no longer read, and the freed lock is then granted to the reader,
        // whose key cannot write.
        assertThrows(Journal.JournalException.class, () -> journal.read(writer.key));
        assertTrue(journal.request(reader, JournalKey.Mode.READ));
        assertThrows(Journal.JournalException.class, () -> journal.write(reader.key, new JSONObject()));
        journal.close();
        assertThrows(Journal.JournalException.class, () -> journal.read(reader.key));
        // After close, keys no longer work and the lock file is gone.
        assertFalse(Files.exists(dir.resolve(".journal.lck")));

        // The latest page of an earlier day is still read, and a page past the window is removed.
        try (var pages = Files.list(dir)) {
            for (Path page : pages.collect(Collectors.toList())) {
                Files.delete(page);
            }
        }
        DateTimeFormatter day = DateTimeFormat.forPattern("yyyyMMdd");
        Files.writeString(dir.resolve(day.print(Clock.today().minusDays(1)) + "120000_00.json"), "{\"n\":2}");
        Path fossil = Files.writeString(dir.resolve(day.print(Clock.today().minusDays(40)) + "120000_00.json"), "{\"n\":0}");
        Journal reopened = FileBackedJournal.open(dir);
        Holder again = new Holder();
        reopened.request(again, JournalKey.Mode.READ);
        assertEquals(2L, reopened.read(again.key).get("n"));
        assertFalse(Files.exists(fossil));
        reopened.close();
    }
}
