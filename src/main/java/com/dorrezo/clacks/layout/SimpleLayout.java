/*
 * Supplies a layout with a single scanner caste: every caste gets the same file scanner, built
 * once over a base directory with a post action and an optional journal. The throttler is passed
 * through, and each getSelector call returns a new dummy selector. close() shuts the scanner
 * before the journal. Instances come only from the builder, which fills in defaults and checks the
 * base path.
 */
package com.dorrezo.clacks.layout;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.io.DirectoryScanner;
import com.dorrezo.clacks.io.FileScanner;
import com.dorrezo.clacks.io.PathAction;
import com.dorrezo.clacks.io.PathActions;
import com.dorrezo.clacks.io.Scanner;
import com.dorrezo.clacks.io.Selector;
import com.dorrezo.clacks.io.Selectors;
import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.throttle.Throttler;
import com.dorrezo.clacks.throttle.Throttlers;

import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleLayout implements Layout<SimpleLayout.Caste> {
    private static final Logger logger = LogManager.getLogger(SimpleLayout.class);
    /**
     * There is only one constant, so getScanner's argument never changes the result.
     */
    public enum Caste {
        Simple
    }

    public static Builder builder() {
        return new Builder();
    }

    private final Throttler throttler;
    private final FileScanner scanner;
    private final Journal journal;

    private SimpleLayout(Path basePath, PathAction postAction, Throttler throttler, Journal journal) {
        this.throttler = throttler;
        this.journal = journal;
        // The layout creates and holds this scanner, and close() is the only place that shuts it.
        scanner = new FileScanner(new DirectoryScanner(basePath), postAction, journal);
    }

    @Override
    public Scanner<String> getScanner(Caste caste) {
        return scanner;
    }

    @Override
    public Class<Caste> getScannerCaste() {
        return Caste.class;
    }

    @Override
    public Selector getSelector() {
        return Selectors.newDummySelector();
    }

    @Override
    public Throttler getThrottler() {
        return throttler;
    }

    @Override
    public void close() {
        // A failure while closing the scanner is logged instead of thrown, so the journal below
        // still gets closed.
        try {
            scanner.close();
        } catch (Exception e) {
            logger.error("Error while closing scanner", e);
        }

        // The journal may be null because build() only warns when it is missing.
        if (journal != null) {
            journal.close();
        }
    }

    public static class Builder {
        private Path basePath;
        private PathAction postAction;
        private Throttler throttler;
        private Journal journal;

        /**
         * By default processed paths are deleted and the throttler comes from
         * Throttlers.newFalseThrottler(). The base path and journal start unset.
         */
        private Builder() {
            postAction = PathActions.delete();
            throttler = Throttlers.newFalseThrottler();
            basePath = null;
            journal = null;
        }

        public SimpleLayout build() {
            // Only the base path is required, and every setter may be skipped. Setting the base
            // path back to null also makes the build fail.
            if (basePath == null) {
                throw new ClacksException("Base path must be specified");
            }

            if (journal == null) {
                logger.warn("No journal specified");
            }

            return new SimpleLayout(basePath, postAction, throttler, journal);
        }

        public Builder setBasePath(Path basePath) {
            this.basePath = basePath;
            return this;
        }

        public Builder setJournal(Journal journal) {
            this.journal = journal;
            return this;
        }

        public Builder setPostAction(PathAction postAction) {
            this.postAction = postAction;
            return this;
        }

        public Builder setThrottler(Throttler throttler) {
            this.throttler = throttler;
            return this;
        }
    }
}
