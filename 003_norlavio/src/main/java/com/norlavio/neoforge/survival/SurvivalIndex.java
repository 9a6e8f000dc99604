/*
 * Keeps a per-world list of survival jobs, saved as a checksummed compound in the world's data
 * folder. get validates any existing file itself before loading it through the server's saved-data
 * store, so a bad file raises IllegalStateException instead of being silently replaced by a new
 * index. record inserts or updates entries in insertion order, enforces caps, trims the oldest
 * finished jobs and then calls method_80. method_75 writes the entries with a checksum that read
 * recomputes.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.platform.NbtBudget;
import com.norlavio.platform.NbtFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class SurvivalIndex extends class_18 {
    private static final String FILE = "norlavio_jobs";
    private final UUID world;

    /**
     * The id, owner, name and dimension form an identity that must never change for a given id,
     * while terminal may flip. Names over 256 characters or dimensions that method_12829 cannot
     * parse are rejected on construction.
     */
    public record Entry(UUID id, UUID owner, String name, String dimension, boolean terminal) {
        public Entry {
            if (name.length() > 256 || class_2960.method_12829(dimension) == null) {
                throw new IllegalArgumentException("Invalid job index entry");
            }
        }

        /**
         * Leaves Terminal out. method_75 adds it, so the header holds only the identity fields.
         */
        public class_2487 header() {
            class_2487 tag = new class_2487();
            tag.method_25927("Id", id);
            tag.method_25927("Owner", owner);
            tag.method_10582("Name", name);
            tag.method_10582("Dimension", dimension);
            return tag;
        }

        public boolean describes(JournalIdentity identity) {
            return id.equals(identity.id()) && owner.equals(identity.owner()) &&
                    name.equals(identity.name()) && dimension.equals(identity.dimension());
        }
    }

    private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();

    private SurvivalIndex(UUID world) { this.world = world; }
    public UUID world() { return world; }
    public Entry entry(UUID id) { return entries.get(id); }
    public List<Entry> unfinished() {
        return entries.values().stream().filter(e -> !e.terminal()).toList();
    }

    /**
     * Returns the owner's finished jobs with the most recently recorded first, at most 20.
     */
    public List<Entry> completed(UUID owner) {
        List<Entry> result = new ArrayList<>(entries.values().stream()
                .filter(e -> e.terminal() && e.owner().equals(owner)).toList());
        Collections.reverse(result);
        return result.stream().limit(20).toList();
    }

    /**
     * Rejects any change to an existing id's identity, and rejects new ids once 4096 entries are
     * held. An identical entry returns early without marking a change.
     */
    public void record(Entry entry) {
        Entry old = entries.get(entry.id());
        if (old != null && (!old.owner().equals(entry.owner()) || !old.name().equals(entry.name()) ||
                !old.dimension().equals(entry.dimension()))) {
            throw new IllegalArgumentException("Job index identity mismatch");
        }
        if (old == null && entries.size() >= 4096) throw new IllegalArgumentException("index_error");
        if (entry.equals(old)) return;
        // Removing first moves the updated entry to the end, because re-putting an existing key
        // would keep its old position in a LinkedHashMap. The trim below depends on that order.
        entries.remove(entry.id());
        entries.put(entry.id(), entry);
        int terminal = (int) entries.values().stream().filter(Entry::terminal).count();
        Iterator<Entry> iterator = entries.values().iterator();
        // Drops finished entries from the oldest end until at most 256 remain. For example, 257
        // finished entries lose only the first finished one; unfinished entries are skipped.
        while (terminal > 256 && iterator.hasNext()) {
            if (iterator.next().terminal()) {
                iterator.remove();
                terminal--;
            }
        }
        method_80();
    }

    public static SurvivalIndex get(MinecraftServer server) {
        Path file = server.method_27050(class_5218.field_24188).resolve("data/" + FILE + ".dat");
        try {
            // Validating the file directly first makes a symlink, a file over 4,194,304 bytes, a
            // bad checksum or a bad schema stop startup instead of letting the factory below
            // create a new index.
            if (Files.exists(file)) {
                if (Files.isSymbolicLink(file) || Files.size(file) > 4_194_304L) {
                    throw new IllegalArgumentException("Invalid job index file");
                }
                read(NbtFiles.readCompressed(file, NbtBudget.create(4_194_304L)).method_10562("data"));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Job index is unreadable; original retained", error);
        }
        return server.method_30002().method_17983().method_17924(
                SurvivalIndex::read, () -> {
                    // The factory only runs when loading yields nothing, so refusing here keeps an
                    // existing file from being overwritten by an empty index.
                    if (Files.exists(file)) throw new IllegalStateException("Existing index must not be replaced");
                    SurvivalIndex created = new SurvivalIndex(UUID.randomUUID());
                    created.method_80();
                    return created;
                }, FILE);
    }

    static SurvivalIndex read(class_2487 root) {
        if (root.method_10550("Schema") != 1 || !root.method_25928("World") || !root.method_10573("Entries", 9)) {
            throw new IllegalArgumentException("Unsupported job index");
        }
        // Hashes a copy without Checksum, which mirrors method_75 hashing the tag after removing
        // that key.
        class_2487 payload = root.method_10553();
        payload.method_10551("Checksum");
        if (!JournalIdentity.hash(payload).equals(root.method_10558("Checksum"))) {
            throw new IllegalArgumentException("Job index checksum mismatch");
        }
        class_2499 rawEntries = (class_2499) root.method_10580("Entries");
        // The Entries list must be compound-typed or empty before it is read as compounds.
        if (!rawEntries.isEmpty() && rawEntries.method_10601() != 10) {
            throw new IllegalArgumentException("Invalid job index entries");
        }
        SurvivalIndex index = new SurvivalIndex(root.method_25926("World"));
        class_2499 list = root.method_10554("Entries", 10);
        if (list.size() > 4096) throw new IllegalArgumentException("Job index budget exceeded");
        for (class_2520 raw : list) {
            class_2487 e = (class_2487) raw;
            Entry value = new Entry(e.method_25926("Id"), e.method_25926("Owner"), e.method_10558("Name"),
                    e.method_10558("Dimension"), e.method_10577("Terminal"));
            if (index.entries.put(value.id(), value) != null) {
                throw new IllegalArgumentException("Duplicate job index entry");
            }
        }
        return index;
    }

    @Override public class_2487 method_75(class_2487 tag) {
        tag.method_10569("Schema", 1);
        tag.method_25927("World", world);
        class_2499 list = new class_2499();
        for (Entry entry : entries.values()) {
            class_2487 header = entry.header();
            header.method_10556("Terminal", entry.terminal());
            list.add(header);
        }
        tag.method_10566("Entries", list);
        // Removing any stale Checksum before hashing keeps the old value out of the new hash. The
        // checksum therefore covers every other key in the tag.
        tag.method_10551("Checksum");
        tag.method_10582("Checksum", JournalIdentity.hash(tag));
        return tag;
    }
}
