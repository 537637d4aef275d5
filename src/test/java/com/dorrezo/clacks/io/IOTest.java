/*
 * Exercises the io package against real files in a per-test temporary directory: buffered
 * read-ahead over a layout, snippers that cut dumped records into files by count, by timer or as
 * JSON arrays, barring of a layout's castes, a scanner that resumes at a dog-ear mark and moves
 * finished files, and weighted round-robin selection. The finalised helper turns snipper output
 * into finished file contents in name order, so tests can compare exact text.
 */
package com.dorrezo.clacks.io;

import static com.dorrezo.clacks.TestSupport.json;
import static com.dorrezo.clacks.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.LayoutAssembly;
import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.layout.SimpleLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOTest {
    @TempDir
    Path dir;

    /**
     * Keeps files whose names start with prefix and don't end in ".partial", sorted by path. An
     * empty list means nothing with that prefix is finalised yet, and the timed loop below polls
     * for that.
     */
    private List<String> finalised(String prefix) throws Exception {
        // Files.list holds a directory handle open, so try-with-resources closes the stream.
        try (Stream<Path> files = Files.list(dir)) {
            List<String> contents = new ArrayList<>();
            for (Path file : files.sorted().collect(Collectors.toList())) {
                String name = file.getFileName().toString();
                if (name.startsWith(prefix) && !name.endsWith(".partial")) {
                    contents.add(Files.readString(file));
                }
            }
            return contents;
        }
    }

    @Test
    public void bundleWrapperReadsAheadForTakeAndPoll() throws Exception {
        write(dir.resolve("a.dat"), "one", "two", "three");
        Layout<SimpleLayout.Caste> layout = SimpleLayout.builder().setBasePath(dir).build();
        // Buffering starts before the first take and stops before the layout closes. Once the
        // three records are taken, poll answers null instead of waiting.
        BufferedBundle buffered = BundleWrapper.wrap(new SkippingBundle<>(layout));
        buffered.startBuffering();
        assertEquals("one", buffered.take());
        assertEquals("two", buffered.take());
        assertEquals("three", buffered.take());
        assertNull(buffered.poll());
        buffered.stopBuffering();
        layout.close();
    }

    @Test
    public void snippersCutByCountAndByTimeout() throws Exception {
        // A count of 2 puts two records in each finished file, and close finalises the remainder,
        // so five records give files of two, two and one.
        FileSnipper counted = new FileSnipper(dir, "c_", 2);
        for (String record : new String[] {"1\n", "2\n", "3\n", "4\n", "5\n"}) {
            counted.dump(record);
        }
        counted.close();
        assertEquals(List.of("1\n2\n", "3\n4\n", "5\n"), finalised("c_"));

        // Each snip becomes a JSON array: the first two records yield a one-element array and the
        // next two a two-element array.
        FileSnipper json = new JSONFileSnipper(dir, "j_", 2);
        for (String record : new String[] {"{\"a\":1}", "", "{\"a\":2}", "{\"a\":3}"}) {
            json.dump(record);
        }
        json.close();
        List<String> arrays = finalised("j_");
        // The skipped empty record still counts toward the snip.
        assertEquals("[{\"a\":1}]", arrays.get(0));
        assertEquals(2, ((JSONArray) json(arrays.get(1))).size());

        FileSnipper timed = new FileSnipper(dir, "t_", 100, 200);
        timed.dump("late\n");
        // One record never reaches the count of 100, so only the timer can finalise this file.
        // Polling for up to fifty 100 ms rests avoids depending on exact timing.
        for (int i = 0; i < 50 && finalised("t_").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("late\n"), finalised("t_"));
        timed.close();

        // A snipper closed before its timer ran still stops the timer.
        new FileSnipper(dir, 60000).close();
        for (int i = 0; i < 50 && shearing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(shearing());
    }

    /**
     * True while any live thread has a stack frame in a class whose name ends in
     * FileSnipper$Shears, found by scanning every thread's stack trace.
     */
    private static boolean shearing() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("FileSnipper$Shears"));
    }

    @Test
    public void barredCasteIsNotReadUntilUnbarred() throws Exception {
        write(dir.resolve("priority/p.dat"), "p");
        write(dir.resolve("slot_0/s.dat"), "s");
        Layout<?> layout = LayoutAssembly.assemble(json("{'type':'overflowing slots with bypass','base-path':'" + dir
                + "','slot-scheme':{'type':'uniform','slots':1,'period':3600000},"
                + "'selector':{'type':'weighted round robin','split':[1,1,1]},'metronome':{'type':'simple duration tick'}}"));
        Bundle bundle = new SkippingBundle<>(layout);
        // The second argument picks the priority folder. Unbarring slot 0 makes "s" readable, then
        // unbarring with true makes "p" readable, and indices outside the layout answer false
        // rather than throw.
        assertTrue(bundle.unbar(0, false));
        assertEquals("s", bundle.read());
        assertTrue(bundle.unbar(0, true));
        assertEquals("p", bundle.read());
        assertFalse(bundle.unbar(3, false));
        assertFalse(bundle.unbar(-1, true));
        layout.close();
    }

    @Test
    public void fileScannerResumesAfterTheMarkAndPostsFinishedFiles() throws Exception {
        Path file = write(dir.resolve("in/a.dat"), "1", "2", "3", "4");
        Files.createDirectories(dir.resolve("done"));
        DogEars.getInMemory().mark(file, 2);
        FileScanner scanner = new FileScanner(new DirectoryScanner(dir.resolve("in")), PathActions.move(dir.resolve("done")));
        Iterator<String> records = scanner.iterator();
        assertTrue(records.hasNext());
        assertEquals("3", records.next());
        assertEquals("4", records.next());
        assertFalse(records.hasNext());
        assertTrue(Files.exists(dir.resolve("done/a.dat")));
        scanner.close();
        // A closed scanner refuses to hand out another iterator.
        assertThrows(ScannerException.class, scanner::iterator);

        // A file that can't be skipped to its mark is left where it is, not posted.
        Path unreadable = Files.createDirectories(dir.resolve("bad")).resolve("b.dat");
        // The é written as its single ISO-8859-1 byte is not a valid UTF-8 sequence, so the line
        // before mark 1 cannot be decoded as UTF-8.
        Files.write(unreadable, "caf\u00e9\nx\n".getBytes(StandardCharsets.ISO_8859_1));
        DogEars.getInMemory().mark(unreadable, 1);
        FileScanner broken = new FileScanner(new DirectoryScanner(dir.resolve("bad")), PathActions.move(dir.resolve("done")));
        assertFalse(broken.iterator().hasNext());
        assertFalse(broken.iterator().hasNext());
        assertTrue(Files.exists(unreadable));
        broken.close();
    }

    @Test
    public void weightedRoundRobinFollowsReducedWeightsAndRefusesBadOnes() {
        // Weights 2 and 4 reduce to 1 and 2, so each cycle of three picks index 0 once and index 1
        // twice, giving "011011" over six calls.
        WeightedRoundRobin selector = new WeightedRoundRobin(new int[] {2, 4});
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            order.append(selector.select());
        }
        assertEquals("011011", order.toString());
        assertThrows(ClacksException.class, () -> new WeightedRoundRobin(new int[] {}));
        assertThrows(ClacksException.class, () -> new WeightedRoundRobin(new int[] {1, 0}));
    }
}
