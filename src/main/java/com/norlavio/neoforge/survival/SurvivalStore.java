/*
 * Keeps survival build jobs on disk as one folder per job UUID holding checksummed NBT files
 * (manifest, plan, state, recovery receipts) and reads them back with checks that every file
 * carries the same identity binding. The methods that create, checkpoint, resolve, archive, list
 * completed jobs or load are queued on one daemon worker thread, so their file work runs one task
 * at a time in submission order. The identities map links them: create and load fill it, and
 * checkpoint and resolve refuse any job that is not in it. Archiving moves a job folder under
 * recovery-archive with a receipt that load and closedReceipt later match against this runtime's
 * World.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.AtomicFiles;
import com.norlavio.core.FolderSize;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.schematic.SectionCells;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class SurvivalStore implements AutoCloseable {
    /**
     * 256 MiB (268,435,456 bytes): the largest encoded payload write accepts and the default
     * decode budget for read.
     */
    private static final long LIMIT = 256L * 1024 * 1024;
    /**
     * DISK_BUDGET caps the journal folder at 512 MiB, LOADED_BUDGET caps the estimated memory of
     * jobs restored by load, and CHECKPOINT_LIMIT (8 MiB) bounds manifests, states and receipts on
     * both write and read.
     */
    private static final long DISK_BUDGET = 512L * 1024 * 1024, LOADED_BUDGET = LIMIT, CHECKPOINT_LIMIT = 8L * 1024 * 1024;
    /**
     * One entry returned by load: a restorable job when issue is empty and plan is present,
     * otherwise a job needing recovery or an archived receipt; trustedManifest records the result
     * of the world check made when the manifest was read.
     */
    public record Saved(UUID id, SurvivalPlan plan, CompoundTag state, JournalIdentity identity, String issue, boolean trustedManifest) {
        public Saved(UUID id, SurvivalPlan plan, CompoundTag state, JournalIdentity identity, String issue) { this(id, plan, state, identity, issue, false); }
        /**
         * The state is copied on the way in and again in state(), so neither the caller nor a
         * reader can change the tag held by the record.
         */
        public Saved { state = state.copy(); }
        public CompoundTag archiveHeader(UUID actor, SurvivalIndex.Entry indexed) {
            // With an index entry, the entry's header is returned only when both its id and its
            // owner match, and null otherwise.
            if (indexed != null) return indexed.id().equals(id) && indexed.owner().equals(actor) ? indexed.header() : null;
            // Without an index entry, a header is built only from a trusted manifest identity with
            // the same id and owner.
            return trustedManifest && identity != null && identity.id().equals(id) && identity.owner().equals(actor) ? new SurvivalIndex.Entry(id, actor, identity.name(), identity.dimension(), true).header() : null;
        }
        public CompoundTag state() { return state.copy(); }
        public boolean usable() { return issue.isEmpty() && plan != null; }
        /**
         * Falls back to the Owner stored in the state only when the state's Id equals this
         * record's id, so a mismatched state yields null.
         */
        public UUID owner() { return identity != null ? identity.owner() : Nbt.hasUuid(state, "Id") && Nbt.uuid(state, "Id").equals(id) && Nbt.hasUuid(state, "Owner") ? Nbt.uuid(state, "Owner") : null; }
        /**
         * A name longer than 256 characters is replaced by an empty string rather than passed on.
         */
        public String name() { return identity != null ? identity.name() : state.getStringOr("Name", "").length() <= 256 ? state.getStringOr("Name", "") : ""; }
    }
    private final Path directory;
    /**
     * Private copy of the runtime description; its hash is stamped into every manifest written
     * here and compared on load.
     */
    private final CompoundTag runtime;
    private final String runtimeHash;
    /**
     * Accessed only from worker tasks; an entry exists only after create or a full load succeeded
     * for that id, and archive removes it.
     */
    private final Map<UUID, JournalIdentity> identities = new HashMap<>();
    /**
     * A single thread means writes to the same job never interleave; the daemon flag keeps it from
     * holding the JVM open, and close waits for the queue to drain.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> { Thread thread = new Thread(runnable, "schematic-survival-journal"); thread.setDaemon(true); return thread; });
    public SurvivalStore(Path directory) { this(directory, JournalIdentity.runtime()); }
    public SurvivalStore(Path directory, CompoundTag runtime) { this.directory = directory; this.runtime = runtime.copy(); this.runtimeHash = JournalIdentity.hash(this.runtime); }
    /**
     * Layout is directory/<job uuid>/<part>.nbt, for example the state file at
     * <dir>/<id>/state.nbt.
     */
    private Path path(UUID id, String part) { return directory.resolve(id.toString()).resolve(part + ".nbt"); }
    /**
     * Rejects an id when any journal file for it exists, including the partial folder left by a
     * failed create.
     */
    private void requireNewId(UUID id) throws IOException {
        if (Files.exists(path(id, "manifest")) || Files.exists(path(id, "plan")) || Files.exists(path(id, "state"))) throw new IOException("Duplicate job");
        Path archive = directory.resolve("recovery-archive");
        // Archive folders are named <id>-<random uuid>, so the glob id-* finds every archived copy
        // of this job.
        if (Files.exists(archive)) try (var matches = Files.newDirectoryStream(archive, id + "-*")) { if (matches.iterator().hasNext()) throw new IOException("Archived job identity cannot be reused"); }
    }
    /**
     * Runs on the worker, so the answer reflects every write queued before it.
     */
    public CompletableFuture<Void> checkNewId(UUID id) { return run(() -> requireNewId(id)); }
    public CompletableFuture<Void> create(UUID id, SurvivalPlan plan, CompoundTag state) {
        // Copied on the caller's thread so later changes by the caller cannot reach the queued
        // write.
        CompoundTag savedState = state.copy();
        return run(() -> {
            // The plan hash is taken from the payload before Binding is added; load and completed
            // remove Binding before rehashing for the same reason.
            requireNewId(id); CompoundTag payload = SurvivalCodec.plan(plan);
            JournalIdentity identity = new JournalIdentity(id, Nbt.uuid(savedState, "Owner"), savedState.getStringOr("Dimension", ""), savedState.getStringOr("Name", ""), System.currentTimeMillis(), JournalIdentity.hash(payload), runtimeHash, plan.size());
            // The manifest embeds the runtime tag so a later load can recompute its hash and
            // compare it with runtimeHash inside the identity.
            validateState(identity, savedState); CompoundTag manifest = identity.save(); manifest.put("Runtime", runtime.copy()); payload.put("Binding", identity.save()); CompoundTag boundState = bound(identity, savedState);
            if (encodedSize(manifest) > CHECKPOINT_LIMIT || encodedSize(boundState) > CHECKPOINT_LIMIT) throw new IOException("Journal metadata budget exceeded");
            // The encoded size of all three new files is passed to FolderSize.bytes, and the job
            // is refused when the returned figure exceeds 512 MiB.
            if (FolderSize.bytes(directory, 4, encodedSize(manifest) + encodedSize(payload) + encodedSize(boundState), DISK_BUDGET) > DISK_BUDGET) throw new IOException("Survival journal storage budget exceeded");
            // Files are written manifest, plan, state; the id is registered only after all three
            // succeed, so a failed create leaves no job that checkpoint accepts.
            write(path(id, "manifest"), manifest); write(path(id, "plan"), payload); write(path(id, "state"), boundState); identities.put(id, identity); });
    }
    public CompletableFuture<Void> checkpoint(UUID id, CompoundTag state) {
        // Only the state file is replaced; the state must still match the registered identity and
        // fit in 8 MiB once the Binding is added.
        CompoundTag savedState = state.copy(); return run(() -> { JournalIdentity identity = identities.get(id); if (identity == null) throw new IOException("Unverified job cannot overwrite a checkpoint"); validateState(identity, savedState); CompoundTag boundState = bound(identity, savedState); if (encodedSize(boundState) > CHECKPOINT_LIMIT) throw new IOException("Checkpoint cannot be safely reloaded"); write(path(id, "state"), boundState); });
    }
    /**
     * Records a recovery decision: the actor must own the job, the in-memory state must hash to
     * the fingerprint the inspection saw, and the state on disk must still carry the registered
     * binding.
     */
    public CompletableFuture<Void> resolve(UUID id, UUID actor, String action, CompoundTag before, CompoundTag after, RecoveryInspection.View inspection) {
        CompoundTag memoryBefore = before.copy();
        CompoundTag plannedDisk = after.copy();
        return run(() -> {
            JournalIdentity identity = identities.get(id);
            if (identity == null || !identity.owner().equals(actor)) throw new IOException("Unverified recovery authority");
            validateState(identity, memoryBefore);
            validateState(identity, plannedDisk);
            if (!JournalIdentity.hash(memoryBefore).equals(inspection.fingerprint())) throw new IOException("Recovery evidence changed");
            // The checkpoint currently on disk is reread so the receipt records what was actually
            // there, not only what memory believed.
            CompoundTag confirmedDisk = read(path(id, "state"), CHECKPOINT_LIMIT);
            validateState(identity, confirmedDisk);
            JournalIdentity diskIdentity = JournalIdentity.read(confirmedDisk.getCompoundOrEmpty("Binding"));
            if (!identity.equals(diskIdentity)) throw new IOException("Recovery identity changed");
            CompoundTag receipt = new CompoundTag();
            receipt.putInt("Schema", 1); Nbt.putUuid(receipt, "Actor", actor); receipt.putString("Action", action); receipt.putLong("Time", System.currentTimeMillis());
            // The receipt keeps the disk state, the memory state and the bound intended state side
            // by side as evidence of the change.
            receipt.put("DiskBefore", confirmedDisk); receipt.put("MemoryBefore", memoryBefore); receipt.put("IntendedAfter", bound(identity, plannedDisk));
            receipt.putBoolean("BeforeMatches", inspection.beforeMatches()); receipt.putBoolean("AfterMatches", inspection.afterMatches());
            ListTag lines = new ListTag(); for (String line : inspection.details()) lines.add(StringTag.valueOf(line)); receipt.put("Inspection", lines);
            if (FolderSize.bytes(directory, 4, encodedSize(receipt), DISK_BUDGET) > DISK_BUDGET) throw new IOException("Recovery evidence storage budget exceeded");
            // A random suffix keeps each receipt in its own file, so repeated resolutions never
            // overwrite earlier evidence.
            write(path(id, "recovery-" + UUID.randomUUID()), receipt);
            // The receipt is written before the new checkpoint, so if this write fails the
            // evidence already exists and the old state is kept.
            CompoundTag checkpoint = bound(identity, plannedDisk);
            if (encodedSize(checkpoint) > CHECKPOINT_LIMIT) throw new IOException("Recovery checkpoint budget");
            write(path(id, "state"), checkpoint);
        });
    }
    /**
     * Archives without rechecking the manifest on disk.
     */
    public CompletableFuture<Void> archive(UUID id, UUID owner, CompoundTag header) { return archive(id, owner, header, null); }
    /**
     * Moves a job folder into recovery-archive under a fresh <id>-<uuid> name after writing a
     * CLOSED_WITHOUT_REFUND receipt inside it.
     */
    public CompletableFuture<Void> archive(UUID id, UUID owner, CompoundTag header, JournalIdentity expectedManifest) {
        CompoundTag safe = header.copy();
        return run(() -> {
            // The caller's header must name exactly this id and owner; the check works on a
            // private copy taken before queuing.
            if (!Nbt.hasUuid(safe, "Id") || !id.equals(Nbt.uuid(safe, "Id")) || !Nbt.hasUuid(safe, "Owner") || !owner.equals(Nbt.uuid(safe, "Owner"))) throw new IOException("Archive identity mismatch");
            // When an expected identity is given, the manifest is reread and must equal it and
            // still pass the same-world trust check.
            if (expectedManifest != null) { CompoundTag manifest = read(path(id, "manifest"), CHECKPOINT_LIMIT); if (!expectedManifest.id().equals(id) || !expectedManifest.owner().equals(owner) || !expectedManifest.equals(JournalIdentity.read(manifest)) || !trustedManifest(id, manifest)) throw new IOException("Archive manifest authority changed"); }
            JournalIdentity knownIdentity = identities.get(id);
            if (knownIdentity != null && !knownIdentity.owner().equals(owner)) throw new IOException("Archive owner mismatch");
            Path original = directory.resolve(id.toString()), archive = directory.resolve("recovery-archive").resolve(id + "-" + UUID.randomUUID());
            if (Files.isSymbolicLink(original) || !Files.isDirectory(original)) throw new IOException("Original recovery folder is unavailable");
            safe.putInt("Schema", 1); safe.putLong("Archived", System.currentTimeMillis()); safe.putString("Resolution", "CLOSED_WITHOUT_REFUND");
            // The World stamp is what closedReceipt and readArchives later compare with their own
            // runtime.
            if (Nbt.hasUuid(runtime, "World")) Nbt.putUuid(safe, "World", Nbt.uuid(runtime, "World"));
            Path receiptFile = original.resolve("archive-receipt.nbt");
            // A receipt already in the folder, as a failed earlier move would leave, is reused
            // only if it names the same id, owner and resolution; anything else stops the archive.
            if (Files.exists(receiptFile)) { CompoundTag existing = read(receiptFile, CHECKPOINT_LIMIT); if (existing.getIntOr("Schema", 0) != 1 || !Nbt.hasUuid(existing, "Id") || !Nbt.uuid(existing, "Id").equals(id) || !Nbt.hasUuid(existing, "Owner") || !Nbt.uuid(existing, "Owner").equals(owner) || !existing.getStringOr("Resolution", "").equals("CLOSED_WITHOUT_REFUND")) throw new IOException("Existing archive evidence must not be overwritten"); } else write(receiptFile, safe);
            // The atomic move makes the folder appear under the archive at once; the identity is
            // dropped only after the move succeeds.
            Files.createDirectories(archive.getParent()); Files.move(original, archive, StandardCopyOption.ATOMIC_MOVE); identities.remove(id); });
    }
    /**
     * Runs on the caller's thread, not the worker, and reports whether an archived receipt for
     * this job matches this world and dimension.
     */
    public boolean closedReceipt(UUID id, UUID owner, String dimension) {
        if (!Nbt.hasUuid(runtime, "World")) return false;
        UUID world = Nbt.uuid(runtime, "World");
        Path archiveDirectory = directory.resolve("recovery-archive");
        if (!Files.isDirectory(archiveDirectory, LinkOption.NOFOLLOW_LINKS)) return false;
        try (var folders = Files.list(archiveDirectory)) {
            // Only folders named <id>-... are considered, at most 64 of them; any read or parse
            // failure counts as no match for that folder.
            return folders.filter(path -> path.getFileName().toString().startsWith(id + "-")).limit(64).anyMatch(path -> {
                try {
                    if (Files.isSymbolicLink(path) || !Files.isDirectory(path)) return false;
                    CompoundTag receipt = read(path.resolve("archive-receipt.nbt"), CHECKPOINT_LIMIT);
                    // Schema is checked both by value and by tag type, so a Schema stored as
                    // another numeric type is refused.
                    return receipt.getIntOr("Schema", 0) == 1 && Nbt.has(receipt, "Schema", Tag.TAG_INT) && receipt.getStringOr("Resolution", "").equals("CLOSED_WITHOUT_REFUND")
                            && Nbt.hasUuid(receipt, "Id") && Nbt.uuid(receipt, "Id").equals(id) && Nbt.hasUuid(receipt, "Owner") && Nbt.uuid(receipt, "Owner").equals(owner)
                            && Nbt.hasUuid(receipt, "World") && Nbt.uuid(receipt, "World").equals(world) && receipt.getStringOr("Dimension", "").equals(dimension);
                } catch (Exception ignored) { return false; }
            });
        } catch (IOException problem) { return false; }
    }
    /** A cleanly finished job read back from its journal, with its manual mob costs. */
    public record Completed(JournalIdentity identity, CompoundTag state, List<EntityCosts.Manual> manual) {}
    /**
     * More than 20 entries fail at once on the caller's thread; otherwise each entry is checked on
     * the worker and skipped with a debug log on any failure.
     */
    public CompletableFuture<List<Completed>> completed(List<SurvivalIndex.Entry> entries) {
        List<SurvivalIndex.Entry> requested = List.copyOf(entries);
        if (requested.size() > 20) throw new IllegalArgumentException("Completed history budget");
        return CompletableFuture.supplyAsync(() -> {
            List<Completed> loaded = new ArrayList<>();
            for (SurvivalIndex.Entry entry : requested) try {
                // Only entries marked terminal are read, and a symbolically linked job folder is
                // skipped.
                if (!entry.terminal() || Files.isSymbolicLink(directory.resolve(entry.id().toString()))) continue;
                JournalIdentity identity = JournalIdentity.read(read(path(entry.id(), "manifest"), CHECKPOINT_LIMIT));
                if (!entry.describes(identity)) continue;
                CompoundTag state = read(path(entry.id(), "state"), CHECKPOINT_LIMIT);
                validateState(identity, state);
                // Only jobs with a clean COMPLETE or CANCELLED state whose binding equals the
                // manifest identity are kept.
                if (!finishedClean(state) || !identity.equals(JournalIdentity.read(state.getCompoundOrEmpty("Binding")))) continue;
                CompoundTag planTag = read(path(entry.id(), "plan"));
                if (!identity.equals(JournalIdentity.read(planTag.getCompoundOrEmpty("Binding")))) continue;
                planTag.remove("Binding");
                // Java groups && before ||, so this skips the job when the hash differs, when
                // Schema is neither 6 nor 7, or when ManualMobs is not a list.
                if (!identity.planHash().equals(JournalIdentity.hash(planTag)) || planTag.getIntOr("Schema", 0) != 6 && planTag.getIntOr("Schema", 0) != 7 || !Nbt.has(planTag, "ManualMobs", Tag.TAG_LIST)) continue;
                List<EntityCosts.Manual> manual = SurvivalCodec.manual(Nbt.list(planTag, "ManualMobs", Tag.TAG_COMPOUND));
                loaded.add(new Completed(identity, state, List.copyOf(manual)));
            } catch (Exception invalid) { NorlaVio.LOGGER.debug("Completed schematic history remains unreadable: {}", entry.id(), invalid); }
            return List.copyOf(loaded);
        }, worker);
    }
    /**
     * Returns archived receipts first, then one entry per UUID-named job folder; a job that fails
     * any check becomes an entry with a null plan and an issue code while its files stay
     * untouched.
     */
    public CompletableFuture<List<Saved>> load() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!Files.exists(directory)) return List.of();
                // A linked or non-directory journal path fails the whole load, while a missing one
                // simply yields an empty list.
                if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory)) throw new IOException("Invalid journal directory");
                List<Saved> result = new ArrayList<>(); readArchives(result); long loaded = 0; int loadedJobs = 0;
                try (var paths = Files.list(directory)) {
                    // Files::isDirectory follows links, so a linked job folder still reaches the
                    // loop and is flagged linked_journal below.
                    for (Path folder : (Iterable<Path>) paths.filter(Files::isDirectory)::iterator) {
                        // Folders whose names are not UUIDs, such as recovery-archive, are skipped
                        // here.
                        UUID id; try { id = UUID.fromString(folder.getFileName().toString()); } catch (IllegalArgumentException ignored) { continue; }
                        JournalIdentity identity = null; CompoundTag state = new CompoundTag(); boolean trusted = false;
                        try {
                            if (Files.isSymbolicLink(folder)) throw new Issue("linked_journal");
                            // The manifest is optional at this point; its id and embedded runtime
                            // hash must be consistent, and trust is decided by the same-world
                            // check.
                            if (Files.exists(path(id, "manifest"))) { CompoundTag manifest = read(path(id, "manifest"), CHECKPOINT_LIMIT); identity = JournalIdentity.read(manifest); if (!identity.id().equals(id)) throw new Issue("identity_mismatch"); if (!JournalIdentity.hash(manifest.getCompoundOrEmpty("Runtime")).equals(identity.runtimeHash())) throw new Issue("identity_mismatch"); trusted = trustedManifest(id, manifest); }
                            // An unknown Status makes valueOf throw IllegalArgumentException,
                            // which is reported as invalid_journal.
                            state = read(path(id, "state"), CHECKPOINT_LIMIT); if (state.getIntOr("Schema", 0) != 1) throw new Issue("future_journal"); SurvivalJob.Status.valueOf(state.getStringOr("Status", ""));
                            // Without a manifest, a state carrying a Binding reports
                            // missing_manifest, a clean finished state is skipped, and any other
                            // state reports legacy_binding.
                            if (identity == null) { if (state.contains("Binding")) throw new Issue("missing_manifest"); if (finishedClean(state)) continue; throw new Issue("legacy_binding"); }
                            validateState(identity, state);
                            if (!identity.equals(JournalIdentity.read(state.getCompoundOrEmpty("Binding")))) throw new Issue("identity_mismatch");
                            // Clean finished jobs are skipped before the runtime comparison, so a
                            // finished job from another environment is not reported.
                            if (finishedClean(state)) continue;
                            // At most 32 live jobs are restored; the 33rd reports load_budget.
                            if (!identity.runtimeHash().equals(runtimeHash)) throw new Issue("environment_changed"); if (loadedJobs >= 32) throw new Issue("load_budget");
                            CompoundTag tag = read(path(id, "plan")); if (!identity.equals(JournalIdentity.read(tag.getCompoundOrEmpty("Binding")))) throw new Issue("identity_mismatch"); tag.remove("Binding"); if (!identity.planHash().equals(JournalIdentity.hash(tag))) throw new Issue("plan_mismatch");
                            // Estimated memory: 32 KiB per section plus 8 bytes per operation plus
                            // both tag sizes, e.g. 10 sections and 1,000 operations cost 327,680 +
                            // 8,000 bytes before the tag sizes.
                            SurvivalPlan plan = SurvivalCodec.plan(tag); if (plan.size() != identity.operations()) throw new Issue("identity_mismatch"); long cost = ((SectionCells) plan.data.cells()).sections().size() * 32L * 1024 + plan.size() * 8L + tag.sizeInBytes() + encodedSize(state);
                            // Only a fully verified job is registered, so later checkpoint and
                            // resolve calls work only for it.
                            if (loaded + cost > LOADED_BUDGET) throw new Issue("load_budget"); loaded += cost; loadedJobs++; identities.put(id, identity); result.add(new Saved(id, plan, state, identity, "", trusted));
                        } catch (Exception exception) { String code = exception instanceof Issue issue ? issue.code : "invalid_journal"; if (identity != null && !identity.id().equals(id)) identity = null; result.add(new Saved(id, null, issueHeader(id, state), identity, code, trusted)); NorlaVio.LOGGER.warn("Survival job {} requires recovery ({}); files retained in {}", id, code, folder, exception); }
                    }
                }
                // An unmodifiable list.
                return List.copyOf(result);
            } catch (Exception exception) { throw new CompletionException(exception); }
        }, worker);
    }
    /**
     * A manifest is trusted only when its id matches, its embedded runtime still hashes to the
     * recorded value, and both runtimes carry the same World UUID.
     */
    private boolean trustedManifest(UUID id, CompoundTag manifest) {
        JournalIdentity stored = JournalIdentity.read(manifest); CompoundTag origin = manifest.getCompoundOrEmpty("Runtime");
        // Trusted only when the recorded runtime is intact and names the same world as this runtime.
        return stored.id().equals(id) && JournalIdentity.hash(origin).equals(stored.runtimeHash()) && Nbt.hasUuid(runtime, "World") && Nbt.hasUuid(origin, "World") && Nbt.uuid(runtime, "World").equals(Nbt.uuid(origin, "World"));
    }

    /**
     * Adds an archived entry per valid receipt; more than 4,096 entries in the archive folder fail
     * the whole load.
     */
    private void readArchives(List<Saved> result) throws Exception {
        Path archiveDirectory = directory.resolve("recovery-archive"); if (!Files.exists(archiveDirectory)) return; if (Files.isSymbolicLink(archiveDirectory)) throw new IOException("Linked archive directory");
        try (var folders = Files.list(archiveDirectory)) {
            int scanned = 0;
            for (Path folder : (Iterable<Path>) folders::iterator) {
                if (++scanned > 4096) throw new IOException("Archive metadata budget exceeded");
                if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder)) continue;
                Path file = folder.resolve("archive-receipt.nbt"); if (!Files.exists(file)) continue;
                try {
                    CompoundTag header = read(file, CHECKPOINT_LIMIT);
                    // A receipt is also ignored when its folder name does not begin with the
                    // receipt's own Id.
                    if (header.getIntOr("Schema", 0) != 1 || !Nbt.hasUuid(header, "Id") || !Nbt.hasUuid(header, "Owner") || !header.getStringOr("Resolution", "").equals("CLOSED_WITHOUT_REFUND") || !folder.getFileName().toString().startsWith(Nbt.uuid(header, "Id") + "-")) continue;
                    // When this runtime has no World every valid receipt is listed; otherwise the
                    // receipt must carry the same World.
                    if (!Nbt.hasUuid(runtime, "World") || Nbt.hasUuid(header, "World") && Nbt.uuid(header, "World").equals(Nbt.uuid(runtime, "World"))) result.add(new Saved(Nbt.uuid(header, "Id"), null, header, null, "archived"));
                } catch (Exception exception) { NorlaVio.LOGGER.warn("Invalid archive receipt retained at {}", file, exception); }
            }
        }
    }
    /**
     * Builds the header for a failed job: Id and Owner only when the state's Id matches the
     * folder, and the name only when it is at most 256 characters.
     */
    private static CompoundTag issueHeader(UUID id, CompoundTag state) {
        CompoundTag header = new CompoundTag(); if (Nbt.hasUuid(state, "Id") && Nbt.uuid(state, "Id").equals(id) && Nbt.hasUuid(state, "Owner")) { Nbt.putUuid(header, "Id", id); Nbt.putUuid(header, "Owner", Nbt.uuid(state, "Owner")); } String name = state.getStringOr("Name", ""); if (name.length() <= 256) header.putString("Name", name); return header;
    }
    /**
     * True only for a COMPLETE or CANCELLED state marked Clean and not marked Uncertain.
     */
    private static boolean finishedClean(CompoundTag state) {
        return state.getBooleanOr("Clean", false) && !state.getBooleanOr("Uncertain", false) && (state.getStringOr("Status", "").equals("COMPLETE") || state.getStringOr("Status", "").equals("CANCELLED"));
    }
    /**
     * Works on a copy, so the caller's state never gains a Binding.
     */
    private static CompoundTag bound(JournalIdentity identity, CompoundTag state) { CompoundTag result = state.copy(); result.put("Binding", identity.save()); return result; }
    /** Checks that a state belongs to the identity and that its operation and progress data are consistent. */
    private static void validateState(JournalIdentity identity, CompoundTag state) throws IOException {
        // The state must match the identity on schema, Id, Owner, Dimension and Name.
        if (state.getIntOr("Schema", 0) != 1 || !Nbt.hasUuid(state, "Id") || !Nbt.uuid(state, "Id").equals(identity.id()) || !Nbt.hasUuid(state, "Owner") || !Nbt.uuid(state, "Owner").equals(identity.owner()) || !state.getStringOr("Dimension", "").equals(identity.dimension()) || !state.getStringOr("Name", "").equals(identity.name())) throw new Issue("identity_mismatch");
        // An unknown Status throws IllegalArgumentException rather than an Issue.
        SurvivalJob.Status status = SurvivalJob.Status.valueOf(state.getStringOr("Status", ""));
        if (!Nbt.has(state, "Operation", CompoundTag.TAG_COMPOUND) || !Nbt.has(state, "Held", CompoundTag.TAG_LIST)) throw new Issue("invalid_operation");
        CompoundTag operation = state.getCompoundOrEmpty("Operation"); if (operation.contains("Phase") && !Nbt.has(operation, "Phase", Tag.TAG_STRING)) throw new Issue("invalid_operation");
        // A missing Phase reads as an empty string, which is allowed.
        if (!Set.of("", "PREPARED", "ABORTED", "COMMITTED", "ROLLED_BACK", "RETURNED", "CANCELLED", "RECOVERED_NOT_APPLIED", "RECOVERED_APPLIED", "RECOVERED_CLOSE").contains(operation.getStringOr("Phase", ""))) throw new Issue("invalid_operation");
        // Changes and Withdrawals are optional, but when present must be lists that are empty or
        // hold compounds.
        for (String key : List.of("Changes", "Withdrawals")) if (operation.contains(key) && (!(operation.get(key) instanceof ListTag tags) || !tags.isEmpty() && Nbt.elementType(tags) != Tag.TAG_COMPOUND)) throw new Issue("invalid_operation");
        // Index, when present, must be an int in the range 0 to operations minus one.
        if (operation.contains("Spawn") && !Nbt.has(operation, "Spawn", Tag.TAG_COMPOUND)) throw new Issue("invalid_operation"); if (operation.contains("Index") && (!Nbt.has(operation, "Index", Tag.TAG_INT) || operation.getIntOr("Index", 0) < 0 || operation.getIntOr("Index", 0) >= identity.operations())) throw new Issue("invalid_operation");
        ListTag heldValues = (ListTag) state.get("Held"); if (!heldValues.isEmpty() && Nbt.elementType(heldValues) != Tag.TAG_COMPOUND) throw new Issue("invalid_operation");
        BitSet completeProgress = BitSet.valueOf(Nbt.longs(state, "Complete")), matchedProgress = BitSet.valueOf(Nbt.longs(state, "Matched"));
        // No bit may lie at or beyond operations, and every Matched bit must also be Complete:
        // with Complete {0,1} and Matched {1,2}, andNot leaves {2}, which is invalid.
        if (completeProgress.length() > identity.operations() || matchedProgress.length() > identity.operations()) throw new Issue("invalid_progress"); matchedProgress.andNot(completeProgress); if (!matchedProgress.isEmpty()) throw new Issue("invalid_progress");
        // COMPLETE needs every operation marked: 5 operations need exactly 5 Complete bits.
        if (status == SurvivalJob.Status.COMPLETE && completeProgress.cardinality() != identity.operations()) throw new Issue("invalid_progress");
        // A finished job may hold no items and may not be marked Uncertain.
        if ((status == SurvivalJob.Status.COMPLETE || status == SurvivalJob.Status.CANCELLED) && (!Nbt.list(state, "Held", Tag.TAG_COMPOUND).isEmpty() || state.getBooleanOr("Uncertain", false))) throw new Issue("invalid_progress");
    }
    /**
     * Carries the short code that load reports for a job needing recovery.
     */
    private static final class Issue extends IOException { final String code; Issue(String code) { super(code); this.code = code; } }
    private interface IoTask { void run() throws Exception; }
    /**
     * Checked exceptions are wrapped so the returned future completes exceptionally instead of
     * losing the error on the worker.
     */
    private CompletableFuture<Void> run(IoTask task) { return CompletableFuture.runAsync(() -> { try { task.run(); } catch (Exception exception) { throw new CompletionException(exception); } }, worker); }
    private static long encodedSize(CompoundTag tag) throws IOException {
        // Counts bytes without storing them, giving the uncompressed NBT size that the budgets
        // compare against.
        class Size extends OutputStream { long bytes; @Override public void write(int value) { bytes++; } @Override public void write(byte[] value, int offset, int length) { bytes += length; } }
        Size size = new Size(); try (DataOutputStream output = new DataOutputStream(size)) { NbtIo.write(tag, output); } return size.bytes;
    }
    /**
     * Writes the tag inside an envelope holding the payload and its SHA-256, first to <name>.tmp,
     * forces it to disk, then lets AtomicFiles.replace swap it into place.
     */
    static void write(Path file, CompoundTag tag) throws Exception {
        if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent())) throw new IOException("Linked journal path");
        ByteArrayOutputStream output = new ByteArrayOutputStream(); try (DataOutputStream data = new DataOutputStream(output)) { NbtIo.write(tag, data); }
        byte[] payload = output.toByteArray(); if (payload.length > LIMIT) throw new IOException("Journal decoded budget exceeded");
        CompoundTag envelope = new CompoundTag(); envelope.putInt("Envelope", 1); envelope.putByteArray("Payload", payload); envelope.putByteArray("Checksum", MessageDigest.getInstance("SHA-256").digest(payload));
        Files.createDirectories(file.getParent()); Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        if (Files.isSymbolicLink(temp)) throw new IOException("Linked journal temporary file"); NbtIo.writeCompressed(envelope, temp);
        // Forcing the temp file before the swap means the replaced file should not point at
        // unwritten data after a crash.
        try (var channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
        AtomicFiles.replace(temp, file);
    }
    /**
     * Uses the 256 MiB budget, which plan files rely on.
     */
    static CompoundTag read(Path file) throws Exception { return read(file, LIMIT); }
    /** Reads one checksummed envelope, bounded by the given size budget. */
    private static CompoundTag read(Path file, long ownBudget) throws Exception {
        // The compressed file size on disk is checked against the budget before any decoding.
        if (!Files.isRegularFile(file) || Files.isSymbolicLink(file) || Files.size(file) > ownBudget) throw new IOException("Invalid journal file");
        // The extra 1,024 bytes leave room for the envelope's own tags around the payload.
        CompoundTag envelope = NbtIo.readCompressed(file, NbtAccounter.create(ownBudget + 1024));
        byte[] payload = Nbt.bytes(envelope, "Payload");
        // The checksum comparison uses MessageDigest.isEqual over the whole digest.
        if (envelope.getIntOr("Envelope", 0) != 1 || !MessageDigest.isEqual(Nbt.bytes(envelope, "Checksum"), MessageDigest.getInstance("SHA-256").digest(payload))) throw new IOException("Invalid journal checksum");
        // The payload is decoded with the caller's budget, so a small file cannot expand past it.
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(payload)), NbtAccounter.create(ownBudget));
    }
    /**
     * Queued tasks still finish after shutdown; if they take more than 30 seconds or the wait is
     * interrupted, close throws IllegalStateException, restoring the interrupt flag first.
     */
    @Override public void close() {
        worker.shutdown(); try { if (!worker.awaitTermination(30L, TimeUnit.SECONDS)) throw new IllegalStateException("Journal writer did not finish"); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); throw new IllegalStateException(exception); }
    }
}
