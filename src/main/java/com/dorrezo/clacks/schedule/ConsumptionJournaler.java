package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.AssembleException;
import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.journal.JournalKey;
import com.dorrezo.clacks.journal.Journaler;
import com.dorrezo.clacks.util.JSONUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A journaler that persists per-slot consumption between schedule runs.
 * <p>
 * Each write adds the consumption of the current solution to the last consumption recorded in the
 * journal, so that the next run can take prior usage into account.
 */
public class ConsumptionJournaler implements Journaler, AutoCloseable {

    private static final Logger logger = LogManager.getLogger(ConsumptionJournaler.class);

    private final Journal journal;
    private JournalKey key;

    public static final String tagConsumption = "consumption";

    /**
     * Fails construction so that no instance exists without write access. Reads and writes use
     * whatever key grant last stored.
     */
    public ConsumptionJournaler(Journal journal) {
        this.journal = journal;

        // Immediately request write access--we always write immediately after reading from the last
        // slot
        if (!journal.request(this, JournalKey.Mode.WRITE)) {
            logger.error("Could not acquire a write lock on the scheduler journal");
            throw new ClacksException("Cannot access journal");
        }
    }

    public Journal getJournal() {
        return journal;
    }

    @Override
    public void grant(JournalKey key) {
        this.key = key;
    }

    /**
     * Returns the consumption recorded by the last write, one entry per slot, or all zeros when
     * the journal holds nothing. A stored array of a different length throws rather than being
     * padded or cut.
     */
    public int[] readConsumption(int nSlots) {
        JSONObject lastSolution = journal.read(key);
        if (lastSolution == null) {
            int[] zeroConsumption = new int[nSlots];
            for (int i = 0; i < nSlots; i++) {
                zeroConsumption[i] = 0;
            }
            return zeroConsumption;
        } else {
            try {
                int[] lastConsumption = JSONUtil.parseIntArray(lastSolution, tagConsumption);
                if (lastConsumption.length != nSlots) {
                    logger.error("Last entry in journal is incompatible with the current run: "
                            + String.format("Expected %d slots but found %d", nSlots,
                                    lastConsumption.length));
                    throw new ClacksException("Incompatible previous usage");
                }
                return lastConsumption;
            } catch (ClassCastException | AssembleException e) {
                throw new ClacksException("Corrupt journal entry", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    // JSONArray is not generified but does respond to add()
    public void writeConsumption(Solution solution) {
        // Reads before writing so the new entry is cumulative: with last [2, 4, 5] and column sums
        // [1, 3, 0], the journal gets [3, 7, 5].
        int[] lastConsumption = readConsumption(solution.N);
        JSONArray consumption = new JSONArray();
        for (int j = 0; j < solution.N; j++) {
            // Stored as long, the integer type JSON Simple produces when parsing, so the next read
            // sees the same type.
            consumption.add((long) (solution.columnSum(j) + lastConsumption[j]));
        }
        JSONObject json = new JSONObject();
        json.put(tagConsumption, consumption);
        journal.write(key, json);
    }

    /**
     * @param mask Boolean flags indicating which slot totals should <b>not</b> include the
     *        cumulative total from prior runs. {@code true} indicates "exclude the old value".
     */
    @SuppressWarnings("unchecked")
    // JSONArray is not generified but does respond to add()
    public void writeConsumption(Solution solution, boolean[] mask) {
        if (mask.length != solution.N) {
            throw new ClacksException("Incompatible mask");
        }
        int[] lastConsumption = readConsumption(solution.N);
        JSONArray consumption = new JSONArray();
        for (int j = 0; j < solution.N; j++) {
            // A true mask entry drops the prior total: last [2, 4, 5], sums [1, 3, 0] and mask
            // [false, true, false] give [3, 3, 5].
            long priorConsumption = mask[j] ? 0 : lastConsumption[j];
            consumption.add(solution.columnSum(j) + priorConsumption);
        }
        JSONObject json = new JSONObject();
        json.put(tagConsumption, consumption);
        journal.write(key, json);
    }

    @Override
    public void close() {
        // The key is null after this, so the journaler is not to be read from or written to again.
        journal.relinquish(key);
        key = null;
    }
}
