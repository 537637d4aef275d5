/*
 * Assembles trunks from channel JSON built inline, writes input files under a temporary folder and
 * sends to a local HTTP sink. Each test then checks what was sent and where the files went. send
 * passes a fresh BareFlimsy through the trunk and returns the message it carries afterwards, which
 * is the record line when no transform is configured. The tests cover the overflowing slot layout
 * with post and rollover actions, a simple layout with rendering transforms and a pipelined gate,
 * and restart from a journal.
 */
package com.dorrezo.clacks.assemble;

import static com.dorrezo.clacks.TestSupport.json;
import static com.dorrezo.clacks.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.TestSupport;
import com.dorrezo.clacks.trunk.BareFlimsy;
import com.dorrezo.clacks.trunk.Trunk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trunks assembled from channel entries, sending to an HTTP server started here.
 */
@Timeout(60)
public class TrunkAssemblyTest {
    @TempDir
    Path dir;

    private static String dispatch(TestSupport.Sink sink) {
        // The port comes from its own key, read from the sink after it has started, not from the
        // host string.
        return "'dispatch':{'type':'HTTP','host':'http://127.0.0.1','port':" + sink.port() + ",'method':'GET'}";
    }

    private static Object send(Trunk trunk) {
        BareFlimsy flimsy = new BareFlimsy();
        trunk.send(flimsy);
        // The message is read only after send returns, from the same flimsy that went through the
        // trunk.
        return flimsy.getMessage();
    }

    private static int count(Path folder) {
        String[] names = folder.toFile().list();
        // File.list gives null for a folder that does not exist, which counts as zero.
        return names == null ? 0 : names.length;
    }

    @Test
    public void overflowingSlotsReadPriorityCurrentSlotAndOverflow() throws Exception {
        // Two priority records plus twenty in slot 0 make 22 sends. Both lists are sorted before
        // comparing, so the order of reading does not matter.
        List<String> expected = new ArrayList<>(List.of("p1", "p2"));
        for (int i = 1; i <= 20; i++) {
            expected.add("a" + i);
        }
        write(dir.resolve("in/priority/p.dat"), "p1", "p2");
        write(dir.resolve("in/slot_0/a.dat"), expected.subList(2, 22).toArray(new String[0]));
        // The move targets and the unused slot folders must exist before assembly.
        for (String done : new String[] {"P", "O", "S", "in/slot_1", "in/slot_2"}) {
            Files.createDirectories(dir.resolve(done));
        }
        // A 9000 ms period over 3 slots gives each slot 3000 ms. At 5 records a second, 20 records
        // need 4000 ms, so slot 0's time ends with its file unfinished.
        try (TestSupport.Sink sink = new TestSupport.Sink()) {
            // Slot 0 ticks into the overflow after 3 s, before its 20 records are read at 5 a second.
            Trunk trunk = TrunkAssembly.assemble(json("{'layout':{'type':'overflowing slots with bypass','base-path':'" + dir
                    + "/in','slot-scheme':{'type':'uniform','slots':3,'period':9000},"
                    + "'selector':{'type':'weighted round robin','split':[1,1,1]},'metronome':{'type':'simple duration tick'},"
                    + "'throttler':{'type':'flexible tps','rate':5.0},'post-action':[{'type':'move','target':'" + dir
                    + "/P'},{'type':'move','target':'" + dir + "/O'},{'type':'move','target':'" + dir + "/S'}]},"
                    + "'bundle':{'type':'locum'}," + dispatch(sink) + "}"));
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < expected.size(); i++) {
                sent.add((String) send(trunk));
            }
            trunk.shutdown(new BareFlimsy());
            Collections.sort(sent);
            Collections.sort(expected);
            assertEquals(expected, sent);
            // The priority file is moved to P and slot 0's file to O, while S stays empty.
            assertTrue(Files.exists(dir.resolve("P/p.dat")));
            assertTrue(Files.exists(dir.resolve("O/a.dat")));
            assertEquals(0, count(dir.resolve("S")));
        }
    }

    @Test
    public void simpleLayoutPostsContentToPathsWithHeadersThroughPipelinedGate() throws Exception {
        // Two records, each split by the split record step and named id and name by the render
        // header.
        write(dir.resolve("in/a.dat"), "7,ann", "8,bob");
        try (TestSupport.Sink sink = new TestSupport.Sink()) {
            // Each render fills its template from the header names and stores the result under its
            // transform-sink key. The dispatch then reads body as content, path as the resource
            // path and tag as the X-Item header.
            String render = "{'type':'render','header':['id','name'],'template':";
            Trunk trunk = TrunkAssembly.assemble(json("{'layout':{'type':'simple layout','base-path':'" + dir + "/in',"
                    + "'throttler':{'type':'burst tps','rate':1.5}},'bundle':{'type':'skip'},'transform':[{'type':'split record'},"
                    + render + "'name={{ name }}','transform-sink':'body'}," + render + "'/items/{{ id }}','transform-sink':'path'},"
                    + render + "'{{ id }}','transform-sink':'tag'}],"
                    + "'dispatch':{'type':'HTTP','host':'http://127.0.0.1','port':" + sink.port() + ",'method':'POST',"
                    + "'content-key':'body','resource-path-key':'path','http-headers':{'Content-Type':'text/plain','X-Static':'s'},"
                    + "'volatile-http-headers':{'X-Item':'tag'},'gate':{'type':'pipelined'}}}"));
            // Two sends go out before any take, and the requests are expected in send order
            // through the pipelined gate.
            send(trunk);
            send(trunk);
            for (String[] expected : new String[][] {{"7", "ann"}, {"8", "bob"}}) {
                TestSupport.Request request = sink.take();
                assertEquals("POST /items/" + expected[0] + " name=" + expected[1],
                        request.method() + " " + request.uri() + " " + request.body());
                assertEquals(expected[0], request.headers().getFirst("X-Item"));
                assertEquals("s", request.headers().getFirst("X-Static"));
                assertEquals("text/plain", request.headers().getFirst("Content-Type"));
            }
            trunk.shutdown(new BareFlimsy());
        }
    }

    @Test
    public void restartContinuesAfterTheJournalledLine() throws Exception {
        String[] lines = new String[20];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "line" + (i + 1);
        }
        write(dir.resolve("in/a.dat"), lines);
        Files.createDirectories(dir.resolve("done"));
        try (TestSupport.Sink sink = new TestSupport.Sink()) {
            String channel = "{'layout':{'type':'simple layout','base-path':'" + dir + "/in','journal-path':'" + dir
                    + "/journal','throttler':{'type':'rigid tps','rate':20.0},'post-action':[{'type':'move','target':'" + dir
                    + "/done'}]},'bundle':{'type':'skip'}," + dispatch(sink) + "}";
            Trunk trunk = TrunkAssembly.assemble(json(channel));
            // At 20 a second, five lines are sent while the journal records how far the file has
            // been read.
            for (int i = 1; i <= 5; i++) {
                assertEquals("line" + i, send(trunk));
            }
            trunk.shutdown(new BareFlimsy());
            // Shutdown must remove the journal's lock file, or a second trunk on the same journal
            // could not start.
            assertFalse(Files.exists(dir.resolve("journal/.journal.lck")));

            // The same channel, assembled again, reads the journal and sends line6, not line1.
            trunk = TrunkAssembly.assemble(json(channel));
            assertEquals("line6", send(trunk));
            trunk.shutdown(new BareFlimsy());
        }
    }

    @Test
    public void rolloverActionTakesTheUnreadFilesAndTheNextCycleGoesOn() throws Exception {
        // 200 priority lines keep the bypass supplied for far longer than the test runs.
        String[] endless = new String[200];
        Arrays.fill(endless, "p");
        write(dir.resolve("in/priority/p.dat"), endless);
        // With a 4000 ms period over 2 slots, each slot lasts 2000 ms, about four sends at 2 a
        // second. Ten files per slot therefore cannot all be read in time.
        for (int slot = 0; slot < 2; slot++) {
            for (int i = 0; i < 10; i++) {
                write(dir.resolve("in/slot_" + slot + "/r" + slot + i + ".dat"), "r" + slot + i);
            }
        }
        // Only the second of the three rollover actions moves files, into this folder. The other
        // two are none.
        Path roll = Files.createDirectories(dir.resolve("roll"));
        try (TestSupport.Sink sink = new TestSupport.Sink()) {
            Trunk trunk = TrunkAssembly.assemble(json("{'layout':{'type':'overflowing slots with bypass','base-path':'" + dir
                    + "/in','slot-scheme':{'type':'uniform','slots':2,'period':4000},"
                    + "'selector':{'type':'weighted round robin','split':[1,1,1]},'metronome':{'type':'simple duration tick'},"
                    + "'throttler':{'type':'flexible tps','rate':2.0},"
                    + "'rollover-action':[{'type':'none'},{'type':'move','target':'" + roll + "'},{'type':'none'}]},"
                    + "'bundle':{'type':'skip'}," + dispatch(sink) + "}"));
            // The priority file never runs dry, so a send never waits for the bundle's sleep.
            for (int i = 0; i < 30 && count(roll) == 0; i++) {
                // Stops as soon as a rollover has moved a file into roll, or after 30 sends.
                trySend(trunk);
            }
            assertTrue(count(roll) > 0);
            trySend(trunk);
            trySend(trunk);
            assertEquals(0, count(dir.resolve("in/slot_0")) + count(dir.resolve("in/slot_1")));

            // A file written after the rollover must be sent within six sends, showing the next
            // cycle reads slot 0 again.
            write(dir.resolve("in/slot_0/next.dat"), "next");
            boolean nextSent = false;
            for (int i = 0; i < 6 && !nextSent; i++) {
                nextSent = "next".equals(trySend(trunk));
            }
            trunk.shutdown(new BareFlimsy());
            assertTrue(nextSent);
        }
    }

    /**
     * As the run loop does, a failed send is passed over.
     */
    private static Object trySend(Trunk trunk) {
        // Only ClacksException is passed over, so any other exception still fails the test. A
        // failed send returns null, the same as a send whose message is null.
        try {
            return send(trunk);
        } catch (ClacksException e) {
            return null;
        }
    }
}
