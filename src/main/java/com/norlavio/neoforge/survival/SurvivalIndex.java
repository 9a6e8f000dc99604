/*
 * Persists a per-server index of print jobs as world saved data. Entries are keyed by job id, and
 * the index carries a world UUID that is generated only when no index file exists yet. Callers
 * obtain the index through get, which first migrates a legacy file and then validates any existing
 * file with read before the saved-data storage loads it through CODEC. record adds or updates
 * entries in recording order, and save and read round-trip the same checksummed NBT layout.
 */
package com.norlavio.neoforge.survival;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.norlavio.neoforge.Nbt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public final class SurvivalIndex extends SavedData {
    private static final String FILE = "norlavio_jobs";
    private final UUID world;
    /**
     * Terminal marks a finished job, and it is the only field record lets an existing id change.
     */
    public record Entry(UUID id, UUID owner, String name, String dimension, boolean terminal) {
        /**
         * Rejects names over 256 characters and dimensions that do not parse as an Identifier.
         * This applies both to recorded entries and to entries rebuilt by read.
         */
        public Entry {
            if (name.length() > 256 || Identifier.tryParse(dimension) == null) throw new IllegalArgumentException("Invalid job index entry");
        }
        /**
         * Holds only the identity fields; save appends Terminal itself.
         */
        public CompoundTag header() {
            CompoundTag tag=new CompoundTag(); Nbt.putUuid(tag,"Id",id); Nbt.putUuid(tag,"Owner",owner);
            tag.putString("Name",name); tag.putString("Dimension",dimension); return tag;
        }
        public boolean describes(JournalIdentity identity) {
            return id.equals(identity.id()) && owner.equals(identity.owner()) && name.equals(identity.name()) && dimension.equals(identity.dimension());
        }
    }
    /**
     * Iteration order is recording order, because record removes an entry and re-inserts it, so
     * the newest entry is last. Both completed and the pruning in record rely on this order.
     */
    private final LinkedHashMap<UUID,Entry> entries=new LinkedHashMap<>();
    private SurvivalIndex(UUID world) { this.world=world; }
    public UUID world() { return world; }
    public Entry entry(UUID id) { return entries.get(id); }
    public List<Entry> unfinished() { return entries.values().stream().filter(e->!e.terminal()).toList(); }
    /**
     * Reverses recording order so this owner's most recently recorded finished jobs come first,
     * then keeps at most 20.
     */
    public List<Entry> completed(UUID owner) { ArrayList<Entry> result=new ArrayList<>(entries.values().stream().filter(e->e.terminal()&&e.owner().equals(owner)).toList()); Collections.reverse(result); return result.stream().limit(20).toList(); }
    public void record(Entry entry) {
        Entry old=entries.get(entry.id());
        if (old!=null&&(!old.owner().equals(entry.owner())||!old.name().equals(entry.name())||!old.dimension().equals(entry.dimension()))) throw new IllegalArgumentException("Job index identity mismatch");
        // The 4096 cap applies only to new ids, so updates to existing entries are still accepted
        // when the index is full.
        if (old==null&&entries.size()>=4096) throw new IllegalArgumentException("index_error");
        // Identical re-records return before setDirty, so they cause no save and keep their
        // position.
        if (entry.equals(old)) return;
        // Removing first moves an updated entry to the end; put alone would keep its old slot in a
        // LinkedHashMap.
        entries.remove(entry.id());
        entries.put(entry.id(),entry);
        // Drop the oldest finished jobs once too many are kept
        int terminal=(int)entries.values().stream().filter(Entry::terminal).count();
        Iterator<Entry> iterator=entries.values().iterator();
        // Walks from the oldest entry and removes only terminal ones. For example, with 258
        // terminal entries, the first two terminal entries found are removed, leaving 256;
        // unfinished entries are skipped.
        while (terminal>256&&iterator.hasNext()) if (iterator.next().terminal()) { iterator.remove(); terminal--; }
        setDirty();
    }
    static final Identifier ID = Identifier.fromNamespaceAndPath("norlavio","jobs");
    /**
     * Decoding turns any RuntimeException from read, such as a checksum mismatch, into a
     * DataResult error.
     */
    private static final Codec<SurvivalIndex> CODEC = CompoundTag.CODEC.comapFlatMap(tag -> {
        try { return DataResult.success(read(tag)); } catch (RuntimeException ex) { return DataResult.error(ex::getMessage); }
    }, index -> index.save(new CompoundTag()));
    public static SurvivalIndex get(MinecraftServer server) {
        // The current file path is derived from ID inside the world's data directory; FILE names
        // the older location that moveLegacy migrates from.
        Path data=server.getWorldPath(LevelResource.DATA), file=ID.withSuffix(".dat").resolveAgainst(data);
        try {
            moveLegacy(data.resolve(FILE+".dat"),file);
            // Rejects symbolic links and files over 4 MiB, and caps the NBT accounter at the same
            // size. A corrupt index therefore fails here with the file left in place.
            if (Files.exists(file,LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(file)||Files.size(file)>4194304L) throw new IllegalArgumentException("Invalid job index file");
                read(NbtIo.readCompressed(file,NbtAccounter.create(4194304L)).getCompoundOrEmpty("data"));
            }
        } catch (Exception ex) { throw new IllegalStateException("Job index is unreadable; original retained",ex); }
        // The factory runs only when storage has nothing loaded. Refusing while the file exists
        // keeps a failed load from being replaced by an empty index, and a new index is marked
        // dirty so its world UUID gets saved.
        return server.getDataStorage().computeIfAbsent(new SavedDataType<>(ID,()->{
            if (Files.exists(file,LinkOption.NOFOLLOW_LINKS)) throw new IllegalStateException("Existing index must not be replaced");
            SurvivalIndex created=new SurvivalIndex(UUID.randomUUID()); created.setDirty(); return created;
        },CODEC,null));
    }
    /**
     * Refuses symbolic links and the case where both paths exist. Because the move is atomic,
     * Files.move throws if the file system cannot do it that way.
     */
    static void moveLegacy(Path legacy,Path file) throws IOException {
        if (!Files.exists(legacy,LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isSymbolicLink(legacy)) throw new IllegalArgumentException("Invalid job index file");
        if (Files.exists(file,LinkOption.NOFOLLOW_LINKS)) throw new IllegalStateException("Job index found at both "+legacy+" and "+file);
        Files.createDirectories(file.getParent()); Files.move(legacy,file,StandardCopyOption.ATOMIC_MOVE);
    }
    static SurvivalIndex read(CompoundTag tag) {
        if (tag.getIntOr("Schema",0)!=1||!Nbt.hasUuid(tag,"World")||!Nbt.has(tag,"Entries",Tag.TAG_LIST)) throw new IllegalArgumentException("Unsupported job index");
        // The hash covers every key except Checksum, matching save, which hashes before adding
        // Checksum.
        CompoundTag payload=tag.copy(); payload.remove("Checksum");
        if (!JournalIdentity.hash(payload).equals(tag.getStringOr("Checksum",""))) throw new IllegalArgumentException("Job index checksum mismatch");
        // An empty list may carry any element type, so the compound check applies only to
        // non-empty lists.
        ListTag rawEntries=(ListTag)tag.get("Entries"); if (!rawEntries.isEmpty()&&Nbt.elementType(rawEntries)!=Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid job index entries");
        SurvivalIndex index=new SurvivalIndex(Nbt.uuid(tag,"World")); ListTag list=Nbt.list(tag,"Entries",Tag.TAG_COMPOUND);
        if (list.size()>4096) throw new IllegalArgumentException("Job index budget exceeded");
        for (Tag raw:list) { CompoundTag e=(CompoundTag)raw;
            // Missing Name or Dimension fall back to empty strings and Terminal to false; the
            // Entry constructor then validates these values.
            Entry value=new Entry(Nbt.uuid(e,"Id"),Nbt.uuid(e,"Owner"),e.getStringOr("Name",""),e.getStringOr("Dimension",""),e.getBooleanOr("Terminal",false));
            // Stored order restores the recording order that save wrote. The 256 terminal limit is
            // not applied here and only takes effect on the next record.
            if (index.entries.put(value.id(),value)!=null) throw new IllegalArgumentException("Duplicate job index entry");
        }
        return index;
    }
    CompoundTag save(CompoundTag tag) {
        tag.putInt("Schema",1); Nbt.putUuid(tag,"World",world); ListTag list=new ListTag();
        for (Entry entry:entries.values()) { CompoundTag t=entry.header(); t.putBoolean("Terminal",entry.terminal()); list.add(t); }
        // Any stale Checksum is removed before hashing, so the hash covers exactly the keys that
        // read compares against.
        tag.put("Entries",list); tag.remove("Checksum"); tag.putString("Checksum",JournalIdentity.hash(tag)); return tag;
    }
}
