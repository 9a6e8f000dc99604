/*
 * Runs survival-mode schematic build jobs for one server: it accepts start requests from players
 * and printer blocks, compiles plans off-thread, advances jobs within a per-tick time budget, and
 * reports progress over the network. On creation it opens the survival index and store and begins
 * reading saved journals. Until that read is consumed in tick(), most entry points answer busy or
 * loading. tick() then sorts the journals into live jobs or recovery holds, finishes one pending
 * compile, cancels jobs made stale by rule changes, and advances jobs round-robin. Terminal jobs
 * move into finished snapshots, and close() quiesces everything and writes clean checkpoints.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.TickWorkBudget;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.RecoveryNetwork;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.server.RulesService;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.neoforge.server.ServerSettings;
import com.norlavio.platform.ServerPackets;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class SurvivalService implements AutoCloseable {
    /**
     * Keyed by object identity, so each MinecraftServer gets its own service; get creates the
     * entry and stop removes and closes it.
     */
    private static final Map<MinecraftServer, SurvivalService> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    private final SurvivalStore store;
    private final SurvivalIndex index;
    /**
     * Live jobs and terminal jobs still writing, in insertion order; terminal jobs that finished
     * writing are moved out on every tenth tick.
     */
    private final Map<UUID, SurvivalJob> jobs = new LinkedHashMap<>();
    /**
     * Journals that could not be restored as jobs; while an id is held here, start and control
     * only resend its recovery row to the owner.
     */
    private final Map<UUID, SurvivalStore.Saved> recovery = new LinkedHashMap<>();
    /**
     * Snapshot tags of terminal jobs already removed from jobs, used to answer repeat starts,
     * printer views, listings and the shutdown checkpoint.
     */
    private final Map<UUID, CompoundTag> finished = new LinkedHashMap<>();
    /**
     * Manual mob lists of finished jobs, capped at 32 with the oldest insertion dropped first.
     */
    private final Map<UUID, List<EntityCosts.Manual>> finishedManual = new LinkedHashMap<>();
    /**
     * Completed jobs read back from the store, capped at 256 entries when history loads.
     */
    private final Map<UUID, SurvivalStore.Completed> completedHistory = new LinkedHashMap<>();
    /**
     * Nano time of each owner's last history load; entries older than 5 seconds are purged, so an
     * owner triggers at most one load per 5 seconds.
     */
    private final Map<UUID, Long> historyRequests = new HashMap<>();
    private final Set<UUID> historyLoading = new HashSet<>();
    /**
     * Single daemon thread for plan preparation, so at most one compile is prepared at a time and
     * the thread does not keep the JVM alive; close() shuts it down.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "schematic-survival-import");
                t.setDaemon(true);
                return t;
            });
    /**
     * Non-null from construction until tick() has consumed the saved journals.
     */
    private CompletableFuture<List<SurvivalStore.Saved>> loading;
    private CompletableFuture<SurvivalPlan.Compiler> preparing;
    private SurvivalPlan.Compiler compiler;
    /**
     * One start request is compiled at a time; pending, its owner and level, preparing and
     * compiler are all set together and cleared together.
     */
    private SurvivalNetwork.Start pending;
    private UUID pendingOwner;
    private ServerLevel pendingLevel;
    /**
     * Empty while healthy; "index_error" or "storage" here blocks new starts and is shown as a
     * recovery row in listings.
     */
    private String error = "";
    private int roundRobin;
    private volatile boolean closed;
    /**
     * Starts true so the first tick after loading checks every restored job for staleness;
     * volatile so a write from the rules listener's thread is visible to tick().
     */
    private volatile boolean rulesChanged = true;
    private final Runnable stopListening = SchematicRules.listen(() -> rulesChanged = true);
    /**
     * Rules revision captured when a compile starts; a different revision at completion discards
     * the result.
     */
    private String compileRules = "";
    /**
     * Maps "ownerUuid:restartKey" to the latest job for that build identity; insertion order lets
     * trimming drop the oldest key first.
     */
    private final Map<String, UUID> restartable = new LinkedHashMap<>();
    /**
     * Same keys as restartable, holding every job id whose receipts a restart of that identity may
     * reuse.
     */
    private final Map<String, Set<UUID>> restartAncestors = new LinkedHashMap<>();
    private String pendingRestartKey = "";

    /**
     * An empty key means the build is not restartable, so null is returned without a lookup.
     */
    public UUID restartOf(UUID owner, String key) {
        return key.isEmpty() ? null : restartable.get(owner + ":" + key);
    }

    /**
     * Falls back to a singleton of the latest job when no ancestor set is stored for the key.
     */
    public Set<UUID> restartReceipts(UUID owner, String key) {
        UUID latest = restartOf(owner, key);
        if (latest == null) return Set.of();
        return restartAncestors.getOrDefault(owner + ":" + key, Set.of(latest));
    }

    private Path restartFile() {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("data/norlavio/survival/restartable.nbt");
    }

    /**
     * Rebuilds both restart maps from the compressed file, capped at 16,777,216 bytes read;
     * top-level keys hold the latest job id and the "Ancestors" compound holds a per-key list of
     * int-array uuids.
     */
    private void loadRestartable() {
        Path file = restartFile();
        if (!Files.exists(file)) return;
        try {
            var n = NbtIo.readCompressed(file, NbtAccounter.create(16_777_216L));
            for (String key : n.keySet()) {
                // Keys whose value Nbt.hasUuid rejects are skipped; the Ancestors compound is read
                // separately below.
                if (!Nbt.hasUuid(n, key)) continue;
                restartable.put(key, Nbt.uuid(n, key));
                var ids = new HashSet<UUID>();
                ids.add(Nbt.uuid(n, key));
                // The latest id is always included in its own ancestor set, and the set is stored
                // as an immutable copy.
                for (Tag tag : Nbt.list(n.getCompoundOrEmpty("Ancestors"), key, Tag.TAG_INT_ARRAY)) ids.add(Nbt.loadUuid(tag));
                restartAncestors.put(key, Set.copyOf(ids));
            }
        } catch (IOException | RuntimeException ex) {
            NorlaVio.LOGGER.warn("Survival restart records could not be read; " +
                    "restarted builds will not reuse earlier placements", ex);
        }
    }

    /**
     * Records job as the latest for owner and identity, or clears the record when job is null,
     * then rewrites the whole file.
     */
    private void remember(UUID owner, String identity, UUID job) {
        if (identity.isEmpty()) return;
        String key = owner + ":" + identity;
        // Returns early when nothing changes: removing a key that was absent, or putting the same
        // job that was already stored.
        if (job == null ? restartable.remove(key) == null : job.equals(restartable.put(key, job))) return;
        if (job == null) restartAncestors.remove(key);
        else {
            // A still-live job with the same owner and restart key contributes its full receipt
            // set; otherwise only the job itself is stored.
            var active = jobs.get(job);
            restartAncestors.put(key, active != null && active.owner.equals(owner)
                            && active.plan.restartKey.equals(identity)
                    ? active.receipts() : Set.of(job));
        }
        // Drop the oldest records until the saved file stays within its limits.
        while (restartable.size() > 1_024
                || restartAncestors.values().stream().mapToInt(Set::size).sum() > 65_536) {
            // Rewriting an existing key keeps its original LinkedHashMap position, so age here
            // means when the key was first added.
            String oldest = restartable.keySet().iterator().next();
            restartable.remove(oldest);
            restartAncestors.remove(oldest);
        }
        // A save failure is only logged; the in-memory maps keep the update for the rest of this
        // run.
        try {
            var n = new CompoundTag();
            restartable.forEach((o, j) -> Nbt.putUuid(n, o, j));
            var ancestors = new CompoundTag();
            restartAncestors.forEach((k, ids) -> {
                var list = new ListTag();
                ids.forEach(id -> list.add(Nbt.createUuid(id)));
                ancestors.put(k, list);
            });
            n.put("Ancestors", ancestors);
            Path file = restartFile();
            Files.createDirectories(file.getParent());
            // The temporary file sits beside the target so the move stays on one filesystem; if
            // atomic moves are unsupported a plain replacing move is used.
            Path temp = file.resolveSibling("restartable.nbt.tmp");
            NbtIo.writeCompressed(n, temp);
            try {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            NorlaVio.LOGGER.warn("Survival restart record could not be saved", ex);
        }
    }

    private final TickWorkBudget workBudget = new TickWorkBudget();
    /**
     * Set while a wake task is queued, so many journal-ready signals in one tick collapse into one
     * task.
     */
    private final AtomicBoolean wakeQueued =
            new AtomicBoolean();

    private void own(SurvivalJob job) {
        jobs.put(job.id, job);
        // Passes scheduleWake as the job's journal-ready callback, letting job work resume between
        // regular ticks.
        job.onJournalReady(this::scheduleWake);
    }

    /**
     * Returns null for an id that is not a live job.
     */
    public CompletableFuture<?> pendingJournalWrite(UUID job) {
        var j = jobs.get(job);
        return j == null ? null : j.pendingWrite();
    }

    private void scheduleWake() {
        if (!closed && wakeQueued.compareAndSet(false, true))
            server.schedule(new TickTask(server.getTickCount(), () -> {
                // The flag is cleared before advancing, so a signal arriving during advanceJobs
                // queues another wake instead of being lost.
                wakeQueued.set(false);
                if (closed || loading != null) return;
                advanceJobs();
            }));
    }

    private void beginBudget() {
        // The setting is in microseconds and is scaled to nanoseconds; for example 2,000 becomes
        // 2,000,000 ns.
        workBudget.begin(server.getTickCount(),
                ServerSettings.SURVIVAL_MICROS.get() * 1_000L);
    }

    /**
     * Gives each active job at most one tick call, starting at a rotating offset, until the nano
     * deadline passes; each call gets the deadline and a cap of 4,096.
     */
    private void advanceJobs() {
        beginBudget();
        long budget = workBudget.remaining();
        if (budget == 0L) return;
        long start = System.nanoTime();
        long deadline = start + budget;
        try {
            // Terminal jobs still writing stay in the list so their journal writes can finish.
            List<SurvivalJob> active = jobs.values().stream()
                    .filter(j -> !j.terminal() || j.writing()).toList();
            for (int n = 0; n < active.size() && System.nanoTime() < deadline; n++)
                active.get(Math.floorMod(roundRobin++, active.size())).tick(deadline, 4_096);
        } finally {
            // Recorded in finally so time is charged even when a job tick throws.
            workBudget.spent(System.nanoTime() - start);
        }
    }

    /**
     * One token per player; issued is nano time and archive records whether closing a held journal
     * was offered.
     */
    private record RecoveryToken(UUID job, UUID token, String fingerprint, long issued, boolean archive) {}

    /**
     * Keyed by player, so a new inspection replaces that player's earlier token.
     */
    private final Map<UUID, RecoveryToken> recoveryTokens = new HashMap<>();
    /**
     * Jobs with an archive move in flight; recovery requests for them are ignored until it
     * completes.
     */
    private final Set<UUID> archiving = new HashSet<>();

    /**
     * If the index cannot be read, error is set, index stays null and no journals are loaded; the
     * store is still created for later shutdown.
     */
    private SurvivalService(MinecraftServer server) {
        this.server = server;
        RulesService.get(server);
        SurvivalIndex loadedIndex = null;
        var runtime = JournalIdentity.runtime();
        try {
            loadedIndex = SurvivalIndex.get(server);
            // Tags the runtime journal identity with the index's world id.
            Nbt.putUuid(runtime, "World", loadedIndex.world());
        } catch (RuntimeException ex) {
            error = "index_error";
            NorlaVio.LOGGER.error("Survival index unavailable; files retained", ex);
        }
        index = loadedIndex;
        store = new SurvivalStore(server.getWorldPath(LevelResource.ROOT)
                .resolve("data/norlavio/survival"), runtime);
        if (index != null) loading = store.load();
        loadRestartable();
    }

    public static SurvivalService get(MinecraftServer server) {
        // Lazily creates the service, so the first caller for a server starts journal loading.
        return SERVICES.computeIfAbsent(server, SurvivalService::new);
    }

    public static SurvivalService existing(MinecraftServer server) {
        return SERVICES.get(server);
    }

    public static void tick(MinecraftServer server) {
        get(server).tick();
    }

    public static void stop(MinecraftServer server) {
        // Removed from the map before closing so a later get builds a fresh service.
        SurvivalService s = SERVICES.remove(server);
        if (s != null) s.close();
        RulesService.stop(server);
    }

    /**
     * Checks run in order: a held journal, a live job, a finished job and this owner's own pending
     * request are each answered without starting; other players get no reply for ids they do not
     * own.
     */
    public void start(ServerPlayer p, SurvivalNetwork.Start request) {
        var blocked = recovery.get(request.id());
        if (blocked != null) {
            if (p.getUUID().equals(blocked.owner())) send(p, blocked);
            return;
        }
        var existing = jobs.get(request.id());
        if (existing != null) {
            if (existing.owner.equals(p.getUUID())) send(p, existing);
            return;
        }
        var previous = finished.get(request.id());
        if (previous != null) {
            if (Nbt.uuid(previous, "Owner").equals(p.getUUID()))
                message(p, request.id(), previous.getStringOr("Reason", ""));
            return;
        }
        if (pending != null && pending.id().equals(request.id()) && p.getUUID().equals(pendingOwner)) {
            message(p, request.id(), "checking");
            return;
        }
        try {
            // Only one compile may be pending, and none while journals are loading.
            if (loading != null || pending != null) {
                message(p, request.id(), "busy");
                return;
            }
            // Thrown so the catch below sends the error code as the reason.
            if (!error.isEmpty()) throw new IllegalStateException(error);
            if (index.entry(request.id()) != null) {
                message(p, request.id(), "duplicate_job");
                return;
            }
            // Starts must come from the server thread and from an alive survival player who may
            // build; failure is reported as "owner".
            if (!server.isSameThread()
                    || p.isCreative() || p.isSpectator()
                    || !p.mayBuild() || !p.isAlive())
                throw new IllegalArgumentException("owner");
            // One non-terminal job or held journal per owner.
            if (jobs.values().stream().anyMatch(j -> !j.terminal() && j.owner.equals(p.getUUID()))
                    || recovery.values().stream().anyMatch(j -> p.getUUID().equals(j.owner())))
                {
                    message(p, request.id(), "active_job");
                    return;
                }
            // Eight non-terminal jobs across all owners at most; the reason is "busy_slow" when a
            // minimum job duration is configured.
            if (jobs.values().stream().filter(j -> !j.terminal()).count() >= 8)
                {
                    message(p, request.id(), busy());
                    return;
                }
            // Source and restart key are resolved on the server thread before any async work.
            SchematicData original = MaterialService.get(server)
                    .source(p, request.source());
            pendingRestartKey = MaterialService.get(server)
                    .restartKey(p, request.source(), request.draft());
            pending = request;
            pendingOwner = p.getUUID();
            pendingLevel = p.level();
            compileRules = SchematicRules.revision();
            var level = p.level();
            // On the worker, store.checkNewId must complete first; if it fails, preparing
            // completes exceptionally and tick() reports the root cause.
            preparing = CompletableFuture.supplyAsync(() -> {
                store.checkNewId(request.id()).join();
                return new SurvivalPlan.Compiler(Substitutions.apply(
                        original, request.draft().options()),
                        request.draft().transform(), request.draft().options(), 256, level);
            }, worker);
            message(p, request.id(), "checking");
        } catch (Exception ex) {
            message(p, request.id(), ex.getMessage() != null ? ex.getMessage() : "error");
        }
    }

    private static String busy() {
        return ServerSettings.SURVIVAL_MIN_SECONDS.get() > 0 ? "busy_slow" : "busy";
    }

    /**
     * Printer-facing status snapshot; writing true tells the caller the state may still change.
     */
    public record PrinterView(String status, String reason, int done, int total, boolean writing) {}

    private final Set<UUID> printerHistoryLoading = new HashSet<>();
    /**
     * Terminal printer jobs whose history could not be read; they are treated as unlinked and
     * their ids cannot be reused.
     */
    private final Set<UUID> printerHistoryUnreadable = new HashSet<>();

    /**
     * Starts a printer-driven job and returns "" on success or a reason code; every check runs
     * before any state is changed.
     */
    public String startPrinter(
            ServerPlayer owner, ServerLevel level,
            UUID id, String name, SurvivalPlan plan, BlockPos pos, UUID controller, String rules) {
        if (!server.isSameThread() || loading != null || pending != null) return "busy";
        if (!error.isEmpty()) return error;
        if (owner.level().getServer() != server || level.getServer() != server
                || owner.isCreative() || owner.isSpectator() || !owner.mayBuild() || !owner.isAlive())
            return "owner";
        // getChunkNow avoids loading the chunk; shifting by 4 gives chunk coordinates, so x = -17
        // becomes chunk -2.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                || !(level.getBlockEntity(pos) instanceof PrinterBlockEntity be)
                || !Objects.equals(be.owner, owner.getUUID())
                || !Objects.equals(be.controller, controller)
                || !Objects.equals(be.job, id) || !be.running || be.resumeRequired)
            return "printer";
        // Printer jobs must carry a printer namespace and draw materials from containers.
        if (plan.printerNamespace == null
                || plan.options.mode() != MaterialOptions.SourceMode.CONTAINERS)
            return "owner";
        // The caller's rules fingerprint must match the current one for the plan's targets.
        if (!rules.equals(SchematicRules.fingerprint(plan.ruleTargets()))) return "rules_changed";
        if (jobs.values().stream().anyMatch(j -> !j.terminal() && j.owner.equals(owner.getUUID()))
                || recovery.values().stream().anyMatch(j -> owner.getUUID().equals(j.owner())))
            return "active_job";
        if (jobs.values().stream().filter(j -> !j.terminal()).count() >= 8L) return busy();
        // The id must be unused in the index, live jobs, finished snapshots and unreadable
        // history.
        if (index.entry(id) != null || jobs.containsKey(id) || finished.containsKey(id)
                || printerHistoryUnreadable.contains(id)) return "duplicate_job";
        try {
            var job = new SurvivalJob(id, owner.getUUID(), name, level, plan, store,
                    () -> server.getPlayerList().getPlayer(owner.getUUID()), null, pos, controller,
                    owner.getGameProfile().name());
            // The index entry is recorded as non-terminal before the job is registered; any
            // failure is reported as "storage".
            index.record(new SurvivalIndex.Entry(id, owner.getUUID(), name,
                    level.dimension().identifier().toString(), false));
            own(job);
            return "";
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.warn("Printer could not begin paid job", ex);
            return "storage";
        }
    }

    /**
     * Answers in priority order: loading, live job, held journal, unreadable history, cached
     * terminal state, terminal index entry that needs loading, otherwise unlinked.
     */
    public PrinterView printerView(UUID owner, UUID id, BlockPos pos, UUID controller) {
        if (loading != null) return new PrinterView("LOADING", "checking", 0, 0, true);
        var job = jobs.get(id);
        if (job != null)
            return job.owner.equals(owner) && job.printerLinked(pos, controller)
                    ? new PrinterView(job.status().name(), job.reason(), job.done(),
                            job.plan.size(), job.writing())
                    : new PrinterView("RECOVERY", "printer_link", 0, 0, false);
        var held = recovery.get(id);
        if (held != null)
            return new PrinterView("RECOVERY",
                    "environment_changed".equals(held.issue()) ? "environment_changed" : "recovery",
                    0, 0, false);
        if (printerHistoryUnreadable.contains(id))
            return new PrinterView("RECOVERY", "printer_link", 0, 0, false);
        var state = finished.get(id);
        var completed = completedHistory.get(id);
        if (state == null && completed != null) state = completed.state();
        // Cached state must match owner, controller and position; done counts set bits of
        // Complete, so a long value of 0b1011 gives 3.
        if (state != null) return Nbt.hasUuid(state, "Owner") && Nbt.uuid(state, "Owner").equals(owner)
                && Nbt.hasUuid(state, "PrinterController")
                && Nbt.uuid(state, "PrinterController").equals(controller)
                && Arrays.equals(Nbt.ints(state, "PrinterPosition"), SurvivalCodec.pos(pos))
                ? new PrinterView(state.getStringOr("Status", ""), state.getStringOr("Reason", ""),
                        BitSet.valueOf(Nbt.longs(state, "Complete")).cardinality(),
                        state.getIntOr("Total", 0), false)
                : new PrinterView("RECOVERY", "printer_link", 0, 0, false);
        var entry = index == null ? null : index.entry(id);
        if (entry != null && entry.terminal() && entry.owner().equals(owner)) {
            // add returns false while a load is in flight, so one load runs per id; the result is
            // applied on the server thread, and an empty or failed read marks the id unreadable.
            if (printerHistoryLoading.add(id))
                store.completed(List.of(entry)).whenComplete((list, failure) -> server.execute(() -> {
                    printerHistoryLoading.remove(id);
                    if (closed) return;
                    if (failure == null && !list.isEmpty()) completedHistory.put(id, list.get(0));
                    else printerHistoryUnreadable.add(id);
                }));
            return new PrinterView("LOADING", "checking", 0, 0, true);
        }
        return new PrinterView("RECOVERY", "printer_link", 0, 0, false);
    }

    /**
     * False while the job is loading, live or held; otherwise a terminal index entry for this
     * owner, or the store's closed receipt, decides.
     */
    public boolean printerClosed(UUID owner, UUID id, String dimension) {
        if (loading != null || jobs.containsKey(id) || recovery.containsKey(id)) return false;
        var entry = index == null ? null : index.entry(id);
        if (entry != null && entry.terminal() && entry.owner().equals(owner)) return true;
        return store.closedReceipt(id, owner, dimension);
    }

    /**
     * Returns null while the answer may still change, such as during loading or writing; for
     * non-live jobs only a COMPLETE status counts as resumable.
     */
    public Boolean printerAutoResumable(UUID owner, UUID id, BlockPos pos, UUID controller) {
        if (loading != null) return null;
        var job = jobs.get(id);
        if (job == null) {
            var view = printerView(owner, id, pos, controller);
            return view.writing() ? null : view.status().equals("COMPLETE");
        }
        return job.owner.equals(owner) && job.printerLinked(pos, controller) ? job.writing()
                ? null : job.autoResumable() : Boolean.FALSE;
    }

    /**
     * Requests with a mismatched owner or link, or an unknown action, are ignored silently.
     */
    public void printerControl(UUID owner, UUID id, BlockPos pos,
                               UUID controller, String action) {
        var job = jobs.get(id);
        if (job == null || !job.owner.equals(owner) || !job.printerLinked(pos, controller)) return;
        switch (action) {
            case "PAUSE" -> job.pause();
            case "RESUME" -> {
                // A stale job is cancelled with "rules_changed" instead of being resumed.
                if (job.stale()) job.cancel("rules_changed");
                else job.resume();
            }
            case "STOP" -> job.cancel();
            case "UNLOAD" -> job.controllerUnavailable();
            default -> {}
        }
    }

    public void control(ServerPlayer p, SurvivalNetwork.Control request) {
        // MANUAL and LIST are answered before any job lookup or ownership check.
        if (request.action() == SurvivalNetwork.Action.MANUAL) {
            sendManual(p, request.id());
            return;
        }
        if (request.action() == SurvivalNetwork.Action.LIST) {
            // The nil uuid row carries the service error so the client can show it.
            if (!error.isEmpty()) ServerPackets.sendToPlayer(p,
                    new SurvivalNetwork.Progress(new UUID(0, 0), "", "RECOVERY", error, 0, 0, 0, 0));
            for (var job : jobs.values()) if (job.owner.equals(p.getUUID())) send(p, job);
            for (var saved : recovery.values()) if (p.getUUID().equals(saved.owner()))
                send(p, saved);
            listCompleted(p);
            return;
        }
        var blocked = recovery.get(request.id());
        if (blocked != null) {
            if (p.getUUID().equals(blocked.owner())) send(p, blocked);
            return;
        }
        var job = jobs.get(request.id());
        if (job == null || !job.owner.equals(p.getUUID())) return;
        switch (request.action()) {
            case PAUSE -> job.pause();
            // Stale jobs are cancelled and their restart identity is recorded, so a later start
            // with the same key can reuse earlier placements; jobs in RECOVERY resume instead.
            case RESUME -> {
                if (job.stale() && job.status() != SurvivalJob.Status.RECOVERY) {
                    job.cancel("rules_changed");
                    remember(job.owner, job.plan.restartKey, job.id);
                } else job.resume();
            }
            case CANCEL -> job.cancel();
            default -> {}
        }
        send(p, job);
    }

    /**
     * Two-step recovery: INSPECT issues a token and a view, and a later action must present the
     * same token within 60 seconds; only the server thread and the owner are served.
     */
    public void recovery(ServerPlayer p, RecoveryNetwork.Request request) {
        if (!server.isSameThread() || archiving.contains(request.job())) return;
        var job = jobs.get(request.job());
        var saved = recovery.get(request.job());
        if (job != null ? !job.owner.equals(p.getUUID())
                : saved == null || !p.getUUID().equals(saved.owner())) return;
        long now = System.nanoTime();
        // Tokens older than 60,000,000,000 ns are purged on every request.
        recoveryTokens.entrySet().removeIf(e -> now - e.getValue().issued() > 60_000_000_000L);
        try {
            if (request.action() == RecoveryNetwork.Action.INSPECT) {
                var previous = recoveryTokens.get(p.getUUID());
                // INSPECT is throttled to once per 500 ms per player.
                if (previous != null && now - previous.issued() < 500_000_000L) {
                    recoveryReply(p, request.job(), request.token(), "busy", 0, List.of());
                    return;
                }
                var token = UUID.randomUUID();
                if (job != null) {
                    var view = job.inspectRecovery();
                    recoveryTokens.put(p.getUUID(),
                            new RecoveryToken(job.id, token, view.fingerprint(), now, false));
                    // Action bitmask: 4 is always offered for a live job, 1 when the before state
                    // matches and 2 when the after state matches; both matching gives 7.
                    int actions = 4
                            | (view.beforeMatches() ? 1 : 0)
                            | (view.afterMatches() ? 2 : 0);
                    recoveryReply(p, job.id, token, view.reason(), actions, view.details());
                } else {
                    var indexed = index == null ? null : index.entry(request.job());
                    boolean canArchive = saved.archiveHeader(p.getUUID(), indexed) != null;
                    recoveryTokens.put(p.getUUID(),
                            new RecoveryToken(request.job(), token, "", now, canArchive));
                    recoveryReply(p, request.job(), token, "unverifiable",
                            canArchive ? 4 : 0, List.of(
                            "Retained journal issue: " + saved.issue(),
                            "Its contents cannot be safely interpreted. No item or world change is offered.",
                            "Closing moves the entire original folder into recovery-archive without a refund."));
                }
                return;
            }
            // Removing the token consumes it even if the action then fails, so every attempt needs
            // a fresh inspection.
            var token = recoveryTokens.remove(p.getUUID());
            if (token == null || !token.job().equals(request.job())
                    || !token.token().equals(request.token())
                    || now - token.issued() > 60_000_000_000L)
                throw new IllegalArgumentException("stale_recovery");
            if (job != null) {
                job.resolveRecovery(p.getUUID(), token.fingerprint(),
                        SurvivalJob.Resolution.valueOf(request.action().name()));
                recoveryReply(p, job.id, request.token(), "recording", 0,
                        List.of("Original evidence is retained before the resolution is written."));
            } else {
                // Held journals accept only CLOSE, and only when archiving was offered; the header
                // is recomputed at close time.
                if (!token.archive() || request.action() != RecoveryNetwork.Action.CLOSE)
                    throw new IllegalArgumentException("unverifiable");
                var entry = index.entry(request.job());
                var header = saved.archiveHeader(p.getUUID(), entry);
                if (header == null) throw new IllegalArgumentException("unverifiable");
                archiving.add(request.job());
                recoveryReply(p, request.job(), request.token(), "recording", 0, List.of());
                // The saved identity is passed only when the index has no entry; completion is
                // handled on the server thread.
                store.archive(request.job(), p.getUUID(), header,
                        entry == null ? saved.identity() : null)
                        .whenComplete((ignored, error) -> server.execute(() -> {
                            archiving.remove(request.job());
                            if (error != null) {
                                NorlaVio.LOGGER.warn(
                                        "Recovery archive could not finish; files retained", error);
                                recoveryReply(p, request.job(), request.token(), "unverifiable", 0,
                                        List.of("Archive could not finish. " +
                                                "Inspect retained files before retrying."));
                                return;
                            }
                            // After a successful archive the index entry is marked terminal, the
                            // hold is dropped and a CANCELLED row is sent.
                            if (entry != null) index.record(new SurvivalIndex.Entry(
                                    entry.id(), entry.owner(), entry.name(),
                                    entry.dimension(), true));
                            recovery.remove(request.job());
                            ServerPackets.sendToPlayer(p, new SurvivalNetwork.Progress(
                                    request.job(), header.getStringOr("Name", ""),
                                    "CANCELLED", "recovery_closed", 0, 0, 0, 0));
                            recoveryReply(p, request.job(), request.token(), "closed", 0,
                                    List.of("Original journal files retained in recovery-archive."));
                        }));
            }
        } catch (RuntimeException ex) {
            // Only "stale_recovery" is passed through as a reason; every other failure is reported
            // as "unverifiable".
            String reason = ex instanceof IllegalArgumentException
                    ? ex.getMessage() : "unverifiable";
            recoveryReply(p, request.job(), request.token(),
                    reason != null && reason.equals("stale_recovery")
                            ? reason : "unverifiable", 0, List.of(
                    "No resolution was applied. Refresh the inspection."));
        }
    }

    private void recoveryReply(ServerPlayer player, UUID id, UUID token, String status,
                               int actions, List<String> details) {
        // Sends only if this exact player object is still the online player for that uuid, so
        // departed or reconnected players get nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player)
            ServerPackets.sendToPlayer(player,
                    new RecoveryNetwork.View(id, token, status, actions, details));
    }

    /**
     * While journals are loading, the whole tick returns early and no job advances.
     */
    private void tick() {
        if (loading != null) {
            if (!loading.isDone()) return;
            try {
                var loaded = loading.join();
                var seen = new HashSet<UUID>();
                for (var saved : loaded) {
                    seen.add(saved.id());
                    // Archived journals only mark a matching index entry (same owner, name and
                    // dimension) as terminal and are not held.
                    if (saved.issue().equals("archived")) {
                        var old = index.entry(saved.id());
                        if (old != null && old.owner().equals(saved.owner())
                                && old.name().equals(saved.name())
                                && old.dimension().equals(
                                        saved.state().getStringOr("Dimension", "")))
                            index.record(new SurvivalIndex.Entry(old.id(), old.owner(),
                                    old.name(), old.dimension(), true));
                        continue;
                    }
                    if (!saved.usable()) {
                        var indexed = index.entry(saved.id());
                        // When the journal has no owner but the index has an entry, the hold uses
                        // the index header so the owner can still be shown.
                        recovery.put(saved.id(), saved.owner() == null && indexed != null
                                ? new SurvivalStore.Saved(saved.id(), null, indexed.header(),
                                        null, saved.issue())
                                : saved);
                        continue;
                    }
                    try {
                        var indexed = index.entry(saved.id());
                        // A journal whose identity the index does not describe is held as
                        // "index_mismatch" rather than restored.
                        if (indexed == null || !indexed.describes(saved.identity())) {
                            recovery.put(saved.id(), new SurvivalStore.Saved(
                                    saved.id(), null, saved.state(), saved.identity(),
                                    "index_mismatch", saved.trustedManifest()));
                            continue;
                        }
                        var level = server.getLevel(ResourceKey.create(
                                Registries.DIMENSION,
                                Identifier.parse(saved.identity().dimension())));
                        if (level == null) {
                            recovery.put(saved.id(), new SurvivalStore.Saved(
                                    saved.id(), null, saved.state(), saved.identity(),
                                    "missing_dimension", saved.trustedManifest()));
                            continue;
                        }
                        own(SurvivalJob.restore(saved, level, store));
                    } catch (RuntimeException invalid) {
                        recovery.put(saved.id(), new SurvivalStore.Saved(
                                saved.id(), null, saved.state(), saved.identity(),
                                "invalid_journal", saved.trustedManifest()));
                        NorlaVio.LOGGER.warn("Survival job {} could not be restored; " +
                                "files retained", saved.id(), invalid);
                    }
                }
                // Unfinished index entries with neither a loaded journal nor a state.nbt file are
                // held as "invalid_journal".
                for (var entry : index.unfinished()) {
                    if (seen.contains(entry.id()) || Files.exists(server.getWorldPath(LevelResource.ROOT)
                            .resolve("data/norlavio/survival/" + entry.id()
                                    + "/state.nbt")))
                        continue;
                    recovery.put(entry.id(), new SurvivalStore.Saved(entry.id(),
                            null, entry.header(), null, "invalid_journal"));
                }
            } catch (Exception ex) {
                // Any failure in this pass disables new starts with "storage"; loading is cleared
                // in finally, so this pass runs only once.
                error = "storage";
                NorlaVio.LOGGER.error(
                        "Survival recovery requires inspection; files retained", ex);
                return;
            } finally {
                loading = null;
            }
            // Compile and job work begin on the next tick.
            return;
        }
        beginBudget();
        // Compile work runs only once preparation has finished and budget remains.
        if (pending != null && (compiler != null || preparing.isDone())
                && workBudget.remaining() > 0L) {
            long started = System.nanoTime();
            // Compile uses a quarter of the remaining budget, at least 1 ns; with 2,000,000 ns
            // left the deadline is 500,000 ns away.
            long deadline = started + Math.max(1L, workBudget.remaining() / 4);
            var p = server.getPlayerList().getPlayer(pendingOwner);
            try {
                // An owner who went offline ends the pending start.
                if (p == null) throw new IllegalArgumentException("owner");
                if (compiler == null) compiler = preparing.join();
                compiler.tick(deadline, 4_096);
                // If the rules revision changed during compilation, the result is discarded with
                // "rules_changed_start".
                if (compiler.done() && !compileRules.equals(SchematicRules.revision())) {
                    message(p, pending.id(), "rules_changed_start");
                    pending = null;
                    compiler = null;
                    preparing = null;
                } else if (compiler.done()) {
                    SchematicSending.require(p);
                    var plan = compiler.result();
                    if (plan.size() == 0 && plan.manualMobs.isEmpty())
                        throw new IllegalArgumentException("nothing_to_build");
                    plan.restartKey = pendingRestartKey;
                    index.record(new SurvivalIndex.Entry(pending.id(), pendingOwner,
                            pending.name(), pendingLevel.dimension().identifier().toString(), false));
                    var owner = pendingOwner;
                    // The restart job and receipts are read before remember clears the record;
                    // reversing these steps would pass null.
                    var job = new SurvivalJob(pending.id(), pendingOwner, pending.name(),
                            pendingLevel, plan, store, () -> server.getPlayerList().getPlayer(owner),
                            restartOf(pendingOwner, plan.restartKey),
                            null, null, "", restartReceipts(pendingOwner, plan.restartKey));
                    // Clears the restart record because the new job now owns that build identity.
                    remember(pendingOwner, plan.restartKey, null);
                    own(job);
                    send(p, job);
                    pending = null;
                    compiler = null;
                    preparing = null;
                }
            } catch (Exception ex) {
                if (p != null) {
                    // join wraps worker failures, so the innermost cause's message is sent as the
                    // reason.
                    Throwable cause = ex;
                    while (cause.getCause() != null) cause = cause.getCause();
                    message(p, pending.id(), cause.getMessage() == null ? "error" : cause.getMessage());
                }
                pending = null;
                compiler = null;
                preparing = null;
            } finally {
                workBudget.spent(System.nanoTime() - started);
            }
        }
        if (rulesChanged && loading == null) {
            rulesChanged = false;
            // Jobs in RECOVERY are left alone; other stale non-terminal jobs are cancelled and
            // recorded for restart.
            for (var job : jobs.values()) if (!job.terminal()
                    && job.status() != SurvivalJob.Status.RECOVERY && job.stale()) {
                job.cancel("rules_changed");
                remember(job.owner, job.plan.restartKey, job.id);
                var p = server.getPlayerList().getPlayer(job.owner);
                if (p != null) send(p, job);
            }
        }
        advanceJobs();
        // Every 10 ticks: progress goes to online owners, terminal jobs that finished writing are
        // indexed, snapshotted and removed, and held journals are resent.
        if (server.getTickCount() % 10 == 0) {
            for (SurvivalJob job : jobs.values()) {
                var p = server.getPlayerList().getPlayer(job.owner);
                if (p != null) send(p, job);
                if (job.terminal() && !job.writing()) {
                    recordIndex(job);
                    finished.put(job.id, job.snapshot(false));
                    finishedManual.put(job.id, job.plan.manualMobs);
                    // Only the 32 most recently inserted manual lists are kept.
                    while (finishedManual.size() > 32)
                        finishedManual.remove(finishedManual.keySet().iterator().next());
                }
            }
            jobs.values().removeIf(j -> j.terminal() && !j.writing());
            for (var saved : recovery.values()) {
                var p = saved.owner() == null ? null : server.getPlayerList().getPlayer(saved.owner());
                if (p != null) send(p, saved);
            }
        }
    }

    /**
     * Reasons longer than 256 characters are replaced with "error".
     */
    private void message(ServerPlayer p, UUID id, String reason) {
        ServerPackets.sendToPlayer(p, new SurvivalNetwork.Progress(id, "", "REQUEST",
                reason.length() > 256 ? "error" : reason, 0, 0, 0, 0));
    }

    private void send(ServerPlayer p, SurvivalJob job) {
        ServerPackets.sendToPlayer(p, new SurvivalNetwork.Progress(job.id, job.name,
                job.status().name(), job.reason(), job.done(), job.plan.size(),
                job.matched(), job.owed(),
                job.plan.manualMobs.stream().mapToInt(EntityCosts.Manual::count).sum()));
    }

    /**
     * Looks up the list from a live non-recovery job, then a finished snapshot, then completed
     * history; a null list produces one empty page marked unavailable.
     */
    private void sendManual(ServerPlayer p, UUID id) {
        List<EntityCosts.Manual> list;
        var job = jobs.get(id);
        if (job != null) {
            if (!job.owner.equals(p.getUUID())
                    || job.status() == SurvivalJob.Status.RECOVERY) return;
            list = job.plan.manualMobs;
        } else {
            var state = finished.get(id);
            if (state != null && Nbt.uuid(state, "Owner").equals(p.getUUID()))
                list = finishedManual.get(id);
            else {
                var completed = completedHistory.get(id);
                if (completed == null || !completed.identity().owner().equals(p.getUUID())) return;
                list = completed.manual();
            }
        }
        if (list == null) {
            ServerPackets.sendToPlayer(p, new SurvivalNetwork.ManualPage(
                    id, 0, 1, false, List.of()));
            return;
        }
        // Pages of 64 entries: 130 entries give 3 pages covering 0–63, 64–127 and 128–129; an
        // empty list still sends one empty page.
        int pages = Math.max(1, (list.size() + 63) / 64);
        for (int page = 0; page < pages; page++) {
            ServerPackets.sendToPlayer(p, new SurvivalNetwork.ManualPage(id, page, pages,
                    true, list.subList(Math.min(page * 64, list.size()),
                            Math.min((page + 1) * 64, list.size()))));
        }
    }

    /**
     * Sends cached history and finished jobs first, then starts a throttled async load of this
     * owner's completed history.
     */
    private void listCompleted(ServerPlayer player) {
        var owner = player.getUUID();
        for (var completed : completedHistory.values())
            if (completed.identity().owner().equals(owner)) sendCompleted(player, completed);
        for (var entry : finished.entrySet()) {
            var state = entry.getValue();
            if (!Nbt.uuid(state, "Owner").equals(owner)) continue;
            var indexed = index == null ? null : index.entry(entry.getKey());
            var manual = finishedManual.get(entry.getKey());
            // Finished jobs are listed only if they have both an index entry and a retained manual
            // list.
            if (indexed == null || manual == null) continue;
            int count = manual.stream().mapToInt(EntityCosts.Manual::count).sum();
            ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(
                    entry.getKey(), indexed.name(), state.getStringOr("Status", ""),
                    state.getStringOr("Reason", ""),
                    BitSet.valueOf(Nbt.longs(state, "Complete")).cardinality(),
                    state.getIntOr("Total", 0),
                    BitSet.valueOf(Nbt.longs(state, "Matched")).cardinality(), 0, count));
        }
        long now = System.nanoTime();
        historyRequests.entrySet().removeIf(e -> now - e.getValue() > 5_000_000_000L);
        if (index == null || loading != null || historyLoading.contains(owner)
                || historyRequests.containsKey(owner)) return;
        historyRequests.put(owner, now);
        historyLoading.add(owner);
        store.completed(index.completed(owner)).whenComplete((list, failure) -> server.execute(() -> {
            historyLoading.remove(owner);
            // Results are dropped if the service closed, the load failed or the player object
            // changed; the history cap evicts the oldest insertions first.
            if (closed || failure != null || server.getPlayerList().getPlayer(owner) != player)
                return;
            for (var completed : list) {
                completedHistory.put(completed.identity().id(), completed);
                sendCompleted(player, completed);
            }
            while (completedHistory.size() > 256)
                completedHistory.remove(completedHistory.keySet().iterator().next());
        }));
    }

    private void sendCompleted(ServerPlayer player, SurvivalStore.Completed completed) {
        var n = completed.state();
        var identity = completed.identity();
        ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(
                identity.id(), identity.name(), n.getStringOr("Status", ""), n.getStringOr("Reason", ""),
                BitSet.valueOf(Nbt.longs(n, "Complete")).cardinality(),
                identity.operations(),
                BitSet.valueOf(Nbt.longs(n, "Matched")).cardinality(), 0,
                completed.manual().stream().mapToInt(EntityCosts.Manual::count).sum()));
    }

    /**
     * Held journals show no counts, only their issue as the reason.
     */
    private void send(ServerPlayer p, SurvivalStore.Saved saved) {
        ServerPackets.sendToPlayer(p, new SurvivalNetwork.Progress(saved.id(), saved.name(),
                "RECOVERY", saved.issue(), 0, 0, 0, 0));
    }

    /**
     * The terminal flag mirrors the job's current state, so the same call records both running and
     * finished jobs.
     */
    private void recordIndex(SurvivalJob job) {
        index.record(new SurvivalIndex.Entry(job.id, job.owner, job.name,
                job.level.dimension().identifier().toString(), job.terminal()));
    }

    @Override
    public void close() {
        // Set first so queued wakes and async callbacks that check closed stop acting.
        closed = true;
        stopListening.run();
        // Interrupts any in-flight plan preparation on the worker.
        worker.shutdownNow();
        try {
            // Waits for journal loading so the store is not closed mid-read.
            if (loading != null) loading.join();
            for (SurvivalJob job : jobs.values()) {
                job.quiesce();
                recordIndex(job);
            }
            if (!jobs.isEmpty() || !finished.isEmpty()) {
                // Clean checkpoints are written only when the world save reports success.
                if (server.saveEverything(true, true, true)) {
                    for (SurvivalJob job : jobs.values())
                        store.checkpoint(job.id, job.snapshot(true)).join();
                    for (var entry : finished.entrySet()) {
                        // Writes a copy so the cached snapshot in finished does not gain the Clean
                        // flag.
                        var clean = entry.getValue().copy();
                        clean.putBoolean("Clean", true);
                        store.checkpoint(entry.getKey(), clean).join();
                    }
                }
            }
        } catch (Exception ex) {
            NorlaVio.LOGGER.error(
                    "Survival shutdown checkpoint failed; automatic recovery disabled", ex);
        } finally {
            // The store is closed even when the checkpoints fail.
            store.close();
        }
    }
}
