/*
 * Runs the example configuration end to end. A copy is rewritten to point into a temporary work
 * folder and at a chosen port. The first test schedules it through Clacks.main and checks where
 * each input line ended up. The second test schedules the same way, then assembles the sms
 * channel's trunk directly instead of calling run, and checks the five requests that reach a local
 * HTTP sink.
 */
package com.dorrezo.clacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.assemble.TrunkAssembly;
import com.dorrezo.clacks.trunk.BareFlimsy;
import com.dorrezo.clacks.trunk.Trunk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The README's example, with its work folder in a temporary directory and its receiver started
 * by the test.
 */
@Timeout(60)
public class ClacksTest {
    @TempDir
    Path work;

    private Path example(int port) throws Exception {
        // Creates the folders the example expects under the work folder before scheduling starts.
        for (String dir : new String[] {"inbox", "archive", "malformed", "sms/priority"}) {
            Files.createDirectories(work.resolve(dir));
        }
        Files.copy(Paths.get("examples/records.csv"), work.resolve("inbox/records.csv"));
        // Only quoted strings beginning with work/ and the literal 8080 are rewritten, so the
        // example must write its paths and port in exactly that form.
        String config = Files.readString(Paths.get("examples/config.json"))
                .replace("\"work/", "\"" + work + "/").replace("8080", Integer.toString(port));
        return Files.writeString(work.resolve("config.json"), config);
    }

    private List<String> lines(String dir) throws Exception {
        return TestSupport.lines(work.resolve(dir));
    }

    @Test
    public void schedulePacksRecordsIntoSlotsSpillAndMalformed() throws Exception {
        // Keeping 8080 is harmless here, since this test sends nothing.
        Clacks.main(new String[] {"schedule", example(8080).toString()});

        List<String> slotted = lines("sms");
        // Five records are packed into sms slots, three of them for spring-sale. One spring-sale
        // record spills, and one line is malformed.
        assertEquals(5, slotted.size());
        assertEquals(3, slotted.stream().filter(l -> l.contains("spring-sale")).count());
        assertEquals(List.of("447700900004,sms,spring-sale,1,Spring sale: 20% off today"), lines("spill"));
        assertEquals(List.of("this line is malformed"), lines("malformed"));
        assertTrue(Files.exists(work.resolve("archive/records.csv")));
        assertTrue(Files.notExists(work.resolve("inbox/records.csv")));
        // The journal's first line opens with a consumption array, and its lock file is gone once
        // the scheduler has closed.
        assertTrue(lines("journal/sms").get(0).startsWith("{\"consumption\":["));
        assertTrue(Files.notExists(work.resolve("journal/sms/.journal.lck")));
    }

    @Test
    public void runSendsTheSlottedRecordsToTheService() throws Exception {
        try (TestSupport.Sink sink = new TestSupport.Sink()) {
            Path config = example(sink.port());
            Clacks.main(new String[] {"schedule", config.toString()});

            JSONArray array = TestSupport.json(Files.readString(config));
            JSONObject channel = Clacks.channel(array, "sms");
            Trunk trunk = TrunkAssembly.assemble(channel);
            List<String> queries = new ArrayList<>();
            // One send per slotted record. take waits up to 15 seconds, and a null from a timeout
            // fails at request.method().
            for (int i = 0; i < 5; i++) {
                trunk.send(new BareFlimsy());
                TestSupport.Request request = sink.take();
                assertEquals("GET", request.method());
                assertEquals("sms", request.headers().getFirst("X-Channel"));
                queries.add(request.uri());
            }
            trunk.shutdown(new BareFlimsy());

            assertTrue(queries.contains("/?to=447700900005&campaign=loyalty&text=You+earned+50+points"), queries.toString());
            assertEquals(3, queries.stream().filter(q -> q.contains("campaign=spring-sale")).count());
            // After five sends, no file under sms has a line left.
            assertTrue(lines("sms").isEmpty());
            // The example has no email channel, so the lookup gives null.
            assertEquals(null, Clacks.channel(array, "email"));
        }
    }
}
