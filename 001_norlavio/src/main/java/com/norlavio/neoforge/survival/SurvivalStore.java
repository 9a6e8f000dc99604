/*
 * Keeps an on-disk journal for survival schematic jobs. Each job id gets its own folder holding a
 * manifest, a plan and a state checkpoint, and write wraps each file in a checksummed envelope
 * that read checks. create records a job's identity and writes all three files; checkpoint and
 * resolve rewrite the state only for ids held in the identities map, which create and load fill
 * and archive clears. archive writes a closing receipt and moves the folder under
 * recovery-archive, where load, closedReceipt and requireNewId find it by its id prefix. Every
 * task except closedReceipt runs on one worker thread, in submission order.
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
import java.nio.file.DirectoryStream;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2519;

/** Loads are bounded. */
public final class SurvivalStore implements AutoCloseable {
    /**
     * Upper bound for plan files and for any payload passed to write; 256 * 1024 * 1024 =
     * 268,435,456 bytes.
     */
    private static final long LIMIT = 256L * 1024 * 1024;
    /**
     * Cap on the journal directory's total size, checked through FolderSize before create and
     * before resolve add files.
     */
    private static final long DISK_BUDGET = 512L * 1024 * 1024;
    /**
     * Running total allowed for the estimated memory of all jobs that load returns as usable; a
     * job that would push the total past it gets the load_budget issue.
     */
    private static final long LOADED_BUDGET = 256L * 1024 * 1024;
    /**
     * Tighter size bound used for manifests, state checkpoints and archive receipts; it is checked
     * both before writing and when reading.
     */
    private static final long CHECKPOINT_LIMIT = 8L * 1024 * 1024;
    /**
     * Root folder: each job lives in a subfolder named by its UUID, and archived jobs live under
     * recovery-archive.
     */
    private final Path directory;
    private final class_2487 runtime;
    /**
     * Computed once from the runtime tag. It is compared against the runtime hash recorded in each
     * manifest, so load can tell whether a job was written in this environment.
     */
    private final String runtimeHash;
    /**
     * Identities of jobs that create wrote or load verified. checkpoint and resolve refuse any id
     * missing here. It is only read or changed inside tasks on worker, so it needs no locking.
     */
    private final Map<UUID, JournalIdentity> identities = new HashMap<>();
    /**
     * A single daemon thread runs tasks one at a time in submission order, so a create finishes
     * before a later checkpoint for the same id starts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "schematic-survival-journal"); t.setDaemon(true); return t;
    });

    /**
     * One job as load reports it. plan is non-null only for a job that passed every check, and
     * issue then is empty. For a failed or archived job, state holds a reduced header and issue
     * holds the reason code.
     */
    public record Saved(UUID id, SurvivalPlan plan, class_2487 state, JournalIdentity identity, String issue, boolean trustedManifest) {
        /**
         * Builds a record whose trustedManifest is false, as readArchives does for archive
         * receipts.
         */
        public Saved(UUID id, SurvivalPlan plan, class_2487 state, JournalIdentity identity, String issue) {
            this(id, plan, state, identity, issue, false);
        }

        public Saved {state = state.method_10553(); }

        /** Returns an archive header only when the live index or trusted manifest still proves it. */
        public class_2487 archiveHeader(UUID actor, SurvivalIndex.Entry indexed) {
            if (indexed != null) {
                return indexed.id().equals(id) && indexed.owner().equals(actor)
                        ? indexed.header() : null;
            }
            if (trustedManifest && identity != null && identity.id().equals(id)
                    && identity.owner().equals(actor)) {
                return new SurvivalIndex.Entry(id, actor, identity.name(),
                        identity.dimension(), true).header();
            }
            return null;
        }

        public class_2487 state() {
            return state.method_10553();
        }

        /**
         * A job counts as usable only when load found no issue and decoded a plan. Archived and
         * failed records both have a null plan, so they are never usable.
         */
        public boolean usable() {
            return issue.isEmpty() && plan != null;
        }

        /**
         * Prefers the manifest identity. Without one, the Owner in state is believed only when the
         * state's Id equals this record's id, so a mislabelled state cannot claim an owner;
         * otherwise the result is null.
         */
        public UUID owner() {
            return identity != null ? identity.owner() : Nbt.hasUuid(state, "Id")
                    && Nbt.uuid(state, "Id").equals(id) && Nbt.hasUuid(state, "Owner")
                    ? Nbt.uuid(state, "Owner") : null;
        }

        /**
         * Without an identity, a Name longer than 256 characters is replaced by the empty string
         * rather than passed on.
         */
        public String name() {
            return identity != null ? identity.name() : state.method_68564("Name", "").length()
                    <= 256 ? state.method_68564("Name", "") : "";
        }
    }

    /**
     * Uses the runtime description supplied by JournalIdentity.runtime(); the second constructor
     * lets callers pass another one.
     */
    public SurvivalStore(Path directory) {
        this(directory, JournalIdentity.runtime());
    }

    public SurvivalStore(Path directory, class_2487 runtime) {
        this.directory = directory;
        this.runtime = runtime.method_10553();
        runtimeHash = JournalIdentity.hash(this.runtime);
    }

    /**
     * Maps an id and a part name to directory/<id>/<part>.nbt, for example the state checkpoint at
     * <directory>/<id>/state.nbt.
     */
    private Path path(UUID id, String part) {
        return directory.resolve(id.toString()).resolve(part + ".nbt");
    }

    /**
     * An id is new only if none of its three journal files exists and no folder in
     * recovery-archive matches the glob id + "-*". Archived jobs therefore block reuse of their id
     * even after their folder has moved.
     */
    private void requireNewId(UUID id) throws IOException {
        if (Files.exists(path(id, "manifest")) || Files.exists(path(id, "plan"))
                || Files.exists(path(id, "state"))) throw new IOException("Duplicate job");
        Path archive = directory.resolve("recovery-archive");
        if (Files.exists(archive)) {
            try (DirectoryStream<Path> matches = Files.newDirectoryStream(archive, id + "-*")) {
                if (matches.iterator().hasNext()) throw new IOException("Archived job identity cannot be reused");
            }
        }
    }

    /**
     * Runs the same check as create, on the worker, so its result is ordered with the other
     * journal writes.
     */
    public CompletableFuture<Void> checkNewId(UUID id) {
        return run(() -> requireNewId(id));
    }

    public CompletableFuture<Void> create(UUID id, SurvivalPlan plan, class_2487 state) {
        // The state is taken before the task is queued, so later changes by the caller do not
        // reach the worker.
        class_2487 frozen = state.method_10553();
        return run(() -> {
            requireNewId(id);
            // The plan hash covers the payload before Binding is added at the next steps. Readers
            // must therefore remove Binding before rehashing, as completed and load do.
            class_2487 payload = SurvivalCodec.plan(plan);
            JournalIdentity identity = new JournalIdentity(id, Nbt.uuid(frozen, "Owner"),
                    frozen.method_68564("Dimension", ""), frozen.method_68564("Name", ""),
                    System.currentTimeMillis(), JournalIdentity.hash(payload), runtimeHash,
                    plan.size());
            // State fields are checked against the new identity before anything is written, so a
            // mismatched owner, name, dimension or bad progress stops the create with nothing on
            // disk.
            validateState(identity, frozen);
            class_2487 manifest = identity.save();
            manifest.method_10566("Runtime", runtime.method_10553());
            payload.method_10566("Binding", identity.save());
            class_2487 checkpoint = bound(identity, frozen);
            if (encodedSize(manifest) > CHECKPOINT_LIMIT || encodedSize(checkpoint) > CHECKPOINT_LIMIT)
                throw new IOException("Journal metadata budget exceeded");
            // FolderSize is given the bytes of all three new files, so the budget check covers the
            // directory as it will be after the writes.
            long size = FolderSize.bytes(directory, 4, encodedSize(manifest) + encodedSize(payload)
                    + encodedSize(checkpoint), DISK_BUDGET);
            if (size > DISK_BUDGET) throw new IOException("Survival journal storage budget exceeded");
            // The manifest is written first and the state last. The identity enters identities
            // only after all three writes succeed, so checkpoint cannot target a job whose files
            // failed to write.
            write(path(id, "manifest"), manifest);
            write(path(id, "plan"), payload);
            write(path(id, "state"), checkpoint);
            identities.put(id, identity);
        });
    }

    /**
     * Overwrites only the state file. The plan and manifest stay as create wrote them, and every
     * checkpoint is rebound to the same identity.
     */
    public CompletableFuture<Void> checkpoint(UUID id, class_2487 state) {
        class_2487 frozen = state.method_10553();
        return run(() -> {
        JournalIdentity identity = identities.get(id);
        if (identity == null) throw new IOException("Unverified job cannot overwrite a checkpoint");
        validateState(identity, frozen);
        class_2487 checkpoint = bound(identity, frozen);
        if (encodedSize(checkpoint) > CHECKPOINT_LIMIT) throw new IOException("Checkpoint cannot be safely reloaded");
        write(path(id, "state"), checkpoint);
        });
    }

    /**
     * Records a recovery decision. The actor must own a job known to identities, and both the
     * in-memory before-state and the planned after-state must match that identity. The hash of the
     * before-state must equal the fingerprint in the inspected view, and the state on disk must
     * still carry the same Binding. Only then is an evidence file written, followed by the new
     * checkpoint.
     */
    public CompletableFuture<Void> resolve(UUID id, UUID actor, String action, class_2487 before,
                                           class_2487 after, RecoveryInspection.View view) {
        class_2487 oldMemory = before.method_10553();
        class_2487 planned = after.method_10553();
        return run(() -> {
        JournalIdentity identity = identities.get(id);
        if (identity == null || !identity.owner().equals(actor))
            throw new IOException("Unverified recovery authority");
        validateState(identity, oldMemory);
        validateState(identity, planned);
        // Detects that the state the player inspected differs from the one now handed in, so a
        // decision made on stale evidence is refused.
        if (!JournalIdentity.hash(oldMemory).equals(view.fingerprint()))
            throw new IOException("Recovery evidence changed");
        class_2487 oldDisk = read(path(id, "state"), CHECKPOINT_LIMIT);
        validateState(identity, oldDisk);
        if (!identity.equals(JournalIdentity.read(oldDisk.method_68568("Binding"))))
            throw new IOException("Recovery identity changed");
        // The evidence keeps the disk state, the memory state, the bound planned state, both match
        // flags and the inspection lines, all together in one file.
        class_2487 evidence = new class_2487();
        evidence.method_10569("Schema", 1);
        Nbt.putUuid(evidence, "Actor", actor);
        evidence.method_10582("Action", action);
        evidence.method_10544("Time", System.currentTimeMillis());
        evidence.method_10566("DiskBefore", oldDisk);
        evidence.method_10566("MemoryBefore", oldMemory);
        evidence.method_10566("IntendedAfter", bound(identity, planned));
        evidence.method_10556("BeforeMatches", view.beforeMatches());
        evidence.method_10556("AfterMatches", view.afterMatches());
        class_2499 details = new class_2499();
        for (String line : view.details()) details.add(class_2519.method_23256(line));
        evidence.method_10566("Inspection", details);
        if (FolderSize.bytes(directory, 4, encodedSize(evidence), DISK_BUDGET) > DISK_BUDGET)
            throw new IOException("Recovery evidence storage budget exceeded");
        // Each resolution gets its own file, named recovery-<random UUID>, so earlier evidence for
        // the same job is never overwritten.
        write(path(id, "recovery-" + UUID.randomUUID()), evidence);
        // The new checkpoint is written only after its evidence is on disk. If the checkpoint is
        // refused for size, the evidence file remains but the old state stays in place.
        class_2487 checkpoint = bound(identity, planned);
        if (encodedSize(checkpoint) > CHECKPOINT_LIMIT) throw new IOException("Recovery checkpoint budget");
        write(path(id, "state"), checkpoint);
        });
    }

    public CompletableFuture<Void> archive(UUID id, UUID owner, class_2487 trustedHeader) {
        return archive(id, owner, trustedHeader, null);
    }

    /**
     * The header must name this id and owner. When expectedManifest is given, the manifest on disk
     * must still equal it and pass trustedManifest. An identity in identities with a different
     * owner also blocks the move.
     */
    public CompletableFuture<Void> archive(UUID id, UUID owner, class_2487 trustedHeader,
                                           JournalIdentity expectedManifest) {
        class_2487 header = trustedHeader.method_10553();
        return run(() -> {
        if (!Nbt.hasUuid(header, "Id") || !id.equals(Nbt.uuid(header, "Id"))
                || !Nbt.hasUuid(header, "Owner") || !owner.equals(Nbt.uuid(header, "Owner")))
            throw new IOException("Archive identity mismatch");
        if (expectedManifest != null) {
            class_2487 manifest = read(path(id, "manifest"), CHECKPOINT_LIMIT);
            if (!expectedManifest.id().equals(id) || !expectedManifest.owner().equals(owner)
                    || !expectedManifest.equals(JournalIdentity.read(manifest))
                    || !trustedManifest(id, manifest)) {
                throw new IOException("Archive manifest authority changed");
            }
        }
        JournalIdentity known = identities.get(id);
        if (known != null && !known.owner().equals(owner)) throw new IOException("Archive owner mismatch");
        Path original = directory.resolve(id.toString());
        // The random suffix lets the same id be archived into a distinct folder each time. The id-
        // prefix is what requireNewId, closedReceipt and readArchives match on.
        Path archive = directory.resolve("recovery-archive").resolve(id + "-" + UUID.randomUUID());
        if (Files.isSymbolicLink(original) || !Files.isDirectory(original))
            throw new IOException("Original recovery folder is unavailable");
        // The receipt adds Schema 1, the archive time, the resolution and the runtime's World when
        // one is present; closedReceipt later insists on all of these.
        header.method_10569("Schema", 1);
        header.method_10544("Archived", System.currentTimeMillis());
        header.method_10582("Resolution", "CLOSED_WITHOUT_REFUND");
        if (Nbt.hasUuid(runtime, "World")) Nbt.putUuid(header, "World", Nbt.uuid(runtime, "World"));
        /* The receipt is written before the folder is moved into the archive. */
        Path receipt = original.resolve("archive-receipt.nbt");
        // A receipt left from an earlier attempt whose move did not happen is reused when it names
        // the same id, owner and resolution. A differing receipt aborts the archive rather than
        // being replaced.
        if (Files.exists(receipt)) {
            class_2487 existing = read(receipt, CHECKPOINT_LIMIT);
            if (existing.method_68083("Schema", 0) != 1 || !Nbt.hasUuid(existing, "Id")
                    || !Nbt.uuid(existing, "Id").equals(id) || !Nbt.hasUuid(existing, "Owner")
                    || !Nbt.uuid(existing, "Owner").equals(owner)
                    || !existing.method_68564("Resolution", "").equals("CLOSED_WITHOUT_REFUND"))
                throw new IOException("Existing archive evidence must not be overwritten");
        } else write(receipt, header);
        Files.createDirectories(archive.getParent());
        // The folder moves as one step, with receipt and journal files together. The id leaves
        // identities only after the move, so a failed move leaves the job live.
        Files.move(original, archive, StandardCopyOption.ATOMIC_MOVE);
        identities.remove(id);
        });
    }

    /**
     * Runs on the calling thread, not the worker. It looks at no more than 64 archive folders
     * starting with id-, and returns true when any of them holds a readable receipt matching id,
     * owner, dimension and this runtime's World. Without a runtime World it always returns false.
     * A folder whose receipt cannot be read is skipped.
     */
    public boolean closedReceipt(UUID id, UUID owner, String dimension) {
        if (!Nbt.hasUuid(runtime, "World")) return false;
        UUID world = Nbt.uuid(runtime, "World");
        Path archive = directory.resolve("recovery-archive");
        if (!Files.isDirectory(archive, LinkOption.NOFOLLOW_LINKS)) return false;
        try (var folders = Files.list(archive)) {
            for (Path folder : folders.filter(f -> f.getFileName().toString().startsWith(id + "-"))
                    .limit(64).toList()) {
                if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder)) continue;
                try {
                    class_2487 receipt = read(folder.resolve("archive-receipt.nbt"), CHECKPOINT_LIMIT);
                    if (receipt.method_68083("Schema", 0) == 1 && Nbt.has(receipt, "Schema", 3)
                            && receipt.method_68564("Resolution", "").equals("CLOSED_WITHOUT_REFUND")
                            && Nbt.hasUuid(receipt, "Id") && Nbt.uuid(receipt, "Id").equals(id)
                            && Nbt.hasUuid(receipt, "Owner") && Nbt.uuid(receipt, "Owner").equals(owner)
                            && Nbt.hasUuid(receipt, "World") && Nbt.uuid(receipt, "World").equals(world)
                            && receipt.method_68564("Dimension", "").equals(dimension)) return true;
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
            return false;
        }
        return false;
    }

    public record Completed(JournalIdentity identity, class_2487 state, List<EntityCosts.Manual> manual) {
    }

    /**
     * The cap of 20 is checked before queuing, so a larger request throws right away instead of
     * failing the future.
     */
    public CompletableFuture<List<Completed>> completed(List<SurvivalIndex.Entry> entries) {
        List<SurvivalIndex.Entry> requested = List.copyOf(entries);
        if (requested.size() > 20) throw new IllegalArgumentException("Completed history budget");
        return CompletableFuture.supplyAsync(() -> {
            ArrayList<Completed> result = new ArrayList<>();
        for (var entry : requested) {
            try {
                // Only entries marked terminal are read. Each manifest, state and plan must agree
                // with the entry and with each other; any entry that fails a check is left out of
                // the result.
                if (!entry.terminal() || Files.isSymbolicLink(directory.resolve(entry.id().toString())))
                    continue;
                JournalIdentity identity = JournalIdentity.read(read(path(
                        entry.id(), "manifest"), CHECKPOINT_LIMIT));
                if (!entry.describes(identity)) continue;
                class_2487 state = read(path(entry.id(), "state"), CHECKPOINT_LIMIT);
                validateState(identity, state);
		                if (!finishedClean(state) || !identity.equals(JournalIdentity.read(
		                        state.method_68568("Binding")))) continue;
		                class_2487 payload = read(path(entry.id(), "plan"));
		                if (!identity.equals(JournalIdentity.read(payload.method_68568("Binding")))) continue;
		                payload.method_10551("Binding");
		                // Binding was removed at the previous line, so the hash is taken over the
		                // same content that create hashed.
		                if (!identity.planHash().equals(JournalIdentity.hash(payload))) continue;
		                // Only plan schemas 6 and 7 with a ManualMobs list give a result. Other
		                // schemas are skipped silently, and decode errors are logged at debug.
		                if ((payload.method_68083("Schema", 0) != 6 && payload.method_68083("Schema", 0) != 7)
		                        || !Nbt.has(payload, "ManualMobs", 9)) continue;
		                List<EntityCosts.Manual> manual = SurvivalCodec.manual(Nbt.list(payload, "ManualMobs", 10));
		                result.add(new Completed(identity, state, List.copyOf(manual)));
		            } catch (Exception invalid) {
		                NorlaVio.LOGGER.debug("Completed schematic history remains unreadable: {}",
		                        entry.id(), invalid);
		            }
		        }
		        return List.copyOf(result);
	        }, worker);
	    }

    /**
     * Archived receipts are read first; then each UUID-named folder becomes either a usable Saved
     * or one carrying an issue code. Cleanly finished jobs are left out. A failure in the
     * directory itself fails the whole future, while a failure inside one job folder only marks
     * that job.
     */
    public CompletableFuture<List<Saved>> load() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!Files.exists(directory)) return List.of();
                if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory))
                    throw new IOException("Invalid journal directory");
                ArrayList<Saved> result = new ArrayList<>();
                readArchives(result);
                long loaded = 0L;
                int loadedJobs = 0;
                try (var dirs = Files.list(directory)) {
                    for (Path folder : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
                        UUID id;
                        try {
                            // Folders whose names are not UUIDs, such as recovery-archive, are
                            // skipped here.
                            id = UUID.fromString(folder.getFileName().toString());
                        } catch (IllegalArgumentException unrelated) {
                            continue;
                        }
                        JournalIdentity identity = null;
                        class_2487 state = new class_2487();
                        boolean trusted = false;
                        try {
                            if (Files.isSymbolicLink(folder)) throw new Issue("linked_journal");
                            if (Files.exists(path(id, "manifest"))) {
                                class_2487 manifest = read(path(id, "manifest"), CHECKPOINT_LIMIT);
                                identity = JournalIdentity.read(manifest);
                                if (!identity.id().equals(id)) throw new Issue("identity_mismatch");
                                // The manifest must hash its own stored Runtime to the recorded
                                // value. This differs from the check at 355, which compares that
                                // value with the current runtime.
                                if (!JournalIdentity.hash(manifest.method_68568("Runtime"))
                                        .equals(identity.runtimeHash()))
                                    throw new Issue("identity_mismatch");
                                trusted = trustedManifest(id, manifest);
                            }
                            state = read(path(id, "state"), CHECKPOINT_LIMIT);
                            if (state.method_68083("Schema", 0) != 1) throw new Issue("future_journal");
                            // Only the Status name is checked here: an unknown value makes valueOf
                            // throw, and the job is reported as invalid_journal.
                            SurvivalJob.Status.valueOf(state.method_68564("Status", ""));
                            // A state with no manifest is accepted only as a cleanly finished job
                            // written without Binding. It is skipped, not returned, and any other
                            // manifest-less state becomes an issue.
                            if (identity == null) {
                                if (state.method_10545("Binding"))
                                    throw new Issue("missing_manifest");
                                if (!finishedClean(state)) throw new Issue("legacy_binding");
                                continue;
                            }
                            validateState(identity, state);
                            if (!identity.equals(JournalIdentity.read(state.method_68568("Binding"))))
                                throw new Issue("identity_mismatch");
                            // Finished jobs are checked but not loaded, so they never count
                            // against the 32-job or byte budgets.
                            if (finishedClean(state)) continue;
                            // Only unfinished jobs must come from the current runtime; a job
                            // recorded under another runtime hash is reported as
                            // environment_changed.
                            if (!identity.runtimeHash().equals(runtimeHash))
                                throw new Issue("environment_changed");
                            if (loadedJobs >= 32) throw new Issue("load_budget");
                            class_2487 payload = read(path(id, "plan"));
                            if (!identity.equals(JournalIdentity.read(payload.method_68568("Binding"))))
                                throw new Issue("identity_mismatch");
                            payload.method_10551("Binding");
                            if (!identity.planHash().equals(JournalIdentity.hash(payload)))
                                throw new Issue("plan_mismatch");
                            SurvivalPlan plan = SurvivalCodec.plan(payload);
                            if (plan.size() != identity.operations())
                                throw new Issue("identity_mismatch");
                            // Estimate of the job's memory: 32,768 bytes per section, 8 per
                            // operation, plus payload.method_47988() and the encoded state size.
                            // For example, 10 sections and 1,000 operations give 327,680 + 8,000 =
                            // 335,680 before the last two terms.
                            long bytes = ((SectionCells) plan.data.cells()).sections().size()
                                    * 32768L + plan.size() * 8L
                                    + payload.method_47988() + encodedSize(state);
                            if (loaded + bytes > LOADED_BUDGET) throw new Issue("load_budget");
                            loaded += bytes;
                            loadedJobs++;
                            // Only jobs that pass every check are registered, so checkpoint and
                            // resolve refuse jobs that were reported with an issue.
                            identities.put(id, identity);
                            result.add(new Saved(id, plan, state, identity, "", trusted));
                        } catch (Exception ex) {
                            // Issue codes pass through as they are. Any other exception, such as a
                            // bad Status or a failed plan decode, becomes invalid_journal.
                            String issue = ex instanceof Issue reason ? reason.code : "invalid_journal";
                            if (identity != null && !identity.id().equals(id)) identity = null;
                            // The failed job keeps an issue header built from whatever state was
                            // read, so the caller can still show its id, owner and name.
                            result.add(new Saved(id, null, issueHeader(id, state), identity, issue, trusted));
                            NorlaVio.LOGGER.warn(
                                    "Survival job {} requires recovery ({}); files retained in {}",
                                    id, issue, folder, ex);
                        }
                    }
                }
                return List.copyOf(result);
            } catch (Exception ex) {
                throw new java.util.concurrent.CompletionException(ex);
            }
        }, worker);
    }

    /**
     * True only when the manifest names this id, its stored Runtime hashes to the recorded value,
     * and both that Runtime and this store's runtime carry the same World. A manifest from another
     * world gives false.
     */
    private boolean trustedManifest(UUID id, class_2487 manifest) {
        JournalIdentity identity = JournalIdentity.read(manifest);
        class_2487 origin = manifest.method_68568("Runtime");
        return identity.id().equals(id)
                && JournalIdentity.hash(origin).equals(identity.runtimeHash())
                && Nbt.hasUuid(runtime, "World") && Nbt.hasUuid(origin, "World")
                && Nbt.uuid(runtime, "World").equals(Nbt.uuid(origin, "World"));
    }

    /**
     * Counts every entry in recovery-archive. Past 4,096 entries the method throws, which fails
     * the whole load. A single bad receipt is only logged.
     */
    private void readArchives(List<Saved> result) throws Exception {
        Path archive = directory.resolve("recovery-archive");
        if (!Files.exists(archive)) return;
        if (Files.isSymbolicLink(archive)) throw new IOException("Linked archive directory");
        try (var files = Files.list(archive)) {
            int count = 0;
            var iterator = files.iterator();
            while (iterator.hasNext()) {
                Path folder = iterator.next();
                if (++count > 4096) throw new IOException("Archive metadata budget exceeded");
                if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder)) continue;
                Path receipt = folder.resolve("archive-receipt.nbt");
                if (!Files.exists(receipt)) continue;
                try {
                    class_2487 header = read(receipt, CHECKPOINT_LIMIT);
                    // The folder name must begin with the receipt's own Id followed by a dash. The
                    // World must match this runtime unless the runtime has no World.
                    if (header.method_68083("Schema", 0) == 1 && Nbt.hasUuid(header, "Id")
                            && Nbt.hasUuid(header, "Owner")
                            && header.method_68564("Resolution", "").equals("CLOSED_WITHOUT_REFUND")
                            && folder.getFileName().toString().startsWith(
                            Nbt.uuid(header, "Id") + "-")
                            && (!Nbt.hasUuid(runtime, "World")
                            || Nbt.hasUuid(header, "World")
                            && Nbt.uuid(header, "World").equals(Nbt.uuid(runtime, "World"))))
                        result.add(new Saved(Nbt.uuid(header, "Id"), null, header, null, "archived"));
                } catch (Exception ex) {
                    NorlaVio.LOGGER.warn("Invalid archive receipt retained at {}", receipt, ex);
                }
            }
        }
    }

    /**
     * Id and Owner are copied only when the state's Id matches the folder id, so an unreadable or
     * foreign state gives a header without identity fields.
     */
    private static class_2487 issueHeader(UUID id, class_2487 state) {
        class_2487 header = new class_2487();
        if (Nbt.hasUuid(state, "Id") && Nbt.uuid(state, "Id").equals(id)
                && Nbt.hasUuid(state, "Owner")) {
            Nbt.putUuid(header, "Id", id);
            Nbt.putUuid(header, "Owner", Nbt.uuid(state, "Owner"));
        }
        String name = state.method_68564("Name", "");
        if (name.length() <= 256) header.method_10582("Name", name);
        return header;
    }

    /**
     * Carries the short code that load stores as a Saved issue.
     */
    private static final class Issue extends IOException {
        final String code;
        Issue(String code) {
            super(code);
            this.code = code;
        }
    }

    private interface IoTask {
        void run() throws Exception;
    }

    /**
     * Checked exceptions are wrapped in CompletionException, so the returned future completes
     * exceptionally with the original exception as its cause.
     */
    private CompletableFuture<Void> run(IoTask task) {
        return CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                throw new java.util.concurrent.CompletionException(ex);
            }
        }, worker);
    }

    /**
     * A job counts as finished only when Clean is set, Uncertain is not, and the status is
     * COMPLETE or CANCELLED.
     */
    private static boolean finishedClean(class_2487 state) {
        return state.method_68566("Clean", false) && !state.method_68566("Uncertain", false)
                && (state.method_68564("Status", "").equals("COMPLETE")
                || state.method_68564("Status", "").equals("CANCELLED"));
    }

    /**
     * Attaches the identity as Binding; load and resolve compare this field against the manifest
     * identity.
     */
    private static class_2487 bound(JournalIdentity identity, class_2487 state) {
        class_2487 copy = state.method_10553();
        copy.method_10566("Binding", identity.save());
        return copy;
    }

    /** Rejects states that do not match the identity or whose operation and progress data are inconsistent. */
    private static void validateState(JournalIdentity identity, class_2487 state) throws IOException {
        // The state's Schema must be 1, and its Id, Owner, Dimension and Name must all equal the
        // identity's values.
        if (state.method_68083("Schema", 0) != 1 || !Nbt.hasUuid(state, "Id")
                || !Nbt.uuid(state, "Id").equals(identity.id()) || !Nbt.hasUuid(state, "Owner")
                || !Nbt.uuid(state, "Owner").equals(identity.owner())
                || !state.method_68564("Dimension", "").equals(identity.dimension())
                || !state.method_68564("Name", "").equals(identity.name())) {
            throw new Issue("identity_mismatch");
        }
        SurvivalJob.Status status = SurvivalJob.Status.valueOf(state.method_68564("Status", ""));
        if (!Nbt.has(state, "Operation", 10) || !Nbt.has(state, "Held", 9))
            throw new Issue("invalid_operation");
        class_2487 operation = state.method_68568("Operation");
        if (operation.method_10545("Phase") && !Nbt.has(operation, "Phase", 8))
            throw new Issue("invalid_operation");
        // An absent Phase counts as the empty string, which the set allows.
        if (!Set.of("", "PREPARED", "ABORTED", "COMMITTED", "ROLLED_BACK", "RETURNED", "CANCELLED",
                        "RECOVERED_NOT_APPLIED", "RECOVERED_APPLIED", "RECOVERED_CLOSE")
                .contains(operation.method_68564("Phase", "")))
            throw new Issue("invalid_operation");
        for (String key : List.of("Changes", "Withdrawals")) {
            // Changes and Withdrawals may be absent or empty; when present they must be lists
            // whose elements are of type 10.
            if (operation.method_10545(key) && (!(operation.method_10580(key) instanceof class_2499 entries)
                    || !entries.isEmpty() && Nbt.elementType(entries) != 10)) {
                throw new Issue("invalid_operation");
            }
        }
        if (operation.method_10545("Spawn") && !Nbt.has(operation, "Spawn", 10))
            throw new Issue("invalid_operation");
        // An operation Index must lie in 0 to operations - 1. With 5 operations, Index 5 is
        // rejected.
        if (operation.method_10545("Index") && (!Nbt.has(operation, "Index", 3)
                || operation.method_68083("Index", 0) < 0
                || operation.method_68083("Index", 0) >= identity.operations()))
            throw new Issue("invalid_operation");
        class_2499 held = (class_2499) state.method_10580("Held");
        if (!held.isEmpty() && Nbt.elementType(held) != 10) throw new Issue("invalid_operation");
        BitSet complete = BitSet.valueOf(Nbt.longs(state, "Complete"));
        BitSet matched = BitSet.valueOf(Nbt.longs(state, "Matched"));
        // A set bit at position operations or higher makes length exceed operations. With 5
        // operations, a bit at 5 gives length 6 and is rejected.
        if (complete.length() > identity.operations() || matched.length() > identity.operations())
            throw new Issue("invalid_progress");
        // Every matched operation must also be complete. Complete {0,1,2} with Matched {1,3}
        // leaves {3} and fails.
        BitSet unmatched = (BitSet) matched.clone();
        unmatched.andNot(complete);
        if (!unmatched.isEmpty()) throw new Issue("invalid_progress");
        // COMPLETE requires every operation's bit to be set. A finished status of either kind must
        // also have no Held entries and no Uncertain flag.
        if (status == SurvivalJob.Status.COMPLETE && complete.cardinality() != identity.operations())
            throw new Issue("invalid_progress");
        if ((status == SurvivalJob.Status.COMPLETE || status == SurvivalJob.Status.CANCELLED)
                && (!Nbt.list(state, "Held", 10).isEmpty()
                || state.method_68566("Uncertain", false)))
            throw new Issue("invalid_progress");
    }

    /**
     * Counts the bytes that would be written for the tag without keeping them, so budgets can be
     * checked before any file is touched.
     */
    private static long encodedSize(class_2487 tag) throws IOException {
        final class Counter extends OutputStream {
            long count;

            @Override
            public void write(int b) {
                count++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                count += len;
            }
        }
        Counter counter = new Counter();
        try (DataOutputStream out = new DataOutputStream(counter)) {
            class_2507.method_10628(tag, out);
        }
        return counter.count;
    }

    static void write(Path file, class_2487 payload) throws Exception {
        // Both the target and its parent folder must not be symbolic links, since the file is
        // written into that parent.
        if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent()))
            throw new IOException("Linked journal path");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            class_2507.method_10628(payload, out);
        }
        byte[] raw = bytes.toByteArray();
        if (raw.length > LIMIT) throw new IOException("Journal decoded budget exceeded");
        class_2487 envelope = new class_2487();
        // The envelope keeps the raw encoded payload next to its SHA-256 digest; read recomputes
        // the digest before decoding.
        envelope.method_10569("Envelope", 1); envelope.method_10570("Payload", raw);
        envelope.method_10570("Checksum", MessageDigest.getInstance("SHA-256").digest(raw));
        Files.createDirectories(file.getParent());
        // For example, state.nbt is first written as state.nbt.tmp beside it.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        if (Files.isSymbolicLink(temporary)) throw new IOException("Linked journal temporary file");
        class_2507.method_30614(envelope, temporary);
        // The temporary file is forced to disk before AtomicFiles.replace swaps it in for the
        // target.
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        AtomicFiles.replace(temporary, file);
    }

    static class_2487 read(Path file) throws Exception {
        return read(file, LIMIT);
    }

    /**
     * The file must be a regular, non-linked file no larger than limit. The envelope read is given
     * limit + 1024, and the inner payload decode is given limit. A checksum mismatch is rejected
     * before the payload is decoded.
     */
    private static class_2487 read(Path file, long limit) throws Exception {
        if (!Files.isRegularFile(file) || Files.isSymbolicLink(file) || Files.size(file) > limit)
            throw new IOException("Invalid journal file");
        class_2487 envelope = class_2507.method_30613(file, class_2505.method_53899(limit + 1024));
        byte[] raw = Nbt.bytes(envelope, "Payload");
        if (envelope.method_68083("Envelope", 0) != 1 || !MessageDigest.isEqual(Nbt.bytes(envelope, "Checksum"),
                MessageDigest.getInstance("SHA-256").digest(raw)))
            throw new IOException("Invalid journal checksum");
        return class_2507.method_10625(new DataInputStream(new ByteArrayInputStream(raw)), class_2505.method_53899(limit));
    }

    @Override
    public void close() {
        // Queued tasks still run after shutdown. Waiting up to 30 seconds lets pending journal
        // writes finish, and if they do not, close throws rather than returning quietly.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(30, TimeUnit.SECONDS))
                throw new IllegalStateException("Journal writer did not finish");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }
}
