package com.dorrezo.clacks.io;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.util.Clock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * File dumper that snips the incoming stream into files of a fixed
 * number of records.
 */
public class FileSnipper implements Dumper<String> {
    private final Logger logger = LogManager.getLogger(FileSnipper.class);
    public static final int DEFAULT_SNIP = 5000;
    private static final String DEFAULT_SUFFIX = "";
    /**
     * Century then year of century give the four-digit year, followed by month through second: 14
     * digits in all.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("CCYYMMddHHmmss");
    /**
     * Expands to "%s%s_%03d.dat.partial". Suffix "x", stamp S and fragment 7 give
     * "xS_007.dat.partial".
     */
    private static final String FILENAME_FORMAT = String.format("%s%s", "%s%s_%03d.dat", Constants.PARTIAL_FILE_EXT);
    
    private final Path basePath;
    private final String suffix;

    private final int snipLength;
    
    /**
     * Null when no positive timeout was given.
     */
    private final Shears shearingThread;
    /**
     * snipLock orders snips against each other. dumperLock guards swapping and writing the current
     * dumper.
     */
    private final Object snipLock = new Object();
    private final Object dumperLock = new Object();
    
    // To help assemble the dump file
    private String lastSnipSuffix;
    private int lastFragment;
    private FileDumper dumper;
    private Path primedDumpFile;

    private int recordsWritten;
    
    /**
     * 
     * @param basePath The directory to dump in
     */
    public FileSnipper(Path basePath) {
        this(basePath, DEFAULT_SUFFIX, DEFAULT_SNIP);
    }
    
    /**
     * Create a snipper with a certain timeout
     * If timeout is set; a separate thread will be spawned to monitor the Snipper's activity
     * On a timeout of N milliseconds; if the snipper hasn't snipped in the last N
     * milliseconds; it will snip the file.
     * @param basePath      Directory to dump in
     * @param timeout       Maximum snipping time, in millis. 0 or -ve implies none
     */
    public FileSnipper(Path basePath, long timeout) {
        this(basePath, DEFAULT_SUFFIX, DEFAULT_SNIP, timeout);
    }

    /**
     * 
     * @param basePath    The directory to dump to
     * @param suffix      A basic suffix for the snipper
     * @param snipLength  Snip on this many records
     */
    public FileSnipper(Path basePath, String suffix, int snipLength) {
        this(basePath, suffix, snipLength, -1);
    }
    
    /**
     * 
     * @param basePath          The directory to dump to
     * @param suffix            A basic suffix for the snipper
     * @param snipLength        Snip on this many records
     * @param timeoutInMillis   Maximum snipping time, in millis. 0 or -ve implies none
     */
    public FileSnipper(Path basePath, String suffix, int snipLength, long timeoutInMillis) {
        this.basePath = basePath;
        this.snipLength = snipLength;
        this.suffix = suffix;
        
        // IO misc
        lastFragment = -1;
        lastSnipSuffix = null;
        dumper = null;
        primedDumpFile = null;
        
        // To fire up a snip on the first dump()
        recordsWritten = snipLength + 1;
        // recordsWritten starts above snipLength so the first dump() snips, which with no dumper
        // open only resets the count.
        shearingThread = timeoutInMillis > 0 ? startShearing(timeoutInMillis) : null;
    }

    /**
     * Write a string to the snip file
     */
    @Override
    public void dump(String data) {
        // Write whatever needs to be written to the file
        // Snip synchronisation is tied to the dump synchronisation
        // Since snipping doesn't occur if the dump() call is in progress
        synchronized (snipLock) {
            // With snipLength 5000, the 5001st record starts a new file.
            if (recordsWritten >= snipLength) {
                snip();
            }
            // Dumper can't be switched in some other thread while an incoming record
            // is being dumped in to an obsolete dumper
            synchronized (dumperLock) {
                // Files are opened lazily, so a snip with no records in between never leaves an empty
                // file.
                if (dumper == null) {
                    primedDumpFile = primeDumpFile();
                    dumper = wrapDumper(primedDumpFile);
                }
                dumper.dump(data);
                recordsWritten++;
            }
        }
    }
    
    /**
     * The default snipper uses FileDumper to write to the file
     * You can override only this part of the snipper's implementation
     * if you want an alternative format
     * @param path  The path to the file being opened
     * @return      A dumper that will write to the path
     */
    protected FileDumper wrapDumper(Path path) {
        return new FileDumper(path);
    }
    
    /**
     * Manually trigger snipping of the input file.
     */
    public void snip() {
        // Note: Critical section; the snip lock isn't taken here, only the dumper lock
        // Snip gets called from dump() under the snip lock,
        // manually or from the timer thread
        if (shearingThread != null) {
            // Every snip, whether by count, by hand or by timer, restarts the timeout.
            shearingThread.inform();
        }
        synchronized(dumperLock) {
            if (dumper != null) {
                try {
                    dumper.close();
                    finaliseDumpFile(primedDumpFile);
                } catch (Exception e) {
                    logger.error(String.format("Failure while finalising %s", primedDumpFile.toString()), e);
                }
                // Dropped even when closing failed, so the next record opens a new file.
                dumper = null;
            }
            // Reset even when closing or renaming failed. The failure is only logged and writing
            // carries on.
            recordsWritten = 0;
        }
    }
    
    private Path primeDumpFile() {
        String snipDateSuffix = DATE_FORMAT.print(Clock.now());
        Path primedPath = null;
        // Fragment counter, reset whenever the date suffix changes
        if (!snipDateSuffix.equals(lastSnipSuffix)) {
            lastFragment = -1;
        }
        lastSnipSuffix = snipDateSuffix;
        // Start looping
        for (int fragment = lastFragment + 1; fragment < 1000; fragment++) {
            String name = String.format(FILENAME_FORMAT, suffix, snipDateSuffix, fragment);
            primedPath = basePath.resolve(name);
            Path finalisedPath = getFinalisedPath(primedPath);
            // Neither the partial nor the finalised file may exist already
            if (Files.notExists(primedPath) && Files.notExists(finalisedPath)) {
                lastFragment = fragment;
                return primedPath;
            } 
        }
        // Existing files are never clobbered
        throw new ClacksException("Unable to generate a unique path");
    }
    
    private Shears startShearing(long timeout) {
        Shears shears = new Shears(timeout);
        Thread shearingThread = new Thread(shears);
        shears.setContext(shearingThread, snipLock);
        shearingThread.start();
        return shears;
    }
    
    private static void finaliseDumpFile(Path primedFile) throws IOException {
        // The rename is atomic, so the finalised name appears only with the whole content. It
        // throws if the filesystem can't move atomically.
        Files.move(primedFile, getFinalisedPath(primedFile), StandardCopyOption.ATOMIC_MOVE);
    }
    
    private static Path getFinalisedPath(Path primedFile) {
        String primed = primedFile.getFileName().toString();
        // Strips the 8-character partial extension: "xS_007.dat.partial" becomes "xS_007.dat". The
        // name must end with that extension.
        int trim = primed.length() - Constants.PARTIAL_FILE_EXT.length();
        return primedFile.resolveSibling(primed.substring(0, trim));
    }
    
    @Override
    public void close() throws Exception {
        if (shearingThread != null) {
            // Stopped first so the timer can't snip while the last file is being finalised.
            shearingThread.stop();
        }
        // A snip already under way finishes first, so the last file is finalised once.
        synchronized (dumperLock) {
            if (dumper != null) {
                dumper.close();
                finaliseDumpFile(primedDumpFile);
            }
            dumper = null;
        }
    }

    /**
     * Timer that snips once no snip has happened for timeout milliseconds.
     */
    private class Shears implements Runnable {
        private final long timeout;
        private long lastSnip;
        private volatile boolean keepShearing;
        private Thread me;
        private Object lock;
        
        private Shears(long timeout) {
            this.timeout = timeout;
            // Set before the thread starts, so a stop() that comes first is not undone by run().
            keepShearing = true;
            // Initialise what needs to be initialised
            // for this run
            inform();
        }
        
        private void setContext(Thread thread, Object lock) {
            me = thread;
            this.lock = lock;
        }
        
        private void inform() {
            lastSnip = Clock.now().getMillis();
        }
        
        public void stop() {
            keepShearing = false;
            me.interrupt();
        }
        
        @Override
        public void run() {
            while(keepShearing) {
                try {
                    // Timeout / snooze
                    // We know exactly how long to sleep until the next snip is due
                    // The only thing that can mess this up is the wall clock moving backwards
                    long rem = 0;
                    synchronized(lock) {
                        long now = Clock.now().getMillis();
                        // With a timeout of 60000 and the last snip 45000 ms ago, rem is 15000, so
                        // the thread sleeps 15 seconds.
                        rem = timeout - (now - lastSnip);
                        if (rem <= 0) {
                            // Runs under snipLock, so a dump() can't snip at the same time. snip()
                            // calls inform(), so the loop comes back to a full timeout.
                            snip();
                            continue;
                        }
                    }
                    // This gets interrupted when the snipper is closed
                    Clock.snooze(rem, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }
    }
}
