package com.dorrezo.clacks.layout;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.metronome.MillisTick;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Basic scheme which creates slots with periodicity of a full day
 * with uniform slot durations.
 * Name of slots are numerical starting with zeroes. If there are n
 * slots they are named 0 to n-1 and indecies are padded with enough
 * zeroes to have a uniform length.
 * Starting tick of the first slot would be 1/n th of the day and
 * last slot should end at the end of the day.
 *
 */
public class PathsWithUniformDuration implements SlotScheme<Path, MillisTick> {

  public static final long DAY_IN_MILLIS = 86400000; // 1000 * 60 * 60 * 24
  public static final String SLOT_PREFIX = "slot_";
  private final List<Path> slots;
  private final List<MillisTick> ticks;
  private final long period;
  private final long offset;

  public PathsWithUniformDuration(Path basePath, int nSlots) {
    this(basePath, nSlots, DAY_IN_MILLIS, 0, SLOT_PREFIX);
  }

  /**
   * period and offset are in milliseconds. offset shifts every tick and the slot lookup in
   * convert.
   */
  public PathsWithUniformDuration(Path basePath, int nSlots, long period, long offset, String prefix) {
    if (basePath == null) {
      throw new NullPointerException("Base path must be specified");
    }
    if (nSlots < 1) {
      throw new ClacksException(String.format("Number of slots must be a positive integer: %d", nSlots));
    }
    if (period < 1) {
      throw new ClacksException(String.format("Period must be a positive integer: %d", period));
    }
    // A null prefix yields unprefixed numeric slot names.
    if (prefix == null) {
        prefix = "";
    }
    this.period = period;
    this.offset = offset;
    this.slots = makeSlots(basePath, nSlots, prefix);
    this.ticks = makeTicks(nSlots);
  }

  private List<Path> makeSlots(Path basePath, int nSlots, String prefix) {
    int digits = 0;
    // Counts the digits of the largest index, n-1. 10 slots need 1 digit (slot_0 to slot_9); 11
    // slots need 2 (slot_00 to slot_10).
    int remaining = nSlots - 1;
    while (remaining > 0) {
      digits++;
      remaining /= 10;
    }
    // A single slot leaves remaining at 0 but still needs one digit: slot_0.
    if (digits == 0) {
        digits = 1;
    }
    // Prefix slot_ with 2 digits yields the template slot_%02d.
    String template = String.format("%s%%0%dd", prefix, digits);
    List<Path> slots = new ArrayList<>();
    for (int i = 0; i < nSlots; i++) {
      Path slotPath = basePath.resolve(String.format(template, i));
      slots.add(slotPath);
    }
    return slots;
  }

  private List<MillisTick> makeTicks(int nSlots) {
    List<MillisTick> ticks = new ArrayList<>();
    // Integer division: 86400000 over 7 slots gives width 12342857, so the last tick lands 1 ms
    // before the period end.
    long width = this.period / nSlots;
    for (int i = 1; i <= nSlots; i++) {
      // Ticks mark slot ends. With 4 daily slots and offset 0 they fall at 21600000, 43200000,
      // 64800000 and 86400000.
      MillisTick tick = new MillisTick(i * width + this.offset);
      ticks.add(tick);
    }
    return ticks;
  }

  @Override
  public Iterable<Path> getSlots() {
    return slots;
  }

  @Override
  public Iterable<MillisTick> getSlotTicks() {
    return ticks;
  }

  @Override
  public int convert(long millis) {
    int nSlots = ticks.size();
    long width = this.period / nSlots;
    // Java % keeps the sign of the dividend, so times before the offset are wrapped back into the
    // period below.
    long shifted = (millis - this.offset) % this.period;
    if (shifted < 0) {
        shifted += this.period;
    }
    // With 4 daily slots, millis 50000000 gives 50000000 / 21600000 = slot 2. The milliseconds
    // after the last tick, left by the integer width, belong to the last slot.
    return (int)Math.min(shifted / width, nSlots - 1);
  }
}
