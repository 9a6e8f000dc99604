/*
 * Coordinates printer block entities that build a saved plan into the world from real materials.
 * bind() compiles a chosen schematic on one background thread, and the per-block tick() gives
 * advance() a slice of a shared time budget. advance() first finishes that compile, then freezes
 * the plan and stores it on the block entity. On later runs it re-anchors the plan, totals the
 * materials still needed, scans supplies and hands a job to SurvivalService. There is one service
 * per MinecraftServer, holding per-printer Pending state keyed by block entity identity, and
 * status() reports every outcome as a short string.
 */
package com.norlavio.neoforge.server;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.schematic.SectionCells;
import com.norlavio.neoforge.survival.OfflineOwner;
import com.norlavio.neoforge.survival.PaidWorld;
import com.norlavio.neoforge.survival.Supplies;
import com.norlavio.neoforge.survival.SurvivalCodec;
import com.norlavio.neoforge.survival.SurvivalPlan;
import com.norlavio.neoforge.survival.SurvivalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_155;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PrinterService {
    /**
     * Upper bound for the encoded plan stored on a block entity: 240 × 1024 = 245,760 bytes,
     * compared in advance() with method_47988 of the encoded plan.
     */
    public static final long MAX_TEMPLATE_BYTES = 240L * 1024L;
    /**
     * Keyed by server identity so each server gets its own service; get() creates entries on
     * demand and stop() removes them.
     */
    private static final Map<MinecraftServer, PrinterService> SERVICES = new IdentityHashMap<>();
    /**
     * Caps how many printers may hold Pending state at once; bind() and advance() answer "busy"
     * when it is reached.
     */
    private static final int MAX_PENDING = 8;
    private final MinecraftServer server;
    /**
     * Pending entries are removed whenever a compile or run finishes, fails or is cancelled, so a
     * stale entry would block bind() and configure() with "active_job".
     */
    private final Map<PrinterBlockEntity, Pending> pending = new IdentityHashMap<>();
    /**
     * A single thread runs compiles one at a time in submission order; it is a daemon so it does
     * not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "schematic-printer-bind");
        t.setDaemon(true);
        return t;
    });
    /**
     * The tick number the budget currently refers to; starting at Long.MIN_VALUE forces a reset on
     * the very first tick().
     */
    private long budgetTick = Long.MIN_VALUE;
    private long spent;
    /**
     * When non-null this value replaces ServerSettings.printerAutoResume() in autoResumeEnabled().
     */
    private static volatile Boolean autoResumeOverride;

    private PrinterService(MinecraftServer server) {
        this.server = server;
    }

    private static PrinterService get(class_3218 level) {
        return SERVICES.computeIfAbsent(level.method_8503(), PrinterService::new);
    }

    /**
     * Clearing pending first means no later tick can join a compile that shutdownNow() may
     * interrupt.
     */
    public static void stop(MinecraftServer server) {
        PrinterService service = SERVICES.remove(server);
        if (service != null) {
            service.pending.clear();
            service.worker.shutdownNow();
        }
    }

    /**
     * Holds two kinds of state: a bind in progress (preparing, compiler, actor, request, name,
     * rules) and a run being checked (plan, operation, changed, needed, scan, retry). A request
     * equal to the zero UUID means no reply is sent by bound().
     */
    private static final class Pending {
        java.util.concurrent.CompletableFuture<SurvivalPlan.Compiler> preparing;
        SurvivalPlan.Compiler compiler;
        SurvivalPlan plan;
        UUID actor, request = new UUID(0L, 0L);
        String name, rules;
        int operation;
        boolean changed;
        final Map<ItemKey, Long> needed = new HashMap<>();
        Supplies.Scan scan;
        long retry;
    }

    /**
     * Any failed check throws IllegalArgumentException("owner"), which reason() turns into the
     * status "owner" because the message is non-null. The checks cover the player, a limit of 64.0
     * measured against the block's centre coordinates, and access to the position. The block
     * entity must be a printer whose owner equals the caller.
     */
    private static PrinterBlockEntity authorize(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        if (!level.method_8503().method_18854() || player.method_7325() || !player.method_7294()
                || !player.method_5805() || player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                        pos.method_10260() + 0.5) > 64.0 || !level.method_8505(player, pos))
            throw new IllegalArgumentException("owner");
        PaidWorld.loaded(level, pos);
        if (!(level.method_8321(pos) instanceof PrinterBlockEntity be)
                || !Objects.equals(be.owner, player.method_5667()))
            throw new IllegalArgumentException("owner");
        return be;
    }

    /**
     * Marks the block entity changed only when the text differs, so repeated reports of the same
     * status cost nothing.
     */
    private static void status(PrinterBlockEntity be, String value) {
        if (!value.equals(be.status)) {
            be.status = value;
            be.method_5431();
        }
    }

    /**
     * An empty template is never outdated; a missing DataVersion reads as 0 and so always counts
     * as older than the running game's data version.
     */
    static boolean outdated(class_2487 template) {
        return !template.method_33133()
                && template.method_68083("DataVersion", 0) < class_155.method_16673().comp_4026().comp_4038();
    }

    private static void halt(PrinterBlockEntity be, String value) {
        be.running = false;
        be.method_5431();
        status(be, value);
    }

    /**
     * The zero UUID request means the finished bind sends no reply packet.
     */
    public static void bind(class_3222 player, class_2338 pos, UUID source, String name, MaterialNetwork.Draft draft) {
        bind(player, pos, source, name, draft, new UUID(0L, 0L));
    }

    /**
     * Rejections are checked in order: an existing job or pending state, then the MAX_PENDING cap,
     * then a name of 1 to 128 characters that is not blank. Only then is the source loaded and a
     * compile queued.
     */
    public static void bind(class_3222 player, class_2338 pos, UUID source, String name, MaterialNetwork.Draft draft,
            UUID request) {
        PrinterBlockEntity be = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        if (be.job != null || be.running || service.pending.containsKey(be)) {
            status(be, "active_job");
            return;
        }
        if (service.pending.size() >= MAX_PENDING) {
            status(be, "busy");
            return;
        }
        if (name == null || name.isBlank() || name.length() > 128) {
            status(be, "name");
            return;
        }
        try {
            // Any RuntimeException from loading, limits or options is caught below and reported
            // through reason().
            SchematicData original = MaterialService.get(player.method_51469().method_8503()).source(player, source);
            // Templates with more than 30,720 cells are refused before any compile work is queued.
            if (original.cells().size() > 30_720L)
                throw new PaidWorld.Wait("template_limit");
            HashSet<class_2338> excluded = new HashSet<>(draft.options().excluded());
            // The printer's own block is never used as a material source.
            excluded.add(pos.method_10062());
            // Material sources are forced to container mode with the printer excluded, keeping
            // only the draft's sides setting.
            MaterialOptions options = draft.options().sources(MaterialOptions.SourceMode.CONTAINERS, Set.of(), excluded,
                    draft.options().sides());
            Pending state = new Pending();
            state.actor = player.method_5667();
            state.request = request;
            state.name = name;
            // The rules revision is captured now so advance() can refuse a plan compiled under
            // rules that changed meanwhile.
            state.rules = SchematicRules.revision();
            // Substitution and compiler setup run on the worker thread, not the tick thread;
            // advance() later polls the future and steps the compiler.
            state.preparing = java.util.concurrent.CompletableFuture.supplyAsync(
                    () -> new SurvivalPlan.Compiler(Substitutions.apply(original, options), draft.transform(), options,
                            256, player.method_51469()),
                    service.worker);
            // Registering the state makes later bind() and configure() calls answer "active_job"
            // until advance() removes it.
            service.pending.put(be, state);
            status(be, "checking");
        } catch (RuntimeException ex) {
            status(be, reason(ex));
        }
    }

    public static void configure(class_3222 player, class_2338 pos, PrinterBlockEntity.Mode mode, class_2338 spacing) {
        // A batch limit of 0 means unlimited, since every batch check requires batchLimit > 0.
        configure(player, pos, mode, spacing, 0);
    }

    public static void configure(class_3222 player, class_2338 pos, PrinterBlockEntity.Mode mode, class_2338 spacing,
            int batchLimit) {
        PrinterBlockEntity be = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        if (be.job != null || be.running || service.pending.containsKey(be)) {
            status(be, "active_job");
            return;
        }
        // Batch limits outside 0 to 9,999 are rejected.
        if (batchLimit < 0 || batchLimit > 9_999) {
            status(be, "batch");
            return;
        }
        // ADVANCE moves the target by spacing after each completion, so a zero spacing would
        // rebuild on the same spot.
        if (mode == PrinterBlockEntity.Mode.ADVANCE && spacing.equals(class_2338.field_10980)) {
            status(be, "spacing");
            return;
        }
        // When a plan is already stored, the next ADVANCE placement is validated now so bad
        // spacing fails at configure time rather than after a build.
        if (mode == PrinterBlockEntity.Mode.ADVANCE && !be.template.method_33133()) {
            try {
                SurvivalPlan next = at(SurvivalCodec.plan(be.template), offset(be.target, spacing));
                validate(player.method_51469(), next, pos);
            } catch (RuntimeException ex) {
                status(be, reason(ex));
                return;
            }
        }
        // Changing settings restarts the completed count toward the batch limit.
        be.batchLimit = batchLimit;
        be.completed = 0;
        be.mode = Objects.requireNonNull(mode);
        be.spacing = spacing.method_10062();
        be.method_5431();
        status(be, "ready");
    }

    /**
     * STOP and PAUSE halt locally and forward to SurvivalService; RESUME and START either resume
     * the held job or arm a new run. Any other action only passes authorize().
     */
    public static void control(class_3222 player, class_2338 pos, String action) {
        PrinterBlockEntity be = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        if (action.equals("STOP") || action.equals("PAUSE")) {
            be.running = false;
            be.resumeRequired = false;
            // Dropping the pending state discards any bind compile or material check in progress.
            service.pending.remove(be);
            be.method_5431();
            if (be.job != null) {
                SurvivalService paid = SurvivalService.get(player.method_51469().method_8503());
                paid.printerControl(be.owner, be.job, pos, be.controller, action);
                // The job is forgotten only when SurvivalService reports it closed for this owner,
                // job and dimension id string; otherwise it stays attached after STOP.
                if (action.equals("STOP") && paid.printerClosed(be.owner, be.job,
                        player.method_51469().method_27983().method_29177().toString()))
                    be.job = null;
            }
            status(be, action.equals("STOP") ? "cancelled" : "manual");
            return;
        }
        if (action.equals("RESUME") || action.equals("START")) {
            // Players matching this check may not start or resume and get status "owner".
            if (player.method_68878()) {
                status(be, "owner");
                return;
            }
            be.resumeRequired = false;
            if (be.job != null) {
                be.running = true;
                be.method_5431();
                SurvivalService.get(player.method_51469().method_8503()).printerControl(be.owner, be.job, pos,
                        be.controller, "RESUME");
            } else {
                // Starting again after a finished batch begins a new batch.
                if (action.equals("START") && be.batchLimit > 0 && be.completed >= be.batchLimit) {
                    be.completed = 0;
                    be.method_5431();
                }
                pulse(be);
            }
        }
    }

    /**
     * Only arms the printer by setting running and reporting "checking"; the actual checks happen
     * in later tick() calls. It does nothing without a level, owner, controller or template, while
     * a job is held, while running, while a resume is required, or while pending state exists. It
     * also does nothing once a positive batch limit is reached.
     */
    public static void pulse(PrinterBlockEntity be) {
        if (!(be.method_10997() instanceof class_3218 level) || be.owner == null || be.controller == null
                || be.template.method_33133() || be.job != null || be.running || be.resumeRequired)
            return;
        PrinterService service = get(level);
        if (service.pending.containsKey(be) || be.batchLimit > 0 && be.completed >= be.batchLimit)
            return;
        if (be.mode == PrinterBlockEntity.Mode.ADVANCE && be.spacing.equals(class_2338.field_10980)) {
            status(be, "spacing");
            return;
        }
        be.running = true;
        be.method_5431();
        status(be, "checking");
    }

    /**
     * Used when the printer is removed: clears running and tells an existing SurvivalService to
     * STOP the held job.
     */
    public static void removed(PrinterBlockEntity be) {
        if (!(be.method_10997() instanceof class_3218 level))
            return;
        PrinterService service = SERVICES.get(level.method_8503());
        if (service != null)
            service.pending.remove(be);
        be.running = false;
        SurvivalService paid = SurvivalService.existing(level.method_8503());
        if (be.job != null && paid != null)
            paid.printerControl(be.owner, be.job, be.method_11016(), be.controller, "STOP");
    }

    /**
     * Unlike removed(), leaves running untouched and forwards "UNLOAD" instead of "STOP".
     */
    public static void unloaded(PrinterBlockEntity be) {
        if (!(be.method_10997() instanceof class_3218 level))
            return;
        PrinterService service = SERVICES.get(level.method_8503());
        if (service != null)
            service.pending.remove(be);
        SurvivalService paid = SurvivalService.existing(level.method_8503());
        if (be.job != null && paid != null)
            paid.printerControl(be.owner, be.job, be.method_11016(), be.controller, "UNLOAD");
    }

    /**
     * An online owner must pass these checks or the run waits with reason "owner". An offline
     * owner is only usable when a name was stored at bind time.
     */
    private static class_3222 owner(PrinterBlockEntity be, class_3218 level) {
        class_3222 player = level.method_8503().method_3760().method_14602(be.owner);
        if (player != null) {
            if (player.method_68878() || player.method_7325() || !player.method_5805() || !player.method_7294())
                throw new PaidWorld.Wait("owner");
            return player;
        }
        if (be.ownerName.isEmpty())
            throw new PaidWorld.Wait("owner");
        // The owner is offline: act on their behalf with a stand-in player.
        OfflineOwner offline = new OfflineOwner(level, new GameProfile(be.owner, be.ownerName));
        offline.authorize();
        return offline;
    }

    /**
     * All printers on a server share 2,000,000 ns (2 ms) of work per server tick, and one call
     * gets at most 500,000 ns. For example, with 1,800,000 ns already spent the deadline is began
     * + 200,000 ns, and once spent reaches 2,000,000 the remaining printers skip this tick.
     */
    public static void tick(PrinterBlockEntity be) {
        if (!(be.method_10997() instanceof class_3218 level) || be.method_11015())
            return;
        PrinterService service = get(level);
        // Shared time budget per server tick across all printers.
        if (service.budgetTick != level.method_8503().method_3780()) {
            service.budgetTick = level.method_8503().method_3780();
            service.spent = 0L;
        }
        if (service.spent >= 2_000_000L)
            return;
        long began = System.nanoTime();
        try {
            service.advance(be, level, began + Math.min(500_000L, 2_000_000L - service.spent));
        } finally {
            service.spent += System.nanoTime() - began;
        }
    }

    /**
     * Runs one phase per call: finishing a bind, guarding outdated or recovering jobs, following a
     * held job, or preparing a new job. Long work stops at the deadline and resumes next tick from
     * the saved Pending state. Every RuntimeException ends in the catch at the bottom, which halts
     * the printer.
     */
    private void advance(PrinterBlockEntity be, class_3218 level, long deadline) {
        try {
            Pending state = pending.get(be);
            if (state != null && state.preparing != null) {
                class_3222 player = server.method_3760().method_14602(state.actor);
                // The binding player must still be online, in this level, and still the printer's
                // owner; otherwise the bind is dropped and the requester told.
                if (player == null || player.method_51469() != level || !Objects.equals(be.owner, state.actor)) {
                    pending.remove(be);
                    status(be, "owner");
                    bound(state, be);
                    return;
                }
                // Re-running authorize() each tick means a player who moves out of range during
                // compilation fails the bind with "owner".
                authorize(player, be.method_11016());
                if (state.compiler == null) {
                    if (!state.preparing.isDone())
                        return;
                    // The future is already done here, so join() does not block; a compile failure
                    // surfaces wrapped, and reason() unwraps it to the root cause.
                    state.compiler = state.preparing.join();
                }
                state.compiler.tick(deadline, 4096);
                if (!state.compiler.done())
                    return;
                SchematicSending.require(player);
                if (!state.rules.equals(SchematicRules.revision()))
                    throw new PaidWorld.Wait("rules_changed");
                SurvivalPlan compiled = state.compiler.result();
                // The copy takes a fresh random UUID in the last position, which at() carries
                // forward as printerNamespace and advance() later requires to be non-null.
                SurvivalPlan frozen = new SurvivalPlan(compiled.data, compiled.transform, compiled.options,
                        compiled.anchors, compiled.recipes, compiled.templates, compiled.entities,
                        compiled.manualMobs,
                        UUID.randomUUID());
                if (frozen.size() == 0)
                    throw new PaidWorld.Wait("empty");
                validate(level, frozen, be.method_11016());
                // In ADVANCE mode the second placement, one spacing step further, must also be
                // valid before the bind is accepted.
                if (be.mode == PrinterBlockEntity.Mode.ADVANCE)
                    validate(level, at(frozen, offset(block(frozen.transform.anchor()), be.spacing)),
                            be.method_11016());
                class_2487 saved = SurvivalCodec.plan(frozen);
                if (saved.method_47988() > MAX_TEMPLATE_BYTES)
                    throw new PaidWorld.Wait("template_limit");
                // Storing a new plan resets the batch count and clears resumeRequired so the
                // printer starts fresh.
                be.completed = 0;
                be.template = saved;
                be.target = block(frozen.transform.anchor());
                be.name = state.name;
                be.rules = SchematicRules.fingerprint(frozen.ruleTargets());
                be.ownerName = VersionBridge.name(player.method_7334());
                be.resumeRequired = false;
                be.method_5431();
                pending.remove(be);
                status(be, "ready");
                bound(state, be);
                return;
            }
            // Without a job, an outdated template blocks all work until rebound; the status test
            // keeps it from halting again every tick.
            if (be.job == null && outdated(be.template)) {
                be.resumeRequired = false;
                if (be.running || !be.status.equals("rebind"))
                    halt(be, "rebind");
                return;
            }
            if (be.job != null && be.owner != null && be.controller != null) {
                SurvivalService.PrinterView held = SurvivalService.get(server).printerView(be.owner, be.job,
                        be.method_11016(), be.controller);
                // A held job in recovery because its environment changed halts the printer with
                // "recovery_close", again only once.
                if (held.status().equals("RECOVERY") && held.reason().equals("environment_changed")) {
                    be.resumeRequired = false;
                    if (be.running || !be.status.equals("recovery_close"))
                        halt(be, "recovery_close");
                    return;
                }
            }
            // A printer flagged for resume waits unless auto-resume is enabled and allowed for it.
            if (be.resumeRequired && !autoResume(be))
                return;
            if (be.job != null) {
                SurvivalService service = SurvivalService.get(server);
                SurvivalService.PrinterView view = service.printerView(be.owner, be.job, be.method_11016(),
                        be.controller);
                status(be, view.reason());
                if (view.writing())
                    return;
                if (view.status().equals("COMPLETE")) {
                    // addExact makes an overflowing count throw ArithmeticException, reported as
                    // "bounds".
                    be.completed = Math.addExact(be.completed, 1);
                    if (be.batchLimit > 0 && be.completed >= be.batchLimit)
                        be.running = false;
                    // The next ADVANCE target is validated only when running continues; a failure
                    // drops the job and halts with the validation reason.
                    if (be.mode == PrinterBlockEntity.Mode.ADVANCE) {
                        try {
                            class_2338 next = offset(be.target, be.spacing);
                            if (be.running) {
                                SurvivalPlan nextPlan = at(SurvivalCodec.plan(be.template), next);
                                validate(level, nextPlan, be.method_11016());
                            }
                            be.target = next;
                        } catch (RuntimeException invalid) {
                            be.job = null;
                            pending.remove(be);
                            halt(be, reason(invalid));
                            return;
                        }
                    }
                    be.job = null;
                    // ONCE stops after one build, while the other modes keep running and report
                    // "checking" so a later tick prepares the next job.
                    if (be.mode == PrinterBlockEntity.Mode.ONCE)
                        be.running = false;
                    be.method_5431();
                    pending.remove(be);
                    status(be, be.running ? "checking" : "complete");
                    return;
                }
                if (view.status().equals("CANCELLED")) {
                    be.job = null;
                    halt(be, view.reason());
                    return;
                }
                // A paused job is resumed automatically only while running, with auto-resume
                // enabled, and when SurvivalService says this job is resumable.
                if (view.status().equals("PAUSED") && be.running && autoResumeEnabled() && Boolean.TRUE
                        .equals(service.printerAutoResumable(be.owner, be.job, be.method_11016(), be.controller))) {
                    service.printerControl(be.owner, be.job, be.method_11016(), be.controller, "RESUME");
                    return;
                }
                // Any other status, such as one still in progress, just waits; PAUSED, OWED and
                // RECOVERY halt with the service's reason.
                if (!view.status().equals("PAUSED") && !view.status().equals("OWED")
                        && !view.status().equals("RECOVERY"))
                    return;
                halt(be, view.reason());
                return;
            }
            // Below here a new job is prepared, which needs a running printer with owner,
            // controller and stored template.
            if (!be.running || be.owner == null || be.controller == null || be.template.method_33133())
                return;
            class_3222 player = owner(be, level);
            if (state == null) {
                if (pending.size() >= MAX_PENDING) {
                    status(be, "busy");
                    return;
                }
                state = new Pending();
                // Re-anchors the stored plan at the current target and validates it. In ADVANCE
                // mode the following placement is also validated when another run will follow:
                // with batchLimit 3, completed 1 gives 2 < 3 so it is checked, and completed 2
                // gives 3 < 3 so it is skipped.
                state.plan = at(SurvivalCodec.plan(be.template), be.target);
                validate(level, state.plan, be.method_11016());
                if (be.mode == PrinterBlockEntity.Mode.ADVANCE && (be.batchLimit == 0 || be.completed + 1 < be.batchLimit))
                    validate(level, at(state.plan, offset(be.target, be.spacing)), be.method_11016());
                // A plan without a namespace, or whose rule fingerprint no longer matches the
                // stored one, cannot be printed.
                if (state.plan.printerNamespace == null
                        || !be.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets())))
                    throw new PaidWorld.Wait("rules_changed");
                pending.put(be, state);
            }
            if (!be.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets())))
                throw new PaidWorld.Wait("rules_changed");
            // After an unchanged FIXED check, nothing happens until the retry tick.
            if (level.method_8510() < state.retry)
                return;
            // Sum up the cost of every operation that would still change the world.
            while (state.operation < state.plan.size() && System.nanoTime() < deadline) {
                int operation = state.operation++;
                PaidWorld.Check check = PaidWorld.inspect(level, player, state.plan, operation, state.plan::stateAt,
                        false, new UUID(0L, 0L));
                if (!check.empty()) {
                    state.changed = true;
                    for (PlacementCosts.Ingredient cost : check.costs())
                        state.needed.merge(cost.key(), (long) cost.count(), Math::addExact);
                }
            }
            if (state.operation < state.plan.size())
                return;
            if (!state.changed) {
                // When nothing would change, FIXED rechecks from the first operation after 20
                // ticks; other modes halt with "unchanged".
                if (be.mode == PrinterBlockEntity.Mode.FIXED) {
                    state.operation = 0;
                    state.retry = level.method_8510() + 20L;
                    status(be, "waiting");
                    return;
                } else {
                    pending.remove(be);
                    halt(be, "unchanged");
                    return;
                }
            }
            if (state.scan == null) {
                SurvivalPlan plan = state.plan;
                // Supplies are scanned only once all costs are known; the predicate marks
                // positions where the plan wants a non-null block that fails method_26215 and does
                // not already match the world.
                state.scan = new Supplies.Scan(level, player, plan,
                        p -> {
                            class_2680 desired = plan.stateAt(p);
                            return desired != null && !desired.method_26215()
                                    && !PaidWorld.matches(level.method_8320(p), desired);
                        });
            }
            state.scan.tick(deadline, 4096);
            if (!state.scan.done())
                return;
            Map<ItemKey, Long> stock = state.scan.stock();
            // Any item whose stock is below the summed need throws "materials", which the catch
            // turns into a halt.
            for (Map.Entry<ItemKey, Long> cost : state.needed.entrySet())
                if (stock.getOrDefault(cost.getKey(), 0L) < cost.getValue())
                    throw new PaidWorld.Wait("materials");
            if (!be.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets())))
                throw new PaidWorld.Wait("rules_changed");
            // Conditions are rechecked right before starting, since controls or removal may have
            // happened while the scan ran across ticks.
            if (!be.running || be.resumeRequired || be.method_11015() || level.method_8321(be.method_11016()) != be) {
                pending.remove(be);
                halt(be, "printer");
                return;
            }
            // The job id is recorded before startPrinter() and cleared again if it returns a
            // non-empty refusal reason.
            UUID id = UUID.randomUUID();
            be.job = id;
            be.method_5431();
            String refused = SurvivalService.get(server).startPrinter(player, level, id, be.name, state.plan,
                    be.method_11016(), be.controller, be.rules);
            pending.remove(be);
            if (!refused.isEmpty()) {
                be.job = null;
                halt(be, refused);
            } else
                status(be, "checking");

        } catch (RuntimeException ex) {
            // Any failure discards pending state, halts with a short reason and, for a bind,
            // replies to the requester.
            Pending failed = pending.remove(be);
            halt(be, reason(ex));
            if (failed != null)
                bound(failed, be);
        }
    }

    /**
     * Replies only for bind states that carry a non-zero request id, and only if the binding
     * player is still online.
     */
    private void bound(Pending state, PrinterBlockEntity be) {
        if (state.preparing == null || state.request.equals(new UUID(0L, 0L)))
            return;
        class_3222 player = server.method_3760().method_14602(state.actor);
        if (player != null)
            PrinterNetwork.send(player, be, false, state.request);
    }

    /**
     * A null value restores the server setting.
     */
    public static void overrideAutoResumeForChecks(Boolean value) {
        autoResumeOverride = value;
    }

    private static boolean autoResumeEnabled() {
        Boolean forced = autoResumeOverride;
        return forced != null ? forced : ServerSettings.printerAutoResume();
    }

    /**
     * Clears resumeRequired only when auto-resume is on, the printer is running with owner and
     * controller, and any held job is reported resumable.
     */
    private boolean autoResume(PrinterBlockEntity be) {
        if (!autoResumeEnabled() || !be.running || be.owner == null || be.controller == null)
            return false;
        if (be.job != null && !Boolean.TRUE.equals(
                SurvivalService.get(server).printerAutoResumable(be.owner, be.job, be.method_11016(), be.controller)))
            return false;
        be.resumeRequired = false;
        be.method_5431();
        return true;
    }

    /**
     * Walks to the innermost cause, then maps Wait to its reason, overflow to "bounds", and an
     * IllegalArgumentException with a message to that message; everything else becomes "error".
     */
    private static String reason(Throwable ex) {
        while (ex.getCause() != null)
            ex = ex.getCause();
        return ex instanceof PaidWorld.Wait wait ? wait.reason
                : ex instanceof ArithmeticException ? "bounds"
                        : ex instanceof IllegalArgumentException && ex.getMessage() != null ? ex.getMessage()
                                : "error";
    }

    private static class_2338 block(GridPos pos) {
        return new class_2338(pos.x(), pos.y(), pos.z());
    }

    /**
     * Throws ArithmeticException on int overflow, which reason() reports as "bounds".
     */
    private static class_2338 offset(class_2338 base, class_2338 step) {
        return new class_2338(Math.addExact(base.method_10263(), step.method_10263()),
                Math.addExact(base.method_10264(), step.method_10264()),
                Math.addExact(base.method_10260(), step.method_10260()));
    }

    /**
     * Moves a plan to a new anchor, keeping its turns and mirroring and shifting saved block and
     * entity data by the difference. For example, moving the anchor from (10,64,10) to (26,64,10)
     * gives delta (16,0,0), so an entity at x 12.5 moves to 28.5. With a zero delta the block data
     * is reused unchanged.
     */
    public static SurvivalPlan at(SurvivalPlan template, class_2338 anchor) {
        class_2338 old = block(template.transform.anchor());
        class_2338 delta = new class_2338(Math.subtractExact(anchor.method_10263(), old.method_10263()),
                Math.subtractExact(anchor.method_10264(), old.method_10264()),
                Math.subtractExact(anchor.method_10260(), old.method_10260()));
        PlacementTransform transform = new PlacementTransform(
                new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()),
                template.transform.quarterTurns(), template.transform.mirrorX(), template.transform.mirrorZ());
        SchematicData movedData = template.data;
        if (!delta.equals(class_2338.field_10980)) {
            java.util.HashMap<class_2338, class_2487> configured = new java.util.HashMap<>();
            for (SchematicData.Cell cell : template.data.cells())
                if (cell.hasSavedData())
                    configured.put(cell.position(), SavedBlockData.relocate(cell.state(), cell.data(), delta));
            movedData = new SchematicData(template.data.bounds(),
                    ((SectionCells) template.data.cells()).withData(configured), List.of(),
                    template.data.dataVersion());
        }
        // Each entity node returned by EntityGraphs.nodes has its tags replaced in place by the
        // relocated copy, then its Pos is shifted by delta.
        ArrayList<EntityCosts.Entry> entities = new ArrayList<>();
        for (EntityCosts.Entry entry : template.entities) {
            class_2487 data = entry.data();
            for (class_2487 node : EntityGraphs.nodes(data)) {
                class_2487 selected = SavedEntityData.relocate(node, delta);
                // Replace every tag except the passenger list with the relocated data.
                for (String key : new HashSet<>(node.method_10541()))
                    if (!key.equals("Passengers"))
                        node.method_10551(key);
                for (String key : selected.method_10541())
                    node.method_10566(key, selected.method_10580(key).method_10707());
                class_2499 pos = Nbt.list(node, "Pos", 6);
                // A Pos list that does not have exactly three entries makes the whole plan invalid
                // with "entity_data".
                if (pos.size() != 3)
                    throw new IllegalArgumentException("entity_data");
                class_2499 translated = new class_2499();
                translated.add(class_2489.method_23241(pos.method_68574(0, 0.0) + delta.method_10263()));
                translated.add(class_2489.method_23241(pos.method_68574(1, 0.0) + delta.method_10264()));
                translated.add(class_2489.method_23241(pos.method_68574(2, 0.0) + delta.method_10260()));
                node.method_10566("Pos", translated);
                Port26.shiftAnchor(node, delta.method_10263(), delta.method_10264(), delta.method_10260());
            }
            entities.add(new EntityCosts.Entry(data, entry.costs()));
        }
        // Manual mobs keep type, count and block and only move by delta, with overflow reported as
        // "bounds".
        List<EntityCosts.Manual> manual = template.manualMobs.stream()
                .map(e -> new EntityCosts.Manual(e.type(), offset(e.pos(), delta), e.count(), e.block())).toList();
        return new SurvivalPlan(movedData, transform, template.options, template.anchors, template.recipes,
                template.templates, entities, manual,
                template.printerNamespace);
    }

    /**
     * Checks all eight corners of the plan's bounds: x and z must be within 30,000,000 and each
     * corner must pass the level's position check and the world border. Finally the plan may not
     * put a non-empty block at the printer's own position.
     */
    private static void validate(class_3218 level, SurvivalPlan plan, class_2338 controller) {
        GridBounds bounds = plan.bounds();
        // Every corner of the plan must lie inside the world and its border.
        for (int x : new int[] { bounds.min().x(), bounds.max().x() })
            for (int y : new int[] { bounds.min().y(), bounds.max().y() })
                for (int z : new int[] { bounds.min().z(), bounds.max().z() }) {
                    class_2338 pos = new class_2338(x, y, z);
                    if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                            || level.method_31606(pos) || !level.method_8621().method_11952(pos))
                        throw new PaidWorld.Wait("bounds");
                }
        // The plan must not place a block over the printer itself.
        class_2680 desired = plan.stateAt(controller);
        if (desired != null && !desired.method_26215())
            throw new PaidWorld.Wait("printer_target");
    }

}
