package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.io.Dumper;
import com.dorrezo.clacks.io.FileSnipper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link Packer}.
 *
 */
public class TextPacker implements Packer<String> {

    private final SackStack budget;
    private final Map<Item, Integer> itemSackIndex;
    private final Map<Item, FileSnipper> itemDumper;
    private final List<Path> sackPaths;
    private final Dumper<String> spill;

    /**
     * A single counter across all items. It gives every new sack file a distinct prefix: k001_,
     * k002_, and so on.
     */
    private int seq;

    /**
     * Packer that writes archive files to a directory structure.
     * @param budget A stack of sacks constrained to have non-negative residual volume.
     * @param sackPaths directories of the sacks, by sack index.
     * @param spillPath directory for records that fit in no sack
     */
    public TextPacker(SackStack budget, Iterable<Path> sackPaths, Path spillPath) {

        // Sack and spill directories are created or checked up front, so a bad path fails before
        // any record is written.
        this.sackPaths = sanitizePaths(sackPaths);
        this.budget = budget;

        itemSackIndex = new HashMap<Item, Integer>();
        itemDumper = new HashMap<Item, FileSnipper>();

        createDirectoryIfNecessary(spillPath);
        spill = new FileSnipper(spillPath, "spill_", FileSnipper.DEFAULT_SNIP);

        this.seq = 0;
    }

    /**
     * Pack one record into the indicated sack. Records that fit in no sack go to the spill.
     * @param item A fake item for the group (or subgroup) to which <tt>record</tt> belongs.
     * @param record A single record destined for the sack indicated by item.
     */
    @Override
    public void pack(Item item, String record) {
        try {
            Dumper<String> dumper = getDumper(item);
            dumper.dump(record + System.lineSeparator());
            // Spilled records are written out but never charged to the budget.
            if (dumper != spill) {
                budget.place(item, 1);
            }
        } catch (Exception e) {
            throw new ClacksException(e);
        }
    }

    private Dumper<String> getDumper(Item item) throws Exception {

        // A newly seen item starts in sack 0.
        if (!itemSackIndex.containsKey(item)) {
            itemSackIndex.put(item, 0);
        }

        int currentSackIndex = itemSackIndex.get(item);

        // -1 marks an item that no longer fits in any sack
        if (currentSackIndex == -1) {
            return spill;
        }

        // This is the common path while the current sack still has room. The sack file is opened
        // only when the item's first record arrives.
        if (budget.canPlace(item, 1)) {

            if (!itemDumper.containsKey(item)) {
                point2NewDumper(item);
            }

            return itemDumper.get(item);
        }

        // Each shift moves the item to the next sack in the budget. The index here advances in
        // step so that sackPaths selects the matching directory. Once shift fails, the item is
        // marked -1 and later records go straight to spill without asking the budget.
        do {
            if (!budget.shift(item)) {
                itemSackIndex.put(item, -1);
                return spill;
            }
            currentSackIndex++;
        } while (!budget.canPlace(item, 1));

        itemSackIndex.put(item, currentSackIndex);
        // The file in the previous sack is closed before a file is opened in the new sack's
        // directory.
        if (itemDumper.containsKey(item)) {
            itemDumper.get(item).close();
        }
        point2NewDumper(item);
        return itemDumper.get(item);
    }

    private void point2NewDumper(Item item) {
        // sackPaths must hold a directory for every sack index the budget can shift to. Otherwise
        // get throws.
        itemDumper.put(item, new FileSnipper(sackPaths.get(itemSackIndex.get(item)), String.format("k%03d_", ++seq), FileSnipper.DEFAULT_SNIP));
    }

    private static List<Path> sanitizePaths(Iterable<Path> sackPaths) {
        List<Path> sanitizedPaths = new ArrayList<Path>();
        for (Path path : sackPaths) {
            createDirectoryIfNecessary(path);
            sanitizedPaths.add(path);
        }
        return sanitizedPaths;
    }

    /**
     * An existing path must be a writable directory. A missing one is created along with its
     * parents. Failures surface as ClacksException.
     */
    private static void createDirectoryIfNecessary(Path path) {
        if (Files.exists(path)) {
            if (!Files.isDirectory(path) || !Files.isWritable(path)) {
                throw new ClacksException(String.format("Slot directory is not writeable: %s", path.toString()));
            }
        } else {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new ClacksException(String.format("Could not create slot directory: %s", path.toString()));
            }
        }
    }

    @Override
    /**
     * Call this function when the packer is finished.
     */
    public void close() throws Exception {
        spill.close();
        for (FileSnipper snipper : itemDumper.values()) {
            snipper.close();
        }
    }
}
