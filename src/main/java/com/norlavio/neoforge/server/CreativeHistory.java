/*
 * Keeps each paste as a compressed NBT record named by its id, inside a folder named by the
 * owner's UUID, and writes it through a temp file followed by AtomicFiles.replace. reserve commits
 * a new record only when the owner folder and the whole directory stay inside their byte budgets,
 * counting the oldest finished records as expiring to make room. A later expire(Reservation) call
 * appends their rows to the owner's expired list and deletes them. records reads back and
 * validates every record file. save and read share one layout: a block-state palette plus flat
 * position and state index arrays.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.AtomicFiles;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.schematic.VanillaStructureReader;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Paste history on disk: one compressed record per paste in a folder per owner, kept within a per-owner and a
 * global budget. Finished records that no longer fit are expired oldest first; their rows stay in the owner's
 * expired list.
 */
public final class CreativeHistory {
    /**
     * read rejects any file whose Schema differs from this value.
     */
    private static final int SCHEMA = 7;
    /**
     * This 512 MiB cap applies both to the file size on disk and to the NBT accounter while
     * decompressing.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * The name does not end in .nbt, so files() leaves this list out of records and usage.
     */
    private static final String EXPIRED = "expired.dat";

    private final Path dir;
    private final long ownerBudget;
    private final long globalBudget;

    public CreativeHistory(Path dir, long ownerBudget, long globalBudget) {
        this.dir = dir;
        this.ownerBudget = ownerBudget;
        this.globalBudget = globalBudget;
    }

    /** A prepared record that fits the budgets once the listed older records are expired. */
    public static final class Reservation {
        /**
         * These are chosen during reserve but stay on disk until expire(Reservation) runs.
         */
        private final List<Expiry> expiring;

        private Reservation(List<Expiry> expiring) {
            this.expiring = List.copyOf(expiring);
        }

        public int expiredPastes() {
            return expiring.size();
        }
    }

    private record Expiry(Path file, HistoryNetwork.Row row) {}

    /**
     * A record that fails validation throws, which fails the whole listing; results are ordered
     * oldest first by their Created value.
     */
    public List<CreativeRecord> records(UUID owner) throws IOException {
        var result = new ArrayList<CreativeRecord>();
        for (Path file : files(folder(owner))) result.add(read(file, owner));
        result.sort(Comparator.comparingLong(CreativeRecord::created));
        return result;
    }

    public List<HistoryNetwork.Row> expired(UUID owner) throws IOException {
        return ExpiredHistory.read(folder(owner).resolve(EXPIRED));
    }

    /**
     * Overwrites the record with no budget check. The temp name ends in .tmp, so usage and records
     * never see it, and deleteIfExists removes it when save or replace fails.
     */
    public void write(CreativeRecord record) throws IOException {
        Path file = file(record);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(record.id() + ".tmp");
        try {
            save(record, temp);
            AtomicFiles.replace(temp, file);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Writes the prepared record once it fits both budgets, choosing the finished records to expire after commit. */
    public Reservation reserve(CreativeRecord prepared) throws IOException {
        Path file = file(prepared);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(prepared.id() + ".tmp");
        try {
            save(prepared, temp);
            // The size is taken from the compressed temp file, so the budgets compare real on-disk
            // bytes.
            long size = Files.size(temp);
            var expiring = new ArrayList<Expiry>();
            Set<Path> chosen = new HashSet<>();
            // Example: with an owner budget of 100, a new size of 30 and 100 already used, own is
            // 130; expiring a finished record of 20 leaves 110 and one of 15 leaves 95, which
            // stops the loop.
            long own = size + usage(file.getParent());
            if (own > ownerBudget) {
                for (CreativeRecord old : records(prepared.owner())) {
                    if (own <= ownerBudget) break;
                    // Records that are not finished are skipped and never chosen.
                    if (finished(old)) own -= expire(old, expiring, chosen);
                }
                // Throwing here skips the replace, the temp is deleted, and no Reservation exists,
                // so nothing is written or expired.
                if (own > ownerBudget) throw new PasteException("memory_limit");
            }
            long global = size;
            for (Path owner : owners()) global += usage(owner);
            // Files already chosen by the owner pass are taken off the total, so their space
            // counts toward the global budget too.
            for (Expiry expiry : expiring) global -= Files.size(expiry.file());
            if (global > globalBudget) {
                var candidates = new ArrayList<CreativeRecord>();
                // owners() keeps only UUID-named folders, so fromString can parse each name.
                for (Path owner : owners()) candidates.addAll(records(UUID.fromString(owner.getFileName().toString())));
                candidates.sort(Comparator.comparingLong(CreativeRecord::created));
                for (CreativeRecord old : candidates) {
                    if (global <= globalBudget) break;
                    // The chosen set keeps a record picked by the owner pass from being subtracted
                    // a second time.
                    if (finished(old) && !chosen.contains(file(old))) global -= expire(old, expiring, chosen);
                }
                if (global > globalBudget) throw new PasteException("memory_limit");
            }
            // The new record is committed only after both budgets pass; the records picked for
            // expiry remain until the caller calls expire(Reservation).
            AtomicFiles.replace(temp, file);
            return new Reservation(expiring);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Removes the records the reservation chose, keeping their rows in each owner's expired list. */
    public void expire(Reservation reservation) throws IOException {
        for (Expiry expiry : reservation.expiring) {
            // Each row is appended before its file is deleted, so a failed append leaves the
            // record in place instead of dropping its row.
            ExpiredHistory.append(expiry.file().resolveSibling(EXPIRED), expiry.row());
            Files.deleteIfExists(expiry.file());
        }
    }

    private long expire(CreativeRecord old, List<Expiry> expiring, Set<Path> chosen) throws IOException {
        Path file = file(old);
        chosen.add(file);
        expiring.add(new Expiry(file, HistoryRecordView.row(old)));
        // Returns the file's current size, which the caller subtracts from its running total.
        return Files.size(file);
    }

    /**
     * Only these three statuses let a record be expired; any other status keeps it on disk
     * regardless of the budgets.
     */
    private static boolean finished(CreativeRecord record) {
        return record.status() == CreativeRecord.Status.COMPLETE || record.status() == CreativeRecord.Status.UNDONE
                || record.status() == CreativeRecord.Status.ROLLED_BACK;
    }

    private Path folder(UUID owner) {
        return dir.resolve(owner.toString());
    }

    private Path file(CreativeRecord record) {
        return folder(record.owner()).resolve(record.id() + ".nbt");
    }

    private List<Path> owners() throws IOException {
        // A missing or symlinked base directory gives no owners, and symlinked owner folders are
        // left out.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> folders = Files.list(dir)) {
            // Only UUID-named real directories count, sorted so that scans run in a stable order.
            return folders.filter(folder -> CreativeArchive.uuid(folder.getFileName().toString()) != null
                    && Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)).sorted().toList();
        }
    }

    private static List<Path> files(Path folder) throws IOException {
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> {
                String name = file.getFileName().toString();
                // Only files named <uuid>.nbt match, which leaves out .tmp files and expired.dat.
                return name.endsWith(".nbt") && CreativeArchive.uuid(name.substring(0, name.length() - ".nbt".length())) != null;
            }).sorted().toList();
        }
    }

    private static long usage(Path folder) throws IOException {
        long bytes = 0;
        // addExact throws ArithmeticException on overflow instead of wrapping to a small total.
        for (Path file : files(folder)) bytes = Math.addExact(bytes, Files.size(file));
        return bytes;
    }

    private static void save(CreativeRecord record, Path temp) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("Schema", SCHEMA);
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        Nbt.putUuid(root, "Id", record.id());
        Nbt.putUuid(root, "Owner", record.owner());
        root.putString("Dimension", record.dimension().identifier().toString());
        root.putString("Name", record.name());
        root.putLong("Created", record.created());
        root.putString("Status", record.status().name());
        ListTag palette = new ListTag();
        // The map is keyed by BlockState identity, and each new state's index is the map size
        // before insertion. For example, the change stone→dirt gives stone 0 and dirt 1; a later
        // stone→air reuses 0 and adds air as 2.
        Map<BlockState, Integer> indices = new IdentityHashMap<>();
        int count = record.changes().size();
        int[] positions = new int[count * 3];
        // Each change stores two palette indices: the before state, then the after state.
        int[] states = new int[count * 2];
        ListTag saved = new ListTag();
        for (int i = 0; i < count; i++) {
            CreativeRecord.Change c = record.changes().get(i);
            positions[i * 3] = c.pos().getX();
            positions[i * 3 + 1] = c.pos().getY();
            positions[i * 3 + 2] = c.pos().getZ();
            for (int side = 0; side < 2; side++) {
                states[i * 2 + side] = indices.computeIfAbsent(side == 0 ? c.before() : c.after(), s -> {
                    palette.add(VanillaStructureReader.writeState(s));
                    return indices.size();
                });
            }
            // Block entity data is stored sparsely, keyed by the change's index, and only for
            // changes that have some.
            CompoundTag before = c.beforeData(), after = c.afterData();
            if (before != null || after != null) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Index", i);
                if (before != null) entry.put("Before", before);
                if (after != null) entry.put("After", after);
                saved.add(entry);
            }
        }
        root.put("Palette", palette);
        root.putIntArray("Positions", positions);
        root.putIntArray("States", states);
        root.put("BlockData", saved);
        ListTag entities = new ListTag();
        for (CreativeRecord.Spawn spawn : record.entities()) entities.add(spawn.data());
        root.put("Entities", entities);
        root.putLongArray("UndoneBlocks", record.undoneBlocks().toLongArray());
        root.putLongArray("UndoneEntities", record.undoneEntities().toLongArray());
        NbtIo.writeCompressed(root, temp);
        // Forcing the temp file to storage means its contents are on disk before it replaces the
        // record.
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
    }

    private static CreativeRecord read(Path file, UUID owner) throws IOException {
        // Symlinks and oversized files are rejected before decompression, and the accounter caps
        // the decompressed size at the same limit.
        if (Files.isSymbolicLink(file) || Files.size(file) > MAX_BYTES)
            throw new IOException("Invalid creative history record " + file);
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(MAX_BYTES));
        // The schema, the running game's data version, both ids, an owner that matches the folder,
        // and a file name equal to the id must all agree. A mismatch throws without deleting the
        // file.
        if (root.getIntOr("Schema", 0) != SCHEMA
                || root.getIntOr("DataVersion", 0) != SharedConstants.getCurrentVersion().dataVersion().version()
                || !Nbt.hasUuid(root, "Id") || !Nbt.hasUuid(root, "Owner") || !Nbt.uuid(root, "Owner").equals(owner)
                || !file.getFileName().toString().equals(Nbt.uuid(root, "Id") + ".nbt"))
            throw new IOException("Creative history record retained for inspection: " + file);
        try {
            var palette = new ArrayList<BlockState>();
            for (Tag tag : Nbt.list(root, "Palette", Tag.TAG_COMPOUND))
                palette.add(VanillaStructureReader.readState((CompoundTag) tag));
            int[] positions = Nbt.ints(root, "Positions"), states = Nbt.ints(root, "States");
            // Positions hold 3 ints per change and States hold 2 ints per change. For example, 4
            // changes give 12 positions and 8 states, and 8×3 equals 12×2.
            if (positions.length % 3 != 0 || states.length * 3 != positions.length * 2)
                throw new IOException("Invalid creative history changes: " + file);
            var before = new HashMap<Integer, CompoundTag>();
            var after = new HashMap<Integer, CompoundTag>();
            for (Tag tag : Nbt.list(root, "BlockData", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) tag;
                // An entry with no Index maps to -1, which no change uses, so its data is never
                // attached.
                int index = entry.getIntOr("Index", -1);
                entry.getCompound("Before").ifPresent(data -> before.put(index, data));
                entry.getCompound("After").ifPresent(data -> after.put(index, data));
            }
            var changes = new ChangeList.Builder();
            // An out-of-range palette index throws IndexOutOfBoundsException, which the catch
            // below turns into an IOException.
            for (int i = 0; i < positions.length / 3; i++) {
                changes.add(new CreativeRecord.Change(
                        new BlockPos(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]),
                        palette.get(states[i * 2]), palette.get(states[i * 2 + 1]), before.get(i), after.get(i)));
            }
            var entities = new ArrayList<CreativeRecord.Spawn>();
            for (Tag tag : Nbt.list(root, "Entities", Tag.TAG_COMPOUND))
                entities.add(new CreativeRecord.Spawn(Nbt.uuid((CompoundTag) tag, "UUID"), (CompoundTag) tag));
            // A missing or unknown Status, or a malformed Dimension, throws a RuntimeException
            // here, which is also reported as an unreadable record.
            return new CreativeRecord(Nbt.uuid(root, "Id"), owner,
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(root.getStringOr("Dimension", ""))),
                    root.getStringOr("Name", ""), root.getLongOr("Created", 0),
                    CreativeRecord.Status.valueOf(root.getStringOr("Status", "")), changes.build(), entities,
                    BitSet.valueOf(Nbt.longs(root, "UndoneBlocks")), BitSet.valueOf(Nbt.longs(root, "UndoneEntities")));
        } catch (RuntimeException ex) {
            throw new IOException("Unreadable creative history record " + file, ex);
        }
    }
}
