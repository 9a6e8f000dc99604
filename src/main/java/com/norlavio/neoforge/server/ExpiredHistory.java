/*
 * Keeps a compressed NBT file of at most 20 history rows for expired records and reads them back
 * as HistoryNetwork.Row values with status EXPIRED. read rejects a symlink, a file over 65536
 * bytes, a wrong schema, or a checksum that differs from JournalIdentity.hash of the root taken
 * without its Checksum tag. append rebuilds the whole file from read, so a file that read rejects
 * makes append throw instead of overwriting it.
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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

final class ExpiredHistory {
    /**
     * A missing file reads as an empty list, and the accounter also caps the decompressed NBT at
     * 65536 bytes.
     */
    static List<HistoryNetwork.Row> read(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        if (Files.isSymbolicLink(file) || Files.size(file) > 65536)
            throw new IOException("Invalid expired history metadata");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(65536));
        // The checksum is removed before hashing because append hashes the root before it adds the
        // Checksum tag.
        String checksum = root.getStringOr("Checksum", "");
        root.remove("Checksum");
        if (root.getIntOr("Schema", 0) != 1 || !checksum.equals(JournalIdentity.hash(root)))
            throw new IOException("Expired history metadata retained for inspection");
        ListTag list = Nbt.list(root, "Entries", Tag.TAG_COMPOUND);
        if (list.size() > 20) throw new IOException("Expired history metadata budget");
        var result = new ArrayList<HistoryNetwork.Row>();
        for (var value : list) {
            CompoundTag n = (CompoundTag) value;
            int[] min = Nbt.ints(n, "Min"), max = Nbt.ints(n, "Max");
            // A row needs an Id UUID and three-element Min and Max. A name over 128 or a dimension
            // over 256 characters rejects the whole file, while missing counts and Created default
            // to 0.
            if (!Nbt.hasUuid(n, "Id") || min.length != 3 || max.length != 3
                    || n.getStringOr("Name", "").length() > 128
                    || n.getStringOr("Dimension", "").length() > 256)
                throw new IOException("Invalid history metadata row");
            result.add(new HistoryNetwork.Row(Nbt.uuid(n, "Id"), n.getStringOr("Name", ""),
                    n.getStringOr("Dimension", ""), n.getLongOr("Created", 0), "EXPIRED",
                    n.getIntOr("Blocks", 0), n.getIntOr("Entities", 0),
                    n.getIntOr("UndoneBlocks", 0), n.getIntOr("UndoneEntities", 0),
                    new BlockPos(min[0], min[1], min[2]), new BlockPos(max[0], max[1], max[2])));
        }
        return List.copyOf(result);
    }

    /**
     * Replaces any row with the same id, sorts by Created, and drops the oldest rows until 20
     * remain; for example, 20 stored rows plus a new id makes 21, and the earliest created row
     * goes.
     */
    static void append(Path file, HistoryNetwork.Row row) throws IOException {
        var entries = new ArrayList<>(read(file));
        entries.removeIf(r -> r.id().equals(row.id()));
        entries.add(row);
        entries.sort(Comparator.comparingLong(HistoryNetwork.Row::created));
        while (entries.size() > 20) entries.removeFirst();
        CompoundTag root = new CompoundTag();
        root.putInt("Schema", 1);
        ListTag list = new ListTag();
        for (var r : entries) {
            CompoundTag n = new CompoundTag();
            Nbt.putUuid(n, "Id", r.id());
            n.putString("Name", r.name());
            n.putString("Dimension", r.dimension());
            n.putLong("Created", r.created());
            n.putInt("Blocks", r.blocks());
            n.putInt("Entities", r.entities());
            n.putInt("UndoneBlocks", r.undoneBlocks());
            n.putInt("UndoneEntities", r.undoneEntities());
            n.putIntArray("Min", new int[]{r.min().getX(), r.min().getY(), r.min().getZ()});
            n.putIntArray("Max", new int[]{r.max().getX(), r.max().getY(), r.max().getZ()});
            list.add(n);
        }
        root.put("Entries", list);
        root.putString("Checksum", JournalIdentity.hash(root));
        // Writes a sibling temp file, forces it to disk, and then moves it atomically over the
        // target, so the file is replaced whole or not at all.
        Path temp = file.resolveSibling("expired.tmp");
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, temp);
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
