package com.dorrezo.clacks.journal;

import com.dorrezo.clacks.util.Clock;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Journal stored in disk files.
 *
 * Each opening of a journal will locks the journal for exclusive access.
 *
 * Every instance of a {@link FileBackedJournal} works on a directory. To prevent other
 *  instances working on the same directory at the same time, a lock file is created
 *  on creation. This is however not thread safe.
 *
 * By default the files are paged daily.
 */
public class FileBackedJournal extends AbstractJournal {

  private static final Logger logger = LogManager.getLogger(FileBackedJournal.class);
  /**
   * A relative name resolved against each journal directory. While it exists, no other instance
   * can open that directory.
   */
  private static final Path globalLockFile = Paths.get(".journal.lck");

  /**
   * Page name is the timestamp prefix plus a two-digit serial. Serial 7 gives _07.json, so serials
   * run from 00 to 99.
   */
  private static final String FILENAME_FORMAT = "%s_%02d.json";
  /**
   * CCYY is century plus year-of-century, a four-digit year. The 14-digit second-resolution prefix
   * therefore sorts lexicographically in time order.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("CCYYMMddHHmmss");

  private final Path location;
  private final JSONParser parser;
  private final Pager pager;

  /**
   * Creates a file backed journal instance. Acquires the journal lock.
   * @param location Directory where the files will be written
   * @param pager {@link Pager} to use for reading and writing
   */
  private FileBackedJournal(Path location, Pager pager) {

    // The lock file is taken before any field is set. A directory already in use fails
    // construction with JournalException.
    lockJournal(location);

    this.location = location;
    this.parser = new JSONParser();
    this.pager = pager;
  }

  /**
   * Creates a {@link Journal} with a daily paging policy.
   * @param location Directory where the files will be written
   * @return New Journal
   */
  public static Journal open(Path location) {
    return open(location, dailyPager);
  }

  /**
   * Creates a {@link Journal} with specified paging policy.
   * @param location Directory where the files will be written
   * @param pager {@link Pager} to use for reading and writing
   * @return New Journal
   */
  public static Journal open(Path location, Pager pager) {
    return new FileBackedJournal(location, pager);
  }

  @Override
  public void write(JournalKey key, JSONObject entry) {

    // Only the key currently holding the write slot passes. READ keys and expired keys are
    // rejected.
    if (!lock.canAccess(key, JournalKey.Mode.WRITE))
      throw new JournalException("No write access to journal");

    // Find empty page to write into
    String prefix = DATE_FORMAT.print(Clock.now());
    // Pages are never overwritten. Writes within the same second get increasing serials, up to 100
    // per second.
    int serial = 0;

    // Path is relative to the journal location
    Path path = null;
    do {
      if (serial >= 100)
        throw new JournalException("Writes too frequent");
      // The serial is incremented after formatting, so the first candidate is _00.
      path = Paths.get(String.format(FILENAME_FORMAT, prefix, serial++));
    } while(Files.exists(this.location.resolve(path)));

    // Write to new page
    try {
      // Each write creates a fresh file. read returns the lexicographically latest relevant page.
      try (BufferedWriter writer = Files.newBufferedWriter(location.resolve(path), Charset.forName("UTF-8"))) {
        writer.write(entry.toJSONString());
      }
    } catch (IOException e) {
      throw new JournalException("Journal write failure", e);
    }
  }

  @Override
  public JSONObject read(JournalKey key) {

    // Both READ keys and the current WRITE key pass this check.
    if (!lock.canAccess(key, JournalKey.Mode.READ))
      throw new JournalException("No read access to journal");

    // Find latest (sorted lexicographically) page
    Path latest = this.location;
    List<Path> fossils = new ArrayList<>();

    // Only pages matching the pager filter are listed. With the daily pager, that means every
    // page, so earlier days are read and the irrelevant ones removed.
    try(DirectoryStream<Path> directory = Files.newDirectoryStream(location, this.pager.getFilter())) {
      for (Path entry: directory) {

        // Check if page is relevant
        if (!this.pager.isRelevant(entry)) {
          // Irrelevant pages are only collected here. They are deleted after the directory stream
          // is closed.
          fossils.add(entry);
          continue;
        }

        // Check if latest
        if (latest != null && latest.compareTo(entry) >= 0)
          continue;

        // New Latest
        latest = entry;
      }
    }
    catch (IOException e) {
      throw new JournalException("Journal read failure", e);
    }

    // Remove fossils
    for(Path fossil: fossils) {
      try {
        // A failed delete is only logged and does not stop the read.
        Files.delete(fossil);
      } catch (IOException e) {
        logger.warn(String.format("Could not remove %s", fossil), e);
      }
    }

    // If nothing found, return null
    if (latest == location)
      return null;

    // Read file
    try (Reader reader = Files.newBufferedReader(latest, Charset.forName("UTF-8"))) {
        // Parses the whole page. Malformed JSON surfaces as a JournalException naming the file.
        // READ keys may be held on several threads, and the parser keeps state between calls.
        synchronized (this.parser) {
          return (JSONObject) this.parser.parse(reader);
        }

    } catch (IOException e) {
      throw new JournalException("Journal read failure", e);

    } catch (ParseException e) {
      throw new JournalException(String.format("Cannot read journal. %s is corrupted", latest), e);
    }
  }

  @Override
  public void close() throws JournalException {

    // Removes the directory lock file before expiring keys. A missing lock file is only logged.
    unlockJournal(this.location);
    // Release locks held as well
    super.close();
  }

  private static void lockJournal(Path location) {

      // Create directory if it doesn't exist
    try {
      // Creates any missing parents. An existing non-directory at the path raises
      // FileAlreadyExistsException.
      Files.createDirectories(location);

    } catch (FileAlreadyExistsException e) {
      throw new JournalException(String.format("Refusing to replace file %s", location), e);
    } catch (IOException e) {
      throw new JournalException(String.format("Could not create directory at %s", location), e);
    }

    // Lock journal
    Path lockPath = location.resolve(globalLockFile);
    try {
      // Fails if the file already exists, including one left by an instance that was never closed.
      Files.createFile(lockPath);
    } catch (FileAlreadyExistsException e) {
      throw new JournalException(String.format("Could not acquire lock on store. File %s exists.", lockPath));
    } catch (IOException e) {
      throw new JournalException(String.format("Could not create lock file %s", lockPath), e);
    }
  }

  private static void unlockJournal(Path location) {

    // Remove lock
    Path lockPath = location.resolve(globalLockFile);
    try {
      Files.delete(lockPath);
    } catch (NoSuchFileException e) {
      // A missing lock file is tolerated, so close still goes on to release keys.
      logger.warn(String.format("Lock file %s does not exist", lockPath));
    } catch (IOException e) {
      throw new JournalException("Was unable to unlock journal", e);
    }
  }

  /**
   * Pages journals at daily intervals
   */
  public static Pager dailyPager = new Pager() {

    // Eight-digit day prefix, matching the first eight characters of a page name.
    private final DateTimeFormatter FILTER_FORMAT = DateTimeFormat.forPattern("CCYYMMdd");
    private final String WILDCARD = "glob:%s*.json";
    // Age limit in days, inclusive, for a page to be kept.
    private final int relevance = 30;

    @Override
    public DirectoryStream.Filter<Path> getFilter() {

      // Yields a glob of every *.json page, so pages of earlier days are listed as well: the latest
      // is read across days, and isRelevant picks out the old ones.
      final String glob = String.format(WILDCARD, "");
      final PathMatcher matcher = FileSystems.getDefault().getPathMatcher(glob);

      return new DirectoryStream.Filter<Path>() {

        @Override
        public boolean accept(Path path) throws IOException {
          // The match is on the file name alone, since the glob has no directory part.
          return Files.isRegularFile(path) && matcher.matches(path.getFileName());
        }
      };
    }

    @Override
    public boolean isRelevant(Path path) {

      DateTime today = Clock.today();
      DateTime entryDay = null;

      // Parse date
      try {
        // Names shorter than eight characters, or not starting with a date, throw here. They count
        // as irrelevant and are deleted on read.
        String rawDate = path.getFileName().toString().substring(0, 8);
        entryDay = FILTER_FORMAT.parseDateTime(rawDate);
      }
      catch (Exception e) {
        return false;
      }

      // Check if the page is within the relevance window
      int daysSince = Days.daysBetween(entryDay, today).getDays();
      // A page from 30 days ago is kept and one from 31 days ago is dropped. Future-dated pages
      // (negative days) are dropped too.
      if (daysSince <= relevance && daysSince >= 0)
        return true;

      return false;
    }

  };

  /**
   * Interface to provide different Paging policies for a {@link Journal}.
   * Journal files are sorted lexicographically - so debates about a
   *  case-sensitive 'localeless' comparison aside, paging policies should
   *  ensure that the more relevant page follows the less relevant.
   */
  public interface Pager {

    /**
     * Reads the journal one page at a time.
     * Returns a filter that matches the pages the latest is chosen from.
     * @return A filter getting the pages
     */
    public DirectoryStream.Filter<Path> getFilter();

    /**
     * Checks if the page at the location is relevant to the journal.
     * Pages that are not relevant are removed when the journal is read.
     * @param path Location of the page
     * @return <b>true</b> if the page is relevant, <b>false</b> otherwise
     */
    public boolean isRelevant(Path path);
  }


}
