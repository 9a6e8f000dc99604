/*
 * Keeps a small checksummed NBT file of at most 20 expired history rows and turns it into
 * HistoryNetwork.Row values. read checks size, schema, checksum and each row, then builds rows
 * with status EXPIRED. append loads the current rows through read, merges one row, keeps the
 * newest 20 by creation time, and rewrites the file through a forced temporary file and an atomic
 * move. Because append starts from read, a file that fails its checks stops append with an
 * IOException instead of being overwritten.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.survival.JournalIdentity;
import com.norlavio.platform.NbtBudget;
import com.norlavio.platform.NbtFiles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

final class ExpiredHistory {
    /**
     * A missing file reads as an empty list; symbolic links and files over 65536 bytes are refused
     * before parsing, and the same figure is the NBT read budget.
     */
    static List<HistoryNetwork.Row> read(Path file) throws IOException {
        if (!Files.exists(file)) {
            return List.of();
        }
        if (Files.isSymbolicLink(file) || Files.size(file) > 65536L) {
            throw new IOException("Invalid expired history metadata");
        }
        class_2487 root = NbtFiles.readCompressed(file, NbtBudget.create(65536L));
        String checksum = root.method_10558("Checksum");
        // The Checksum key is removed before hashing because append computes the hash over the
        // root before adding that key.
        root.method_10551("Checksum");
        if (root.method_10550("Schema") != 1 || !checksum.equals(JournalIdentity.hash(root))) {
            throw new IOException("Expired history metadata retained for inspection");
        }
        class_2499 list = root.method_10554("Entries", 10);
        // More than 20 entries is rejected, the same cap append keeps.
        if (list.size() > 20) {
            throw new IOException("Expired history metadata budget");
        }
        ArrayList<HistoryNetwork.Row> result = new ArrayList<>();
        for (class_2520 tag : list) {
            class_2487 n = (class_2487) tag;
            int[] min = n.method_10561("Min");
            int[] max = n.method_10561("Max");
            // Each row needs an Id UUID, Min and Max arrays of exactly three ints, a Name of at
            // most 128 characters and a Dimension of at most 256; Created and the counts are read
            // without bounds.
            if (!n.method_25928("Id") || min.length != 3 || max.length != 3
                    || n.method_10558("Name").length() > 128
                    || n.method_10558("Dimension").length() > 256) {
                throw new IOException("Invalid history metadata row");
            }
            result.add(new HistoryNetwork.Row(n.method_25926("Id"), n.method_10558("Name"),
                    n.method_10558("Dimension"), n.method_10537("Created"), "EXPIRED",
                    n.method_10550("Blocks"), n.method_10550("Entities"),
                    n.method_10550("UndoneBlocks"), n.method_10550("UndoneEntities"),
                    new class_2338(min[0], min[1], min[2]), new class_2338(max[0], max[1], max[2])));
        }
        return List.copyOf(result);
    }

    /**
     * Dropping any row with the same id keeps one row per id. Sorting by created ascending and
     * removing index 0 drops the oldest: with 20 stored rows plus the new one, the earliest of the
     * 21 goes, which is the new row itself when it is the oldest.
     */
    static void append(Path file, HistoryNetwork.Row row) throws IOException {
        ArrayList<HistoryNetwork.Row> entries = new ArrayList<>(read(file));
        entries.removeIf(entry -> entry.id().equals(row.id()));
        entries.add(row);
        entries.sort(Comparator.comparingLong(HistoryNetwork.Row::created));
        while (entries.size() > 20) {
            entries.remove(0);
        }
        class_2487 root = new class_2487();
        root.method_10569("Schema", 1);
        class_2499 list = new class_2499();
        for (HistoryNetwork.Row r : entries) {
            class_2487 n = new class_2487();
            n.method_25927("Id", r.id());
            n.method_10582("Name", r.name());
            n.method_10582("Dimension", r.dimension());
            n.method_10544("Created", r.created());
            n.method_10569("Blocks", r.blocks());
            n.method_10569("Entities", r.entities());
            n.method_10569("UndoneBlocks", r.undoneBlocks());
            n.method_10569("UndoneEntities", r.undoneEntities());
            n.method_10539("Min", new int[] {r.min().method_10263(), r.min().method_10264(),
                    r.min().method_10260()});
            n.method_10539("Max", new int[] {r.max().method_10263(), r.max().method_10264(),
                    r.max().method_10260()});
            list.add(n);
        }
        root.method_10566("Entries", list);
        // Hashed while the root holds only Schema and Entries, the same state read rebuilds by
        // removing Checksum.
        root.method_10582("Checksum", JournalIdentity.hash(root));
        // The temporary file sits beside the target so the move stays in one directory; it is
        // forced to disk before the move replaces the old file in a single step.
        Path temp = file.resolveSibling("expired.tmp");
        Files.createDirectories(file.getParent());
        NbtFiles.writeCompressed(root, temp);
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
