package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.layout.SlotScheme;
import com.dorrezo.clacks.metronome.MillisTick;

import java.nio.file.Path;

/**
 * A normalizing interface for isolating some scheduler management logic from different strategies.
 *
 * @param <P> A kind of {@link ParameterizedRecord} that extracts data from the schedule source.
 */
public interface SchedulerConfiguration<P extends ParameterizedRecord<?, ?>> {

    public Path getBasePath();

    public Path getSpillPath();
    public Path getMalformedPath();
    public Path getArchivePath();
    public Path getJournalPath();

    /**
     * The record that source lines are parsed into; its type fixes which fields can be extracted.
     */
    public P getParameterizedRecord();

    /**
     * @return The access accommodating all possibilities.
     */
    public Access getAccess();

    /**
     * @return The access for the specified group.
     */
    public Access getGroupAccess(String group);

    /**
     * @return Similar to {@link #getGroupAccess(String)} but for subgroups.
     */
    public Access getSubGroupAccess(String subGroup);

    /**
     * Decides group, subgroup, priority and grain for each key. EgalitarianUnboxer needs two key
     * components, ElitistUnboxer three.
     */
    public KeyUnboxer getKeyUnboxer();

    /**
     * @return The maximum number of copies of the given subgroup to be placed within any single
     *         sack.
     */
    public int getSubGroupSackLimit(String subGroup);

    /**
     * @return The number of slots for the specified subgroup.
     */
    public int getNSlots(String subGroup);

    /**
     * @return The volume of a single slot for the specified subgroup.
     */
    public int getSlotVolume(String subGroup);

    /**
     * Supply a zeroth possible slot when outputting a schedule.
     *
     * @return a queue slot identifier
     */
    public long getZero();

    /**
     * Per subgroup: CONTINUE builds on current usage, while REPACK recomputes the next slots.
     */
    public PackStyle getPackStyle(String subGroup);

    public SlotScheme<Path, MillisTick> getSlotScheme(String subGroup);
}
