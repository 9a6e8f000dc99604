/*
 * Manages printer block entities for each server. An owner binds a schematic, sets the repeat mode
 * and batch size, and starts or stops printing, while each printer's tick draws on a time budget
 * shared by the whole server. Binding builds a SurvivalPlan.Compiler on a single daemon worker
 * thread. Later ticks on the calling thread step that compiler against a deadline, validate the
 * result and store it as the printer's encoded template and target. A running printer with no job
 * moves the template to its target, sums the ingredients of every operation, scans supplies and
 * hands the plan to SurvivalService.startPrinter; later ticks poll that job, then repeat, advance
 * or halt.
 */
package com.norlavio.neoforge.server;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.MaterialNetwork;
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
     * Cap on the saved plan compound's reported size, checked when a bind finishes; 240 * 1024 is
     * 245,760.
     */
    public static final long MAX_TEMPLATE_BYTES = 240 * 1024;
    /**
     * One service per server object, matched by identity rather than equals, created lazily by get
     * and dropped by stop.
     */
    private static final Map<MinecraftServer, PrinterService> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    /**
     * In-flight bind or start state per printer, matched by identity. An entry blocks bind and
     * configure for that printer and counts toward the shared limit of 8.
     */
    private final Map<PrinterBlockEntity, Pending> pending = new IdentityHashMap<>();
    /**
     * A single thread, so only one compile setup runs at a time. It is a daemon so it never holds
     * the JVM open, and stop calls shutdownNow on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "schematic-printer-bind");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Server tick number that spent belongs to; Long.MIN_VALUE makes the first tick reset it.
     */
    private long budgetTick = Long.MIN_VALUE;
    /**
     * Nanoseconds used by every printer of this server during budgetTick, checked against
     * 2,000,000.
     */
    private long spent;

    private PrinterService(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Creates the service on first use for the level's server, so later calls for any level of
     * that server share it.
     */
    private static PrinterService get(class_3218 level) {
        return SERVICES.computeIfAbsent(level.method_8503(), PrinterService::new);
    }

    /**
     * Removes the service so a later get builds a fresh one; pending entries are dropped without
     * joining their futures.
     */
    public static void stop(MinecraftServer server) {
        PrinterService service = SERVICES.remove(server);
        if (service != null) {
            service.pending.clear();
            service.worker.shutdownNow();
        }
    }

    /**
     * Progress for one printer, used in two ways. A bind fills preparing, compiler, actor, name
     * and rules; a start fills plan, operation, changed, needed, scan and retry. advance tells the
     * two apart by whether preparing is non-null.
     */
    private static final class Pending {
        CompletableFuture<SurvivalPlan.Compiler> preparing;
        SurvivalPlan.Compiler compiler;
        SurvivalPlan plan;
        UUID actor;
        String name;
        String rules;
        /**
         * Index of the next plan operation to inspect, so a pass cut off by the deadline resumes
         * on the next tick.
         */
        int operation;
        /**
         * Set once any inspected operation is non-empty; still false after a full pass means there
         * is nothing to place.
         */
        boolean changed;
        /**
         * Ingredient totals over all non-empty operations, merged with addExact, so an overflow
         * throws ArithmeticException and halts with "bounds".
         */
        final Map<ItemKey, Long> needed = new HashMap<>();
        Supplies.Scan scan;
        /**
         * Game time before which a FIXED printer that found nothing to place skips its next pass.
         */
        long retry;
    }

    /**
     * Throws IllegalArgumentException("owner"), which reason maps to "owner", unless every player
     * check passes and the distance value for the block centre is at most 64. It then calls
     * PaidWorld.loaded and requires a PrinterBlockEntity at pos owned by this player's UUID. In
     * bind, configure and control the throw reaches the caller, because it runs before their try
     * blocks; in advance it is caught and halts the printer.
     */
    private static PrinterBlockEntity authorize(class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        if (!player.field_13995.method_18854()
                || player.method_7325()
                || !player.method_7294()
                || !player.method_5805()
                || player.method_5649(pos.method_10263() + .5, pos.method_10264() + .5, pos.method_10260() + .5) > 64
                || !level.method_8505(player, pos)) {
            throw new IllegalArgumentException("owner");
        }
        PaidWorld.loaded(level, pos);
        if (!(level.method_8321(pos) instanceof PrinterBlockEntity printer) || !Objects.equals(printer.owner, player.method_5667())) {
            throw new IllegalArgumentException("owner");
        }
        return printer;
    }

    /**
     * Writes and calls method_5431 only when the value changes, so repeating the same status every
     * tick adds no extra calls.
     */
    private static void status(PrinterBlockEntity printer, String value) {
        if (!value.equals(printer.status)) {
            printer.status = value;
            printer.method_5431();
        }
    }

    /**
     * Clears running before setting the reason; removing the pending entry is left to each caller.
     */
    private static void halt(PrinterBlockEntity printer, String reason) {
        printer.running = false;
        printer.method_5431();
        status(printer, reason);
    }

    /**
     * Checks the request, then starts an asynchronous compile whose result advance collects on
     * later ticks. Rejections are reported through status rather than thrown, except those from
     * authorize.
     */
    public static void bind(
            class_3222 player,
            class_2338 pos,
            UUID source,
            String name,
            MaterialNetwork.Draft draft
    ) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        // One job per printer: an existing job, the running flag or a pending entry each refuse a
        // new bind.
        if (printer.job != null || printer.running || service.pending.containsKey(printer)) {
            status(printer, "active_job");
            return;
        }
        // At most 8 pending entries per server, a limit shared with the starts that advance
        // prepares.
        if (service.pending.size() >= 8) {
            status(printer, "busy");
            return;
        }
        // The name must be non-blank and at most 128 characters.
        if (name == null || name.isBlank() || name.length() > 128) {
            status(printer, "name");
            return;
        }
        try {
            SchematicData original = MaterialService.get(player.field_13995).source(player, source);
            // Templates above 30,720 cells are refused; the Wait carries its reason to the catch
            // below.
            if (original.cells().size() > 30720L) {
                throw new PaidWorld.Wait("template_limit");
            }
            // Copies the draft's exclusions and adds the printer's own position to them.
            Set<class_2338> excluded = new HashSet<>(draft.options().excluded());
            excluded.add(pos.method_10062());
            // Rebuilds the options with the source mode fixed to CONTAINERS and an empty set as
            // the second argument, keeping the draft's sides.
            MaterialOptions options = draft.options().sources(
                    MaterialOptions.SourceMode.CONTAINERS,
                    Set.of(),
                    excluded,
                    draft.options().sides()
            );
            Pending state = new Pending();
            state.actor = player.method_5667();
            state.name = name;
            // Records the rules revision now, so advance can refuse a compile that finishes under
            // a different revision.
            state.rules = SchematicRules.revision();
            // Substitutions.apply and the Compiler constructor both run on the worker thread; the
            // level is captured for use there.
            state.preparing = CompletableFuture.supplyAsync(() -> new SurvivalPlan.Compiler(
                    Substitutions.apply(original, options),
                    draft.transform(),
                    options,
                    256,
                    player.method_51469()
            ), service.worker);
            // Any RuntimeException thrown before this point leaves no pending entry and only sets
            // a status.
            service.pending.put(printer, state);
            status(printer, "checking");
        } catch (RuntimeException exception) {
            status(printer, reason(exception));
        }
    }

    /**
     * A count of 0 means no batch limit, because every limit check first requires batchLimit > 0.
     */
    public static void configure(class_3222 player, class_2338 pos, PrinterBlockEntity.Mode mode, class_2338 spacing) {
        configure(player, pos, mode, spacing, 0);
    }

    public static void configure(
            class_3222 player,
            class_2338 pos,
            PrinterBlockEntity.Mode mode,
            class_2338 spacing,
            int count
    ) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        if (printer.job != null || printer.running || service.pending.containsKey(printer)) {
            status(printer, "active_job");
            return;
        }
        // Batch counts from 0 to 9,999 are accepted.
        if (count < 0 || count > 9_999) {
            status(printer, "batch");
            return;
        }
        // ADVANCE needs a spacing other than field_10980, which at also treats as no shift.
        if (mode == PrinterBlockEntity.Mode.ADVANCE && spacing.equals(class_2338.field_10980)) {
            status(printer, "spacing");
            return;
        }
        // When a template is already bound, first checks that the copy one spacing past the
        // current target fits the bounds and does not cover the printer, before any setting
        // changes.
        if (mode == PrinterBlockEntity.Mode.ADVANCE && !printer.template.method_33133()) {
            try {
                SurvivalPlan next = at(SurvivalCodec.plan(printer.template), offset(printer.target, spacing));
                validate(player.method_51469(), next, pos);
            } catch (RuntimeException exception) {
                status(printer, reason(exception));
                return;
            }
        }
        // Settings change only after every check passes; completed resets so the new batch counts
        // from zero.
        printer.batchLimit = count;
        printer.completed = 0;
        printer.mode = Objects.requireNonNull(mode);
        printer.spacing = spacing.method_10062();
        printer.method_5431();
        status(printer, "ready");
    }

    /**
     * STOP and PAUSE clear running and resumeRequired, drop any pending bind or start and, when a
     * job exists, forward the operation to SurvivalService. Any other string besides these and
     * RESUME or START does nothing.
     */
    public static void control(class_3222 player, class_2338 pos, String operation) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.method_51469());
        if (operation.equals("STOP") || operation.equals("PAUSE")) {
            printer.running = false;
            printer.resumeRequired = false;
            service.pending.remove(printer);
            printer.method_5431();
            if (printer.job != null) {
                SurvivalService paid = SurvivalService.get(player.field_13995);
                paid.printerControl(printer.owner, printer.job, pos, printer.controller, operation);
                // Only STOP can clear the job, and only when printerClosed reports it; otherwise
                // the id stays so a later RESUME still reaches that job.
                if (operation.equals("STOP") && paid.printerClosed(printer.owner, printer.job)) {
                    printer.job = null;
                }
            }
            status(printer, operation.equals("STOP") ? "cancelled" : "manual");
            return;
        }
        if (operation.equals("RESUME") || operation.equals("START")) {
            // Refused with "owner" in the same player state that makes owner() wait.
            if (player.method_7337()) {
                status(printer, "owner");
                return;
            }
            printer.resumeRequired = false;
            // An existing job is resumed in place; without one the printer starts through pulse,
            // which applies its own guards.
            if (printer.job != null) {
                printer.running = true;
                printer.method_5431();
                SurvivalService.get(player.field_13995)
                        .printerControl(printer.owner, printer.job, pos, printer.controller, "RESUME");
            } else {
                // Only START restarts a finished batch. RESUME after the limit leaves completed as
                // it is, so pulse returns without running.
                if (operation.equals("START") && printer.batchLimit > 0 && printer.completed >= printer.batchLimit) {
                    printer.completed = 0;
                    printer.method_5431();
                }
                pulse(printer);
            }
        }
    }

    /**
     * Only turns running on and shows "checking"; the work itself starts in the next advance. A
     * missing owner, controller or template, an existing job, a pending resume or entry, or a full
     * batch each make it do nothing.
     */
    public static void pulse(PrinterBlockEntity printer) {
        if (!(printer.method_10997() instanceof class_3218 level)
                || printer.owner == null
                || printer.controller == null
                || printer.template.method_33133()
                || printer.job != null
                || printer.running
                || printer.resumeRequired) {
            return;
        }
        PrinterService service = get(level);
        if (service.pending.containsKey(printer)
                || printer.batchLimit > 0 && printer.completed >= printer.batchLimit) {
            return;
        }
        // Guards ADVANCE against a zero spacing even if the printer's settings were changed
        // outside configure.
        if (printer.mode == PrinterBlockEntity.Mode.ADVANCE && printer.spacing.equals(class_2338.field_10980)) {
            status(printer, "spacing");
            return;
        }
        printer.running = true;
        printer.method_5431();
        status(printer, "checking");
    }

    /**
     * Drops pending state, clears running and sends STOP for an existing job. It looks services up
     * without creating them; printer.job itself is left set.
     */
    public static void removed(PrinterBlockEntity printer) {
        if (!(printer.method_10997() instanceof class_3218 level)) {
            return;
        }
        PrinterService service = SERVICES.get(level.method_8503());
        if (service != null) {
            service.pending.remove(printer);
        }
        printer.running = false;
        SurvivalService paid = SurvivalService.existing(level.method_8503());
        if (printer.job != null && paid != null) {
            paid.printerControl(printer.owner, printer.job, printer.method_11016(), printer.controller, "STOP");
        }
    }

    /**
     * Like removed, but sends PAUSE and leaves running and job unchanged.
     */
    public static void unloaded(PrinterBlockEntity printer) {
        if (!(printer.method_10997() instanceof class_3218 level)) {
            return;
        }
        PrinterService service = SERVICES.get(level.method_8503());
        if (service != null) {
            service.pending.remove(printer);
        }
        SurvivalService paid = SurvivalService.existing(level.method_8503());
        if (printer.job != null && paid != null) {
            paid.printerControl(printer.owner, printer.job, printer.method_11016(), printer.controller, "PAUSE");
        }
    }

    /**
     * Returns the online owner only when every state check passes. An offline owner needs the
     * ownerName stored when a bind finished, and is then wrapped in an OfflineOwner and
     * authorized.
     */
    private static class_3222 owner(PrinterBlockEntity printer, class_3218 level) {
        class_3222 player = level.method_8503().method_3760().method_14602(printer.owner);
        if (player != null) {
            if (player.method_7337() || player.method_7325() || !player.method_5805() || !player.method_7294()) {
                throw new PaidWorld.Wait("owner");
            }
            return player;
        }
        if (printer.ownerName.isEmpty()) {
            throw new PaidWorld.Wait("owner");
        }
        OfflineOwner offline = new OfflineOwner(level, new GameProfile(printer.owner, printer.ownerName));
        offline.authorize();
        return offline;
    }

    /**
     * Shares 2,000,000 ns per server tick among all printers, giving each call at most 500,000 ns.
     * Example: with 1,800,000 already spent, the deadline is started + 200,000; the next printer
     * in that tick sees spent ≥ 2,000,000 and returns. spent can pass the cap, because advance
     * checks the deadline only between steps.
     */
    public static void tick(PrinterBlockEntity printer) {
        if (!(printer.method_10997() instanceof class_3218 level) || printer.method_11015()) {
            return;
        }
        PrinterService service = get(level);
        // A new tick number resets the shared counter.
        if (service.budgetTick != level.method_8503().method_3780()) {
            service.budgetTick = level.method_8503().method_3780();
            service.spent = 0;
        }
        if (service.spent >= 2_000_000) {
            return;
        }
        long started = System.nanoTime();
        try {
            service.advance(printer, level, started + Math.min(500_000, 2_000_000 - service.spent));
        } finally {
            // Counts the time even when advance throws.
            service.spent += System.nanoTime() - started;
        }
    }

    /**
     * Handles one printer per call in three exclusive phases: finishing a bind, polling a started
     * job, or preparing a new start. Any RuntimeException drops the pending entry and halts with
     * the result of reason.
     */
    private void advance(PrinterBlockEntity printer, class_3218 level, long end) {
        try {
            Pending state = pending.get(printer);
            // Bind phase: the binding player must still be online in this level and still own the
            // printer, and authorize is rerun every tick.
            if (state != null && state.preparing != null) {
                class_3222 player = server.method_3760().method_14602(state.actor);
                if (player == null || player.method_51469() != level || !Objects.equals(printer.owner, state.actor)) {
                    pending.remove(printer);
                    status(printer, "owner");
                    return;
                }
                authorize(player, printer.method_11016());
                if (state.compiler == null) {
                    // Polls without blocking; join runs only after isDone, so it returns at once
                    // or throws a CompletionException that reason unwraps to its root cause.
                    if (!state.preparing.isDone()) {
                        return;
                    }
                    state.compiler = state.preparing.join();
                }
                // Steps the compile until the deadline, passing 4,096 as given.
                state.compiler.tick(end, 4_096);
                if (!state.compiler.done()) {
                    return;
                }
                SchematicSending.require(player);
                // Refuses a compile that started before the rules revision changed.
                if (!state.rules.equals(SchematicRules.revision())) {
                    throw new PaidWorld.Wait("rules_changed");
                }
                SurvivalPlan prepared = state.compiler.result();
                // Copies the compiled plan with a fresh random UUID in the last argument, the slot
                // at fills from printerNamespace, so each bind gets its own value.
                SurvivalPlan compiled = new SurvivalPlan(
                        prepared.data,
                        prepared.transform,
                        prepared.options,
                        prepared.anchors,
                        prepared.recipes,
                        prepared.templates,
                        prepared.entities,
                        prepared.manualMobs,
                        UUID.randomUUID()
                );
                if (compiled.size() == 0) {
                    throw new PaidWorld.Wait("empty");
                }
                // Checks the first placement and, in ADVANCE, the one after it, so a bind that
                // could not advance even once fails now.
                validate(level, compiled, printer.method_11016());
                if (printer.mode == PrinterBlockEntity.Mode.ADVANCE) {
                    validate(level, at(compiled, offset(block(compiled.transform.anchor()), printer.spacing)), printer.method_11016());
                }
                class_2487 saved = SurvivalCodec.plan(compiled);
                if (saved.method_47988() > MAX_TEMPLATE_BYTES) {
                    throw new PaidWorld.Wait("template_limit");
                }
                // Stores the bind on the printer: target is the compiled anchor, and rules holds a
                // fingerprint that is checked again before each start.
                printer.completed = 0;
                printer.template = saved;
                printer.target = block(compiled.transform.anchor());
                printer.name = state.name;
                printer.rules = SchematicRules.fingerprint(compiled.ruleTargets());
                printer.ownerName = player.method_7334().getName();
                printer.resumeRequired = false;
                printer.method_5431();
                pending.remove(printer);
                status(printer, "ready");
                return;
            }
            // resumeRequired blocks both later phases until control or a fresh bind clears it.
            if (printer.resumeRequired) {
                return;
            }
            // Job phase: the view's reason is shown every tick, and nothing else happens while the
            // view reports writing.
            if (printer.job != null) {
                SurvivalService service = SurvivalService.get(server);
                SurvivalService.PrinterView view = service.printerView(
                        printer.owner,
                        printer.job,
                        printer.method_11016(),
                        printer.controller
                );
                status(printer, view.reason());
                if (view.writing()) {
                    return;
                }
                // addExact throws at Integer.MAX_VALUE, which halts with "bounds". Example:
                // batchLimit 3 and completed 2 become 3, so running turns false.
                if (view.status().equals("COMPLETE")) {
                    printer.completed = Math.addExact(printer.completed, 1);
                    if (printer.batchLimit > 0 && printer.completed >= printer.batchLimit) {
                        printer.running = false;
                    }
                    if (printer.mode == PrinterBlockEntity.Mode.ADVANCE) {
                        try {
                            class_2338 next = offset(printer.target, printer.spacing);
                            // The next spot is validated only when another print will follow;
                            // otherwise target just moves to it.
                            if (printer.running) {
                                SurvivalPlan nextPlan = at(SurvivalCodec.plan(printer.template), next);
                                validate(level, nextPlan, printer.method_11016());
                            }
                            printer.target = next;
                        } catch (RuntimeException exception) {
                            printer.job = null;
                            pending.remove(printer);
                            halt(printer, reason(exception));
                            return;
                        }
                    }
                    printer.job = null;
                    // ONCE stops after one completion; FIXED and ADVANCE keep running unless the
                    // batch has ended.
                    if (printer.mode == PrinterBlockEntity.Mode.ONCE) {
                        printer.running = false;
                    }
                    printer.method_5431();
                    pending.remove(printer);
                    // "checking" means the next advance builds a new start state from the updated
                    // target.
                    status(printer, printer.running ? "checking" : "complete");
                    return;
                }
                // A cancelled job is forgotten and the printer halts with the view's reason.
                if (view.status().equals("CANCELLED")) {
                    printer.job = null;
                    halt(printer, view.reason());
                    return;
                }
                // These statuses halt but keep the job id, so a RESUME through control continues
                // the same job. Other statuses just wait.
                if (view.status().equals("PAUSED")
                        || view.status().equals("OWED")
                        || view.status().equals("RECOVERY")) {
                    halt(printer, view.reason());
                }
                return;
            }
            // Start phase: it needs running, an owner, a controller and a bound template.
            if (!printer.running
                    || printer.owner == null
                    || printer.controller == null
                    || printer.template.method_33133()) {
                return;
            }
            // Resolved before anything else, so an owner who cannot act halts the printer with
            // "owner".
            class_3222 player = owner(printer, level);
            if (state == null) {
                // The busy limit is shared with binds; running stays true, so the start is tried
                // again on the next tick.
                if (pending.size() >= 8) {
                    status(printer, "busy");
                    return;
                }
                state = new Pending();
                // Moves the stored template to the current target and validates it, plus the next
                // spot in ADVANCE unless this is the batch's last print. Example: batchLimit 3 and
                // completed 1 give 2 < 3, so the next spot is checked; completed 2 gives 3, which
                // is not less than 3, so it is skipped.
                state.plan = at(SurvivalCodec.plan(printer.template), printer.target);
                validate(level, state.plan, printer.method_11016());
                if (printer.mode == PrinterBlockEntity.Mode.ADVANCE
                        && (printer.batchLimit == 0 || printer.completed + 1 < printer.batchLimit)) {
                    validate(level, at(state.plan, offset(printer.target, printer.spacing)), printer.method_11016());
                }
                // Refuses a plan without printerNamespace, or one whose rule fingerprint no longer
                // matches the stored one.
                if (state.plan.printerNamespace == null
                        || !printer.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets()))) {
                    throw new PaidWorld.Wait("rules_changed");
                }
                pending.put(printer, state);
            }
            // Checked again on every tick, since the inspection pass and the scan can span many
            // ticks.
            if (!printer.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets()))) {
                throw new PaidWorld.Wait("rules_changed");
            }
            if (level.method_8510() < state.retry) {
                return;
            }
            // Inspects operations until the deadline; the deadline is checked only between
            // operations, so one slow inspect can overrun it.
            while (state.operation < state.plan.size() && System.nanoTime() < end) {
                int index = state.operation++;
                PaidWorld.Check check = PaidWorld.inspect(
                        level,
                        player,
                        state.plan,
                        index,
                        state.plan::stateAt,
                        false,
                        new UUID(0, 0)
                );
                if (check.empty()) {
                    continue;
                }
                state.changed = true;
                for (PlacementCosts.Ingredient cost : check.costs()) {
                    // Each cost adds its count to the running total for its key.
                    state.needed.merge(cost.key(), (long) cost.count(), Math::addExact);
                }
            }
            // Some operations are still unseen, so the pass continues from state.operation on the
            // next tick.
            if (state.operation < state.plan.size()) {
                return;
            }
            // Nothing to place: FIXED restarts the pass 20 game ticks later and shows "waiting",
            // while ONCE and ADVANCE halt with "unchanged".
            if (!state.changed) {
                if (printer.mode == PrinterBlockEntity.Mode.FIXED) {
                    state.operation = 0;
                    state.retry = level.method_8510() + 20L;
                    status(printer, "waiting");
                    return;
                }
                pending.remove(printer);
                halt(printer, "unchanged");
                return;
            }
            // Built once. Its filter keeps positions whose desired state exists, is not excluded
            // by method_26215, and does not already match the world per PaidWorld.matches.
            if (state.scan == null) {
                SurvivalPlan plan = state.plan;
                state.scan = new Supplies.Scan(
                        level,
                        player,
                        plan,
                        block -> {
                            class_2680 desired = plan.stateAt(block);
                            return desired != null && !desired.method_26215()
                                    && !PaidWorld.matches(level.method_8320(block), desired);
                        }
                );
            }
            state.scan.tick(end, 4_096);
            if (!state.scan.done()) {
                return;
            }
            // Every needed ingredient must be covered by scanned stock, with a missing key
            // counting as 0. Example: needing 64 of a key with 40 in stock halts with "materials".
            Map<ItemKey, Long> stock = state.scan.stock();
            for (Map.Entry<ItemKey, Long> cost : state.needed.entrySet()) {
                if (stock.getOrDefault(cost.getKey(), 0L) < cost.getValue()) {
                    throw new PaidWorld.Wait("materials");
                }
            }
            if (!printer.rules.equals(SchematicRules.fingerprint(state.plan.ruleTargets()))) {
                throw new PaidWorld.Wait("rules_changed");
            }
            // A last check before the job exists: still running, no pending resume, not removed,
            // and still the block entity at its own position.
            if (!printer.running
                    || printer.resumeRequired
                    || printer.method_11015()
                    || level.method_8321(printer.method_11016()) != printer) {
                pending.remove(printer);
                halt(printer, "printer");
                return;
            }
            // The id is stored before startPrinter is called. An empty refusal means accepted;
            // otherwise the id is cleared and the refusal becomes the halt reason.
            UUID id = UUID.randomUUID();
            printer.job = id;
            printer.method_5431();
            String refused = SurvivalService.get(server).startPrinter(
                    player,
                    level,
                    id,
                    printer.name,
                    state.plan,
                    printer.method_11016(),
                    printer.controller,
                    printer.rules
            );
            // Removed in both cases; after an accepted start, the following ticks take the job
            // phase.
            pending.remove(printer);
            if (!refused.isEmpty()) {
                printer.job = null;
                halt(printer, refused);
            } else {
                status(printer, "checking");
            }
        } catch (RuntimeException exception) {
            pending.remove(printer);
            halt(printer, reason(exception));
        }
    }

    /**
     * Walks to the innermost cause, so wrapped failures report their root. A Wait gives its
     * reason, ArithmeticException gives "bounds", IllegalArgumentException with a message gives
     * that message (such as "owner" or "entity_data"), and anything else gives "error".
     */
    private static String reason(Throwable exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause instanceof PaidWorld.Wait wait
                ? wait.reason
                : cause instanceof ArithmeticException
                ? "bounds"
                : cause instanceof IllegalArgumentException && cause.getMessage() != null
                ? cause.getMessage()
                : "error";
    }

    private static class_2338 block(GridPos position) {
        return new class_2338(position.x(), position.y(), position.z());
    }

    /**
     * Adds each axis with addExact, so an int overflow throws ArithmeticException and reads as
     * "bounds". Example: (10, 64, -5) plus (16, 0, 0) gives (26, 64, -5).
     */
    private static class_2338 offset(class_2338 base, class_2338 delta) {
        return new class_2338(Math.addExact(base.method_10263(), delta.method_10263()),
                Math.addExact(base.method_10264(), delta.method_10264()),
                Math.addExact(base.method_10260(), delta.method_10260()));
    }

    /**
     * Returns the plan moved so its anchor equals the given one, keeping quarter turns and
     * mirroring. delta is the new anchor minus the old one; for example an old anchor (0, 64, 0)
     * and a new one (32, 64, 0) give (32, 0, 0).
     */
    public static SurvivalPlan at(SurvivalPlan template, class_2338 anchor) {
        class_2338 old = block(template.transform.anchor());
        class_2338 delta = new class_2338(
                Math.subtractExact(anchor.method_10263(), old.method_10263()),
                Math.subtractExact(anchor.method_10264(), old.method_10264()),
                Math.subtractExact(anchor.method_10260(), old.method_10260())
        );
        PlacementTransform transform = new PlacementTransform(
                new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()),
                template.transform.quarterTurns(),
                template.transform.mirrorX(),
                template.transform.mirrorZ()
        );
        // With no shift the block data is reused as is. Otherwise each cell with saved data has it
        // relocated by delta, and the cells are rebuilt through SectionCells with an empty list as
        // the third argument.
        SchematicData data = template.data;
        if (!delta.equals(class_2338.field_10980)) {
            Map<class_2338, class_2487> configured = new HashMap<>();
            for (SchematicData.Cell cell : template.data.cells()) {
                if (cell.hasSavedData()) {
                    configured.put(cell.position(), SavedBlockData.relocate(cell.state(), cell.data(), delta));
                }
            }
            data = new SchematicData(template.data.bounds(), ((SectionCells) template.data.cells()).withData(configured), List.of(), template.data.dataVersion());
        }
        // Each node that EntityGraphs.nodes returns is edited, and the same entityData object goes
        // into the new entry.
        List<EntityCosts.Entry> entities = new ArrayList<>();
        for (EntityCosts.Entry entry : template.entities) {
            class_2487 entityData = entry.data();
            for (class_2487 node : EntityGraphs.nodes(entityData)) {
                class_2487 selected = SavedEntityData.relocate(node, delta);
                // Iterates over a copy of the key set because keys are removed inside the loop;
                // every key except Passengers is then replaced by the relocated node's keys.
                for (String key : new HashSet<>(node.method_10541())) {
                    if (!key.equals("Passengers")) {
                        node.method_10551(key);
                    }
                }
                for (String key : selected.method_10541()) {
                    node.method_10566(key, selected.method_10580(key).method_10707());
                }
                // Pos, read with type 6, must have exactly 3 entries or the plan fails with
                // "entity_data"; it is then rebuilt with each coordinate shifted by the matching
                // delta axis.
                class_2499 pos = node.method_10554("Pos", 6);
                if (pos.size() != 3) {
                    throw new IllegalArgumentException("entity_data");
                }
                class_2499 position = new class_2499();
                position.add(class_2489.method_23241(pos.method_10611(0) + delta.method_10263()));
                position.add(class_2489.method_23241(pos.method_10611(1) + delta.method_10264()));
                position.add(class_2489.method_23241(pos.method_10611(2) + delta.method_10260()));
                node.method_10566("Pos", position);
                // Tile coordinates, when present, move by delta with addExact.
                if (node.method_10545("TileX")) {
                    node.method_10569("TileX", Math.addExact(node.method_10550("TileX"), delta.method_10263()));
                }
                if (node.method_10545("TileY")) {
                    node.method_10569("TileY", Math.addExact(node.method_10550("TileY"), delta.method_10264()));
                }
                if (node.method_10545("TileZ")) {
                    node.method_10569("TileZ", Math.addExact(node.method_10550("TileZ"), delta.method_10260()));
                }
            }
            entities.add(new EntityCosts.Entry(entityData, entry.costs()));
        }
        // Manual mob positions move by the same delta through offset.
        List<EntityCosts.Manual> manual = template.manualMobs.stream()
                .map(entity -> new EntityCosts.Manual(entity.type(), offset(entity.pos(), delta), entity.count(), entity.block()))
                .toList();
        // printerNamespace, options, anchors, recipes and templates carry over unchanged.
        return new SurvivalPlan(data, transform, template.options, template.anchors,
                template.recipes, template.templates, entities, manual, template.printerNamespace);
    }

    /**
     * Checks all 8 corners of the plan's bounds. An |x| or |z| above 30,000,000, or a corner that
     * fails either level check, throws Wait("bounds"). A plan whose desired state at the printer's
     * own position exists and is not excluded by method_26215 fails with "printer_target".
     */
    private static void validate(class_3218 level, SurvivalPlan plan, class_2338 printer) {
        GridBounds bounds = plan.bounds();
        for (int x : new int[] {bounds.min().x(), bounds.max().x()}) {
            for (int y : new int[] {bounds.min().y(), bounds.max().y()}) {
                for (int z : new int[] {bounds.min().z(), bounds.max().z()}) {
                    class_2338 pos = new class_2338(x, y, z);
                    // The long cast keeps Math.abs correct at Integer.MIN_VALUE, which as an int
                    // would stay negative.
                    if (Math.abs((long) x) > 30_000_000L
                            || Math.abs((long) z) > 30_000_000L
                            || level.method_31606(pos)
                            || !level.method_8621().method_11952(pos)) {
                        throw new PaidWorld.Wait("bounds");
                    }
                }
            }
        }
        class_2680 desired = plan.stateAt(printer);
        if (desired != null && !desired.method_26215()) {
            throw new PaidWorld.Wait("printer_target");
        }
    }
}
