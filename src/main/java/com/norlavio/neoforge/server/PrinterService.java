/*
 * Runs schematic printer blocks on the server. Players bind a schematic to a printer, set how it
 * repeats, and start or stop it, while a per-tick pass moves each printer through compiling,
 * checking and paid placement. Binding compiles the plan on a single worker thread, finishes it in
 * slices on the server thread, and stores the result on the block entity as a tag. A running
 * printer moves that stored plan to its target, inspects each operation to total the missing
 * items, scans container supplies, and hands the plan to SurvivalService as a job whose state
 * advance then polls each tick. Per-printer progress lives in a Pending record, and all printers
 * of one server share one time budget per tick.
 */
package com.norlavio.neoforge.server;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * All entry points are static; each finds or creates the instance for the printer's own server, so
 * two servers in one process never share pending work or budget.
 */
public final class PrinterService {
    /**
     * Upper bound, in bytes, on the encoded plan tag a bind may store on the printer; a larger
     * result fails with "template_limit".
     */
    public static final long MAX_TEMPLATE_BYTES = 240L * 1024L;
    /**
     * Keyed by object identity; get adds entries lazily and stop removes them.
     */
    private static final Map<MinecraftServer, PrinterService> SERVICES = new IdentityHashMap<>();
    private final MinecraftServer server;
    /**
     * At most one entry per printer. It holds either a bind in progress (preparing set) or a run
     * being checked before its job starts (plan set); bind and the run path in advance both refuse
     * new entries once 8 exist.
     */
    private final Map<PrinterBlockEntity, Pending> pending = new IdentityHashMap<>();
    /**
     * One daemon thread, so compilations for different binds run one after another and the thread
     * does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "schematic-printer-bind");
        t.setDaemon(true);
        return t;
    });
    /**
     * Server tick count that spent belongs to; tick resets spent when the count differs.
     */
    private long budgetTick = Long.MIN_VALUE;
    /**
     * Nanoseconds already used by printers of this server during budgetTick.
     */
    private long spent;
    /**
     * When not null, replaces the server setting in autoResumeEnabled; volatile, so a value set on
     * another thread is seen by the tick thread.
     */
    private static volatile Boolean autoResumeOverride;

    private PrinterService(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Creates the service on first use; after stop, a later call creates a fresh one with no
     * pending work.
     */
    private static PrinterService get(ServerLevel level) {
        return SERVICES.computeIfAbsent(level.getServer(), PrinterService::new);
    }

    /**
     * Drops every pending bind and run check and calls shutdownNow on the worker, which interrupts
     * a running compile and discards queued ones.
     */
    public static void stop(MinecraftServer server) {
        var service = SERVICES.remove(server);
        if (service != null) {
            service.pending.clear();
            service.worker.shutdownNow();
        }
    }

    /**
     * Progress of one printer carried between ticks. A bind uses preparing, compiler, actor,
     * request, name and rules. A run check uses plan, operation, changed, needed, scan and retry:
     * the next operation to inspect, whether any operation would change the world, the summed item
     * needs, the supply scan and the earliest game time for the next attempt.
     */
    private static final class Pending {
        CompletableFuture<SurvivalPlan.Compiler> preparing;
        SurvivalPlan.Compiler compiler;
        SurvivalPlan plan;
        UUID actor;
        /**
         * bound sends a reply only when this differs from the default set here, so the short bind
         * overload never leads to one.
         */
        UUID request = new UUID(0, 0);
        String name;
        /**
         * Rules revision taken when the bind started; if SchematicRules.revision differs when
         * compilation ends, the bind fails with "rules_changed".
         */
        String rules;
        int operation;
        boolean changed;
        /**
         * Counts are summed with addExact, so an overflow throws ArithmeticException and reason
         * reports it as "bounds".
         */
        final Map<ItemKey, Long> needed = new HashMap<>();
        Supplies.Scan scan;
        long retry;
    }

    /**
     * Rejects the call unless it runs on the server thread, and the player is alive, not a
     * spectator, may build and may interact at pos, and stands within 8 blocks of the block centre
     * (squared distance 64). The player must also own the printer found there. Each failure throws
     * IllegalArgumentException("owner"), which reason turns into the status "owner"; in the public
     * entry points this throw happens before any try, so it reaches the caller.
     */
    private static PrinterBlockEntity authorize(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!player.level().getServer().isSameThread()
                || player.isSpectator()
                || !player.mayBuild()
                || !player.isAlive()
                || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0D
                || !level.mayInteract(player, pos)) {
            throw new IllegalArgumentException("owner");
        }
        PaidWorld.loaded(level, pos);
        // Objects.equals is false for a printer whose owner is null, so an unowned printer is
        // always refused.
        if (!(level.getBlockEntity(pos) instanceof PrinterBlockEntity printer)
                || !Objects.equals(printer.owner, player.getUUID())) {
            throw new IllegalArgumentException("owner");
        }
        return printer;
    }

    /**
     * Writes only when the text changes, so a status repeated on every tick does not mark the
     * block entity changed every tick.
     */
    private static void status(PrinterBlockEntity printer, String value) {
        if (!value.equals(printer.status)) {
            printer.status = value;
            printer.setChanged();
        }
    }

    /**
     * An empty tag counts as current. A stored plan without DataVersion reads as 0 and so counts
     * as outdated, as does any version below the running game's; advance then forces a rebind.
     */
    static boolean outdated(CompoundTag template) {
        return !template.isEmpty()
                && template.getIntOr("DataVersion", 0)
                < SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * Unlike status, this always calls setChanged because running is cleared even when the status
     * text is already the same.
     */
    private static void halt(PrinterBlockEntity printer, String value) {
        printer.running = false;
        printer.setChanged();
        status(printer, value);
    }

    /**
     * Delegates with the all-zero request id, so bound sends no packet for this bind.
     */
    public static void bind(
            ServerPlayer player,
            BlockPos pos,
            UUID source,
            String name,
            MaterialNetwork.Draft draft) {
        bind(player, pos, source, name, draft, new UUID(0, 0));
    }

    /**
     * Checks the request, loads the source schematic, builds material options and queues
     * compilation on the worker; advance later finishes the bind on the server thread. The first
     * failed check only sets a status and returns. Failures while loading or building options
     * become a status through reason, and in that case no Pending entry is left.
     */
    public static void bind(
            ServerPlayer player,
            BlockPos pos,
            UUID source,
            String name,
            MaterialNetwork.Draft draft,
            UUID request) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.level());
        // A printer that holds a job, is running, or has any Pending entry (bind or run check)
        // cannot be rebound.
        if (printer.job != null || printer.running || service.pending.containsKey(printer)) {
            status(printer, "active_job");
            return;
        }
        // The cap is shared with run checks, so at most 8 printers per server can be pending at
        // once.
        if (service.pending.size() >= 8) {
            status(printer, "busy");
            return;
        }
        if (name == null || name.isBlank() || name.length() > 128) {
            status(printer, "name");
            return;
        }
        try {
            SchematicData original = MaterialService.get(player.level().getServer())
                    .source(player, source);
            // The cell limit applies to the source before substitutions.
            if (original.cells().size() > 30720L) {
                throw new PaidWorld.Wait("template_limit");
            }
            // The printer's own position is always added to the excluded positions. The draft's
            // source mode is replaced with CONTAINERS and an empty set, and its sides are kept.
            var excluded = new HashSet<>(draft.options().excluded());
            excluded.add(pos.immutable());
            MaterialOptions options = draft.options().sources(
                    MaterialOptions.SourceMode.CONTAINERS,
                    Set.of(),
                    excluded,
                    draft.options().sides()
            );
            var item = new Pending();
            item.actor = player.getUUID();
            item.request = request;
            item.name = name;
            item.rules = SchematicRules.revision();
            // The Compiler constructor, including Substitutions.apply, runs on the worker thread.
            // Only its later tick calls in advance run on the server thread.
            item.preparing = CompletableFuture.supplyAsync(
                    () -> new SurvivalPlan.Compiler(
                            Substitutions.apply(original, options),
                            draft.transform(),
                            options,
                            256,
                            player.level()),
                    service.worker);
            service.pending.put(printer, item);
            status(printer, "checking");
        } catch (RuntimeException ex) {
            status(printer, reason(ex));
        }
    }

    /**
     * Same as the full overload with limit 0, which the batch checks treat as no limit because
     * they all require batchLimit > 0.
     */
    public static void configure(
            ServerPlayer player,
            BlockPos pos,
            PrinterBlockEntity.Mode mode,
            BlockPos spacing) {
        configure(player, pos, mode, spacing, 0);
    }

    /**
     * Changes mode, spacing and batch limit while the printer is idle. Only limits from 0 to 9999
     * are accepted, and ADVANCE needs a non-zero spacing. With a bound template, ADVANCE also
     * validates a placement one step past the current target, so a step that leaves the world or
     * covers the printer is refused here. Success resets the completed count.
     */
    public static void configure(
            ServerPlayer player,
            BlockPos pos,
            PrinterBlockEntity.Mode mode,
            BlockPos spacing,
            int limit) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.level());
        if (printer.job != null || printer.running || service.pending.containsKey(printer)) {
            status(printer, "active_job");
            return;
        }
        if (limit < 0 || limit > 9999) {
            status(printer, "batch");
            return;
        }
        if (mode == PrinterBlockEntity.Mode.ADVANCE
                && spacing.equals(BlockPos.ZERO)) {
            status(printer, "spacing");
            return;
        }
        // Example: target (10, 64, -5) and spacing (0, 0, 16) give a trial placement anchored at
        // (10, 64, 11), checked against the world bounds and the printer's position.
        if (mode == PrinterBlockEntity.Mode.ADVANCE && !printer.template.isEmpty()) {
            try {
                SurvivalPlan next = at(
                        SurvivalCodec.plan(printer.template),
                        offset(printer.target, spacing)
                );
                validate(player.level(), next, pos);
            } catch (RuntimeException ex) {
                status(printer, reason(ex));
                return;
            }
        }
        printer.batchLimit = limit;
        printer.completed = 0;
        printer.mode = Objects.requireNonNull(mode);
        printer.spacing = spacing.immutable();
        printer.setChanged();
        status(printer, "ready");
    }

    /**
     * Actions other than STOP, PAUSE, RESUME and START do nothing after the authorization check.
     * STOP and PAUSE both stop the printer and drop pending work. STOP clears the job only when
     * SurvivalService reports it closed in this dimension; otherwise the job id stays and advance
     * keeps polling it.
     */
    public static void control(ServerPlayer player, BlockPos pos, String action) {
        PrinterBlockEntity printer = authorize(player, pos);
        PrinterService service = get(player.level());
        if (action.equals("STOP") || action.equals("PAUSE")) {
            printer.running = false;
            // Cleared so that neither pulse nor advance is held back by it later.
            printer.resumeRequired = false;
            service.pending.remove(printer);
            printer.setChanged();
            if (printer.job != null) {
                SurvivalService paid = SurvivalService.get(player.level().getServer());
                paid.printerControl(printer.owner, printer.job, pos, printer.controller, action);
                if (action.equals("STOP")
                        && paid.printerClosed(
                        printer.owner,
                        printer.job,
                        player.level().dimension().identifier().toString()
                )) {
                    printer.job = null;
                }
            }
            status(printer, action.equals("STOP") ? "cancelled" : "manual");
        } else if (action.equals("RESUME") || action.equals("START")) {
            // Creative players may not start or resume; owner also refuses a creative owner while
            // a run is checked.
            if (player.isCreative()) {
                status(printer, "owner");
                return;
            }
            printer.resumeRequired = false;
            // With a live job, resuming goes to SurvivalService. Without one, pulse only arms the
            // printer, and advance does the checks on later ticks.
            if (printer.job != null) {
                printer.running = true;
                printer.setChanged();
                SurvivalService.get(player.level().getServer())
                        .printerControl(
                                printer.owner,
                                printer.job,
                                pos,
                                printer.controller,
                                "RESUME"
                        );
            } else {
                // Only START restarts a finished batch. With limit 3 and completed 3, START resets
                // completed to 0 so pulse can proceed, while RESUME leaves it at 3 and pulse
                // returns without change.
                if (action.equals("START")
                        && printer.batchLimit > 0
                        && printer.completed >= printer.batchLimit) {
                    printer.completed = 0;
                    printer.setChanged();
                }
                pulse(printer);
            }
        }
    }

    /**
     * Sets running and the "checking" status on an idle, bound printer; advance does the actual
     * work on later ticks. It returns without change if an owner, controller or template is
     * missing, a job exists, the printer already runs, a resume is required, work is pending, or
     * the batch is finished.
     */
    public static void pulse(PrinterBlockEntity printer) {
        if (!(printer.getLevel() instanceof ServerLevel level)
                || printer.owner == null
                || printer.controller == null
                || printer.template.isEmpty()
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
        if (printer.mode == PrinterBlockEntity.Mode.ADVANCE
                && printer.spacing.equals(BlockPos.ZERO)) {
            status(printer, "spacing");
            return;
        }
        printer.running = true;
        printer.setChanged();
        status(printer, "checking");
    }

    /**
     * Forgets pending work, stops the printer and sends STOP for any job. It reads SERVICES
     * directly so no PrinterService is created here, and it skips the job call when
     * SurvivalService.existing returns null; the job id itself is left on the printer.
     */
    public static void removed(PrinterBlockEntity printer) {
        if (!(printer.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var service = SERVICES.get(level.getServer());
        if (service != null) {
            service.pending.remove(printer);
        }
        printer.running = false;
        var paid = SurvivalService.existing(level.getServer());
        if (printer.job != null && paid != null) {
            paid.printerControl(
                    printer.owner,
                    printer.job,
                    printer.getBlockPos(),
                    printer.controller,
                    "STOP"
            );
        }
    }

    /**
     * Like removed, but running and the job id are left unchanged, and the job is sent UNLOAD
     * instead of STOP.
     */
    public static void unloaded(PrinterBlockEntity printer) {
        if (!(printer.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var service = SERVICES.get(level.getServer());
        if (service != null) {
            service.pending.remove(printer);
        }
        var paid = SurvivalService.existing(level.getServer());
        if (printer.job != null && paid != null) {
            paid.printerControl(
                    printer.owner,
                    printer.job,
                    printer.getBlockPos(),
                    printer.controller,
                    "UNLOAD"
            );
        }
    }

    /**
     * Finds the player who pays for a run. An online owner is refused in creative or spectator
     * mode, when dead, or without build rights. Otherwise an OfflineOwner is built from the stored
     * id and the name recorded at bind time, and authorize is called on it before it is returned;
     * an empty name fails with "owner".
     */
    private static ServerPlayer owner(PrinterBlockEntity printer, ServerLevel level) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(printer.owner);
        if (player != null) {
            if (player.isCreative()
                    || player.isSpectator()
                    || !player.isAlive()
                    || !player.mayBuild()) {
                throw new PaidWorld.Wait("owner");
            }
            return player;
        }
        if (printer.ownerName.isEmpty()) {
            throw new PaidWorld.Wait("owner");
        }
        OfflineOwner offline = new OfflineOwner(
                level,
                new GameProfile(printer.owner, printer.ownerName)
        );
        offline.authorize();
        return offline;
    }

    /**
     * Shares a budget of 2,000,000 ns of wall time per server tick among all printers, and gives
     * each call at most 500,000 ns. Example: with 1,800,000 ns already spent, the deadline is
     * began + min(500,000, 200,000). Time is charged in finally, so a call that throws still
     * counts; spent may end above the budget, and the remaining printers skip that tick.
     */
    public static void tick(PrinterBlockEntity printer) {
        if (!(printer.getLevel() instanceof ServerLevel level) || printer.isRemoved()) {
            return;
        }
        PrinterService service = get(level);
        if (service.budgetTick != level.getServer().getTickCount()) {
            service.budgetTick = level.getServer().getTickCount();
            service.spent = 0;
        }
        if (service.spent >= 2_000_000L) {
            return;
        }
        long began = System.nanoTime();
        try {
            service.advance(printer, level, began + Math.min(500_000L, 2_000_000L - service.spent));
        } finally {
            service.spent += System.nanoTime() - began;
        }
    }

    /**
     * Does one slice of work, in order: finish a pending bind, force a rebind of an outdated plan,
     * stop a job whose environment changed, try auto-resume, poll an existing job, and otherwise
     * inspect the plan, check supplies and start a new job for a running printer. Each stage
     * returns while it waits for time, the worker or a later tick. Any RuntimeException halts the
     * printer with the status from reason and drops its Pending entry.
     */
    private void advance(PrinterBlockEntity printer, ServerLevel level, long deadline) {
        try {
            Pending item = pending.get(printer);
            if (item != null && item.preparing != null) {
                // The binding player must still be online, in this level and the printer's owner;
                // otherwise the bind is abandoned with "owner", and a reply is sent if one was
                // requested.
                ServerPlayer player = server.getPlayerList().getPlayer(item.actor);
                if (player == null
                        || player.level() != level
                        || !Objects.equals(printer.owner, item.actor)) {
                    pending.remove(printer);
                    status(printer, "owner");
                    bound(item, printer);
                    return;
                }
                // Reach, build rights and ownership are checked again on each tick of the bind; a
                // failure throws into the catch below.
                authorize(player, printer.getBlockPos());
                if (item.compiler == null) {
                    if (!item.preparing.isDone()) {
                        return;
                    }
                    // join is reached only after isDone, so the server thread never waits here. A
                    // compile failure is rethrown wrapped in CompletionException, and reason
                    // unwraps it to the root cause.
                    item.compiler = item.preparing.join();
                }
                item.compiler.tick(deadline, 4096);
                if (!item.compiler.done()) {
                    return;
                }
                SchematicSending.require(player);
                if (!item.rules.equals(SchematicRules.revision())) {
                    throw new PaidWorld.Wait("rules_changed");
                }
                SurvivalPlan compiled = item.compiler.result();
                // Copies the compiled plan with a fresh random printerNamespace; the run path
                // later requires this field to be non-null.
                SurvivalPlan frozen = new SurvivalPlan(
                        compiled.data,
                        compiled.transform,
                        compiled.options,
                        compiled.anchors,
                        compiled.recipes,
                        compiled.templates,
                        compiled.entities,
                        compiled.manualMobs,
                        UUID.randomUUID()
                );
                if (frozen.size() == 0) {
                    throw new PaidWorld.Wait("empty");
                }
                // Validates the placement at the bind anchor. ADVANCE also validates one spacing
                // step past it.
                validate(level, frozen, printer.getBlockPos());
                if (printer.mode == PrinterBlockEntity.Mode.ADVANCE) {
                    validate(
                            level,
                            at(frozen, offset(block(frozen.transform.anchor()), printer.spacing)),
                            printer.getBlockPos()
                    );
                }
                // The size limit applies to the encoded tag that is stored on the block entity.
                CompoundTag saved = SurvivalCodec.plan(frozen);
                if (saved.sizeInBytes() > MAX_TEMPLATE_BYTES) {
                    throw new PaidWorld.Wait("template_limit");
                }
                // Binding resets the batch count and records the anchor, the rule fingerprint and
                // the owner name. Later runs use these values, and owner needs the name to print
                // while the owner is offline.
                printer.completed = 0;
                printer.template = saved;
                printer.target = block(frozen.transform.anchor());
                printer.name = item.name;
                printer.rules = SchematicRules.fingerprint(frozen.ruleTargets());
                printer.ownerName = player.getGameProfile().name();
                printer.resumeRequired = false;
                printer.setChanged();
                pending.remove(printer);
                status(printer, "ready");
                bound(item, printer);
                return;
            }

            // Applies only without a job. halt is skipped when the printer is already stopped with
            // "rebind", so the block is not marked changed again on each tick.
            if (printer.job == null && outdated(printer.template)) {
                printer.resumeRequired = false;
                if (printer.running || !printer.status.equals("rebind")) {
                    halt(printer, "rebind");
                }
                return;
            }
            // A job in RECOVERY because its environment changed stops the printer locally with
            // "recovery_close"; the job id is kept.
            if (printer.job != null && printer.owner != null && printer.controller != null) {
                var held = SurvivalService.get(server).printerView(
                        printer.owner,
                        printer.job,
                        printer.getBlockPos(),
                        printer.controller
                );
                if (held.status().equals("RECOVERY")
                        && held.reason().equals("environment_changed")) {
                    printer.resumeRequired = false;
                    if (printer.running
                            || !printer.status.equals("recovery_close")) {
                        halt(printer, "recovery_close");
                    }
                    return;
                }
            }
            // When autoResume clears the flag, processing goes on in this same tick.
            if (printer.resumeRequired && !autoResume(printer)) {
                return;
            }
            if (printer.job != null) {
                SurvivalService paid = SurvivalService.get(server);
                var view = paid.printerView(
                        printer.owner,
                        printer.job,
                        printer.getBlockPos(),
                        printer.controller
                );
                // The printer shows the job's reason as its status on each poll; while the job is
                // writing, nothing else changes.
                status(printer, view.reason());
                if (view.writing()) {
                    return;
                }
                if (view.status().equals("COMPLETE")) {
                    // Example with limit 3: the third completion sets completed to 3 and clears
                    // running, so the printer ends with "complete".
                    printer.completed = Math.addExact(printer.completed, 1);
                    if (printer.batchLimit > 0
                            && printer.completed >= printer.batchLimit) {
                        printer.running = false;
                    }
                    // ADVANCE moves the target one spacing step on each completion. The next
                    // placement is validated only if the printer keeps running, and a failed check
                    // clears the job and halts with that reason.
                    if (printer.mode == PrinterBlockEntity.Mode.ADVANCE) {
                        try {
                            BlockPos next = offset(printer.target, printer.spacing);
                            if (printer.running) {
                                SurvivalPlan nextPlan = at(
                                        SurvivalCodec.plan(printer.template),
                                        next
                                );
                                validate(level, nextPlan, printer.getBlockPos());
                            }
                            printer.target = next;
                        } catch (RuntimeException invalid) {
                            printer.job = null;
                            pending.remove(printer);
                            halt(printer, reason(invalid));
                            return;
                        }
                    }
                    printer.job = null;
                    // ONCE stops after one completion. Other modes stay running, and a later tick
                    // starts a new check at the current target.
                    if (printer.mode == PrinterBlockEntity.Mode.ONCE) {
                        printer.running = false;
                    }
                    printer.setChanged();
                    pending.remove(printer);
                    status(printer, printer.running ? "checking" : "complete");
                } else if (view.status().equals("CANCELLED")) {
                    printer.job = null;
                    halt(printer, view.reason());
                } else if (view.status().equals("PAUSED")
                        && printer.running
                        && autoResumeEnabled()
                        && Boolean.TRUE.equals(paid.printerAutoResumable(
                        printer.owner,
                        printer.job,
                        printer.getBlockPos(),
                        printer.controller
                ))) {
                    paid.printerControl(
                            printer.owner,
                            printer.job,
                            printer.getBlockPos(),
                            printer.controller,
                            "RESUME"
                    );
                } else if (view.status().equals("PAUSED")
                        || view.status().equals("OWED")
                        || view.status().equals("RECOVERY")) {
                    halt(printer, view.reason());
                }
                return;
            }
            // From here the printer has no job; only a running, fully bound printer starts a new
            // one.
            if (!printer.running
                    || printer.owner == null
                    || printer.controller == null
                    || printer.template.isEmpty()) {
                return;
            }
            // Resolved on each tick before any work, so an owner who turns creative, or goes
            // offline with no stored name, halts the run with "owner".
            ServerPlayer player = owner(printer, level);

            // First tick of a run: move the stored plan to the current target and validate it.
            // ADVANCE also validates the next step, except before the last run of a batch: with
            // limit 3 and completed 1, 1 + 1 < 3 so the next step is checked, but with completed 2
            // it is skipped. A plan with no printerNamespace, or with a rule fingerprint other
            // than the one stored at bind time, fails with "rules_changed".
            if (item == null) {
                if (pending.size() >= 8) {
                    status(printer, "busy");
                    return;
                }
                item = new Pending();
                item.plan = at(SurvivalCodec.plan(printer.template), printer.target);
                validate(level, item.plan, printer.getBlockPos());
                if (printer.mode == PrinterBlockEntity.Mode.ADVANCE
                        && (printer.batchLimit == 0
                        || printer.completed + 1 < printer.batchLimit)) {
                    validate(level, at(item.plan, offset(printer.target, printer.spacing)), printer.getBlockPos());
                }
                if (item.plan.printerNamespace == null
                        || !printer.rules.equals(SchematicRules.fingerprint(item.plan.ruleTargets()))) {
                    throw new PaidWorld.Wait("rules_changed");
                }
                pending.put(printer, item);
            }
            // Checked again on each tick because the inspection can span several ticks.
            if (!printer.rules.equals(SchematicRules.fingerprint(item.plan.ruleTargets()))) {
                throw new PaidWorld.Wait("rules_changed");
            }

            // retry is set only by the FIXED wait below and delays the next full inspection.
            if (level.getGameTime() < item.retry) {
                return;
            }
            // Inspects operations one at a time until the deadline and resumes at item.operation
            // on a later tick. A non-empty result marks the run as changing something and adds its
            // item costs to needed.
            while (item.operation < item.plan.size() && System.nanoTime() < deadline) {
                int operation = item.operation++;
                var check = PaidWorld.inspect(
                        level,
                        player,
                        item.plan,
                        operation,
                        item.plan::stateAt,
                        false,
                        new UUID(0, 0)
                );
                if (!check.empty()) {
                    item.changed = true;
                    for (var cost : check.costs()) {
                        item.needed.merge(cost.key(), (long)cost.count(), Math::addExact);
                    }
                }
            }
            if (item.operation < item.plan.size()) {
                return;
            }
            // No operation would change the world. FIXED starts again from operation 0 after 20
            // game ticks and shows "waiting", while the other modes stop with "unchanged".
            if (!item.changed) {
                if (printer.mode == PrinterBlockEntity.Mode.FIXED) {
                    item.operation = 0;
                    item.retry = level.getGameTime() + 20L;
                    status(printer, "waiting");
                } else {
                    pending.remove(printer);
                    halt(printer, "unchanged");
                }
                return;
            }

            // The scan covers only positions whose desired state is non-air and does not already
            // match the world. It is created once per run check and ticked under the same
            // deadline.
            if (item.scan == null) {
                var plan = item.plan;
                item.scan = new Supplies.Scan(
                        level,
                        player,
                        plan,
                        p -> {
                            BlockState desired = plan.stateAt(p);
                            return desired != null
                                    && !desired.isAir()
                                    && !PaidWorld.matches(level.getBlockState(p), desired);
                        }
                );
            }
            item.scan.tick(deadline, 4096);
            if (!item.scan.done()) {
                return;
            }
            // Each needed item must be in the scanned stock in at least the counted amount. A
            // shortfall throws "materials", which halts the printer and discards this inspection.
            var stock = item.scan.stock();
            for (var cost : item.needed.entrySet()) {
                if (stock.getOrDefault(cost.getKey(), 0L) < cost.getValue()) {
                    throw new PaidWorld.Wait("materials");
                }
            }
            if (!printer.rules.equals(SchematicRules.fingerprint(item.plan.ruleTargets()))) {
                throw new PaidWorld.Wait("rules_changed");
            }
            // Final state check before starting the job: the printer must still run, need no
            // resume, not be removed, and still be the block entity at its position.
            if (!printer.running
                    || printer.resumeRequired
                    || printer.isRemoved()
                    || level.getBlockEntity(printer.getBlockPos()) != printer) {
                pending.remove(printer);
                halt(printer, "printer");
                return;
            }
            // The job id is stored and marked changed before startPrinter is called. A non-empty
            // refusal clears it again and becomes the status.
            UUID id = UUID.randomUUID();
            printer.job = id;
            printer.setChanged();
            String refused = SurvivalService.get(server).startPrinter(
                    player,
                    level,
                    id,
                    printer.name,
                    item.plan,
                    printer.getBlockPos(),
                    printer.controller,
                    printer.rules
            );
            pending.remove(printer);
            if (!refused.isEmpty()) {
                printer.job = null;
                halt(printer, refused);
            } else {
                status(printer, "checking");
            }
        } catch (RuntimeException ex) {
            // For a bind entry, bound also sends the requesting player a reply.
            Pending failed = pending.remove(printer);
            halt(printer, reason(ex));
            if (failed != null) {
                bound(failed, printer);
            }
        }
    }

    /**
     * Replies only for bind entries with a non-default request id, and only to an actor who is
     * still online.
     */
    private void bound(Pending item, PrinterBlockEntity printer) {
        if (item.preparing == null || item.request.equals(new UUID(0, 0))) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(item.actor);
        if (player != null) {
            PrinterNetwork.send(player, printer, false, item.request);
        }
    }

    /**
     * null restores the server setting.
     */
    public static void overrideAutoResumeForChecks(Boolean value) {
        autoResumeOverride = value;
    }

    private static boolean autoResumeEnabled() {
        Boolean forced = autoResumeOverride;
        return forced != null ? forced : ServerSettings.printerAutoResume();
    }

    /**
     * A printer flagged resumeRequired may go on alone only if auto-resume is enabled, the printer
     * is marked running with an owner and controller, and any existing job is reported
     * auto-resumable; only then is the flag cleared.
     */
    private boolean autoResume(PrinterBlockEntity printer) {
        if (!autoResumeEnabled()
                || !printer.running
                || printer.owner == null
                || printer.controller == null) {
            return false;
        }
        if (printer.job != null
                && !Boolean.TRUE.equals(SurvivalService.get(server).printerAutoResumable(
                printer.owner,
                printer.job,
                printer.getBlockPos(),
                printer.controller
        ))) {
            return false;
        }
        printer.resumeRequired = false;
        printer.setChanged();
        return true;
    }

    /**
     * Uses the innermost cause. A PaidWorld.Wait gives its reason, an ArithmeticException gives
     * "bounds", an IllegalArgumentException with a message gives that message, and anything else
     * gives "error". Example: a CompletionException wrapping Wait("empty") yields "empty".
     */
    private static String reason(Throwable ex) {
        while (ex.getCause() != null) {
            ex = ex.getCause();
        }
        return ex instanceof PaidWorld.Wait wait ? wait.reason
                : ex instanceof ArithmeticException ? "bounds"
                : ex instanceof IllegalArgumentException && ex.getMessage() != null
                ? ex.getMessage() : "error";
    }

    private static BlockPos block(GridPos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    /**
     * Adds component-wise and throws ArithmeticException on int overflow, which reason reports as
     * "bounds".
     */
    private static BlockPos offset(BlockPos a, BlockPos b) {
        return new BlockPos(
                Math.addExact(a.getX(), b.getX()),
                Math.addExact(a.getY(), b.getY()),
                Math.addExact(a.getZ(), b.getZ())
        );
    }

    /**
     * Returns the plan anchored at anchor, with rotation, mirroring, options and namespace kept.
     * Absolute positions shift by delta = anchor − old anchor: saved block data, entity positions
     * and anchors, and manual mob positions. Example: moving from (10, 64, -5) to (10, 64, 11)
     * gives delta (0, 0, 16), so an entity at Pos (10.5, 64.0, -3.2) ends at (10.5, 64.0, 12.8).
     */
    public static SurvivalPlan at(SurvivalPlan template, BlockPos anchor) {
        BlockPos old = block(template.transform.anchor());
        BlockPos delta = new BlockPos(
                Math.subtractExact(anchor.getX(), old.getX()),
                Math.subtractExact(anchor.getY(), old.getY()),
                Math.subtractExact(anchor.getZ(), old.getZ())
        );
        var transform = new PlacementTransform(
                new GridPos(anchor.getX(), anchor.getY(), anchor.getZ()),
                template.transform.quarterTurns(),
                template.transform.mirrorX(),
                template.transform.mirrorZ()
        );
        SchematicData movedData = template.data;
        // With zero delta the block data is reused; otherwise each cell with saved data gets a
        // relocated tag.
        if (!delta.equals(BlockPos.ZERO)) {
            var configured = new HashMap<BlockPos, CompoundTag>();
            for (var cell : template.data.cells()) {
                if (cell.hasSavedData()) {
                    configured.put(
                            cell.position(),
                            SavedBlockData.relocate(cell.state(), cell.data(), delta)
                    );
                }
            }
            movedData = new SchematicData(
                    template.data.bounds(),
                    ((SectionCells) template.data.cells()).withData(configured),
                    List.of(),
                    template.data.dataVersion()
            );
        }
        // Entities are rebuilt even when delta is zero.
        var entities = new ArrayList<EntityCosts.Entry>();
        for (var entry : template.entities) {
            CompoundTag data = entry.data();
            // Each node from EntityGraphs.nodes is rewritten in place. All keys except Passengers
            // are replaced by the relocated copy, then Pos moves by delta and Port26.shiftAnchor
            // applies the same shift. A Pos list without exactly three entries fails with
            // "entity_data".
            for (CompoundTag node : EntityGraphs.nodes(data)) {
                CompoundTag selected = SavedEntityData.relocate(node, delta);
                // Iterates over a copy of the key set because keys are removed inside the loop.
                for (String key : new HashSet<>(node.keySet())) {
                    if (!key.equals("Passengers")) {
                        node.remove(key);
                    }
                }
                for (String key : selected.keySet()) {
                    node.put(key, selected.get(key).copy());
                }
                ListTag pos = Nbt.list(node, "Pos", Tag.TAG_DOUBLE);
                if (pos.size() != 3) {
                    throw new IllegalArgumentException("entity_data");
                }
                ListTag translated = new ListTag();
                translated.add(DoubleTag.valueOf(pos.getDoubleOr(0, 0.0D) + delta.getX()));
                translated.add(DoubleTag.valueOf(pos.getDoubleOr(1, 0.0D) + delta.getY()));
                translated.add(DoubleTag.valueOf(pos.getDoubleOr(2, 0.0D) + delta.getZ()));
                node.put("Pos", translated);
                Port26.shiftAnchor(node, delta.getX(), delta.getY(), delta.getZ());
            }
            entities.add(new EntityCosts.Entry(data, entry.costs()));
        }
        var manual = template.manualMobs.stream()
                .map(e -> new EntityCosts.Manual(
                        e.type(),
                        offset(e.pos(), delta),
                        e.count(),
                        e.block()
                ))
                .toList();
        return new SurvivalPlan(
                movedData,
                transform,
                template.options,
                template.anchors,
                template.recipes,
                template.templates,
                entities,
                manual,
                template.printerNamespace
        );
    }

    /**
     * Checks all eight corners of the plan's bounds: x and z within 30,000,000 in absolute value,
     * inside build height and inside the world border; any failure throws "bounds". The long casts
     * keep Math.abs correct for Integer.MIN_VALUE. Then the plan must leave the printer's own
     * position empty or air, otherwise it fails with "printer_target".
     */
    private static void validate(ServerLevel level, SurvivalPlan plan, BlockPos controller) {
        GridBounds bounds = plan.bounds();
        for (int x : new int[] { bounds.min().x(), bounds.max().x() }) {
            for (int y : new int[] { bounds.min().y(), bounds.max().y() }) {
                for (int z : new int[] { bounds.min().z(), bounds.max().z() }) {
                    var pos = new BlockPos(x, y, z);
                    if (Math.abs((long) x) > 30_000_000L
                            || Math.abs((long) z) > 30_000_000L
                            || level.isOutsideBuildHeight(pos)
                            || !level.getWorldBorder().isWithinBounds(pos)) {
                        throw new PaidWorld.Wait("bounds");
                    }
                }
            }
        }
        BlockState desired = plan.stateAt(controller);
        if (desired != null && !desired.isAir()) {
            throw new PaidWorld.Wait("printer_target");
        }
    }
}
