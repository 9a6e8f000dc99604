/*
 * Keeps a per-world index of print jobs keyed by job id, each with owner, name, dimension and a
 * finished flag, and stores it as a tag with a schema number, world id and checksum. get first
 * reads any existing file directly, so a bad file raises an error instead of being replaced. Only
 * after that does it hand the file name, a factory and CODEC to server storage. record is the only
 * mutator and keeps the size caps and the age order. read and save mirror each other, and both
 * hash the tag without its Checksum key.
 */
package com.norlavio.neoforge.survival;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.norlavio.neoforge.Nbt;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class SurvivalIndex extends class_18 {
    private static final String FILE = "norlavio_jobs";
    /**
     * Random id picked when a fresh index is created; read restores it from the World key.
     */
    private final UUID world;
    public record Entry(UUID id, UUID owner, String name, String dimension, boolean terminal) {
        public Entry {
            // Runs for both read and record, so one bad stored entry fails the whole load.
            if (name.length() > 256 || class_2960.method_12829(dimension) == null) throw new IllegalArgumentException("Invalid job index entry");
        }

        /**
         * Identity fields only; save appends Terminal to this tag.
         */
        public class_2487 header() {
            var tag = new class_2487(); Nbt.putUuid(tag, "Id", id); Nbt.putUuid(tag, "Owner", owner);
            tag.method_10582("Name", name); tag.method_10582("Dimension", dimension); return tag;
        }

        /**
         * Compares the four identity fields; the terminal flag plays no part.
         */
        public boolean describes(JournalIdentity identity) {
            return id.equals(identity.id()) && owner.equals(identity.owner()) && name.equals(identity.name())
                    && dimension.equals(identity.dimension());
        }
    }

    /**
     * Insertion order is age order, because record reinserts changed entries at the end.
     */
    private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();

    private SurvivalIndex(UUID world) { this.world = world; }
    public UUID world() { return world; }
    public Entry entry(UUID id) { return entries.get(id); }
    public List<Entry> unfinished() { return entries.values().stream().filter(e -> !e.terminal()).toList(); }
    /**
     * Newest first, capped at 20; e.g. 25 matches recorded j1..j25 give j25 down to j6.
     */
    public List<Entry> completed(UUID owner) {
        var result = new ArrayList<>(entries.values().stream().filter(e -> e.terminal() && e.owner().equals(owner)).toList());
        Collections.reverse(result);
        return result.stream().limit(20).toList();
    }

    public void record(Entry entry) {
        var old = entries.get(entry.id());
        // An existing id may only change its terminal flag; any other difference throws before the
        // map is touched.
        if (old != null && (!old.owner().equals(entry.owner()) || !old.name().equals(entry.name())
                || !old.dimension().equals(entry.dimension()))) throw new IllegalArgumentException("Job index identity mismatch");
        // New ids are refused once 4096 entries exist, but updates to existing ids still pass.
        if (old == null && entries.size() >= 4096) throw new IllegalArgumentException("index_error");
        if (entry.equals(old)) return;
        // Removing first makes put append, so the updated entry moves to the end; a plain put
        // would keep its old slot.
        entries.remove(entry.id());
        entries.put(entry.id(), entry);
        // Keep at most 256 finished jobs, dropping the oldest first.
        var terminal = (int) entries.values().stream().filter(Entry::terminal).count();
        var iterator = entries.values().iterator();
        // Walks oldest first, and the entry just recorded sits last, so it survives; e.g. with 257
        // finished jobs only the earliest one goes.
        while (terminal > 256 && iterator.hasNext()) if (iterator.next().terminal()) { iterator.remove(); terminal--; }
        method_80();
    }

    /**
     * Any RuntimeException from read, such as a checksum or entry error, becomes a DataResult
     * error with its message.
     */
    private static final Codec<SurvivalIndex> CODEC = class_2487.field_25128.comapFlatMap(tag -> {
        try { return DataResult.success(read(tag)); } catch (RuntimeException exception) { return DataResult.error(exception::getMessage); }
    }, index -> index.save(new class_2487()));

    public static SurvivalIndex get(MinecraftServer server) {
        var file = file(server.method_27050(class_5218.field_24188));
        try {
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                // The file is parsed here with a 4 MiB limit only to validate it; the parsed index
                // is discarded and storage does the real load.
                if (Files.isSymbolicLink(file) || Files.size(file) > 4L * 1024 * 1024) throw new IllegalArgumentException("Invalid job index file");
                read(class_2507.method_30613(file, class_2505.method_53899(4L * 1024 * 1024)).method_68568("data"));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Job index is unreadable; original retained", exception);
        }
        return server.method_30002().method_17983().method_17924(new class_10741<>(FILE, () -> {
            // If the file exists but storage still asks for a new index, a fresh one would
            // overwrite it, so this throws.
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) throw new IllegalStateException("Existing index must not be replaced");
            var fresh = new SurvivalIndex(UUID.randomUUID()); fresh.method_80(); return fresh;
        }, CODEC, null));
    }

    static Path file(Path world) { return world.resolve("data").resolve(FILE + ".dat"); }

    static SurvivalIndex read(class_2487 tag) {
        // Only schema 1 with a World uuid and an Entries list of type 9 is accepted; nothing is
        // migrated.
        if (tag.method_68083("Schema", 0) != 1 || !Nbt.hasUuid(tag, "World") || !Nbt.has(tag, "Entries", 9)) {
            throw new IllegalArgumentException("Unsupported job index");
        }
        // Hashes a copy without Checksum, matching save, which removes Checksum before hashing.
        var payload = tag.method_10553(); payload.method_10551("Checksum");
        if (!JournalIdentity.hash(payload).equals(tag.method_68564("Checksum", ""))) throw new IllegalArgumentException("Job index checksum mismatch");
        var rawEntries = (class_2499) tag.method_10580("Entries");
        // A non-empty list must hold compounds (type 10).
        if (!rawEntries.isEmpty() && Nbt.elementType(rawEntries) != 10) throw new IllegalArgumentException("Invalid job index entries");
        var index = new SurvivalIndex(Nbt.uuid(tag, "World"));
        var list = Nbt.list(tag, "Entries", 10);
        if (list.size() > 4096) throw new IllegalArgumentException("Job index budget exceeded");
        for (var raw : list) {
            var e = (class_2487) raw;
            var value = new Entry(Nbt.uuid(e, "Id"), Nbt.uuid(e, "Owner"), e.method_68564("Name", ""), e.method_68564("Dimension", ""), e.method_68566("Terminal", false));
            // A duplicate id fails the load rather than letting one entry silently replace
            // another.
            if (index.entries.put(value.id(), value) != null) throw new IllegalArgumentException("Duplicate job index entry");
        }
        return index;
    }

    class_2487 save(class_2487 tag) {
        tag.method_10569("Schema", 1); Nbt.putUuid(tag, "World", world);
        var list = new class_2499();
        // Written in insertion order, which read restores through put order, so completed and the
        // trim keep working after a reload.
        for (var entry : entries.values()) { var element = entry.header(); element.method_10556("Terminal", entry.terminal()); list.add(element); }
        tag.method_10566("Entries", list); tag.method_10551("Checksum"); tag.method_10582("Checksum", JournalIdentity.hash(tag));
        return tag;
    }
}
