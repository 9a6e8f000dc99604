/*
 * Runs one owner's construction job, which places plan entries into a level and pays for each one
 * from supply containers, recording every state change through SurvivalStore before acting on it.
 * The constructors either start a new job or rebuild one from a saved checkpoint; tick then drives
 * it. First a checking pass totals the costs of unfinished entries and verifies stock. Then a
 * build loop inspects one candidate at a time, scans and allocates supplies, records a PREPARED
 * operation and, once that checkpoint completes, runs commit to extract items, apply the change
 * and return remainders. Each save sets write and afterWrite, and tick runs afterWrite only after
 * the write future completes, so no step outruns its checkpoint. Pause, cancel and recovery
 * resolution come from outside and are deferred while a write, a commit or a tick is in progress.
 */
package com.norlavio.neoforge.survival;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.PlacementRate;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.server.CreativeRecord;
import com.norlavio.neoforge.server.ServerSettings;
import com.norlavio.platform.ItemAccess;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * A job is driven from one caller's tick, with external pause, cancel and resume calls; the flags
 * inTick and inCommit keep those calls from changing state under a running step.
 */
public final class SurvivalJob {
    /**
     * CHECKING and BUILDING are the states tick works in. PAUSED and OWED wait for resume, and
     * OWED means transfer still holds items to give back. COMPLETE and CANCELLED are terminal, and
     * RECOVERY halts work in this object until resolveRecovery.
     */
    public enum Status { CHECKING, BUILDING, PAUSED, OWED, COMPLETE, CANCELLED, RECOVERY }
    public final UUID id;
    public final UUID owner;
    public final String name;
    public final class_3218 level;
    public final SurvivalPlan plan;
    private final SurvivalStore store;
    private class_2338 printerPos;
    private UUID printer;
    /**
     * Builds a set of this job's id plus every ancestor id and returns an unmodifiable copy, so
     * callers cannot alter predecessors through it.
     */
    public Set<UUID> receipts() {
        HashSet<UUID> result = new HashSet<>(predecessors);
        result.add(id);
        return Set.copyOf(result);
    }
    /**
     * Yields the online owner or null; player() falls back to an OfflineOwner when it yields null.
     */
    private final Supplier<class_3222> ownerLookup;
    /**
     * complete marks plan indices already satisfied in the world. matched marks those found in
     * place by an empty inspection rather than built by a commit. A restore rejects either set if
     * it reaches past plan.size().
     */
    private final BitSet complete = new BitSet();
    private final BitSet matched = new BitSet();
    /**
     * Running total of items still required by unfinished entries. Checking adds each entry's cost
     * with direction 1, and finishing an entry subtracts it again; before building, the total is
     * compared with the scanned stock.
     */
    private final Map<ItemKey, Long> needed = new HashMap<>();
    /**
     * Costs found by the latest inspection that differ from plan.costs. cost() prefers them, so an
     * entry is subtracted from needed by the same amount that was added for it.
     */
    private final Map<Integer, List<PlacementCosts.Ingredient>> adjusted = new HashMap<>();
    private Status status = Status.CHECKING;
    private String reason = "checking";
    private String rules = "";
    private String cancelWhy = "cancelled";
    private Set<UUID> predecessors = Set.of();
    /**
     * checkIndex walks the plan once during checking, and cursor cycles round-robin over the plan
     * during building. visited counts candidates tried since the last progress; reaching
     * plan.size() pauses the job with "supports".
     */
    private int checkIndex;
    private int cursor;
    private int visited;
    /**
     * Plan index of the placement in flight, or -1 when there is none.
     */
    private int operation = -1;
    private boolean checking = true;
    /**
     * cancelRequested is journaled as "Cancel" and survives a restart. cancelPending means
     * handleCancel has not yet run.
     */
    private boolean cancelRequested;
    private boolean cancelPending;
    private boolean pauseRequested;
    private boolean created;
    private boolean inCommit;
    private boolean inTick;
    /**
     * Set when a pause happened for "chunks" with no explicit pause or cancel; tick then retries
     * resume once level.method_8510() reaches retryChunks.
     */
    private boolean waitingChunks;
    private long retryChunks;
    private String ownerName = "";
    private OfflineOwner offline;
    private Supplies.Scan scan;
    private Supplies.Scan returnScan;
    private boolean returning;
    private final Supplies.SourceCache sourceCache = new Supplies.SourceCache();
    private List<Supplies.Ref> sources = List.of();
    private List<Supplies.Take> takes = List.of();
    /**
     * pending is the inspection for the operation being built. heldPlacement keeps a check that
     * spawns an entity until the post-commit checkpoint completes, and then PaidEntities.release
     * is called on it.
     */
    private PaidWorld.Check pending;
    private PaidWorld.Check heldPlacement;
    /**
     * Tracks items taken from sources. held lists what still has to be returned, and uncertain
     * marks provider state that cannot be known, which forces RECOVERY.
     */
    private ItemAccounting.Transfer transfer = new ItemAccounting.Transfer();
    /**
     * Journaled record of the current or last operation. Its "Phase" (PREPARED, COMMITTED,
     * ABORTED, ROLLED_BACK, RETURNED, CANCELLED or RECOVERED_ plus a resolution name) tells a
     * restart how far the step got; a restore that finds PREPARED goes to RECOVERY.
     */
    private class_2487 operationRecord = new class_2487();
    /**
     * write is the checkpoint future in flight, or null when idle. afterWrite is the continuation
     * that tick runs once that future completes without error.
     */
    private CompletableFuture<Void> write;
    private Runnable afterWrite;
    /**
     * Volatile because the future's completion callback in watched may run on another thread from
     * the one calling onJournalReady.
     */
    private volatile Runnable wake = () -> {};
    /**
     * Replaces the callback and fires it at once if the current write has already finished, so a
     * completion that came before registration is not lost.
     */
    public void onJournalReady(Runnable callback) {
        wake = Objects.requireNonNull(callback);
        if (write != null && write.isDone()) wake.run();
    }
    /**
     * Adds a notifier that runs wake when the write finishes and logs any exception wake throws.
     * The original future is returned unchanged, so a storage failure still reaches tick through
     * join.
     */
    private CompletableFuture<Void> watched(CompletableFuture<Void> operation) {
        operation.whenComplete((ignored, error) -> {
            try {
                wake.run();
            } catch (RuntimeException ex) {
                NorlaVio.LOGGER.debug("Journal completion notification failed", ex);
            }
        });
        return operation;
    }
    private final PlacementRate rate = new PlacementRate();
    /**
     * Long.MIN_VALUE means no placement effect has been played yet.
     */
    private long lastEffect = Long.MIN_VALUE;
    /**
     * The owner lookup calls level.method_8503().method_3760().method_14602(owner) afresh on each
     * use, so the owner can come and go between ticks.
     */
    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, UUID predecessor) {
        this(id, owner, name, level, plan, store,
            () -> level.method_8503().method_3760().method_14602(owner), predecessor);
    }

    /**
     * Without a predecessor, delegation passes null and the job gets an empty ancestor set.
     */
    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store) {
        this(id, owner, name, level, plan, store,
            () -> level.method_8503().method_3760().method_14602(owner));
    }

    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, Supplier<class_3222> ownerLookup) {
        this(id, owner, name, level, plan, store, ownerLookup, null);
    }

    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, Supplier<class_3222> ownerLookup, UUID predecessor) {
        this(id, owner, name, level, plan, store, ownerLookup, predecessor, null, null, "");
    }

    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, Supplier<class_3222> ownerLookup, UUID predecessor,
            class_2338 printerPos, UUID printer, String ownerName) {
        // A single predecessor becomes a one-element ancestor set, and null gives none.
        this(id, owner, name, level, plan, store, ownerLookup, predecessor, printerPos,
                printer, ownerName, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    /**
     * Starts a new job with the initial create write already in flight. created stays false until
     * that write completes, so a pauseNow before then changes state in memory without issuing a
     * second write.
     */
    public SurvivalJob(UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, Supplier<class_3222> ownerLookup, UUID predecessor,
            class_2338 printerPos, UUID printer, String ownerName, Set<UUID> ancestors) {
        this.printerPos = printerPos == null ? null : printerPos.method_10062();
        this.printer = printer;
        this.ownerName = ownerName;
        this.id = id;
        this.predecessors = Set.copyOf(ancestors);
        this.owner = owner;
        this.name = name;
        this.level = level;
        this.plan = plan;
        this.store = store;
        this.ownerLookup = ownerLookup;
        // The lookup is consulted once here. The passed ownerName is replaced only if the returned
        // player's id equals owner.
        class_3222 current = ownerLookup.get();
        if (current != null && current.method_5667().equals(owner)) {
            this.ownerName = current.method_7334().getName();
        }
        // Fingerprint of the plan's rule targets at creation; stale() compares it with the current
        // one.
        this.rules = SchematicRules.fingerprint(plan.ruleTargets());
        this.write = watched(store.create(id, plan, snapshot(false)));
        this.afterWrite = () -> created = true;
    }

    /**
     * Rebuilds a job from a checkpoint and rejects any inconsistency with
     * IllegalArgumentException: a schema other than 1, an id mismatch, a half-present printer
     * link, an owner name over 16 characters, or progress bits beyond the plan.
     */
    private SurvivalJob(SurvivalStore.Saved saved, class_3218 level, SurvivalPlan plan,
            SurvivalStore store, Supplier<class_3222> ownerLookup) {
        class_2487 tag = saved.state();
        if (tag.method_10550("Schema") != 1 || !tag.method_25926("Id").equals(saved.id())) {
            throw new IllegalArgumentException("Invalid job checkpoint");
        }
        this.id = saved.id();
        this.owner = tag.method_25926("Owner");
        this.name = tag.method_10558("Name");
        this.level = level;
        this.plan = plan;
        this.store = store;
        this.created = true;
        this.ownerLookup = ownerLookup;
        if (tag.method_10545("PrinterPosition")) {
            this.printerPos = SurvivalCodec.pos(tag.method_10561("PrinterPosition"));
            if (!tag.method_25928("PrinterController")) {
                throw new IllegalArgumentException("Invalid printer link");
            }
            this.printer = tag.method_25926("PrinterController");
        }
        boolean configuredPrinter = plan.printerNamespace != null;
        // The plan's printerNamespace and the saved printer position must be present together, and
        // a controller id without a position is refused.
        if (configuredPrinter != (printerPos != null) || (printerPos == null && tag.method_10545("PrinterController"))) {
            throw new IllegalArgumentException("Invalid printer journal authority");
        }
        this.ownerName = tag.method_10558("OwnerName");
        if (this.ownerName.length() > 16) throw new IllegalArgumentException("Invalid owner name");
        this.rules = tag.method_10558("Rules");
        HashSet<UUID> restoredAncestors = new HashSet<>();
        if (tag.method_25928("Predecessor")) restoredAncestors.add(tag.method_25926("Predecessor"));
        for (class_2520 value : tag.method_10554("Predecessors", 11)) {
            restoredAncestors.add(class_2512.method_25930(value));
        }
        this.predecessors = Set.copyOf(restoredAncestors);
        this.complete.or(BitSet.valueOf(tag.method_10565("Complete")));
        this.matched.or(BitSet.valueOf(tag.method_10565("Matched")));
        // BitSet.length is the highest set bit plus one. For a plan of size 10, a set bit at index
        // 10 gives length 11 and fails.
        if (complete.length() > plan.size() || matched.length() > plan.size()) {
            throw new IllegalArgumentException("Invalid progress");
        }
        this.operationRecord = tag.method_10562("Operation").method_10553();
        this.cancelRequested = tag.method_10577("Cancel");
        // Each held entry restores an item owed back to a source slot, so returns promised before
        // the restart are still tracked.
        for (class_2520 raw : tag.method_10554("Held", 10)) {
            class_2487 value = (class_2487) raw;
            class_1799 stack = ItemSnapshots.read(value.method_10562("Stack"), level.method_30349());
            transfer.held.add(new ItemAccounting.Holding(
                Supplies.Ref.read(value.method_10562("Source")),
                value.method_10550("Slot"), stack));
        }
        for (ItemKey key : plan.requirements) key.stack(level.method_30349());
        // Entity data is restored for every index from plan.anchors.length up to plan.size(),
        // keyed by this job's id.
        for (int index = plan.anchors.length; index < plan.size(); index++) {
            SavedEntityData.restore(level, plan.entityData(index, id));
        }
        transfer.uncertain = tag.method_10577("Uncertain");
        // The job resumes without recovery only if the checkpoint says Clean, nothing was
        // uncertain, it was not in RECOVERY, and no operation was left PREPARED. For example, a
        // clean checkpoint with two held stacks restores as OWED with reason "restart", and with
        // none held as PAUSED; any failed condition gives RECOVERY with reason "recovery".
        boolean clean = tag.method_10577("Clean") && !transfer.uncertain
            && !tag.method_10558("Status").equals("RECOVERY")
            && !operationRecord.method_10558("Phase").equals("PREPARED");
        this.status = !clean ? Status.RECOVERY : transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
        this.reason = clean ? "restart" : "recovery";
        // Writes a fresh checkpoint at once. afterWrite is a no-op because created is already
        // true.
        this.write = watched(store.checkpoint(id, snapshot(false)));
        this.afterWrite = () -> {};
    }

    public static SurvivalJob restore(SurvivalStore.Saved saved, class_3218 level,
            SurvivalStore store) {
        return restore(saved, level, store,
            () -> level.method_8503().method_3760().method_14602(saved.owner()));
    }

    /**
     * Refuses saves not marked usable, saves without an identity, and saves whose dimension string
     * differs from this level's.
     */
    public static SurvivalJob restore(SurvivalStore.Saved saved, class_3218 level,
            SurvivalStore store, Supplier<class_3222> ownerLookup) {
        if (!saved.usable() || saved.identity() == null || !saved.identity()
            .dimension().equals(level.method_27983().method_29177().toString())) {
            throw new IllegalArgumentException("Unverified saved job");
        }
        return new SurvivalJob(saved, level, saved.plan(), store, ownerLookup);
    }

    public Status status() {
        return status;
    }

    public String reason() {
        return reason;
    }

    public int done() {
        return complete.cardinality();
    }

    public int matched() {
        return matched.cardinality();
    }

    /**
     * Total item count across all held stacks still owed back to sources.
     */
    public int owed() {
        return transfer.held.stream().mapToInt(holding -> holding.stack().method_7947()).sum();
    }

    public boolean writing() {
        return write != null;
    }

    /**
     * Hands out a copy, so a caller completing or cancelling it cannot affect the internal future
     * that tick joins.
     */
    CompletableFuture<Void> pendingWrite() {
        return write == null ? null : write.copy();
    }

    /**
     * Inspection is allowed only in RECOVERY with no write pending, so the snapshot it checks
     * matches what is journaled.
     */
    public RecoveryInspection.View inspectRecovery() {
        if (status != Status.RECOVERY || write != null) {
            throw new IllegalStateException("Recovery is not ready for inspection");
        }
        return RecoveryInspection.inspect(level, ownerLookup.get(), plan, snapshot(false));
    }

    /**
     * Lets only the owner settle a RECOVERY state. The caller passes the hash of the snapshot it
     * inspected, and the world is inspected again so the claim can be checked: NOT_APPLIED needs
     * the world to match the recorded before state, and APPLIED the after state. In-memory state
     * changes only in afterWrite, once store.resolve completes; if that write fails, tick leaves
     * the job in RECOVERY with reason "storage".
     */
    public void resolveRecovery(UUID actor, String inspected, Resolution resolution) {
        if (!owner.equals(actor) || status != Status.RECOVERY || write != null) {
            throw new IllegalArgumentException("Recovery authority");
        }
        class_2487 before = snapshot(false);
        if (!JournalIdentity.hash(before).equals(inspected)) {
            throw new IllegalArgumentException("stale_recovery");
        }
        RecoveryInspection.View current = inspectRecovery();
        if (resolution == Resolution.NOT_APPLIED && !current.beforeMatches()
                || resolution == Resolution.APPLIED && !current.afterMatches()) {
            throw new IllegalArgumentException("stale_recovery");
        }
        class_2487 after = before.method_10553();
        BitSet nextComplete = BitSet.valueOf(after.method_10565("Complete"));
        BitSet nextMatched = BitSet.valueOf(after.method_10565("Matched"));
        class_2487 operation = after.method_10562("Operation");
        // A missing Index yields -1, which leaves both bit sets untouched.
        int index = operation.method_10545("Index") ? operation.method_10550("Index") : -1;
        // For example, with Index 5 and APPLIED, bit 5 of Complete is set and bit 5 of Matched
        // cleared, and the job ends up PAUSED with reason "recovered". CLOSE keeps both bits and
        // makes the job CANCELLED.
        if (index >= 0 && index < plan.size()) {
            if (resolution == Resolution.APPLIED) nextComplete.set(index);
            else if (resolution == Resolution.NOT_APPLIED) nextComplete.clear(index);
            if (resolution != Resolution.CLOSE) nextMatched.clear(index);
        }
        after.method_10564("Complete", nextComplete.toLongArray());
        after.method_10564("Matched", nextMatched.toLongArray());
        after.method_10582("Status", resolution == Resolution.CLOSE ? "CANCELLED" : "PAUSED");
        after.method_10582("Reason", resolution == Resolution.CLOSE ? "recovery_closed" : "recovered");
        after.method_10556("Cancel", resolution == Resolution.CLOSE);
        after.method_10556("Uncertain", false);
        // Resolution discards all owed holdings and the uncertain flag, so the resolved state
        // claims no items outstanding.
        after.method_10566("Held", new class_2499());
        operation.method_10582("Phase", "RECOVERED_" + resolution.name());
        after.method_10556("Clean", false);
        write = watched(store.resolve(id, actor, resolution.name(), before, after, current));
        afterWrite = () -> {
            complete.clear(); complete.or(nextComplete);
            matched.clear(); matched.or(nextMatched);
            transfer = new ItemAccounting.Transfer();
            operationRecord = operation.method_10553();
            status = resolution == Resolution.CLOSE ? Status.CANCELLED : Status.PAUSED;
            reason = after.method_10558("Reason");
            cancelRequested = resolution == Resolution.CLOSE;
            cancelPending = false;
            // The job is left paused with a pause requested, so it does nothing until the owner
            // calls resume, which clears the flag.
            pauseRequested = true;
            waitingChunks = false;
            releasePlacement();
            resetOperation();
        };
    }

    public enum Resolution { NOT_APPLIED, APPLIED, CLOSE }

    public boolean terminal() {
        return status == Status.COMPLETE || status == Status.CANCELLED;
    }

    /**
     * Ignored when terminal or in RECOVERY. It acts at once only when no write, commit or tick is
     * active. Otherwise the flag is picked up after the write in tick, by deferredControl, or at
     * the start of commitOperation.
     */
    public void pause() {
        if (terminal() || status == Status.RECOVERY) return;
        pauseRequested = true;
        if (write == null && !inCommit && !inTick) pauseNow("manual");
    }

    /**
     * Works only from PAUSED or OWED with no write pending. Owed items are returned first and a
     * pending cancel is finished next; otherwise checking restarts from index 0 with cleared
     * totals, adjusted costs and source caches, since the world or the containers may have changed
     * during the pause.
     */
    public void resume() {
        if ((status != Status.PAUSED && status != Status.OWED) || write != null) return;
        pauseRequested = false;
        waitingChunks = false;
        if (!transfer.held.isEmpty()) returnOwed();
        else if (cancelRequested) finishCancel();
        else {
            checking = true; checkIndex = 0; needed.clear(); adjusted.clear(); scan = null;
            sourceCache.clear(); visited = 0; status = Status.CHECKING; reason = "checking";
        }
    }

    /**
     * True once the plan's rule targets no longer produce the fingerprint recorded at creation or
     * restore.
     */
    public boolean stale() {
        return !rules.equals(SchematicRules.fingerprint(plan.ruleTargets()));
    }

    /**
     * The reason given here becomes the reason of the CANCELLED status.
     */
    public void cancel(String why) {
        if (terminal() || status == Status.RECOVERY) return;
        cancelWhy = why;
        cancel();
    }

    /**
     * Cancels at once when idle. Otherwise cancelPending makes tick, deferredControl or
     * commitOperation carry it out.
     */
    public void cancel() {
        if (terminal() || status == Status.RECOVERY) return;
        cancelRequested = true;
        cancelPending = true;
        if (write == null && !inCommit && !inTick) handleCancel();
    }

    /**
     * Held items go back before the job is marked cancelled; publishReturn then sets CANCELLED
     * because cancelRequested is set.
     */
    private void handleCancel() {
        cancelPending = false;
        if (!transfer.held.isEmpty()) returnOwed();
        else finishCancel();
    }

    public boolean printerLinked(class_2338 position, UUID expectedController) {
        return printerPos != null && printerPos.equals(position)
            && Objects.equals(printer, expectedController);
    }

    /**
     * With no printer linked, this is true. Otherwise the printer's chunk must be present and pass
     * method_37114, and the block entity there must be a running PrinterBlockEntity not awaiting
     * resume, with this job's controller, owner and id. The chunk uses an arithmetic shift, so x =
     * -17 gives -17 >> 4 = -2, the chunk covering -32 to -17.
     */
    private boolean controllerAvailable() {
        if (printerPos == null) return true;
        int chunkX = printerPos.method_10263() >> 4, chunkZ = printerPos.method_10260() >> 4;
        var chunk = level.method_14178().method_21730(chunkX, chunkZ);
        return chunk != null && level.method_14178().method_37114(class_1923.method_8331(chunkX, chunkZ))
            && level.method_8321(printerPos) instanceof PrinterBlockEntity printer &&
            !printer.resumeRequired && Objects.equals(printer.controller, this.printer)
            && Objects.equals(printer.owner, owner) && Objects.equals(printer.job, id)
            && printer.running;
    }

    /**
     * Returns the online owner if they pass every check. If the owner is not online, an
     * OfflineOwner is built once from the owner id and last known name and is authorized again on
     * each call. Any failure throws Wait("owner"), which tick turns into a pause.
     */
    private class_3222 player() {
        class_3222 current = ownerLookup.get();
        if (current == null) {
            if (ownerName.isEmpty()) throw new PaidWorld.Wait("owner");
            if (offline == null) {
                offline = new OfflineOwner(level, new GameProfile(owner, ownerName));
            }
            offline.authorize();
            return offline;
        }
        if (!current.method_5667().equals(owner) || current.field_13995 != level.method_8503()
                || !current.method_5805() || current.method_7325() || current.method_7337()
                || !current.method_7294()) {
            throw new PaidWorld.Wait("owner");
        }
        // Refreshing the name here gives a later OfflineOwner the most recent one.
        ownerName = current.method_7334().getName();
        return current;
    }
    /**
     * True when the plan has a state at this position that fails method_26215 and the world does
     * not match it yet; it is given to Supplies as the predicate for such positions.
     */
    private boolean replaced(class_2338 position) {
        class_2680 wanted = plan.stateAt(position);
        return wanted != null && !wanted.method_26215() && !PaidWorld.matches(level.method_8320(position), wanted);
    }
    /**
     * Reopens a source as the current owner and returns null when Supplies cannot open it.
     * ItemAccounting uses it to reach slots again at extract and return time.
     */
    private ItemAccess reopen(Supplies.Ref ref) {
        Supplies.View view = Supplies.open(level, player(), plan, ref, this::replaced);
        return view == null ? null : view.handler();
    }
    private List<PlacementCosts.Ingredient> cost(int operation) {
        return adjusted.getOrDefault(operation, plan.costs(operation));
    }
    /**
     * direction is 1 to add a cost and -1 to remove it. Three of an item with direction -1 merges
     * -3 into needed. Math.addExact throws ArithmeticException on overflow, which tick turns into
     * RECOVERY with reason "error".
     */
    private void add(List<PlacementCosts.Ingredient> costs, int direction) {
        for (PlacementCosts.Ingredient recipe : costs) {
            needed.merge(recipe.key(), (long) recipe.count() * direction, Math::addExact);
        }
    }

    /**
     * tickBudgetNanos is an absolute System.nanoTime deadline, and inspections caps the units of
     * work done this call. A pending write is handled first, then owed returns, then checking or
     * building. Wait exceptions pause the job, and any other RuntimeException moves it to
     * RECOVERY.
     */
    public void tick(long tickBudgetNanos, int inspections) {
        inTick = true;
        try {
            // Loss of the printer requests a pause even while a write is pending, so the pause
            // applies as soon as that write finishes.
            if (!controllerAvailable() && !terminal() && status != Status.RECOVERY) pauseRequested = true;
        if (write != null) {
            if (!write.isDone()) return;
            CompletableFuture<Void> previous = write;
            write = null;
            // A failed write leaves the journal behind memory, so the job stops in RECOVERY with
            // reason "storage" and makes no further save.
            try { previous.join(); } catch (RuntimeException ex) {
                releasePlacement();
                NorlaVio.LOGGER.error("Survival journal failed for {}", id, ex);
                afterWrite = null; status = Status.RECOVERY; reason = "storage"; return;
            }
            // The continuation may start a new write itself, as commit does through save, and then
            // this tick stops after it.
            Runnable after = afterWrite; afterWrite = null; if (after != null) after.run();
            if (write == null && !terminal() && status != Status.RECOVERY) {
                if (cancelPending) handleCancel();
                else if (pauseRequested && (status == Status.CHECKING || status == Status.BUILDING)) {
                    pauseNow("manual");
                }
            }
            if (write != null) return;
        }
        if (terminal() || status == Status.RECOVERY) {
            returning = false; returnScan = null; return;
        } else if (returning) {
            if (returnScan == null) returnScan = Supplies.Scan.destinations(level, player(), plan, this::replaced);
            returnScan.tick(tickBudgetNanos, inspections);
            if (returnScan.done()) {
                sources = returnScan.sources();
                returnScan = null;
                returning = false;
                publishReturn();
            }
            return;
        }
        // Retries a "chunks" pause at most once per 20 units of level.method_8510().
        if (status == Status.PAUSED && waitingChunks && level.method_8510() >= retryChunks) {
            retryChunks = level.method_8510() + 20L; resume();
        }
        if (terminal() || status == Status.PAUSED || status == Status.OWED || status == Status.RECOVERY) return;
        // Throws Wait if the owner cannot act, pausing before any work is done.
        player();
        // While WorldEditGuard reports the level busy, the tick is skipped with no state change.
        if (WorldEditGuard.busy(level)) return;
        if (cancelRequested) { finishCancel(); return; }
        if (pauseRequested) { pauseNow("manual"); return; }
        for (int i = 0; i < inspections && System.nanoTime() < tickBudgetNanos; i++) {
            // The checking pass handles one plan index per iteration. Entries already matching are
            // marked complete and matched; the others add their cost to needed.
            if (checking) {
                if (checkIndex < plan.size()) {
                    int planIndex = checkIndex++;
                    if (complete.get(planIndex)) continue;
                    PaidWorld.Check check = PaidWorld.inspectWithAncestors(
                        level, player(), plan, planIndex, plan::stateAt, false, id, predecessors);
                    // Dropping this result is harmless because resume restarts checking from index
                    // 0 with needed cleared.
                    if (deferredControl()) return;
                    if (check.empty()) { complete.set(planIndex); matched.set(planIndex); }
                    else {
                        if (!check.costs().equals(plan.costs(planIndex))) {
                            adjusted.put(planIndex, check.costs());
                        }
                        add(check.costs(), 1);
                    }
                    continue;
                }
                // For example, needed holding 64 of an item against a stock of 40 throws Wait with
                // the scan's shortage reason, which pauses the job.
                if (scan == null) scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache);
                scan.tick(tickBudgetNanos, inspections - i);
                if (deferredControl()) return; if (!scan.done()) return;
                Map<ItemKey, Long> available = scan.stock();
                for (Map.Entry<ItemKey, Long> need : needed.entrySet()) {
                    if (available.getOrDefault(need.getKey(), 0L) < need.getValue()) {
                        throw new PaidWorld.Wait(scan.shortageReason());
                    }
                }
                // Building starts only after this checkpoint completes, because tick returns while
                // the write is pending.
                checking = false; scan = null; status = Status.BUILDING; reason = "building";
                save(() -> {});
                return;
            }
            if (complete.cardinality() == plan.size()) {
                status = Status.COMPLETE; reason = "complete"; save(() -> {}); return;
            }
            // The rate is checked before the cursor moves, so a throttled tick does not skip a
            // candidate.
            if (operation < 0) {
                if (!rate.ready(level.method_8510(), plan.options.rate(),
                        ServerSettings.SURVIVAL_RATE.get())) return;
                // Reaching plan.size() means a full lap with no progress, so the job pauses with
                // "supports"; visited goes back to 0 whenever an entry completes.
                if (visited++ >= plan.size()) throw new PaidWorld.Wait("supports");
                int candidate = cursor++;
                // The cursor wraps around: with a plan of size 4, cursor 3 gives candidate 3 and
                // then resets to 0.
                if (cursor == plan.size()) cursor = 0;
                if (complete.get(candidate)) continue;
                PaidWorld.Check check;
                try {
                    check = PaidWorld.inspectWithAncestors(level, player(), plan, candidate,
                        plan::stateAt, true, id, predecessors);
                    if (deferredControl()) return;
                } catch (PaidWorld.Wait wait) {
                    // A candidate whose supports are missing is skipped for this lap rather than
                    // pausing the job.
                    if (wait.reason.equals("supports")) continue;
                    throw wait;
                }
                if (check.empty()) {
                    add(cost(candidate), -1);
                    complete.set(candidate); matched.set(candidate); visited = 0; continue;
                }
                // A rate slot is taken only when a real placement will follow.
                if (!rate.acquire(level.method_8510(), plan.options.rate(),
                        ServerSettings.SURVIVAL_RATE.get())) return;
                // Swaps the stored cost for the freshly inspected one so needed stays consistent.
                // If the plan says 4 and the check says 2, needed moves by -4 then +2.
                add(cost(candidate), -1); add(check.costs(), 1); adjusted.put(candidate, check.costs());
                operation = candidate; pending = check;
                scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache, pending.costs());
            }
            scan.tick(tickBudgetNanos, inspections - i);
            if (deferredControl()) return; if (!scan.done()) return;
            sources = scan.sources();
            try { takes = Supplies.allocate(scan.slots(), pending.costs(), level.method_30349()); }
            catch (PaidWorld.Wait shortage) { throw new PaidWorld.Wait(scan.shortageReason()); }
            // The PREPARED record is built and the world and allocated slots are checked again
            // before any item moves. commit runs only after this checkpoint completes, so a
            // restart in between finds PREPARED and restores into RECOVERY.
            operationRecord = prepared();
            PaidWorld.unchanged(level, pending);
            ItemAccounting.validate(takes, this::reopen);
            save(this::commit);
            return;
        }
        } catch (PaidWorld.Wait wait) {
            pauseNow(wait.reason);
        } catch (RuntimeException ex) {
            returning = false; returnScan = null;
            NorlaVio.LOGGER.error("Survival job failed for {}", id, ex);
            status = Status.RECOVERY;
            reason = ex instanceof ItemAccounting.ProviderFailure ? "provider_contract" : "error";
            save(() -> {});
        } finally {
            inTick = false;
        }
    }

    /**
     * Returns true after acting on a pending cancel, a pause request or printer loss. Callers must
     * then stop the tick.
     */
    private boolean deferredControl() {
        if (cancelPending) {
            handleCancel();
            return true;
        }
        if (!pauseRequested && controllerAvailable()) return false;
        pauseRequested = true;
        pauseNow("manual");
        return true;
    }

    /**
     * inCommit makes pause and cancel calls made during the commit only set flags, leaving the
     * operation to finish or abort itself.
     */
    private void commit() {
        inCommit = true;
        try {
            commitOperation();
        } finally {
            inCommit = false;
        }
    }

    private void commitOperation() {
        // Requests or printer loss that arrived while the PREPARED checkpoint was written abort
        // the step before anything is taken.
        if (cancelRequested || pauseRequested || !controllerAvailable()) {
            operationRecord.method_10582("Phase", "ABORTED");
            if (cancelRequested) finishCancel(); else pauseNow("manual");
            return;
        }
        if (!WorldEditGuard.acquire(level)) {
            operationRecord.method_10582("Phase", "ABORTED");
            pauseNow("busy");
            return;
        }
        try {
            // World state, each change's permission, any entity spawn and the printer are all
            // checked again under the guard before extraction, since time has passed since the
            // checkpoint.
            class_3222 actor = player();
            PaidWorld.unchanged(level, pending);
            for (CreativeRecord.Change change : pending.changes()) {
                PaidWorld.permission(level, actor, change);
            }
            if (pending.spawn() != null) PaidEntities.validate(level, actor, pending, true);
            if (!controllerAvailable()) throw new PaidWorld.Wait("printer");
            transfer = ItemAccounting.extract(takes, this::reopen);
            // An uncertain extraction means item state cannot be known, so the job goes to
            // RECOVERY. An incomplete but certain one returns what was taken through compensate.
            if (transfer.uncertain) { recover("provider_contract"); return; }
            if (!transfer.complete) { compensate(transfer.reason); return; }
            try {
                PaidWorld.apply(level, actor, pending, this::controllerAvailable);
            } catch (RuntimeException placementFailure) {
                // If the world cannot be rolled back its state is unknown, which forces RECOVERY.
                // Otherwise the extracted items are returned.
                if (!PaidWorld.rollback(level, pending)) { recover("world_changed"); return; }
                compensate(placementFailure instanceof PaidWorld.Wait wait ? wait.reason : "placement_failed");
                return;
            }
            // A spawned entity's placement is held until the post-commit checkpoint completes, and
            // is then released by save(this::releasePlacement).
            if (pending.spawn() != null) heldPlacement = pending;
            complete.set(operation);
            add(cost(operation), -1);
            visited = 0;
            try {
                placementEffects();
            } catch (RuntimeException cosmeticFailure) {
                NorlaVio.LOGGER.debug("Construction effect failed for {}", id, cosmeticFailure);
            }
            operationRecord.method_10582("Phase", "COMMITTED");
            transfer.held.clear();
            // Each recipe with a remainder item queues that remainder to go back to the slot of
            // the first take whose pre-take item key matches the ingredient. Stacks are capped at
            // recipe.remainder().method_7882(), so a cap of 16 with count 40 queues 16, 16 and 8.
            // No matching take makes orElseThrow throw, which ends in recover("error").
            for (PlacementCosts.Ingredient recipe : pending.costs()) {
                if (recipe.remainder() != class_1802.field_8162) {
                    Supplies.Slot origin = takes.stream()
                        .filter(taken -> ItemKey.of(taken.source().before(), level.method_30349())
                            .equals(recipe.key()))
                        .findFirst().orElseThrow().source();
                    int remaining = recipe.count();
                    while (remaining > 0) {
                        // One ingredient may return several stacks of remainders.
                        class_1799 one = new class_1799(recipe.remainder(),
                            Math.min(remaining, recipe.remainder().method_7882()));
                        transfer.held.add(new ItemAccounting.Holding(origin.source(), origin.slot(), one));
                        remaining -= one.method_7947();
                    }
                }
            }
            deliver();
            if (transfer.uncertain) { recover("provider_contract"); return; }
            // The job stays BUILDING when every remainder went back, and becomes OWED otherwise.
            status = transfer.held.isEmpty() ? Status.BUILDING : Status.OWED;
            reason = transfer.held.isEmpty() ? "building" : "returns";
            resetOperation(); save(this::releasePlacement);
        } catch (PaidWorld.Wait wait) {
            operationRecord.method_10582("Phase", "ABORTED");
            pauseNow(wait.reason);
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.error("Survival commit failed for {}", id, ex);
            recover("error");
        } finally {
            WorldEditGuard.release(level);
        }
    }
    /**
     * Returns held items to the recorded sources, limited to slots that Supplies.eligible allows
     * for this plan; items not placed stay in transfer.held.
     */
    private void deliver() {
        ItemAccounting.giveBack(transfer, sources, this::reopen,
            (ref, slot) -> Supplies.eligible(plan, ref, slot));
    }
    /**
     * Plays at most one effect per 4 units of level.method_8510(); with lastEffect at 100, a call
     * at 103 is skipped and one at 104 plays. The position is the first block change, or the
     * entity's position when there are no changes.
     */
    private void placementEffects() {
        if (!plan.options.sounds() && !plan.options.particles()) return;
        if (lastEffect != Long.MIN_VALUE && level.method_8510() - lastEffect < 4L) return;
        lastEffect = level.method_8510();
        class_2338 pos = pending.changes().isEmpty() ? pending.entity().method_24515()
            : pending.changes().get(0).pos();
        if (plan.options.sounds()) {
            class_2680 state = pending.changes().isEmpty() ? class_2246.field_10161.method_9564()
                : pending.changes().get(0).after();
            class_2498 type = state.method_26231();
            level.method_8396(null, pos, type.method_10598(), class_3419.field_15245,
                0.25F, type.method_10599());
        }
        if (plan.options.particles()) {
            level.method_14199(class_2398.field_11211,
                pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 2, 0.2, 0.2, 0.2, 0.0);
        }
    }
    /**
     * Records the rollback and tries to give everything back. The job pauses with the failure
     * reason if nothing is left owed, and becomes OWED with "returns" otherwise.
     */
    private void compensate(String why) {
        operationRecord.method_10582("Phase", "ROLLED_BACK");
        deliver();
        if (transfer.uncertain) { recover("provider_contract"); return; }
        status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
        reason = transfer.held.isEmpty() ? why : "returns";
        resetOperation(); save(() -> {});
    }
    /**
     * Only sets flags; tick builds the destination scan and calls publishReturn when it finishes.
     */
    private void returnOwed() {
        returning = true;
        returnScan = null;
    }
    /**
     * If the guard is busy, the job stays in returning and tick rescans later. Otherwise PREPARED
     * is journaled before delivery, so a restart between the two lands in RECOVERY. The delivery
     * runs in afterWrite and takes the guard again, because the outer guard is released as soon as
     * the save is queued.
     */
    private void publishReturn() {
        if (!WorldEditGuard.acquire(level)) { returning = true; return; }
        try {
            operationRecord.method_10582("Phase", "PREPARED");
            save(() -> {
                if (!WorldEditGuard.acquire(level)) { recover("busy"); return; }
                try {
                    deliver();
                    if (transfer.uncertain) { recover("provider_contract"); return; }
                    operationRecord.method_10582("Phase", "RETURNED");
                    // Once nothing is owed, a requested cancel completes as CANCELLED with its
                    // reason and anything else pauses with "manual". Items still owed keep the job
                    // OWED.
                    status = transfer.held.isEmpty() ? (cancelRequested ? Status.CANCELLED : Status.PAUSED) : Status.OWED;
                    reason = transfer.held.isEmpty() ? (cancelRequested ? cancelWhy : "manual") : "returns";
                    save(() -> {});
                } finally { WorldEditGuard.release(level); }
            });
        } finally { WorldEditGuard.release(level); }
    }
    private void finishCancel() {
        status = Status.CANCELLED; reason = cancelWhy;
        operationRecord.method_10582("Phase", "CANCELLED"); resetOperation(); save(() -> {});
    }
    /**
     * Saves only when the creation write has completed and no write is pending; otherwise the new
     * state reaches the journal with the next checkpoint. A "chunks" pause with no explicit pause
     * or cancel is retried automatically 20 units later.
     */
    private void pauseNow(String why) {
        returning = false; returnScan = null; waitingChunks = why.equals("chunks") && !pauseRequested && !cancelRequested;
        retryChunks = level.method_8510() + 20L;
        status = Status.PAUSED; reason = why; resetOperation();
        if (created && write == null) save(() -> {});
    }
    /**
     * Setting uncertain means a restore of this checkpoint also goes to RECOVERY.
     */
    private void recover(String why) {
        returning = false; returnScan = null;
        releasePlacement(); status = Status.RECOVERY; reason = why;
        transfer.uncertain = true; save(() -> {});
    }
    private void releasePlacement() {
        PaidEntities.release(heldPlacement);
        heldPlacement = null;
    }
    private void resetOperation() {
        operation = -1; pending = null; scan = null; takes = List.of();
    }
    /**
     * next runs from tick only after this checkpoint completes without error.
     */
    private void save(Runnable next) {
        write = watched(store.checkpoint(id, snapshot(false)));
        afterWrite = next;
    }
    /**
     * Records the operation index, each block change with its before and after states and optional
     * data, any spawn, and each withdrawal's source, slot, pre-take item and count. This record is
     * the Operation that RecoveryInspection receives through snapshot.
     */
    private class_2487 prepared() {
        class_2487 tag = new class_2487();
        tag.method_10582("Phase", "PREPARED"); tag.method_10569("Index", operation);
        class_2499 changes = new class_2499();
        for (CreativeRecord.Change change : pending.changes()) {
            class_2487 saved = new class_2487();
            saved.method_10539("Pos", SurvivalCodec.pos(change.pos()));
            saved.method_10566("Before", class_2512.method_10686(change.before()));
            saved.method_10566("After", class_2512.method_10686(change.after()));
            if (change.beforeData() != null) saved.method_10566("BeforeData", change.beforeData());
            if (change.afterData() != null) saved.method_10566("AfterData", change.afterData());
            changes.add(saved);
        }
        tag.method_10566("Changes", changes);
        if (pending.spawn() != null) tag.method_10566("Spawn", pending.spawn().data());
        class_2499 withdrawals = new class_2499();
        for (Supplies.Take take : takes) {
            class_2487 saved = new class_2487();
            saved.method_10566("Source", take.source().source().save());
            saved.method_10569("Slot", take.source().slot());
            saved.method_10566("Before", ItemSnapshots.write(take.source().before(), level.method_30349()));
            saved.method_10569("Count", take.count());
            withdrawals.add(saved);
        }
        tag.method_10566("Withdrawals", withdrawals);
        return tag;
    }
    /**
     * Serializes the whole job. The restore constructor reads these same keys back, and Clean
     * comes only from the argument.
     */
    public class_2487 snapshot(boolean clean) {
        class_2487 tag = new class_2487();
        tag.method_10569("Schema", 1);
        if (printerPos != null) {
            tag.method_10539("PrinterPosition", SurvivalCodec.pos(printerPos));
            tag.method_25927("PrinterController", printer);
        }
        tag.method_10569("Total", plan.size());
        tag.method_25927("Id", id); tag.method_25927("Owner", owner);
        tag.method_10582("Dimension", level.method_27983().method_29177().toString());
        tag.method_10582("Name", name); tag.method_10582("Status", status.name());
        tag.method_10582("Reason", reason); tag.method_10556("Clean", clean); tag.method_10556("Cancel", cancelRequested);
        tag.method_10564("Complete", complete.toLongArray()); tag.method_10564("Matched", matched.toLongArray());
        tag.method_10566("Operation", operationRecord.method_10553()); tag.method_10556("Uncertain", transfer.uncertain);
        class_2499 held = new class_2499();
        for (ItemAccounting.Holding holding : transfer.held) {
            class_2487 saved = new class_2487();
            saved.method_10566("Source", holding.source().save()); saved.method_10569("Slot", holding.slot());
            saved.method_10566("Stack", ItemSnapshots.write(holding.stack(), level.method_30349())); held.add(saved);
        }
        tag.method_10566("Held", held);
        tag.method_10582("OwnerName", ownerName);
        tag.method_10582("Rules", rules);
        class_2499 ancestors = new class_2499();
        for (UUID ancestor : predecessors) ancestors.add(class_2512.method_25929(ancestor));
        tag.method_10566("Predecessors", ancestors);
        return tag;
    }
    /**
     * Blocks until any write finishes and drops its continuation, so a queued commit never runs. A
     * PREPARED operation with nothing held is marked ABORTED, and a live job is left PAUSED or
     * OWED with reason "restart". The final checkpoint is written synchronously; its join rethrows
     * any storage failure.
     */
    public void quiesce() {
        if (write != null) {
            try { write.join(); } catch (RuntimeException failure) {
                status = Status.RECOVERY; reason = "storage";
            }
            write = null; afterWrite = null;
        }
        releasePlacement();
        if (operationRecord.method_10558("Phase").equals("PREPARED") && transfer.held.isEmpty()) {
            operationRecord.method_10582("Phase", "ABORTED");
        }
        if (!terminal() && status != Status.RECOVERY) {
            status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED; reason = "restart";
        }
        store.checkpoint(id, snapshot(false)).join();
    }
}
