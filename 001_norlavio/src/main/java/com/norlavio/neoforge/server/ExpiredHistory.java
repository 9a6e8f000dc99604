/*
 * Keeps at most 20 history rows in one checksummed NBT file and reads them back as
 * HistoryNetwork.Row values whose status is always EXPIRED. append calls read, replaces any row
 * with the same id, keeps the newest 20 by creation time, then hashes the compound and writes it
 * through a temp file moved over the target. read throws IOException rather than returning partial
 * data when the file is a symlink, is over 64 KiB, has another schema, fails its checksum or holds
 * a bad row.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.survival.JournalIdentity;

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
import net.minecraft.class_2505;
import net.minecraft.class_2507;

final class ExpiredHistory {
    static List<HistoryNetwork.Row> read(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        // 1 << 16 is 65536 bytes, the same cap passed to the reader below.
        if (Files.isSymbolicLink(file) || Files.size(file) > (1 << 16)) throw new IOException("Invalid expired history metadata");
        var root = class_2507.method_30613(file, class_2505.method_53899(65536L));
        var stored = root.method_68564("Checksum", "");
        // Checksum is dropped before hashing because append hashes the compound before adding it.
        root.method_10551("Checksum");
        if (root.method_68083("Schema", 0) != 1 || !stored.equals(JournalIdentity.hash(root))) {
            throw new IOException("Expired history metadata retained for inspection");
        }
        var list = Nbt.list(root, "Entries", 10);
        // The limit of 20 matches the cap that append keeps.
        if (list.size() > 20) throw new IOException("Expired history metadata budget");
        var result = new ArrayList<HistoryNetwork.Row>();
        for (var value : list) {
            var compound = (class_2487) value;
            var min = Nbt.ints(compound, "Min");
            var max = Nbt.ints(compound, "Max");
            // Each row needs an Id, a three-int Min and Max, and text within 128 and 256
            // characters; missing counts and Created default to 0.
            if (!Nbt.hasUuid(compound, "Id") || min.length != 3 || max.length != 3
                || compound.method_68564("Name", "").length() > 128
                || compound.method_68564("Dimension", "").length() > 256) {
                throw new IOException("Invalid history metadata row");
            }
            result.add(new HistoryNetwork.Row(
                Nbt.uuid(compound, "Id"),
                compound.method_68564("Name", ""),
                compound.method_68564("Dimension", ""),
                compound.method_68080("Created", 0L),
                "EXPIRED",
                compound.method_68083("Blocks", 0),
                compound.method_68083("Entities", 0),
                compound.method_68083("UndoneBlocks", 0),
                compound.method_68083("UndoneEntities", 0),
                new class_2338(min[0], min[1], min[2]),
                new class_2338(max[0], max[1], max[2])
            ));
        }
        return List.copyOf(result);
    }

    static void append(Path file, HistoryNetwork.Row row) throws IOException {
        var entries = new ArrayList<>(read(file));
        // Removing the same id first turns append into an insert-or-replace.
        entries.removeIf(previous -> previous.id().equals(row.id()));
        entries.add(row);
        // Sorted by created ascending, so removeFirst drops the oldest; with 21 rows the earliest
        // goes.
        entries.sort(Comparator.comparingLong(HistoryNetwork.Row::created));
        while (entries.size() > 20) entries.removeFirst();
        var root = new class_2487();
        root.method_10569("Schema", 1);
        var list = new class_2499();
        for (var item : entries) {
            var compound = new class_2487();
            Nbt.putUuid(compound, "Id", item.id());
            compound.method_10582("Name", item.name());
            compound.method_10582("Dimension", item.dimension());
            compound.method_10544("Created", item.created());
            compound.method_10569("Blocks", item.blocks());
            compound.method_10569("Entities", item.entities());
            compound.method_10569("UndoneBlocks", item.undoneBlocks());
            compound.method_10569("UndoneEntities", item.undoneEntities());
            compound.method_10539("Min", new int[] {item.min().method_10263(), item.min().method_10264(), item.min().method_10260()});
            compound.method_10539("Max", new int[] {item.max().method_10263(), item.max().method_10264(), item.max().method_10260()});
            list.add(compound);
        }
        root.method_10566("Entries", list);
        root.method_10582("Checksum", JournalIdentity.hash(root));
        // A fixed sibling name keeps the temp file in the same directory as the target for the
        // move.
        var temp = file.resolveSibling("expired.tmp");
        Files.createDirectories(file.getParent());
        class_2507.method_30614(root, temp);
        // Forces the temp file's bytes to storage before the move replaces the old file.
        try (var channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
        // ATOMIC_MOVE has no fallback here, so on a filesystem without it the append fails with an
        // IOException.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
