/*
 * Plans and then carries out the spreading of text records from a base directory into per-group
 * slots, within per-sack capacity and access limits. schedule() runs a fixed pipeline. It counts
 * records by key, gives each group and each grain within it a dense index, opens one consumption
 * journal per group and turns the counts into items. It then builds sacks from the slot capacity
 * left over, solves each group, turns each solution into bounded budgets, packs the records in a
 * second pass through those budgets and records consumption. Later steps read arrays sized by the
 * indices, so buildIndices must run first, and openJournals must precede stitchKnapsacks.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.io.DirectoryScanner;
import com.dorrezo.clacks.io.Dumper;
import com.dorrezo.clacks.io.FileScanner;
import com.dorrezo.clacks.io.FileSnipper;
import com.dorrezo.clacks.io.PathActions;
import com.dorrezo.clacks.io.Scanner;
import com.dorrezo.clacks.journal.FileBackedJournal;
import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.layout.SlotScheme;
import com.dorrezo.clacks.metronome.MillisTick;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeSchedulerWithAccessControl implements Scheduler {

    private final SchedulerConfiguration<ParameterizedTextRecord<SchedulerParameter>> config;
    private final Index groupIndex;
    /**
     * Holds one journaler per group index; openJournals fills it and close() reads it again.
     */
    private ConsumptionJournaler[] ixJournalers;
    /**
     * subIndices[g] numbers the grains of group g.
     */
    private Index[] subIndices;

    public CompositeSchedulerWithAccessControl(SchedulerConfiguration<ParameterizedTextRecord<SchedulerParameter>> config) {
        this.config = config;
        this.groupIndex = new Index();
    }

    @Override
    public void schedule() {
        Tally tally = reckon();
        buildIndices(tally);
        openJournals();

        AccessControlledItem[][] ixItems = itemize(tally);

        Knapsack[][] ixKnapsacks = stitchKnapsacks();
        Solution[] ixSolutions = solve(ixItems, ixKnapsacks);

        SackStack[] ixBudgets = solution2Budget(ixItems, ixSolutions);

        Packer<String>[] ixPackers = buildPackers(ixBudgets);
        run(ixItems, ixPackers);
        persistConsumption(ixSolutions);
    }

    /**
     * First pass over the base directory. PathActions.none() leaves the files in place so that
     * run() can read them again.
     */
    private Tally reckon() {
        Path basePath = config.getBasePath();
        Scanner<Path> inner = new DirectoryScanner(basePath, false);
        Scanner<String> outer = new FileScanner(inner, PathActions.none());
        KeyedRecord<String> record = config.getParameterizedRecord();
        Reckoner<String> reckoner = new TextReckoner(record);

        return reckoner.reckon(outer);
    }

    private void buildIndices(Tally tally) {
        List<Index> subIndicesAsList = new ArrayList<Index>();
        KeyUnboxer unboxer = config.getKeyUnboxer();

        for (Key key : tally) {
            unboxer.setKey(key);

            String group = unboxer.getGroup();
            String grain = unboxer.getGrain();

            groupIndex.index(group);
            int index = groupIndex.lookup(group);

            // Group ids are handed out in first-seen order, so a new group's id always equals the
            // list size and exactly one Index gets appended. For example, A gets 0 and adds, B
            // gets 1 and adds, and a later A adds nothing.
            if (index >= subIndicesAsList.size()) {
                subIndicesAsList.add(new Index());
            }

            subIndicesAsList.get(index).index(grain);
        }

        subIndices = new Index[groupIndex.entries()];

        for (int i = 0; i < groupIndex.entries(); ++i) {
            subIndices[i] = subIndicesAsList.get(i);
        }
    }

    private void openJournals() {
        ixJournalers = new ConsumptionJournaler[groupIndex.entries()];
        Path basePath = config.getJournalPath();

        // Each group's journal sits under the journal path, in a sub-path named after the group.
        for (String group : groupIndex) {
            Path groupPath = basePath.resolve(group);
            int index = groupIndex.lookup(group);
            Journal journal = FileBackedJournal.open(groupPath);
            ixJournalers[index] = new ConsumptionJournaler(journal);
        }
    }

    private void persistConsumption(Solution[] ixSolution) {
        long zero = config.getZero();

        for (String group : groupIndex) {
            int i = groupIndex.lookup(group);

            // CONTINUE writes the whole solution. Any other style writes it with a mask that is
            // false for sacks before the zeroth sack and true from it on, so N 24 with zeroth sack
            // 10 gives 10 false and then 14 true.
            if (PackStyle.CONTINUE == config.getPackStyle(group)) {
                ixJournalers[i].writeConsumption(ixSolution[i]);
                ixJournalers[i].close();
            } else {
                boolean[] mask = new boolean[ixSolution[i].N];
                // The zeroth sack is the slot index that the group's slot scheme gives for the
                // configured zero instant.
                int zerothSack = config.getSlotScheme(group).convert(zero);

                for (int j = 0; j < zerothSack; ++j) {
                    mask[j] = false;
                }

                for (int j = zerothSack; j < mask.length; ++j) {
                    mask[j] = true;
                }

                ixJournalers[i].writeConsumption(ixSolution[i], mask);
                ixJournalers[i].close();
            }
        }
    }

    private AccessControlledItem[][] itemize(Tally tally) {
        Access globalAccess = config.getAccess();
        AccessControlledItem[][] ixItems = new AccessControlledItem[groupIndex.entries()][];

        for (int i = 0; i < groupIndex.entries(); ++i) {
            ixItems[i] = new AccessControlledItem[subIndices[i].entries()];
        }

        KeyUnboxer unboxer = config.getKeyUnboxer();

        for (Key key : tally) {
            unboxer.setKey(key);

            String group = unboxer.getGroup();
            String subGroup = unboxer.getSubGroup();
            String grain = unboxer.getGrain();
            int priority = unboxer.getPriority();

            int index = groupIndex.lookup(group);
            int subIndex = subIndices[index].lookup(grain);
            Access groupAccess = config.getGroupAccess(group);
            Access subGroupAccess = config.getSubGroupAccess(subGroup);
            // An item may use a sack only if global, group and sub-group access all allow it.
            Access itemAccess = globalAccess.and(groupAccess).and(subGroupAccess);

            // Copies are capped at the sub-group's per-sack hard limit
            int required = tally.get(key);
            int sackHardLimit = config.getSubGroupSackLimit(subGroup);

            // For example, 120 reckoned records against a limit of 50 give 50 copies.
            int copies = required > sackHardLimit ? sackHardLimit : required;

            ItemHeap item = new ItemHeap(copies, priority, itemAccess);

            // Keys that share a group and grain land in the same slot, so the last one iterated is
            // the one kept.
            ixItems[index][subIndex] = item;
        }

        return ixItems;
    }

    private void run(Item[][] ixItems, Packer<String>[] ixPackers) {
        Path basePath = config.getBasePath();
        Path archivePath = config.getArchivePath();

        // Second pass over the same directory. This time each file is moved to the archive path
        // after it is read.
        Scanner<String> source = new FileScanner(
                new DirectoryScanner(basePath, false), PathActions.move(archivePath)
        );

        KeyedRecord<String> record = config.getParameterizedRecord();
        Dumper<String> malformedSink = new FileSnipper(config.getMalformedPath());
        KeyUnboxer unboxer = config.getKeyUnboxer();

        for (String text : source) {
            Key key = null;

            try {
                record.write(text);
                // A record that fails to parse or to yield a key goes to the malformed sink with a
                // line separator appended, and is skipped.
                key = record.extractGravidKey();
            } catch (Exception e) {
                malformedSink.dump(text + System.lineSeparator());
                continue;
            }

            unboxer.setKey(key);

            String group = unboxer.getGroup();
            String grain = unboxer.getGrain();

            int index = groupIndex.lookup(group);
            int subIndex = subIndices[index].lookup(grain);
            // The packer for the record's group places the parsed record against the item for its
            // grain.
            ixPackers[index].pack(ixItems[index][subIndex], record.read());
        }

        // All the closes share one try, so an exception from one skips the closes after it and is
        // only printed.
        try {
            source.close();
            malformedSink.close();

            for (Packer<String> packer : ixPackers) {
                packer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Packer<String>[] buildPackers(SackStack[] ixBudgets) {
        TextPacker[] ixPackers = new TextPacker[groupIndex.entries()];
        Path spillPath = config.getSpillPath();

        for (String group : groupIndex) {
            int index = groupIndex.lookup(group);

            SlotScheme<Path, MillisTick> scheme = config.getSlotScheme(group);
            SackStack budget = ixBudgets[index];

            // Each group's packer gets its own budget and its scheme's slots, and all of them
            // share the one spill path.
            ixPackers[index] = new TextPacker(
                    budget, scheme.getSlots(), spillPath
            );
        }

        return ixPackers;
    }

    private SackStack[] solution2Budget(Item[][] ixItems, Solution[] ixSolutions) {
        SackStack[] ixBudgets = new SackStack[groupIndex.entries()];

        for (int index = 0; index < groupIndex.entries(); ++index) {
            Item[] items = ixItems[index];
            Solution solution = ixSolutions[index];

            // Sack j gives every item i the amount the solution assigned at (i, j). Bounds.set
            // throws if that amount is negative.
            Knapsack[] sacks = new Knapsack[solution.N];

            for (int j = 0; j < solution.N; ++j) {
                BoundedKnapsack.Bounds bounds = new BoundedKnapsack.Bounds();

                for (int i = 0; i < solution.M; ++i) {
                    bounds.set(items[i], solution.get(i, j));
                }

                sacks[j] = new BoundedKnapsack(bounds);
            }

            ixBudgets[index] = new SackStack(sacks);
        }

        return ixBudgets;
    }

    private Solution[] solve(AccessControlledItem[][] ixItems, Knapsack[][] ixKnapsacks) {
        Solution[] ixSolutions = new Solution[groupIndex.entries()];
        long zero = config.getZero();

        for (String group : groupIndex) {
            int index = groupIndex.lookup(group);
            // The strategy receives the group's items and sacks together with the zeroth sack from
            // the slot scheme.
            int zerothSack = config.getSlotScheme(group).convert(zero);
            SchedulingStrategy strategy = new NeedCapitulation(ixItems[index], ixKnapsacks[index], zerothSack);
            ixSolutions[index] = strategy.pack();
        }

        return ixSolutions;
    }

    private Knapsack[][] stitchKnapsacks() {
        long zero = config.getZero();
        Knapsack[][] ixKnapsacks = new Knapsack[groupIndex.entries()][];

        for (String group : groupIndex) {
            int nSlots = config.getNSlots(group);
            int volume = config.getSlotVolume(group);

            int index = groupIndex.lookup(group);
            // Reads the consumption recorded in the group's journal for each of its nSlots slots.
            int[] consumed = ixJournalers[index].readConsumption(nSlots);

            // REPACK forgets consumption from the zeroth sack onward, so those slots offer their
            // full volume again.
            if (PackStyle.REPACK == config.getPackStyle(group)) {
                int zerothSack = config.getSlotScheme(group).convert(zero);

                for (int i = zerothSack; i < nSlots; ++i) {
                    consumed[i] = 0;
                }
            }

            Knapsack[] sacks = new Knapsack[nSlots];

            for (int i = 0; i < nSlots; ++i) {
                // Remaining capacity is clamped at zero: volume 100 with 40 consumed gives 60, and
                // with 130 consumed gives 0.
                int rem = consumed[i] > volume ? 0 : volume - consumed[i];
                sacks[i] = new UnboundedKnapsack(rem);
            }

            ixKnapsacks[index] = sacks;
        }

        return ixKnapsacks;
    }

    /**
     * Assigns dense ids from 0 up in first-indexed order, and indexing a known key again keeps its
     * id. Iteration follows the HashMap key set, not id order, so callers look each id up.
     */
    private static class Index implements Iterable<String> {
        private Map<String, Integer> index;

        public Index() {
            this.index = new HashMap<String, Integer>();
        }

        public void index(String key) {
            if (!index.containsKey(key)) {
                index.put(key, index.size());
            }
        }

        /**
         * Returns null for a key that was never indexed.
         */
        public Integer lookup(String key) {
            return index.get(key);
        }

        public int entries() {
            return index.size();
        }

        @Override
        public Iterator<String> iterator() {
            return index.keySet().iterator();
        }
    }

    @Override
    public void close() {
        // There is nothing to close if schedule() never reached openJournals.
        if (ixJournalers == null) {
            return;
        }

        for (ConsumptionJournaler journaler : ixJournalers) {
            journaler.getJournal().close();
        }
    }
}
