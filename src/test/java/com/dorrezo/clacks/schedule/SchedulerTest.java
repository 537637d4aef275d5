/*
 * Runs the full access-controlled scheduler over CSV records dropped into an inbox. It checks
 * which records land in each of channel c's slot folders, in spill and in malformed, and what
 * consumption is journalled for c. Each record holds to, channel, campaign and type. The config
 * makes type the priority, gives campaigns w and s narrower windows, and gives s a sack limit.
 * Tests run schedule twice to see how the continue and repack styles treat the first run's
 * journal.
 */
package com.dorrezo.clacks.schedule;

import static com.dorrezo.clacks.TestSupport.json;
import static com.dorrezo.clacks.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three slots of two records each, filled from slot 0 (no "zero" entry).
 */
public class SchedulerTest {
    @TempDir
    Path dir;

    @BeforeEach
    public void folders() throws Exception {
        Files.createDirectories(dir.resolve("archive"));
        Files.createDirectories(dir.resolve("malformed"));
        // Seven records for channel c: two of campaign a, two of b, one of w and two of s.
        write(dir.resolve("inbox/first.csv"), "1,c,a,2", "2,c,a,2", "3,c,b,1", "4,c,b,1", "5,c,w,1", "6,c,s,3", "7,c,s,3");
    }

    private void schedule(String packStyle, int slots) {
        String d = dir.toString();
        // The period is the slot count followed by six zeros, 3000000 ms for three slots. Each
        // slot therefore lasts 1000 s, and the 0.002 tps throttle allows two records per slot.
        CompositeSchedulerWithAccessControl scheduler = new CompositeSchedulerWithAccessControl(new SchedulerJSONConfiguration(json(
                "[{'type':'scheduler','base-path':'" + d + "/inbox','spill-path':'" + d + "/spill','malformed-path':'" + d
                + "/malformed','archive-path':'" + d + "/archive','journal-path':'" + d + "/journal','window':[true,true,true,true],"
                + "'tally':{'record-type':'delimited string','header':['to','channel','campaign','type'],'delim':',',"
                + "'key-unboxer':{'type':'priority','role':{'channel':'channel','campaign':'campaign','priority':'type'}}}},"
                + "{'type':'channel','group':'c','window':[true,true,true,true],'pack-style':'" + packStyle + "','layout':{'base-path':'"
                + d + "/c','slot-scheme':{'type':'uniform','slots':" + slots + ",'period':" + slots + "000000},"
                + "'throttler':{'type':'rigid tps','rate':0.002}}},"
                + "{'type':'campaign','group':'a','window':[true,true,true,true]},"
                + "{'type':'campaign','group':'b','window':[true,true,true,true]},"
                + "{'type':'campaign','group':'w','window':[false,false,true,true]},"
                + "{'type':'campaign','group':'s','window':[false,true,true,true],'sack-limit':1}]")));
        try {
            scheduler.schedule();
        } finally {
            // close runs even when schedule throws, as it does in the four-slot run.
            scheduler.close();
        }
    }

    private String lines(String folder) throws Exception {
        // Returns the first field (to) of every line under folder, sorted and joined with spaces,
        // or "" when there are none.
        return TestSupport.lines(dir.resolve(folder)).stream().map(l -> l.split(",")[0]).sorted().collect(Collectors.joining(" "));
    }

    private String lastConsumption() throws Exception {
        try (Stream<Path> pages = Files.list(dir.resolve("journal/c"))) {
            // Returns the newest page of c's journal, the last in name order, as raw JSON.
            return Files.readString(pages.sorted().reduce((a, b) -> b).get());
        }
    }

    @Test
    public void packsByPriorityWithinWindowsAndSackLimits() throws Exception {
        schedule("continue", 3);
        // Offers (b) go before rewards (s), which go before reminders (a); s may use slots 1 and 2
        // and has one copy, w slot 2 only.
        assertEquals("3 4", lines("c/slot_0"));
        assertEquals("1 6", lines("c/slot_1"));
        assertEquals("2 5", lines("c/slot_2"));
        assertEquals("7", lines("spill"));
        // Every slot ends full at two records, and the inbox has been emptied.
        assertEquals("{\"consumption\":[2,2,2]}", lastConsumption());
        assertEquals("", lines("inbox"));
    }

    @Test
    public void continueAddsToTheJournalledConsumption() throws Exception {
        schedule("continue", 3);
        write(dir.resolve("inbox/second.csv"), "8,c,b,1", "malformed");
        schedule("continue", 3);
        // The first run left every slot at two, so the continue run places nothing. Record 8
        // spills, the unparseable line goes to malformed, and the consumption stays unchanged.
        assertEquals("7 8", lines("spill"));
        assertEquals("malformed", lines("malformed"));
        assertEquals("{\"consumption\":[2,2,2]}", lastConsumption());

        write(dir.resolve("inbox/third.csv"), "9,c,b,1");
        // After three-slot runs have been journalled, a run with four slots throws.
        assertThrows(ClacksException.class, () -> schedule("continue", 4));
    }

    @Test
    public void repackRefillsFromTheZerothSlot() throws Exception {
        schedule("repack", 3);
        write(dir.resolve("inbox/second.csv"), "8,c,b,1");
        schedule("repack", 3);
        // Repack starts again from slot 0 and counts only this run, so record 8 lands beside 3 and
        // 4 and the consumption is [1,0,0].
        assertEquals("3 4 8", lines("c/slot_0"));
        assertEquals("{\"consumption\":[1,0,0]}", lastConsumption());
    }
}
