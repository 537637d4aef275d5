package com.dorrezo.clacks.layout;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.io.DirectoryQueueScanner;
import com.dorrezo.clacks.io.DirectoryScanner;
import com.dorrezo.clacks.io.FileScanner;
import com.dorrezo.clacks.io.IOAction;
import com.dorrezo.clacks.io.PathAction;
import com.dorrezo.clacks.io.PathActions;
import com.dorrezo.clacks.io.Scanner;
import com.dorrezo.clacks.io.Selector;
import com.dorrezo.clacks.io.Selectors;
import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.metronome.BasicMetronome;
import com.dorrezo.clacks.metronome.DayZeroedDurationTicker;
import com.dorrezo.clacks.metronome.Metronome;
import com.dorrezo.clacks.metronome.MillisTick;
import com.dorrezo.clacks.metronome.Ticker;
import com.dorrezo.clacks.metronome.Ticking;
import com.dorrezo.clacks.throttle.Throttler;
import com.dorrezo.clacks.throttle.Throttlers;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A layout wherein there are priority paths that must be processed, which
 * when supplied are usable immediately. There are also slots which are processed 
 * with periodically which do the lower priority jobs. There are also paths which
 * don't fit in any of the slots due to various reasons - they are dumped in an overflow
 * directory.
 * 
 *
 */
public class LayoutOverflowingSlotsWithBypass implements Layout<LayoutOverflowingSlotsWithBypass.Caste>, Ticking {

  /**
   * Priority reads the fixed priority folder. Scheduled reads the slot queue. Overflow reads slots
   * whose time has passed.
   */
  public enum Caste { Priority, Overflow, Scheduled }

  private static final Logger logger = LogManager.getLogger(LayoutOverflowingSlotsWithBypass.class);

  private static final String PRIORITY_FOLDER = "priority";

  private final EnumMap<Caste, Scanner<String>> scanners;
  private final Throttler throttler;
  private final Selector selector;
  private final SlotScheme<Path, MillisTick> scheme;
  private final Ticker<MillisTick> ticker;
  private final Metronome<MillisTick> metronome;
  private final Path basePath;
  private final Journal journal;
  private final Map<Caste, PathAction> postActions;
  private final Map<Caste, PathAction> rolloverActions;

  /**
   * Both queues are replaced on every rollover. The old instance is closed first.
   */
  private DirectoryQueueScanner slotQ;
  private DirectoryQueueScanner overflowQ;

  /**
   * Get a builder of layouts.
   *
   * @return the builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  private LayoutOverflowingSlotsWithBypass(Path basePath, Map<Caste, PathAction> postActions,
 Map<Caste, PathAction> rolloverActions, Selector selector, SlotScheme<Path,MillisTick> scheme, Throttler throttler, Ticker<MillisTick> ticker, Journal journal) {
    this.selector = selector;
    this.throttler = throttler;
    this.scheme = scheme;
    this.ticker = ticker;
    // The metronome calls onTick at each slot tick registered below.
    this.metronome = new BasicMetronome(ticker);
    this.scanners = new EnumMap<>(Caste.class);
    this.basePath = basePath;
    this.journal = journal;
    this.postActions = postActions;
    this.rolloverActions = rolloverActions;
    // Scanners must exist before slots are registered, because onTick uses slotQ and overflowQ.
    createScanners();
    registerSlots();
  }

  private void createScanners() {
    // Each caste takes its post action from postActions. The builder defaults all three to delete.
    createPriorityScanner(basePath, this.postActions.get(Caste.Priority));
    createOverflowScanner(basePath, this.postActions.get(Caste.Overflow));
    createSlotScanner(basePath, this.postActions.get(Caste.Scheduled));
  }

  private void createPriorityScanner(Path basePath, PathAction postAction) {
    FileScanner priorityScanner = new FileScanner(
        new DirectoryScanner(basePath.resolve(PRIORITY_FOLDER)), postAction, this.journal);
    scanners.put(Caste.Priority, priorityScanner);
  }

  private void createSlotScanner(Path basePath, PathAction postAction) {
    if (slotQ != null) {
      slotQ.close();
    }
    slotQ = new DirectoryQueueScanner();
    // onTick pops the head at each tick, so slot order must match the order of getSlotTicks.
    for (Path p : scheme.getSlots()) {
      slotQ.append(p);
    }
    FileScanner slotScanner = new FileScanner(slotQ, postAction, this.journal);
    scanners.put(Caste.Scheduled, slotScanner);
  }

  private void createOverflowScanner(Path basePath, PathAction postAction) {
    if (overflowQ != null) {
      overflowQ.close();
    }
    overflowQ = new DirectoryQueueScanner(true);
    FileScanner overflowScanner = new FileScanner(overflowQ, postAction, this.journal);
    scanners.put(Caste.Overflow, overflowScanner);
  }

  private void registerSlots() {
    // Old alerts are dropped first, so a rollover does not register every tick twice.
    metronome.forget(this);
    for (MillisTick tick: scheme.getSlotTicks()) {
      metronome.alert(this, tick);
    }
  }

  @Override
  public Scanner<String> getScanner(Caste caste) {
    return scanners.get(caste);
  }

  @Override
  public Class<Caste> getScannerCaste() {
    return Caste.class;
  }

  @Override
  public Selector getSelector() {
    return this.selector;
  }

  @Override
  public Throttler getThrottler() {
    return this.throttler;
  }

  /**
   * Fetch the slot scheme associated with this layout.
   *
   * @return the associated slot scheme.
   */
  public SlotScheme<Path,MillisTick> getSlotScheme() {
    return scheme;
  }

  /**
   * Ends a cycle after the last slot has moved to overflow. Drains overflow with the rollover
   * action, then rebuilds both queues and re-registers ticks.
   */
  private void rollover() {
    logger.info("Rollover initiated...");
    try {
      // The overflow scanner is closed first, so no reader holds a file while the rollover action
      // runs. That also empties overflowQ, so the files are listed afresh from the slot folders,
      // all of which are overflow once the last slot has ticked.
      scanners.get(Caste.Overflow).close(); 
    } catch (Exception e) {
      logger.error(String.format("Error while closing the %s scanner", Caste.Overflow), e);
    }    
    PathAction overflowAction = rolloverActions.get(Caste.Overflow);
    if (overflowAction != null) {
      logger.info("... processing remaining overflow...");
      int files = 0;
      int errors = 0;
      // Each path is handled on its own. A failure is counted and logged, and the remaining paths
      // still run.
      for (Path slot : scheme.getSlots()) {
        DirectoryScanner remains = new DirectoryScanner(slot, false);
        for (Path path : remains) {
          try {
            files++;
            overflowAction.perform(path);
          } catch (IOAction.IOActionException e) {
            errors++;
            logger.error("Error while processing overflow", e);
          }
        }
        remains.close();
      }
      logger.info(String.format("... %d files processed. %d errors encountered...", files, errors));
    } else {
      logger.info("... no rollover action registered...");
    }
    try {
      scanners.get(Caste.Scheduled).close(); 
    } catch (Exception e) {
      logger.error(String.format("Error while closing the %s scanner", Caste.Scheduled), e);
    }
    slotQ.close();
    overflowQ.close();
    // The ticker is reset to start a new cycle before slot ticks are re-registered.
    ticker.reset();
    // A new empty overflow queue, then a slot queue holding every scheme slot again.
    createOverflowScanner(basePath, this.postActions.get(Caste.Overflow));
    createSlotScanner(basePath, this.postActions.get(Caste.Scheduled));
    registerSlots();
    logger.info("... rollover completed.");
  }

  @Override
  public synchronized void onTick() {
    // The oldest slot's time has ended. Its directory moves from the scheduled queue to overflow.
    DirectoryScanner popped = slotQ.pop();
    if (popped != null) {
      logger.info("Shifting slots...");
      Path slotPath = popped.getDirectoryPath();
      popped.close();
      // A root path has no name elements, so it is logged as /.
      String name = slotPath.getNameCount() == 0? "/" :
        slotPath.getName(slotPath.getNameCount() - 1).toString();
      logger.info(String.format("... adding %s to %s", name, Caste.Overflow));
      overflowQ.append(slotPath);
    }
    // Once the last slot is popped, rollover refills the queue for the next cycle.
    if (slotQ.isQueueEmpty()) {
      rollover();
    }
    ((FileScanner)scanners.get(Caste.Scheduled)).onTick();
  }

  @Override
  public void close() {
    // Scanners are closed one by one. One failure does not stop the others or the journal close.
    for (Caste caste: scanners.keySet()) {
      try {
        scanners.get(caste).close();
      } catch (Exception e) {
        logger.error(String.format("Error while closing the %s scanner", caste), e);
      }
    }
    // The journal is optional; build only warns when it is missing.
    if (journal != null) {
      journal.close();
    }
  }

  /**
   * A builder for this layout.
   *
   */
  public static class Builder {

    private Path basePath;
    private Map<Caste, PathAction> postActions;
    private Map<Caste, PathAction> rolloverActions;
    private Selector selector;
    private SlotScheme<Path,MillisTick> scheme;
    private Throttler throttler;
    private Ticker<MillisTick> ticker;
    private Journal journal;

    private Builder() {
      // Defaults: delete after processing for every caste, and no rollover actions.
      postActions = new HashMap<>();
      rolloverActions = new HashMap<>();
      for (Caste caste: Caste.values()) {
        postActions.put(caste, PathActions.delete());
      }
      selector = Selectors.newDummySelector();
      throttler = Throttlers.newFalseThrottler();
      ticker = new DayZeroedDurationTicker();
      basePath = null;
      journal = null;
    }

    /**
     * Build the layout according to the specifications.
     *
     * @return the layout.
     */
    public LayoutOverflowingSlotsWithBypass build() {

      // Only the base path is required here. The scheme has no default and is read during
      // construction.
      if (basePath == null)
        throw new ClacksException("Base path must be specified");

      if (journal == null)
        logger.warn("No journal specified");

      return new LayoutOverflowingSlotsWithBypass(basePath, postActions, rolloverActions,
        selector, scheme, throttler, ticker, journal);
    }

    /**
     * Set up the base path for this layout. It must contain a directory with the
     * designated name for priority scanning.
     *
     * @param basePath the base path for the layout.
     * @return this builder.
     */
    public Builder setBasePath(Path basePath) {
      this.basePath = basePath;
      return this;
    }

    /**
     * Sets the {@link Journal} for the layout.
     * Default is no journal
     * @param journal
     * @return this builder.
     */
    public Builder setJournal(Journal journal) {
      this.journal = journal;
      return this;
    }

    /**
     * Set the post action caste-wise. Defaults to deletion.
     *
     * @param postActions the post action to use for a caste.
     * @return this builder.
     */
    public Builder setPostActions(Map<Caste, PathAction> postActions) {
      // Replaces the default map entirely. Castes left out lose the delete default.
      this.postActions = postActions;
      return this;
    }

    /**
     * Set the rollover action caste-wise. Defaults to no operation.
     *
     * @param rolloverActions the rollover action to use for a caste.
     * @return this builder.
     */
    public Builder setRolloverActions(Map<Caste, PathAction> rolloverActions) {
      // Only the Overflow entry is used, at rollover.
      this.rolloverActions = rolloverActions;
      return this;
    }

    /**
     * Set the selector for the layout.
     *
     * @param selector
     * @return this builder.
     */
    public Builder setSelector(Selector selector) {
      this.selector = selector;
      return this;
    }

    /**
     * Set up the slot scheme to schedule files according to.
     *
     * @param scheme
     * @return this builder.
     */
    public Builder setSlotScheme(SlotScheme<Path,MillisTick> scheme) {
      this.scheme = scheme;
      return this;
    }

    /**
     * Set up the throttler for this layout.
     *
     * @param throttler
     * @return this builder.
     */
    public Builder setThrottler(Throttler throttler) {
      this.throttler = throttler;
      return this;
    }

    /**
     * Set up the ticker for the metronome associated with this layout.
     *
     * @param ticker
     * @return this builder.
     */
    public Builder setTicker(Ticker<MillisTick> ticker) {
      this.ticker = ticker;
      return this;
    }
  }
}
