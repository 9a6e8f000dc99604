/*
 * Runs survival-mode build jobs for each server. It compiles a start request on a single worker
 * thread into a SurvivalJob, advances the jobs inside a per-tick time budget, and answers
 * progress, manual-mob, printer and recovery requests from live jobs or from cached and loaded
 * history. One instance per server lives in SERVICES and is driven from the game thread through
 * tick(). The first ticks only drain the asynchronous journal load, and while that load runs,
 * start and startPrinter answer busy and job advancement is skipped. Restart records map an owner
 * and restart key to the last cancelled job and its ancestor receipts, and they persist in
 * restartable.nbt. close() quiesces the jobs and checkpoints them before the store closes.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.TickWorkBudget;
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
import com.norlavio.platform.NbtBudget;
import com.norlavio.platform.NbtFiles;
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

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class SurvivalService implements AutoCloseable {
	/**
	 * Keyed by object identity, so each MinecraftServer instance gets its own service even if
	 * server equality were redefined.
	 */
	private static final Map<MinecraftServer, SurvivalService> SERVICES = new IdentityHashMap<>();
	private final MinecraftServer server;
	private final SurvivalStore store;
	private final SurvivalIndex index;
	/**
	 * Insertion-ordered; advanceJobs snapshots these values and walks them round-robin.
	 */
	private final Map<UUID, SurvivalJob> jobs = new LinkedHashMap<>();
	/**
	 * Jobs whose journals could not be turned back into a live job; they block their id and count
	 * as the owner's active job until closed through recovery().
	 */
	private final Map<UUID, SurvivalStore.Saved> recovery = new LinkedHashMap<>();
	/**
	 * Snapshots of terminal jobs, added every tenth tick; printerView also stores an empty state
	 * here when a history load fails.
	 */
	private final Map<UUID, class_2487> finished = new LinkedHashMap<>();
	/**
	 * Capped at 32 entries, evicting the oldest insertion first.
	 */
	private final Map<UUID, List<EntityCosts.Manual>> finishedManual = new LinkedHashMap<>();
	/**
	 * Loaded completed journals, capped at 256 by evicting the oldest insertion.
	 */
	private final Map<UUID, SurvivalStore.Completed> completedHistory = new LinkedHashMap<>();
	/**
	 * System.nanoTime of each owner's last history load, used to allow at most one load per owner
	 * every 5 seconds.
	 */
	private final Map<UUID, Long> historyRequests = new HashMap<>();
	private final Set<UUID> historyLoading = new HashSet<>();
	/**
	 * One daemon thread, so new-id checks and plan compiles run strictly one after another and
	 * never hold up JVM exit.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "schematic-survival-import");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Non-null until tick() has consumed the journal load; most entry points treat a non-null
	 * value as busy.
	 */
	private CompletableFuture<List<SurvivalStore.Saved>> loading;
	private CompletableFuture<SurvivalPlan.Compiler> preparing;
	private SurvivalPlan.Compiler compiler;
	/**
	 * The one start request being compiled, together with its owner and level; all three are
	 * cleared together when it ends.
	 */
	private SurvivalNetwork.Start pending;
	private UUID pendingOwner;
	private class_3218 pendingLevel;
	/**
	 * Empty means healthy; otherwise "index_error" or "storage", which blocks new starts and is
	 * reported on LIST.
	 */
	private String error = "";
	private int roundRobin;
	private volatile boolean closed;
	/**
	 * Starts true so the first tick after loading checks every restored job for stale rules.
	 */
	private volatile boolean rulesChanged = true;
	/**
	 * Registered at construction and removed in close(); each rules change only raises the flag,
	 * and tick() does the actual work.
	 */
	private final Runnable stopListening = SchematicRules.listen(() -> rulesChanged = true);
	/**
	 * Rules revision taken when the pending request was accepted; it is compared once compiling
	 * finishes.
	 */
	private String compileRules = "";
	/**
	 * Key is owner UUID, ':' and restart key, mapped to the latest job for that build.
	 */
	private final Map<String, UUID> restartable = new LinkedHashMap<>();
	/**
	 * Same keys as restartable; each set holds the latest job plus the receipts it inherited.
	 */
	private final Map<String, Set<UUID>> restartAncestors = new LinkedHashMap<>();
	private String pendingRestartKey = "";

	/**
	 * An empty key never matches. For example, owner u and key "abc" look up "u:abc".
	 */
	public UUID restartOf(UUID owner, String key) {
		return key.isEmpty() ? null : restartable.get(owner + ":" + key);
	}

	/**
	 * Falls back to a one-element set of the latest job when no ancestor set was recorded.
	 */
	public Set<UUID> restartReceipts(UUID owner, String key) {
		UUID latest = restartOf(owner, key);
		if (latest == null) return Set.of();
		return restartAncestors.getOrDefault(owner + ":" + key, Set.of(latest));
	}

	private Path restartFile() {
		return server.method_27050(class_5218.field_24188).resolve(
			"data/norlavio/survival/restartable.nbt");
	}

	/**
	 * Missing file means no records. Entries read before a failure stay in the maps, because they
	 * are filled as the file is read.
	 */
	private void loadRestartable() {
		Path file = restartFile();
		if (!Files.exists(file)) return;
		try {
			// Reading is capped by a budget of 1048576.
			class_2487 nbt = NbtFiles.readCompressed(file, NbtBudget.create(1048576));
			for (String key : nbt.method_10541()) {
				// Only keys that pass method_25928 are taken as records; the Ancestors key is read
				// separately for each record.
				if (nbt.method_25928(key)) {
					restartable.put(key, nbt.method_25926(key));
					HashSet<UUID> ids = new HashSet<>();
					// The record's own job id is always in its set, so a missing Ancestors list
					// still gives a one-element set.
					ids.add(nbt.method_25926(key));
					for (class_2520 tag : nbt.method_10562("Ancestors").method_10554(key, 11))
						ids.add(class_2512.method_25930(tag));
					restartAncestors.put(key, Set.copyOf(ids));
				}
			}
		} catch (IOException | RuntimeException ex) {
			NorlaVio.LOGGER.warn("Survival restart records could not be read; restarted builds will not reuse earlier placements", ex);
		}
	}

	/**
	 * A null job deletes the record. Otherwise the job becomes the latest for the key, the
	 * in-memory maps are trimmed, and the whole table is rewritten to disk.
	 */
	private void remember(UUID owner, String identity, UUID job) {
		if (identity.isEmpty()) return;
		String key = owner + ":" + identity;
		// The put or remove runs inside this test, so the map is already updated. It returns early
		// when nothing changed: there was no record to remove, or the same job was already
		// recorded.
		if (job == null ? restartable.remove(key) == null : job.equals(restartable.put(key, job))) return;
		if (job == null) {
			restartAncestors.remove(key);
		} else {
			SurvivalJob active = jobs.get(job);
			// A live job with the same owner and restart key passes on its full receipt chain; any
			// other job starts a fresh chain of just itself.
			restartAncestors.put(key, active != null && active.owner.equals(owner) && active.plan.restartKey.equals(identity) ? active.receipts() : Set.of(job));
		}
		// Evicts by insertion order until there are at most 1024 keys and 65536 ancestor ids in
		// total. Re-putting an existing key does not move it to the end.
		while (restartable.size() > 1024 || restartAncestors.values().stream().mapToInt(Set::size).sum() > 65536) {
			String oldest = restartable.keySet().iterator().next();
			restartable.remove(oldest);
			restartAncestors.remove(oldest);
		}
		try {
			class_2487 nbt = new class_2487();
			restartable.forEach((entryKey, entryJob) -> nbt.method_25927(entryKey, entryJob));
			class_2487 ancestors = new class_2487();
			restartAncestors.forEach((k, ids) -> {
				class_2499 list = new class_2499();
				ids.forEach(id -> list.add(class_2512.method_25929(id)));
				ancestors.method_10566(k, list);
			});
			nbt.method_10566("Ancestors", ancestors);
			Path file = restartFile();
			Files.createDirectories(file.getParent());
			// Written to a sibling temp file first, so the real file is only ever replaced by a
			// complete one.
			Path temp = file.resolveSibling("restartable.nbt.tmp");
			NbtFiles.writeCompressed(nbt, temp);
			try {
				Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException ex) {
				// Falls back to a plain replace on file systems that cannot move atomically.
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			// On failure the in-memory records stay updated; only the disk copy lags behind.
			NorlaVio.LOGGER.warn("Survival restart record could not be saved", ex);
		}
	}
	private final TickWorkBudget workBudget = new TickWorkBudget();
	private final AtomicBoolean wakeQueued = new AtomicBoolean();

	/**
	 * Each journal-ready signal from the job queues a wake, so finished writes are followed up
	 * without waiting for the next full tick.
	 */
	private void own(SurvivalJob job) {
		jobs.put(job.id, job);
		job.onJournalReady(this::scheduleWake);
	}

	/**
	 * Returns null for ids with no live job.
	 */
	public CompletableFuture<?> pendingJournalWrite(UUID job) {
		SurvivalJob j = jobs.get(job);
		return j == null ? null : j.pendingWrite();
	}

	// Coalesces journal-ready wakeups into a single queued server task that
	// advances the jobs.
	private void scheduleWake() {
		// compareAndSet lets at most one wake task be queued at a time, however many journals
		// signal.
		if (closed || !wakeQueued.compareAndSet(false, true)) return;
		server.method_18858(new class_3738(server.method_3780(), () -> {
			// Cleared before the work runs, so a signal that arrives during advanceJobs queues a
			// new task.
			wakeQueued.set(false);
			// Skipped while the journal load is still being drained, because jobs are restored by
			// tick() only once it is done.
			if (!closed && loading == null) advanceJobs();
		}));
	}

	// One work allowance per server tick, shared by the pending compile and
	// the running jobs.
	private void beginBudget() {
		// The setting is in microseconds and is turned into nanoseconds; 2000 becomes 2,000,000.
		workBudget.begin(server.method_3780(), ServerSettings.SURVIVAL_MICROS.get() * 1_000L);
	}

	/**
	 * Gives each active job at most one tick call per pass, until the deadline passes.
	 */
	private void advanceJobs() {
		beginBudget();
		if (workBudget.remaining() == 0) return;
		long start = System.nanoTime();
		long deadline = start + workBudget.remaining();
		try {
			// Terminal jobs still take part while their journal write is running.
			List<SurvivalJob> active = jobs.values().stream().filter(j -> !j.terminal() || j.writing()).toList();
			for (int i = 0; i < active.size() && System.nanoTime() < deadline; i++) {
				// roundRobin carries over between calls, so jobs cut off by the deadline go first
				// next time. With 3 active jobs and roundRobin at 7, the pass starts at index 1;
				// floorMod keeps the index non-negative after the counter overflows.
				active.get(Math.floorMod(roundRobin++, active.size())).tick(deadline, 4096);
			}
		} finally {
			// Time is charged even when a job throws.
			workBudget.spent(System.nanoTime() - start);
		}
	}

	/**
	 * fingerprint is empty and archive may be true only for tokens issued against a saved recovery
	 * entry.
	 */
	private record RecoveryToken(UUID job, UUID token, String fingerprint, long issued, boolean archive) {}

	/**
	 * Keyed by player, so each player holds at most one outstanding token; a new INSPECT replaces
	 * the older one.
	 */
	private final Map<UUID, RecoveryToken> recoveryTokens = new HashMap<>();
	/**
	 * Ids whose archive move is in flight; recovery requests for them are ignored until it
	 * completes.
	 */
	private final Set<UUID> archiving = new HashSet<>();

	/**
	 * If the index fails, error is set, index stays null and no journal load is started. Later
	 * calls stop at the error check before they use index.
	 */
	private SurvivalService(MinecraftServer server) {
		this.server = server;
		RulesService.get(server);
		SurvivalIndex loadedIndex = null;
		class_2487 runtime = JournalIdentity.runtime();
		try {
			loadedIndex = SurvivalIndex.get(server);
			// The world id from the index is added to the runtime identity given to the store.
			runtime.method_25927("World", loadedIndex.world());
		} catch (RuntimeException ex) {
			error = "index_error";
			NorlaVio.LOGGER.error("Survival index unavailable; files retained", ex);
		}
		index = loadedIndex;
		store = new SurvivalStore(server.method_27050(class_5218.field_24188).resolve("data/norlavio/survival"), runtime);
		if (index != null) {
			loading = store.load();
		}
		// Restart records are loaded even when the index failed.
		loadRestartable();
	}

	public static SurvivalService get(MinecraftServer server) {
		// Created on first use for a server.
		return SERVICES.computeIfAbsent(server, SurvivalService::new);
	}

	public static SurvivalService existing(MinecraftServer server) {
		return SERVICES.get(server);
	}

	public static void tick(MinecraftServer server) {
		get(server).tick();
	}

	public static void stop(MinecraftServer server) {
		// Removed before closing, so a later get() builds a fresh service.
		SurvivalService service = SERVICES.remove(server);
		if (service != null) {
			service.close();
		}
		RulesService.stop(server);
	}

	/**
	 * The checks run from cheapest to most expensive. Only the owner is told about an id it
	 * already holds, and others get no reply.
	 */
	public void start(class_3222 player, SurvivalNetwork.Start request) {
		// A job owns identity until recovery explicitly resolves its evidence.
		SurvivalStore.Saved blocked = recovery.get(request.id());
		if (blocked != null) {
			if (player.method_5667().equals(blocked.owner())) {
				send(player, blocked);
			}
			return;
		}
		SurvivalJob existing = jobs.get(request.id());
		if (existing != null) {
			if (existing.owner.equals(player.method_5667())) {
				send(player, existing);
			}
			return;
		}
		class_2487 previous = finished.get(request.id());
		if (previous != null) {
			// Repeats the stored reason to the owner of a finished job.
			if (previous.method_25928("Owner") && previous.method_25926("Owner").equals(player.method_5667())) {
				message(player, request.id(), previous.method_10558("Reason"));
			}
			return;
		}
		// The owner re-sending the request being checked gets "checking" again instead of "busy".
		if (pending != null && pending.id().equals(request.id()) && player.method_5667().equals(pendingOwner)) {
			message(player, request.id(), "checking");
			return;
		}
		try {
			// Only one start request is checked at a time.
			if (loading != null || pending != null) {
				message(player, request.id(), "busy");
				return;
			}
			if (!error.isEmpty()) {
				// Thrown so the catch below sends the stored error text as the reason.
				throw new IllegalStateException(error);
			}
			if (index.entry(request.id()) != null) {
				message(player, request.id(), "duplicate_job");
				return;
			}
			// Must run on the server thread; failing the player checks gives the reason "owner".
			if (!server.method_18854() || player.method_7337() || player.method_7325()
				|| !player.method_7294() || !player.method_5805()) {
				throw new IllegalArgumentException("owner");
			}
			// One non-terminal or recovering job per owner.
			if (jobs.values().stream().anyMatch(j -> !j.terminal() && j.owner.equals(player.method_5667()))
				|| recovery.values().stream().anyMatch(j -> player.method_5667().equals(j.owner()))) {
				message(player, request.id(), "active_job");
				return;
			}
			// At most 8 non-terminal jobs server-wide.
			if (jobs.values().stream().filter(j -> !j.terminal()).count() >= 8) {
				message(player, request.id(), "busy");
				return;
			}
			// Resolve the owner's source on the game thread; the compile itself
			// runs on the worker.
			SchematicData original = MaterialService.get(server).source(player, request.source());
			// The restart key, owner, level and rules revision are captured now, because they are
			// needed when the compile finishes several ticks later.
			pendingRestartKey = MaterialService.get(server).restartKey(player, request.source(), request.draft());
			pending = request;
			pendingOwner = player.method_5667();
			pendingLevel = player.method_51469();
			compileRules = SchematicRules.revision();
			class_3218 level = player.method_51469();
			preparing = CompletableFuture.supplyAsync(() -> {
				// The store check runs first on the worker; if it fails, preparing completes with
				// that failure, which tick() reports to the player.
				store.checkNewId(request.id()).join();
				// The compiler is built with 256 as its size argument; it is then run in slices by
				// tick().
				return new SurvivalPlan.Compiler(Substitutions.apply(original, request.draft().options()),
					request.draft().transform(), request.draft().options(), 256, level);
			}, worker);
			message(player, request.id(), "checking");
		} catch (Exception ex) {
			// A message over 256 characters is turned into "error" by message().
			message(player, request.id(), ex.getMessage() != null ? ex.getMessage() : "error");
		}
	}

	public record PrinterView(String status, String reason, int done, int total, boolean writing) {}

	private final Set<UUID> printerHistoryLoading = new HashSet<>();

	/**
	 * Returns an empty string on success, or a short reason code.
	 */
	public String startPrinter(class_3222 owner, class_3218 level, UUID id, String name, SurvivalPlan plan,
		class_2338 pos, UUID controller, String rules) {
		if (!server.method_18854() || loading != null || pending != null) return "busy";
		if (!error.isEmpty()) return error;
		// Re-prove live ownership and all capacity at the single authoritative
		// point. A stale click, packet, or block entity must create no job.
		if (owner.field_13995 != server || level.method_8503() != server || owner.method_7337()
			|| owner.method_7325() || !owner.method_7294() || !owner.method_5805()) return "owner";
		// pos >> 4 turns block coordinates into chunk coordinates; x = 37 gives 2 and x = -1 gives
		// -1. The block entity is only read once that chunk lookup is non-null.
		if (level.method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null
			|| !(level.method_8321(pos) instanceof PrinterBlockEntity printer)
			|| !Objects.equals(printer.owner, owner.method_5667())
			|| !Objects.equals(printer.controller, controller)
			|| !Objects.equals(printer.job, id) || !printer.running || printer.resumeRequired) return "printer";
		// Printer jobs need a printer namespace and the CONTAINERS source mode.
		if (plan.printerNamespace == null || plan.options.mode() != MaterialOptions.SourceMode.CONTAINERS) return "owner";
		// The caller's rule fingerprint must match the plan's current rule targets.
		if (!rules.equals(SchematicRules.fingerprint(plan.ruleTargets()))) {
			return "rules_changed";
		}
		if (jobs.values().stream().anyMatch(j -> !j.terminal() && j.owner.equals(owner.method_5667()))
			|| recovery.values().stream().anyMatch(j -> owner.method_5667().equals(j.owner()))) return "active_job";
		if (jobs.values().stream().filter(j -> !j.terminal()).count() >= 8) return "busy";
		// An id already present in the index, live jobs or finished cache is refused, so an id is
		// never reused.
		if (index.entry(id) != null || jobs.containsKey(id) || finished.containsKey(id)) return "duplicate_job";
		try {
			// The printer position and controller are linked to the job, and no restart
			// predecessor is passed.
			SurvivalJob job = new SurvivalJob(id, owner.method_5667(), name, level, plan, store,
				() -> server.method_3760().method_14602(owner.method_5667()), null, pos, controller,
				owner.method_7334().getName());
			// The index entry is recorded before own(); if recording throws, the job is never
			// registered and "storage" is returned.
			index.record(new SurvivalIndex.Entry(id, owner.method_5667(), name,
				level.method_27983().method_29177().toString(), false));
			own(job);
			return "";
		} catch (RuntimeException ex) {
			NorlaVio.LOGGER.warn("Printer could not begin paid job", ex);
			return "storage";
		}
	}

	/**
	 * Looks in order at live jobs, recovery, cached finished state, completed history and the
	 * index, and finally starts a background load.
	 */
	public PrinterView printerView(UUID owner, UUID id, class_2338 pos, UUID controller) {
		if (loading != null) return new PrinterView("LOADING", "checking", 0, 0, true);
		SurvivalJob job = jobs.get(id);
		if (job != null) {
			// All ownership mismatches use the same opaque result.
			return job.owner.equals(owner) && job.printerLinked(pos, controller)
				? new PrinterView(job.status().name(), job.reason(), job.done(), job.plan.size(), job.writing())
				: new PrinterView("RECOVERY", "printer_link", 0, 0, false);
		}
		if (recovery.containsKey(id)) return new PrinterView("RECOVERY", "recovery", 0, 0, false);
		class_2487 state = finished.get(id);
		SurvivalStore.Completed completed = completedHistory.get(id);
		// Falls back to the loaded completed journal when no finished snapshot is cached.
		if (state == null && completed != null) state = completed.state();
		// A cached state matches only when its Owner, PrinterController and encoded
		// PrinterPosition all equal the caller's.
		if (state != null) return state.method_25928("Owner") && state.method_25926("Owner").equals(owner)
			&& state.method_25928("PrinterController") && state.method_25926("PrinterController").equals(controller)
			&& Arrays.equals(state.method_10561("PrinterPosition"), SurvivalCodec.pos(pos))
				? new PrinterView(state.method_10558("Status"), state.method_10558("Reason"),
				BitSet.valueOf(state.method_10565("Complete")).cardinality(), state.method_10550("Total"), false)
				: new PrinterView("RECOVERY", "printer_link", 0, 0, false);
		SurvivalIndex.Entry entry = index == null ? null : index.entry(id);
		if (entry == null || !entry.terminal() || !entry.owner().equals(owner)) {
			return new PrinterView("RECOVERY", "printer_link", 0, 0, false);
		}
		// add() returns false while a load for this id is running, so only one load is started.
		if (printerHistoryLoading.add(id)) {
			store.completed(List.of(entry)).whenComplete((list, failure) -> server.execute(() -> {
				printerHistoryLoading.remove(id);
				if (closed) return;
				if (failure == null && !list.isEmpty()) completedHistory.put(id, list.get(0));
				else finished.put(id, new class_2487());
			}));
		}
		return new PrinterView("LOADING", "checking", 0, 0, true);
	}

	public boolean printerClosed(UUID owner, UUID id) {
		// Only terminal index entries owned by the caller and no longer held by
		// a live or recovering job count as closed.
		SurvivalIndex.Entry entry = index == null ? null : index.entry(id);
		// Always false while journals are still loading.
		return loading == null && entry != null && entry.terminal() && entry.owner().equals(owner)
			&& !jobs.containsKey(id) && !recovery.containsKey(id);
	}

	/**
	 * Mismatched callers and unknown actions are ignored without a reply.
	 */
	public void printerControl(UUID owner, UUID id, class_2338 pos, UUID controller, String action) {
		SurvivalJob job = jobs.get(id);
		if (job == null || !job.owner.equals(owner) || !job.printerLinked(pos, controller)) return;
		switch (action) {
			case "PAUSE" -> job.pause();
			case "RESUME" -> {
				// A stale job is cancelled instead of resumed, but no restart record is written
				// here.
				if (job.stale()) job.cancel("rules_changed");
				else job.resume();
			}
			case "STOP" -> job.cancel();
			default -> {
			}
		}
	}

	/**
	 * MANUAL and LIST run before any job lookup, so they work for finished and recovering ids.
	 */
	public void control(class_3222 player, SurvivalNetwork.Control request) {
		if (request.action() == SurvivalNetwork.Action.MANUAL) {
			sendManual(player, request.id());
			return;
		}
		if (request.action() == SurvivalNetwork.Action.LIST) {
			if (!error.isEmpty()) {
				// A service-level error is sent as a RECOVERY row with the all-zero id.
				ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(new UUID(0, 0), "", "RECOVERY", error, 0, 0, 0, 0));
			}
			for (SurvivalJob job : jobs.values()) {
				if (job.owner.equals(player.method_5667())) send(player, job);
			}
			for (SurvivalStore.Saved saved : recovery.values()) {
				if (player.method_5667().equals(saved.owner())) send(player, saved);
			}
			listCompleted(player);
			return;
		}
		SurvivalStore.Saved blocked = recovery.get(request.id());
		if (blocked != null) {
			// Recovery reserves the job until its captured evidence is resolved.
			if (player.method_5667().equals(blocked.owner())) send(player, blocked);
			return;
		}
		SurvivalJob job = jobs.get(request.id());
		if (job == null || !job.owner.equals(player.method_5667())) {
			return;
		}
		switch (request.action()) {
			case PAUSE -> job.pause();
			case RESUME -> {
				// Jobs in RECOVERY resume even when stale. Any other stale job is cancelled, and
				// its id becomes the restart record so a later start with the same key can reuse
				// it.
				if (job.stale() && job.status() != SurvivalJob.Status.RECOVERY) {
					job.cancel("rules_changed");
					remember(job.owner, job.plan.restartKey, job.id);
				} else {
					job.resume();
				}
			}
			case CANCEL -> {
				job.cancel();
			}
			default -> {
			}
		}
		// Progress is sent back after every action, including ignored ones.
		send(player, job);
	}

	/**
	 * Works in two steps: INSPECT issues a token, and any other action must present that token
	 * within 60 seconds.
	 */
	public void recovery(class_3222 player, RecoveryNetwork.Request request) {
		if (!server.method_18854() || archiving.contains(request.job())) return;
		SurvivalJob job = jobs.get(request.job());
		SurvivalStore.Saved saved = recovery.get(request.job());
		if (job != null && !job.owner.equals(player.method_5667())
			|| job == null && (saved == null || !player.method_5667().equals(saved.owner()))) return;
		long now = System.nanoTime();
		// Tokens older than 60 seconds are dropped for all players.
		recoveryTokens.entrySet().removeIf(e -> now - e.getValue().issued() > 60_000_000_000L);
		try {
			if (request.action() == RecoveryNetwork.Action.INSPECT) {
				RecoveryToken previous = recoveryTokens.get(player.method_5667());
				// A second INSPECT by the same player within 0.5 seconds gets "busy".
				if (previous != null && now - previous.issued() < 500_000_000L) {
					recoveryReply(player, request.job(), request.token(), "busy", 0, List.of()); return;
				}
				UUID token = UUID.randomUUID();
				if (job != null) {
					RecoveryInspection.View view = job.inspectRecovery();
					recoveryTokens.put(player.method_5667(), new RecoveryToken(job.id, token, view.fingerprint(), now, false));
					// Bit 4 is always offered, 1 when the before-state matches and 2 when the
					// after-state matches. Only the before-state matching gives 5.
					int actions = 4 | (view.beforeMatches() ? 1 : 0) | (view.afterMatches() ? 2 : 0);
					recoveryReply(player, job.id, token, view.reason(), actions, view.details());
				} else {
					SurvivalIndex.Entry indexed = index == null ? null : index.entry(request.job());
					// Without a live job, only archiving can be offered, and only when an archive
					// header can be built.
					boolean canArchive = saved.archiveHeader(player.method_5667(), indexed) != null;
					recoveryTokens.put(player.method_5667(), new RecoveryToken(request.job(), token, "", now, canArchive));
					recoveryReply(player, request.job(), token, "unverifiable", canArchive ? 4 : 0,
						List.of("Retained journal issue: " + saved.issue(), "Its contents cannot be safely interpreted. No item or world change is offered.", "Closing moves the entire original folder into recovery-archive without a refund."));
				}
				return;
			}
			// Removing the token consumes it, so each action needs a fresh INSPECT.
			RecoveryToken token = recoveryTokens.remove(player.method_5667());
			if (token == null || !token.job().equals(request.job()) || !token.token().equals(request.token())
				|| now - token.issued() > 60_000_000_000L) throw new IllegalArgumentException("stale_recovery");
			if (job != null) {
				// The action is mapped to a Resolution by enum name; a name with no such constant
				// throws and ends as "unverifiable".
				job.resolveRecovery(player.method_5667(), token.fingerprint(), SurvivalJob.Resolution.valueOf(request.action().name()));
				recoveryReply(player, job.id, request.token(), "recording", 0, List.of("Original evidence is retained before the resolution is written."));
				return;
			}
			if (!token.archive() || request.action() != RecoveryNetwork.Action.CLOSE) throw new IllegalArgumentException("unverifiable");
			SurvivalIndex.Entry entry = index.entry(request.job());
			class_2487 header = saved.archiveHeader(player.method_5667(), entry);
			if (header == null) throw new IllegalArgumentException("unverifiable");
			archiving.add(request.job());
			recoveryReply(player, request.job(), request.token(), "recording", 0, List.of());
			// The saved identity is passed only when there is no index entry.
			store.archive(request.job(), player.method_5667(), header, entry == null ? saved.identity() : null).whenComplete((ignored, error) -> server.execute(() -> {
				// Runs back on the server thread, where the archiving mark is cleared whether the
				// move succeeded or not.
				archiving.remove(request.job());
				if (error != null) {
					NorlaVio.LOGGER.warn("Recovery archive could not finish; files retained", error);
					recoveryReply(player, request.job(), request.token(), "unverifiable", 0, List.of("Archive could not finish. Inspect retained files before retrying.")); return;
				}
				// The index entry is marked terminal before the recovery entry is dropped.
				if (entry != null) index.record(new SurvivalIndex.Entry(entry.id(), entry.owner(), entry.name(), entry.dimension(), true));
				recovery.remove(request.job());
				ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(request.job(), header.method_10558("Name"), "CANCELLED", "recovery_closed", 0, 0, 0, 0));
				recoveryReply(player, request.job(), request.token(), "closed", 0, List.of("Original journal files retained in recovery-archive."));
			}));
		} catch (RuntimeException ex) {
			// Only "stale_recovery" is passed to the client; every other failure is reported as
			// "unverifiable".
			String reason = ex instanceof IllegalArgumentException ? ex.getMessage() : "unverifiable";
			recoveryReply(player, request.job(), request.token(), reason != null && reason.equals("stale_recovery") ? reason : "unverifiable", 0,
				List.of("No resolution was applied. Refresh the inspection."));
		}
	}

	private void recoveryReply(class_3222 player, UUID id, UUID token, String status, int actions, List<String> details) {
		// Sent only if this player object is still the online one for its UUID.
		if (server.method_3760().method_14602(player.method_5667()) == player) {
			ServerPackets.sendToPlayer(player, new RecoveryNetwork.View(id, token, status, actions, details));
		}
	}

	/**
	 * While the journal load is pending, a tick does only that. Once it is done, the tick compiles
	 * the pending start, cancels stale jobs, advances jobs, and every tenth tick syncs and evicts.
	 */
	private void tick() {
		if (loading != null) {
			if (!loading.isDone()) return;
			try {
				List<SurvivalStore.Saved> loaded = loading.join();
				HashSet<UUID> seen = new HashSet<>();
				for (SurvivalStore.Saved saved : loaded) {
					seen.add(saved.id());
					// Archived journals are never restored.
					if (saved.issue().equals("archived")) {
						// An archived journal retires its index entry only when
						// the entry matches it.
						SurvivalIndex.Entry old = index.entry(saved.id());
						if (old != null && old.owner().equals(saved.owner()) && old.name().equals(saved.name())
							&& old.dimension().equals(saved.state().method_10558("Dimension"))) {
							index.record(new SurvivalIndex.Entry(old.id(), old.owner(), old.name(), old.dimension(), true));
						}
						continue;
					}
					if (!saved.usable()) {
						SurvivalIndex.Entry indexed = index.entry(saved.id());
						// When the journal has no owner but the index knows the id, the recovery
						// entry is rebuilt from the index header.
						recovery.put(saved.id(), saved.owner() == null && indexed != null
							? new SurvivalStore.Saved(saved.id(), null, indexed.header(), null, saved.issue())
							: saved);
						continue;
					}
					try {
						SurvivalIndex.Entry indexed = index.entry(saved.id());
						// The journal must match its index entry; otherwise it is held as
						// index_mismatch with no owner.
						if (indexed == null || !indexed.describes(saved.identity())) {
							recovery.put(saved.id(), new SurvivalStore.Saved(saved.id(), null, saved.state(),
								saved.identity(), "index_mismatch", saved.trustedManifest()));
							continue;
						}
						class_3218 level = server.method_3847(class_5321.method_29179(class_7924.field_41223,
							new class_2960(saved.identity().dimension())));
						if (level == null) {
							recovery.put(saved.id(), new SurvivalStore.Saved(saved.id(), null, saved.state(),
								saved.identity(), "missing_dimension", saved.trustedManifest()));
							continue;
						}
						// Any failure while restoring keeps the files and parks the id as
						// invalid_journal.
						SurvivalJob job = SurvivalJob.restore(saved, level, store);
						own(job);
					} catch (RuntimeException invalid) {
						recovery.put(saved.id(), new SurvivalStore.Saved(saved.id(), null, saved.state(),
							saved.identity(), "invalid_journal", saved.trustedManifest()));
						NorlaVio.LOGGER.warn("Survival job {} could not be restored; files retained", saved.id(), invalid);
					}
				}
				// Unfinished index entries with no loaded journal and no state.nbt on disk are
				// parked in recovery.
				for (SurvivalIndex.Entry entry : index.unfinished()) {
					if (!seen.contains(entry.id()) && !Files.exists(server.method_27050(class_5218.field_24188)
						.resolve("data/norlavio/survival/" + entry.id() + "/state.nbt"))) {
						recovery.put(entry.id(), new SurvivalStore.Saved(entry.id(), null, entry.header(),
							null, "invalid_journal"));
					}
				}
			} catch (Exception ex) {
				// A load failure blocks new starts with "storage"; the finally block still clears
				// loading, so later ticks go on.
				error = "storage";
				NorlaVio.LOGGER.error("Survival recovery requires inspection; files retained", ex);
				return;
			} finally {
				loading = null;
			}
			// The tick that finishes the load does no other work.
			return;
		}
		beginBudget();
		// Runs once the worker result is ready and the budget has time left.
		if (pending != null && (compiler != null || preparing.isDone()) && workBudget.remaining() > 0) {
			// The pending compile gets at most a quarter of the tick's allowance.
			long start = System.nanoTime();
			// With 2,000,000 ns remaining, the deadline is 500,000 ns ahead; max keeps it at least
			// 1 ns when fewer than 4 ns remain.
			long deadline = start + Math.max(1, workBudget.remaining() / 4);
			class_3222 player = server.method_3760().method_14602(pendingOwner);
			try {
				// If the owner logged off, the request is dropped with no message, since player is
				// null in the catch.
				if (player == null) throw new IllegalArgumentException("owner");
				// Rethrows a worker failure, wrapped in the future's exception.
				if (compiler == null) compiler = preparing.join();
				compiler.tick(deadline, 4096);
				if (compiler.done() && !compileRules.equals(SchematicRules.revision())) {
					// Rules changed while compiling: refuse the start, no job
					// exists yet.
					message(player, pending.id(), "rules_changed_start");
					pending = null; compiler = null; preparing = null;
				} else if (compiler.done()) {
					SchematicSending.require(player);
					SurvivalPlan plan = compiler.result();
					plan.restartKey = pendingRestartKey;
					// The index entry is recorded before the job is built.
					index.record(new SurvivalIndex.Entry(pending.id(), pendingOwner, pending.name(),
						pendingLevel.method_27983().method_29177().toString(), false));
					UUID owner = pendingOwner;
					// restartOf and restartReceipts are read before remember() clears the record
					// below, so the new job inherits the earlier placements.
					SurvivalJob job = new SurvivalJob(pending.id(), pendingOwner, pending.name(), pendingLevel,
						plan, store, () -> server.method_3760().method_14602(owner),
						restartOf(pendingOwner, plan.restartKey), null, null, "", restartReceipts(pendingOwner, plan.restartKey));
					// The new job takes over the restart record.
					remember(pendingOwner, plan.restartKey, null);
					own(job);
					send(player, job);
					pending = null;
					compiler = null;
					preparing = null;
				}
			} catch (Exception ex) {
				if (player != null) {
					Throwable cause = ex;
					// Unwraps to the root cause, so a wrapped IllegalArgumentException("owner") is
					// shown as "owner".
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					message(player, pending.id(), cause.getMessage() == null ? "error" : cause.getMessage());
				}
				pending = null;
				compiler = null;
				preparing = null;
			} finally {
				workBudget.spent(System.nanoTime() - start);
			}
		}
		if (rulesChanged && loading == null) {
			// Jobs compiled against outdated rules are cancelled.
			rulesChanged = false;
			for (SurvivalJob job : jobs.values()) {
				if (!job.terminal() && job.status() != SurvivalJob.Status.RECOVERY && job.stale()) {
					job.cancel("rules_changed");
					// The cancelled job becomes the restart record for its key.
					remember(job.owner, job.plan.restartKey, job.id);
					class_3222 owner = server.method_3760().method_14602(job.owner);
					if (owner != null) send(owner, job);
				}
			}
		}
		advanceJobs();
		// Every tenth tick, each owner gets fresh progress and terminal jobs move into the caches.
		if (server.method_3780() % 10 == 0) {
			for (SurvivalJob job : jobs.values()) {
				class_3222 player = server.method_3760().method_14602(job.owner);
				if (player != null) send(player, job);
				if (job.terminal() && !job.writing()) {
					// Finished jobs are cached only once their journal write is done.
					recordIndex(job);
					finished.put(job.id, job.snapshot(false));
					finishedManual.put(job.id, job.plan.manualMobs);
					// Oldest insertions are evicted until at most 32 remain.
					while (finishedManual.size() > 32) {
						finishedManual.remove(finishedManual.keySet().iterator().next());
					}
				}
			}
			// Terminal jobs leave the live map only after they have been cached.
			jobs.values().removeIf(j -> j.terminal() && !j.writing());
			for (SurvivalStore.Saved saved : recovery.values()) {
				class_3222 player = saved.owner() == null ? null : server.method_3760().method_14602(saved.owner());
				if (player != null) send(player, saved);
			}
		}
	}

	private void message(class_3222 player, UUID id, String reason) {
		// Reasons longer than 256 characters are replaced by "error".
		ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(id, "", "REQUEST", reason.length() > 256 ? "error" : reason, 0, 0, 0, 0));
	}

	private void send(class_3222 player, SurvivalJob job) {
		// The last field is the total count of all manual mobs in the plan.
		ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(job.id, job.name, job.status().name(), job.reason(), job.done(), job.plan.size(), job.matched(), job.owed(), job.plan.manualMobs.stream().mapToInt(EntityCosts.Manual::count).sum()));
	}

	/**
	 * Looks first at the live job (refused while in RECOVERY), then the owner's finished snapshot,
	 * then completed history.
	 */
	private void sendManual(class_3222 player, UUID id) {
		SurvivalJob job = jobs.get(id);
		List<EntityCosts.Manual> list;
		if (job != null) {
			if (!job.owner.equals(player.method_5667()) || job.status() == SurvivalJob.Status.RECOVERY) return;
			list = job.plan.manualMobs;
		} else {
			class_2487 state = finished.get(id);
			if (state != null && state.method_25928("Owner") && state.method_25926("Owner").equals(player.method_5667())) list = finishedManual.get(id);
			else {
				SurvivalStore.Completed completed = completedHistory.get(id);
				if (completed == null || !completed.identity().owner().equals(player.method_5667())) return;
				list = completed.manual();
			}
		}
		if (list == null) {
			// An unknown list is sent as one empty page with the flag false.
			ServerPackets.sendToPlayer(player, new SurvivalNetwork.ManualPage(id, 0, 1, false, List.of()));
			return;
		}
		// Pages hold 64 entries. 130 entries make 3 pages of 0–63, 64–127 and 128–129; an empty
		// list still sends one empty page.
		int pages = Math.max(1, (list.size() + 63) / 64);
		for (int page = 0; page < pages; page++) {
			ServerPackets.sendToPlayer(player, new SurvivalNetwork.ManualPage(id, page, pages, true,
				list.subList(Math.min(page * 64, list.size()), Math.min((page + 1) * 64, list.size()))));
		}
	}

	/**
	 * Sends the cached history at once, then starts at most one background load per owner every 5
	 * seconds.
	 */
	private void listCompleted(class_3222 player) {
		UUID owner = player.method_5667();
		for (SurvivalStore.Completed completed : completedHistory.values()) {
			if (completed.identity().owner().equals(owner)) sendCompleted(player, completed);
		}
		for (Map.Entry<UUID, class_2487> entry : finished.entrySet()) {
			class_2487 state = entry.getValue();
			if (!state.method_25928("Owner") || !state.method_25926("Owner").equals(owner)) continue;
			SurvivalIndex.Entry indexed = index == null ? null : index.entry(entry.getKey());
			List<EntityCosts.Manual> manual = finishedManual.get(entry.getKey());
			// Finished snapshots are listed only when both the index entry and the manual list are
			// cached.
			if (indexed == null || manual == null) continue;
			int count = manual.stream().mapToInt(EntityCosts.Manual::count).sum();
			ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(entry.getKey(), indexed.name(), state.method_10558("Status"), state.method_10558("Reason"), BitSet.valueOf(state.method_10565("Complete")).cardinality(), state.method_10550("Total"), BitSet.valueOf(state.method_10565("Matched")).cardinality(), 0, count));
		}
		long now = System.nanoTime();
		historyRequests.entrySet().removeIf(e -> now - e.getValue() > 5_000_000_000L);
		if (index == null || loading != null || historyLoading.contains(owner) || historyRequests.containsKey(owner)) return;
		historyRequests.put(owner, now);
		historyLoading.add(owner);
		store.completed(index.completed(owner)).whenComplete((list, failure) -> server.execute(() -> {
			historyLoading.remove(owner);
			// Results are dropped if the player relogged, since that gives a different player
			// object.
			if (closed || failure != null || server.method_3760().method_14602(owner) != player) return;
			for (SurvivalStore.Completed loaded : list) {
				completedHistory.put(loaded.identity().id(), loaded);
				sendCompleted(player, loaded);
			}
			while (completedHistory.size() > 256) completedHistory.remove(completedHistory.keySet().iterator().next());
		}));
	}

	private void sendCompleted(class_3222 player, SurvivalStore.Completed completed) {
		class_2487 state = completed.state();
		JournalIdentity id = completed.identity();
		ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(id.id(), id.name(),
			state.method_10558("Status"), state.method_10558("Reason"), BitSet.valueOf(state.method_10565("Complete")).cardinality(),
			id.operations(), BitSet.valueOf(state.method_10565("Matched")).cardinality(), 0,
			completed.manual().stream().mapToInt(EntityCosts.Manual::count).sum()));
	}

	private void send(class_3222 player, SurvivalStore.Saved saved) {
		ServerPackets.sendToPlayer(player, new SurvivalNetwork.Progress(saved.id(), saved.name(), "RECOVERY", saved.issue(), 0, 0, 0, 0));
	}

	private void recordIndex(SurvivalJob job) {
		// The terminal flag follows the job's current state.
		index.record(new SurvivalIndex.Entry(job.id, job.owner, job.name, job.level.method_27983().method_29177().toString(), job.terminal()));
	}

	@Override
	public void close() {
		closed = true;
		stopListening.run();
		worker.shutdownNow();
		try {
			if (loading != null) {
				loading.join();
			}
			for (SurvivalJob job : jobs.values()) {
				// Each job is quiesced before its index entry and snapshot are written.
				job.quiesce();
				recordIndex(job);
			}
			if (!jobs.isEmpty() || !finished.isEmpty()) {
				// When method_39218 returns false, nothing is checkpointed, but the store is still
				// closed in finally.
				if (!server.method_39218(true, true, true)) return;
				for (SurvivalJob job : jobs.values()) store.checkpoint(job.id, job.snapshot(true)).join();
				for (Map.Entry<UUID, class_2487> entry : finished.entrySet()) {
					// States without an Owner, such as the empty placeholders from printerView,
					// are skipped.
					if (!entry.getValue().method_25928("Owner")) continue;
					class_2487 clean = entry.getValue().method_10553();
					clean.method_10556("Clean", true);
					store.checkpoint(entry.getKey(), clean).join();
				}
			}
		} catch (Exception ex) {
			// Any failure stops the remaining checkpoints.
			NorlaVio.LOGGER.error("Survival shutdown checkpoint failed; automatic recovery disabled", ex);
		} finally {
			store.close();
		}
	}
}
