/*
 * Turns a scanner of file paths into one stream of text lines. RecordIterator takes paths from the
 * source and reads each file line by line. When a file is exhausted, it closes the file, runs the
 * post action on it and opens the next one. The count of lines handed out for each file is
 * bookmarked in a dog ear, so a file that is opened again skips the lines already returned. When
 * the source has no more paths, the iterator waits and hasNext reports false until a later call or
 * onTick finds new paths; one RecordIterator is shared by every caller of iterator().
 */
package com.dorrezo.clacks.io;

import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.metronome.Ticking;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileScanner implements Scanner<String>, Ticking {
    private static final Logger logger = LogManager.getLogger(FileScanner.class);
    
    private final RecordIterator iterator;

    public FileScanner(Scanner<Path> source, PathAction post) {
        // In-memory journalling
        this(source, post, null, Charset.forName("UTF-8"));
    }

    public FileScanner(Scanner<Path> source, PathAction post, Journal journal) {
        this(source, post, journal, Charset.forName("UTF-8"));
    }

    public FileScanner(Scanner<Path> source, PathAction post, Journal journal, Charset charset) {
        iterator = new RecordIterator(source, post, journal, charset);
    }

    @Override
    public Iterator<String> iterator() {
    	if (iterator.isClosed) {
            throw new ScannerException("Cannot acquire iterator after close");
        }
        return iterator;
    }
    
    @Override
    public void onTick() {
        if (iterator.isClosed) {
            return;
        }
        iterator.onTick();
    }
    
    @Override
    public boolean isClosed() {
    	return iterator.isClosed;
    }

    @Override
    public void close() {
        iterator.close();
    }

    private static class RecordIterator implements Iterator<String>, AutoCloseable, Ticking {
        private final Scanner<Path> source;
        private final PathAction post;
        private final Charset charset;

        private BufferedReader currentReader;
        private Iterator<Path> sourceIterator;
        private Path currentPath;
        private String nextRecord;
        private int linesIn;
        private boolean waiting;
        private boolean isClosed;

        private final DogEar dogEar;

        public RecordIterator(Scanner<Path> source, PathAction post, Journal journal, Charset charset) {
            this.source = source;
            this.post = post;
            this.charset = charset;
            // Without a journal, the process-wide InMemoryDogEar instance is used, so its
            // bookmarks are shared by every scanner built that way.
            dogEar = journal == null ? DogEars.getInMemory() : DogEars.getJournaled(journal);

            // If the underlying source is empty, wait for it to fill up
            waiting = true;
            // A scanner built on a source that is already closed starts out closed.
            isClosed = source.isClosed();
        }

        @Override
        public synchronized void close() {
            // The position is saved before anything is closed, so a later scanner on the same file
            // resumes there.
            if (currentPath != null) {
                dogEar.mark(currentPath, linesIn);
            }
            // Block everything
            nextRecord = null;
            currentPath = null;
            waiting = true;
            isClosed = true;
            dogEar.close();
            try {
                source.close();
            } catch (ScannerException e) {
                // ScannerException passes through unchanged, and other failures from the source
                // are wrapped in one.
                throw e;
            } catch (Exception e) {
                throw new ScannerException("Error while closing source", e);
            }
            try {
                if (currentReader != null) {
                    currentReader.close();
                }
            } catch (IOException e) {
                throw new ScannerException("Error while closing source", e);
            }
            currentReader = null;
        }

        @Override
        public synchronized boolean hasNext() {
            if (nextRecord == null) {
                nextRecord = getNextRecord();
            }
            return nextRecord != null;
        }

        @Override
        public void remove() {
            // We won't remove anything
        }

        @Override
        public synchronized String next() {
            String currentRecord = nextRecord;
            // linesIn counts records returned to the caller and is incremented before the
            // look-ahead read below, so a bookmark never counts the buffered record.
            linesIn++;
            nextRecord = getNextRecord();
            return currentRecord;
        }

        private Path getNextPath() {
            if (isClosed) {
                return null;
            }
            if (source.isClosed()) {
                logger.error("Underlying source has been closed");
                close();
                return null;
            }
            // While waiting, each call takes a fresh iterator from the source, which for a
            // refreshing source lists its contents again. The iterator stays waiting until that
            // fresh iterator has an element.
            if (waiting) {
                sourceIterator = source.iterator();
                if (!sourceIterator.hasNext()) {
                    // Not enough data yet
                    return null;
                } 
                waiting = false;
            }
            if (!sourceIterator.hasNext()) {
                // Once the current source iterator runs out, the next call asks the source again.
                waiting = true;
                // We'll just have to wait until the source gets more data
                return null;
            } 
            return sourceIterator.next();
        }

        private BufferedReader getNextReader() {
            if (currentReader != null) {
                // We've opened it; close it
                try {
                    currentReader.close();
                } catch (IOException e) {
                    logger.error(String.format("Could not close reader wrapping %s", currentPath), e);
                }
            }
            // POST processing
            // A failing POST action is logged and the position is saved
            try {
                // The post action runs on the previous file only after its reader is closed. If it
                // fails, the failure is logged, the file's position is bookmarked and scanning
                // goes on to the next file.
                if (currentPath != null) {
                    post.perform(currentPath);
                }
            } catch (RuntimeException e) {
                // Save the position in the file
                dogEar.mark(currentPath, linesIn);
                logger.error(String.format("POST on %s has failed", currentPath), e);
                logger.error(String.format("POST %s and clear journalling by hand", currentPath));
            }

            BufferedReader reader = null;
            try {
                currentPath = getNextPath();
                if (currentPath == null || !Files.exists(currentPath)) {
                    // Nothing to read yet, or the file went away;
                    // try again on a later attempt
                    currentPath = null;
                    return null;
                }
                reader = Files.newBufferedReader(currentPath, charset);
                logger.info(String.format("Scanning file %s", currentPath.toString()));
                // For example, a bookmark of 120 skips 120 lines and linesIn starts at 120, so
                // later bookmarks still count from the top of the file. The in-memory dog ear
                // removes the entry when it is recalled.
                linesIn = dogEar.recall(currentPath);
                if (linesIn > 0) {
                	logger.info(String.format("Skipping first %d lines", linesIn));
                	for (int i = 0; i < linesIn; i++) {
                		reader.readLine();
                	}
                }
                return reader;
            } catch (IOException e) {
                logger.error(String.format("Could not read %s.", currentPath), e);
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException closing) {
                    logger.error(String.format("Could not close reader wrapping %s", currentPath), closing);
                }
            }
            // We didn't mark it; will be reprocessed. Dropping currentPath keeps the next file
            // switch from running POST on it.
            currentPath = null;
            return null;
        }

        private String getNextRecord() {
            String buffered = nextRecord;
            try {
                // Move on to the next reader until a record is found
                // or no reader is left
                do {
                    // A null buffered means there is no look-ahead record, so the current reader,
                    // if any, is replaced rather than read further. The loop also passes over
                    // empty files, each of which is posted when the next reader is fetched, and it
                    // stops once no reader is available.
                    if (waiting || buffered == null || (buffered = currentReader.readLine()) == null) {
                        // Waiting, or the current reader is exhausted
                        currentReader = getNextReader();
                        buffered = currentReader == null ? null : currentReader.readLine();
                    }
                } while (currentReader != null && buffered == null);
            } catch (IOException e) {
                logger.error(String.format("Could not read the next record from %s", currentPath), e);
                // Broken stream
                logger.error(String.format("POST %s manually", currentPath));
                // A broken stream bookmarks the position reached and drops currentPath, so the
                // next file switch skips post for that file and a later read resumes from the
                // bookmark.
                dogEar.mark(currentPath, linesIn);
                currentPath = null;
                return null;
            }
            return buffered;
        }
        
        public synchronized void onTick() {
            // Spin forth the current file and open a new one as soon as
            // possible
            if (currentPath != null) {
                dogEar.mark(currentPath, linesIn);
            }
            // Forces a switch: the current file is bookmarked and abandoned without post, and
            // waiting makes the next path come from a fresh source iterator. The look-ahead record
            // is discarded, but because it was not counted in linesIn, it comes back when the file
            // is reopened.
            waiting = true;
            currentPath = null;
            nextRecord = getNextRecord();
        }
    }
}
