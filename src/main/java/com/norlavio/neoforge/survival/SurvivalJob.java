/*
 * Runs one survival-mode build of a SurvivalPlan over many server ticks, paying for each placement
 * with items taken from supply containers and journaling every step through SurvivalStore. A job
 * first walks every plan operation, adding up the items still needed, and checks the scanned stock
 * against that total. It then builds one operation at a time: it inspects the world, scans
 * sources, allocates withdrawals, writes a PREPARED checkpoint, and only after that write finishes
 * extracts the items, applies the change and gives back remainders. Journal writes are
 * asynchronous, and most state changes wait in afterWrite until tick sees the write finish. Pause
 * and cancel requests that arrive during a write, a commit or a tick only set flags, which are
 * acted on at the next safe point. A failed or uncertain step moves the job to RECOVERY, which
 * only the owner can resolve after inspecting the world.
 */
package com.norlavio.neoforge.survival;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.PlacementRate;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.schematic.VanillaStructureReader;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

public final class SurvivalJob {
    public final UUID id;
    public final UUID owner;
    public final String name;
    public final ServerLevel level;
    public final SurvivalPlan plan;
    /**
     * Journal that receives the create, checkpoint and recovery-resolution writes; each returned
     * future becomes the in-flight write.
     */
    private final SurvivalStore store;
    /**
     * When non-null, the job is tied to a printer block entity at this position, and building
     * continues only while that printer reports this job, owner and controller as running.
     */
    private BlockPos printerPosition;
    private UUID printerController;
    /**
     * Returns the owner if online; a null result makes player() fall back to an offline owner
     * built from ownerName.
     */
    private final Supplier<ServerPlayer> ownerLookup;
    /**
     * NOT_APPLIED clears the journaled operation's complete bit, APPLIED sets it, and CLOSE leaves
     * the bits alone and cancels the job.
     */
    public enum Resolution { NOT_APPLIED, APPLIED, CLOSE }
    public enum Status { CHECKING, BUILDING, PAUSED, OWED, COMPLETE, CANCELLED, RECOVERY }

    /**
     * One bit per plan operation index, set once that operation is placed or found already
     * satisfied; restore rejects a saved set longer than plan.size().
     */
    private final BitSet complete = new BitSet();
    /**
     * Set only for operations found already matching the world with nothing to pay; recovery
     * clears the bit of the journaled operation unless the job is closed.
     */
    private final BitSet matched = new BitSet();
    /**
     * Net item count per key still to be paid; merges use Math::addExact, so an overflow throws
     * ArithmeticException and the surrounding catch moves the job to RECOVERY.
     */
    private final Map<ItemKey, Long> needed = new HashMap<>();
    /**
     * Inspected costs that differ from plan.costs(op), keyed by operation index; cost(op) reads
     * this before the plan.
     */
    private final Map<Integer, List<PlacementCosts.Ingredient>> adjusted = new HashMap<>();
    private Status status = Status.CHECKING;
    private String reason = "checking";
    /**
     * Retries of the current operation after a "changed" wait, capped by MAX_REINSPECTIONS and
     * tracked per index through reinspected.
     */
    private int reinspections;
    private static final int MAX_REINSPECTIONS = 3;
    /**
     * Rule fingerprint taken at creation; stale() reports true once the plan's rule targets
     * fingerprint differently.
     */
    private String rules;
    private String cancelWhy = "cancelled";
    /**
     * Ids of earlier jobs whose placements inspection treats as this job's own, passed to
     * inspectWithAncestors.
     */
    private Set<UUID> predecessors;
    /**
     * Next operation index to inspect during the checking pass; reaching plan.size() starts the
     * stock scan.
     */
    private int checkIndex;
    /**
     * Round-robin position for building; it wraps to 0 after the last index, so skipped operations
     * are retried on the next lap.
     */
    private int cursor;
    /**
     * Operations attempted since the last progress; once a full lap passes with no progress, tick
     * pauses with "supports".
     */
    private int visited;

    /**
     * Returns an unmodifiable set of the predecessors plus this job's own id.
     */
    public Set<UUID> receipts() {
        var ids = new HashSet<UUID>(predecessors);
        ids.add(id);
        return Set.copyOf(ids);
    }

    /**
     * Index of the operation being prepared or committed, or -1 when none is in progress.
     */
    private int operation = -1;
    private boolean checking = true;
    private boolean cancelRequested;
    private boolean cancelPending;
    private boolean pauseRequested;
    private boolean created;
    /**
     * inCommit and inTick make pause, cancel and controllerUnavailable only record the request,
     * since acting at once would change state in the middle of a step.
     */
    private boolean inCommit;
    private boolean inTick;
    private boolean controllerPause;
    private boolean controllerLost;
    private boolean manualPause;
    private boolean waitingChunks;
    /**
     * Game time after which a pause caused by unloaded chunks is retried through resume().
     */
    private long retryChunks;
    private String ownerName = "";
    /**
     * Built once, on the first need, from the owner's UUID and stored name, and authorized again
     * on each player() call while the owner is offline.
     */
    private OfflineOwner offlineOwner;
    private Supplies.Scan scan;
    /**
     * Destination scan used to give held items back; it runs only while returning is set.
     */
    private Supplies.Scan returnScan;
    private boolean returning;
    private final Supplies.SourceCache sourceCache = new Supplies.SourceCache();
    private List<Supplies.Ref> sources = List.of();
    private List<Supplies.Take> takes = List.of();
    /**
     * Inspection result for the operation in progress, used for the PREPARED record, the unchanged
     * checks and the world apply.
     */
    private PaidWorld.Check pending;
    private PaidWorld.Check heldPlacement;
    /**
     * Items withdrawn for the current step: held lists stacks still owed back to their source
     * slots, and uncertain marks a provider result that could not be accounted for.
     */
    private ItemAccounting.Transfer transfer = new ItemAccounting.Transfer();
    /**
     * The journal's "Operation" record; its Phase (PREPARED, COMMITTED, ABORTED, ROLLED_BACK,
     * RETURNED, CANCELLED, RECOVERED_*) tells a restore whether a step may have been left half
     * done.
     */
    private CompoundTag operationRecord = new CompoundTag();
    /**
     * In-flight journal write; while non-null, resume, recovery actions and immediate pauses or
     * cancels are held back.
     */
    private CompletableFuture<Void> write;
    /**
     * Runs on the tick that sees write finish successfully; it is dropped if the write fails or
     * the job is quiesced.
     */
    private Runnable afterWrite;
    /**
     * Volatile because the completion hook in watched may run it on the thread that finishes the
     * journal future.
     */
    private volatile Runnable wake = () -> {};

    /**
     * If the current write has already finished, the new callback runs at once, so a completion
     * that came before registration is not missed.
     */
    public void onJournalReady(Runnable callback) {
        wake = Objects.requireNonNull(callback);
        if (write != null && write.isDone()) wake.run();
    }

    /**
     * Every journal future goes through here; a failing callback is only logged at debug level,
     * and the same future is returned so tick can still join it and see its outcome.
     */
    private CompletableFuture<Void> watched(CompletableFuture<Void> future) {
        future.whenComplete((ignored, error) -> {
            try {
                wake.run();
            } catch (RuntimeException notificationFailure) {
                NorlaVio.LOGGER.debug("Journal completion notification failed", notificationFailure);
            }
        });
        return future;
    }

    /**
     * ready is checked before inspecting an operation; acquire is called only once inspection
     * shows there is work to pay for.
     */
    private final PlacementRate rate = new PlacementRate();
    /**
     * Long.MIN_VALUE means no effect has played yet, so the first placement always passes the
     * throttle.
     */
    private long lastEffect = Long.MIN_VALUE;

    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store, UUID predecessor) {
        this(id, owner, name, level, plan, store, () -> level.getServer().getPlayerList().getPlayer(owner), predecessor);
    }

    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store) {
        this(id, owner, name, level, plan, store, () -> level.getServer().getPlayerList().getPlayer(owner));
    }

    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store, Supplier<ServerPlayer> ownerLookup) {
        this(id, owner, name, level, plan, store, ownerLookup, null);
    }

    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store, Supplier<ServerPlayer> ownerLookup, UUID predecessor) {
        this(id, owner, name, level, plan, store, ownerLookup, predecessor, null, null, "");
    }

    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store, Supplier<ServerPlayer> ownerLookup, UUID predecessor, BlockPos printerPosition, UUID printerController, String ownerName) {
        // A null predecessor gives an empty ancestor set rather than a set holding null.
        this(id, owner, name, level, plan, store, ownerLookup, predecessor, printerPosition, printerController, ownerName, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    /**
     * The job starts with status CHECKING; created becomes true only after the create write
     * succeeds, so pauseNow before then does not queue a checkpoint over the unfinished create.
     */
    public SurvivalJob(UUID id, UUID owner, String name, ServerLevel level, SurvivalPlan plan, SurvivalStore store, Supplier<ServerPlayer> ownerLookup, UUID predecessor, BlockPos printerPosition, UUID printerController, String ownerName, Set<UUID> ancestors) {
        this.printerPosition = printerPosition == null ? null : printerPosition.immutable();
        this.printerController = printerController;
        this.ownerName = ownerName;
        this.id = id;
        predecessors = Set.copyOf(ancestors);
        this.owner = owner;
        this.name = name;
        this.level = level;
        this.plan = plan;
        this.store = store;
        this.ownerLookup = ownerLookup;
        var player = ownerLookup.get();
        // Takes the profile name only when the looked-up player really is the owner, so a later
        // offline run can build its offline owner.
        if (player != null && player.getUUID().equals(owner)) this.ownerName = player.getGameProfile().name();
        rules = SchematicRules.fingerprint(plan.ruleTargets());
        write = watched(store.create(id, plan, snapshot(false)));
        afterWrite = () -> created = true;
    }

    /**
     * Restores a job from a saved checkpoint and rejects anything whose schema, id, printer link,
     * owner name or progress bits do not fit the plan.
     */
    private SurvivalJob(SurvivalStore.Saved saved, ServerLevel level, SurvivalPlan plan, SurvivalStore store, Supplier<ServerPlayer> ownerLookup) {
        var n = saved.state();
        if (n.getIntOr("Schema", 0) != 1
            || !Nbt.uuid(n, "Id").equals(saved.id()))
            throw new IllegalArgumentException("Invalid job checkpoint");
        id = saved.id();
        owner = Nbt.uuid(n, "Owner");
        name = n.getStringOr("Name", "");
        this.level = level;
        this.plan = plan;
        this.store = store;
        created = true;
        this.ownerLookup = ownerLookup;
        if (n.contains("PrinterPosition")) {
            printerPosition = SurvivalCodec.pos(Nbt.ints(n, "PrinterPosition"));
            if (!Nbt.hasUuid(n, "PrinterController")) throw new IllegalArgumentException("Invalid printer link");
            printerController = Nbt.uuid(n, "PrinterController");
        }
        // The plan's printerNamespace must be present exactly when a printer position was saved,
        // and a controller saved without a position is rejected as well.
        if (plan.printerNamespace != null != (printerPosition != null)
            || printerPosition == null && n.contains("PrinterController"))
            throw new IllegalArgumentException("Invalid printer journal authority");
        ownerName = n.getStringOr("OwnerName", "");
        // Names longer than 16 characters are refused, matching the game's profile name limit.
        if (ownerName.length() > 16) throw new IllegalArgumentException("Invalid owner name");
        rules = n.getStringOr("Rules", "");
        var ancestors = new HashSet<UUID>();
        if (Nbt.hasUuid(n, "Predecessor")) ancestors.add(Nbt.uuid(n, "Predecessor"));
        // Merges the single Predecessor entry and the Predecessors list into one ancestor set.
        for (var entry : Nbt.list(n, "Predecessors", Tag.TAG_INT_ARRAY)) ancestors.add(Nbt.loadUuid(entry));
        predecessors = Set.copyOf(ancestors);
        complete.or(BitSet.valueOf(Nbt.longs(n, "Complete")));
        matched.or(BitSet.valueOf(Nbt.longs(n, "Matched")));
        if (complete.length() > plan.size() || matched.length() > plan.size())
            throw new IllegalArgumentException("Invalid progress");
        operationRecord = n.getCompoundOrEmpty("Operation").copy();
        cancelRequested = n.getBooleanOr("Cancel", false);
        for (var entry : Nbt.list(n, "Held", Tag.TAG_COMPOUND)) {
            var h = (CompoundTag) entry;
            var stack = ItemSnapshots.read(h.getCompoundOrEmpty("Stack"), level.registryAccess());
            transfer.held.add(new ItemAccounting.Holding(
                Supplies.Ref.read(h.getCompoundOrEmpty("Source")),
                h.getIntOr("Slot", 0), stack));
        }
        for (var key : plan.requirements) key.stack(level.registryAccess());
        // Operations from plan.anchors.length upward carry saved entity data, which is restored
        // into the level under this job's id.
        for (int op = plan.anchors.length; op < plan.size(); op++)
            SavedEntityData.restore(level, plan.entityData(op, id));
        transfer.uncertain = n.getBooleanOr("Uncertain", false);
        // A restore counts as safe only when the last write was marked clean, nothing was
        // uncertain, the job was not in RECOVERY and no step was left PREPARED; for example Clean
        // true, Phase COMMITTED and no held items gives PAUSED with reason "restart".
        var safe = n.getBooleanOr("Clean", false)
            && !transfer.uncertain
            && !n.getStringOr("Status", "").equals("RECOVERY")
            && !operationRecord.getStringOr("Phase", "").equals("PREPARED");
        status = safe ? transfer.held.isEmpty() ? Status.PAUSED : Status.OWED : Status.RECOVERY;
        reason = safe ? "restart" : "recovery";
        // An automatic controller pause survives the restart only for a safe PAUSED job.
        controllerPause = safe && status == Status.PAUSED && n.getBooleanOr("ControllerPause", false);
        // Rewrites the checkpoint with Clean false, so the clean mark just read is used up; a
        // later restore with no newer clean write comes back as RECOVERY.
        write = watched(store.checkpoint(id, snapshot(false)));
        afterWrite = () -> {};
    }

    public static SurvivalJob restore(SurvivalStore.Saved saved, ServerLevel level, SurvivalStore store) {
        return restore(saved, level, store, () -> level.getServer().getPlayerList().getPlayer(saved.owner()));
    }

    /**
     * Rejects saved jobs that are unusable, lack an identity, or belong to a dimension other than
     * this level's.
     */
    public static SurvivalJob restore(SurvivalStore.Saved saved, ServerLevel level, SurvivalStore store, Supplier<ServerPlayer> ownerLookup) {
        if (!saved.usable() || saved.identity() == null || !saved.identity().dimension().equals(level.dimension().identifier().toString()))
            throw new IllegalArgumentException("Unverified saved job");
        return new SurvivalJob(saved, level, saved.plan(), store, ownerLookup);
    }

    public Status status() { return status; }
    public String reason() { return reason; }
    public int done() { return complete.cardinality(); }
    public int matched() { return matched.cardinality(); }
    /**
     * Total item count across all held stacks still owed back to their sources.
     */
    public int owed() { return transfer.held.stream().mapToInt(h -> h.stack().getCount()).sum(); }
    public boolean writing() { return write != null; }

    /**
     * Hands out a copy, so completing the returned future from outside cannot complete the
     * journal's own write.
     */
    CompletableFuture<Void> pendingWrite() {
        return write == null ? null : write.copy();
    }

    /**
     * Allowed only in RECOVERY with no write in flight, so the view matches the last journaled
     * state.
     */
    public RecoveryInspection.View inspectRecovery() {
        if (status != Status.RECOVERY || write != null)
            throw new IllegalStateException("Recovery is not ready for inspection");
        return RecoveryInspection.inspect(level, ownerLookup.get(), plan, snapshot(false));
    }

    /**
     * The actor must be the owner, and the fingerprint must equal the hash of the current
     * snapshot, which proves the caller inspected this exact state.
     */
    public void resolveRecovery(UUID actor, String inspectedFingerprint, Resolution resolution) {
        if (!owner.equals(actor) || status != Status.RECOVERY || write != null) throw new IllegalArgumentException("Recovery authority");
        var before = snapshot(false);
        if (!JournalIdentity.hash(before).equals(inspectedFingerprint))
            throw new IllegalArgumentException("stale_recovery");
        var fresh = inspectRecovery();
        // Re-inspects now: NOT_APPLIED requires the world to still show the before states, APPLIED
        // requires the after states, and CLOSE is accepted as it stands.
        if (resolution == Resolution.NOT_APPLIED ? !fresh.beforeMatches() : resolution == Resolution.APPLIED && !fresh.afterMatches())
            throw new IllegalArgumentException("stale_recovery");
        var after = before.copy();
        var restored = BitSet.valueOf(Nbt.longs(after, "Complete"));
        var matchedState = BitSet.valueOf(Nbt.longs(after, "Matched"));
        var op = after.getCompoundOrEmpty("Operation");
        // -1 when the record names no operation, so only status, reason and flags change.
        int index = op.contains("Index") ? op.getIntOr("Index", 0) : -1;
        if (index >= 0 && index < plan.size()) {
            if (resolution == Resolution.APPLIED) restored.set(index);
            else if (resolution == Resolution.NOT_APPLIED) restored.clear(index);
            if (resolution != Resolution.CLOSE) matchedState.clear(index);
        }
        after.putLongArray("Complete", restored.toLongArray());
        after.putLongArray("Matched", matchedState.toLongArray());
        after.putString("Status", resolution == Resolution.CLOSE ? "CANCELLED" : "PAUSED");
        after.putString("Reason", resolution == Resolution.CLOSE ? "recovery_closed" : "recovered");
        after.putBoolean("Cancel", resolution == Resolution.CLOSE);
        after.putBoolean("Uncertain", false);
        // Resolution discards held items and uncertainty, so the resolved state owes nothing back.
        after.put("Held", new ListTag());
        op.putString("Phase", "RECOVERED_" + resolution.name());
        after.putBoolean("Clean", false);
        write = watched(store.resolve(id, actor, resolution.name(), before, after, fresh));
        // The in-memory state changes only after store.resolve succeeds; on failure tick leaves
        // the job in RECOVERY with reason "storage".
        afterWrite = () -> {
            complete.clear(); complete.or(restored);
            matched.clear(); matched.or(matchedState);
            transfer = new ItemAccounting.Transfer();
            operationRecord = op.copy();
            status = resolution == Resolution.CLOSE ? Status.CANCELLED : Status.PAUSED;
            reason = after.getStringOr("Reason", "");
            controllerPause = false; cancelRequested = resolution == Resolution.CLOSE;
            // pauseRequested is set so that a recovered job stays paused until resume is called.
            cancelPending = false; pauseRequested = true; waitingChunks = false;
            releasePlacement(); resetOperation();
        };
    }

    public boolean terminal() { return status == Status.COMPLETE || status == Status.CANCELLED; }

    /**
     * During a write, commit or tick this only sets flags; tick or deferredControl performs the
     * pause later.
     */
    public void pause() {
        if (terminal() || status == Status.RECOVERY) return;
        pauseRequested = true;
        manualPause = true;
        controllerPause = false;
        if (write == null && !inCommit && !inTick) pauseNow("manual");
    }

    /**
     * Held items are returned before anything else, then a pending cancel is finished; otherwise
     * the job restarts the full checking pass with fresh totals and caches, since the world may
     * have changed while paused.
     */
    public void resume() {
        if ((status != Status.PAUSED && status != Status.OWED) || write != null) return;
        pauseRequested = false; waitingChunks = false; controllerLost = false; manualPause = false;
        if (!transfer.held.isEmpty()) { returnOwed(); return; }
        if (cancelRequested) { finishCancel(); return; }
        checking = true; checkIndex = 0; needed.clear(); adjusted.clear(); scan = null;
        sourceCache.clear(); visited = 0; status = Status.CHECKING; reason = "checking";
        controllerPause = false;
    }

    /**
     * Unlike pause, this marks the controller as lost rather than as a manual pause, so pauseNow
     * can set controllerPause and the job becomes eligible for automatic resume.
     */
    public void controllerUnavailable() {
        if (terminal() || status == Status.RECOVERY) return;
        controllerLost = true;
        pauseRequested = true;
        if (write == null && !inCommit && !inTick) pauseNow("manual");
    }

    /**
     * True only for a printer job paused by its controller, with no manual pause, write, owed
     * items or cancel pending, and whose rules are not stale.
     */
    public boolean autoResumable() {
        return printerPosition != null && controllerPause && !manualPause
            && status == Status.PAUSED && write == null && transfer.held.isEmpty() && !cancelRequested && !stale();
    }

    public boolean stale() { return !rules.equals(SchematicRules.fingerprint(plan.ruleTargets())); }

    public void cancel(String why) {
        if (terminal() || status == Status.RECOVERY) return;
        cancelWhy = why;
        cancel();
    }
    public void cancel() {
        if (terminal() || status == Status.RECOVERY) return;
        cancelRequested = true;
        cancelPending = true;
        // With nothing in progress the cancel takes effect now; otherwise cancelPending is handled
        // after the write or at the next deferredControl check.
        if (write == null && !inCommit && !inTick) handleCancel();
    }

    private void handleCancel() {
        cancelPending = false;
        // Owed items must be returned first; publishReturn then ends in CANCELLED because
        // cancelRequested stays set.
        if (!transfer.held.isEmpty()) returnOwed();
        else finishCancel();
    }

    public boolean printerLinked(BlockPos pos, UUID controller) {
        return printerPosition != null && printerPosition.equals(pos) && Objects.equals(printerController, controller);
    }

    /**
     * Always true without a printer; otherwise the printer's chunk (block coordinates shifted
     * right by 4) must be loaded and ticking, and its block entity must be running for this job,
     * owner and controller with no resume required.
     */
    private boolean controllerAvailable() {
        if (printerPosition == null) return true;
        int chunkX = printerPosition.getX() >> 4;
        int chunkZ = printerPosition.getZ() >> 4;
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
            || !level.getChunkSource().isPositionTicking(ChunkPos.pack(chunkX, chunkZ))) return false;
        return level.getBlockEntity(printerPosition) instanceof PrinterBlockEntity be
            && !be.resumeRequired && Objects.equals(be.controller, printerController)
            && Objects.equals(be.owner, owner) && Objects.equals(be.job, id) && be.running;
    }

    /**
     * A looser test than controllerAvailable: the printer only counts as gone if its chunk is not
     * ticking or its block entity no longer names this controller and job, so a stopped printer is
     * not gone.
     */
    private boolean controllerGone() {
        int chunkX = printerPosition.getX() >> 4;
        int chunkZ = printerPosition.getZ() >> 4;
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
            || !level.getChunkSource().isPositionTicking(ChunkPos.pack(chunkX, chunkZ))) return true;
        return !(level.getBlockEntity(printerPosition) instanceof PrinterBlockEntity be
            && Objects.equals(be.controller, printerController) && Objects.equals(be.job, id));
    }

    /**
     * Throws Wait("owner"), which pauses the job, when the online player cannot build (dead,
     * spectator, creative, not allowed to build, or on another server) or when the owner is
     * offline with no stored name.
     */
    private ServerPlayer player() {
        var p = ownerLookup.get();
        if (p == null) {
            if (ownerName.isEmpty()) throw new PaidWorld.Wait("owner");
            if (offlineOwner == null) offlineOwner = new OfflineOwner(level, new GameProfile(owner, ownerName));
            offlineOwner.authorize();
            return offlineOwner;
        }
        if (p.getUUID().equals(owner) && p.level().getServer() == level.getServer()
            && p.isAlive() && !p.isSpectator() && !p.isCreative() && p.mayBuild()) {
            ownerName = p.getGameProfile().name();
            return p;
        }
        throw new PaidWorld.Wait("owner");
    }

    /**
     * True where the plan expects a non-air state and the world now holds something else; supply
     * scans receive it as a predicate.
     */
    private boolean replaced(BlockPos p) {
        var s = plan.stateAt(p);
        return s != null && !s.isAir() && !PaidWorld.matches(level.getBlockState(p), s);
    }

    /**
     * Reopens a recorded supply slot for the current owner; null means the source can no longer be
     * opened.
     */
    private ItemAccess reopen(Supplies.Ref ref) {
        var view = Supplies.open(level, player(), plan, ref, this::replaced);
        return view == null ? null : view.handler();
    }

    private List<PlacementCosts.Ingredient> cost(int op) {
        return adjusted.getOrDefault(op, plan.costs(op));
    }

    /**
     * sign is +1 or -1; for example an ingredient of 3 stone with sign -1 lowers needed[stone] by
     * 3.
     */
    private void add(List<PlacementCosts.Ingredient> costs, int sign) {
        for (var c : costs) needed.merge(c.key(), (long) c.count() * sign, Math::addExact);
    }

    /**
     * Does at most steps units of work, stopping once System.nanoTime() passes deadline, and
     * advances whichever phase the job is in: finishing a write, returning items, checking or
     * building.
     */
    public void tick(long deadline, int steps) {
        inTick = true;
        try {
            // An unavailable controller only requests a pause here; it is applied below once no
            // write is pending.
            if (!controllerAvailable() && !terminal() && status != Status.RECOVERY) pauseRequested = true;
            if (write != null) {
                if (!write.isDone()) return;
                var waiting = write;
                write = null;
                try {
                    // join rethrows a failed write as an unchecked exception, which moves the job
                    // to RECOVERY with the queued action dropped.
                    waiting.join();
                } catch (RuntimeException failed) {
                    releasePlacement();
                    NorlaVio.LOGGER.error("Survival journal failed for {}", id, failed);
                    afterWrite = null;
                    status = Status.RECOVERY;
                    reason = "storage";
                    controllerPause = false;
                    return;
                }
                var action = afterWrite;
                afterWrite = null;
                if (action != null) action.run();
                // The action may have queued another write; if not, a cancel or pause that arrived
                // during the write is applied now.
                if (write == null && !terminal() && status != Status.RECOVERY) {
                    if (cancelPending) handleCancel();
                    else if (pauseRequested && (status == Status.CHECKING || status == Status.BUILDING)) pauseNow("manual");
                }
                if (write != null) return;
            }
            if (terminal() || status == Status.RECOVERY) {
                returning = false;
                returnScan = null;
                return;
            }
            if (returning) {
                if (returnScan == null) returnScan = Supplies.Scan.destinations(level, player(), plan, this::replaced);
                returnScan.tick(deadline, steps);
                if (returnScan.done()) {
                    sources = returnScan.sources();
                    returnScan = null;
                    returning = false;
                    publishReturn();
                }
                return;
            }
            // A job paused for unloaded chunks tries resume every 20 game ticks, which restarts
            // checking.
            if (status == Status.PAUSED && waitingChunks && level.getGameTime() >= retryChunks) {
                retryChunks = level.getGameTime() + 20L;
                resume();
            }
            if (terminal() || status == Status.PAUSED || status == Status.OWED || status == Status.RECOVERY) return;
            // Called only for its check: an unusable owner throws Wait and pauses the job.
            player();
            if (WorldEditGuard.busy(level)) return;
            if (cancelRequested) {
                finishCancel();
                return;
            }
            if (pauseRequested) {
                pauseNow("manual");
                return;
            }

            for (int n = 0; n < steps && System.nanoTime() < deadline; n++) {
                if (!checking) {
                    if (complete.cardinality() == plan.size()) {
                        status = Status.COMPLETE;
                        reason = "complete";
                        controllerPause = false;
                        save(() -> {});
                        return;
                    }
                    if (operation < 0) {
                        if (!rate.ready(level.getGameTime(), plan.options.rate(), ServerSettings.SURVIVAL_RATE.get(), ServerSettings.SURVIVAL_MIN_SECONDS.get())) return;
                        // With plan.size() 10, ten attempts without progress are allowed and the
                        // eleventh throws Wait("supports").
                        if (visited++ >= plan.size()) throw new PaidWorld.Wait("supports");
                        int op = cursor++;
                        if (cursor == plan.size()) cursor = 0;
                        if (complete.get(op)) continue;
                        PaidWorld.Check check;
                        try {
                            check = PaidWorld.inspectWithAncestors(level, player(), plan, op, plan::stateAt, true, id, predecessors);
                            if (deferredControl()) return;
                        } catch (PaidWorld.Wait wait) {
                            // An operation waiting on supports is skipped for this lap; visited
                            // still counts it.
                            if (wait.reason.equals("supports")) continue;
                            throw wait;
                        }
                        // Already matching the world: its cost leaves the total and it counts as
                        // progress.
                        if (check.empty()) {
                            add(cost(op), -1);
                            complete.set(op);
                            matched.set(op);
                            visited = 0;
                            continue;
                        }
                        if (!rate.acquire(level.getGameTime(), plan.options.rate(), ServerSettings.SURVIVAL_RATE.get(), ServerSettings.SURVIVAL_MIN_SECONDS.get())) return;
                        // Replaces the operation's earlier cost in needed with the freshly
                        // inspected cost and keeps that cost for later subtraction.
                        add(cost(op), -1);
                        add(check.costs(), 1);
                        adjusted.put(op, check.costs());
                        operation = op;
                        pending = check;
                        scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache, pending.costs());
                    }
                    // Passes on the remaining step budget, so the scan and the loop share the same
                    // steps.
                    scan.tick(deadline, steps - n);
                    if (deferredControl()) return;
                    if (!scan.done()) return;
                    sources = scan.sources();
                    try {
                        takes = Supplies.allocate(scan.slots(), pending.costs(), level.registryAccess());
                    } catch (PaidWorld.Wait shortage) {
                        // Re-raised with the scan's shortage reason so the pause names what is
                        // missing.
                        throw new PaidWorld.Wait(scan.shortageReason());
                    }
                    // The PREPARED record is built before the checkpoint, so a crash after the
                    // write is restored as RECOVERY instead of being assumed done.
                    operationRecord = prepared();
                    try {
                        PaidWorld.unchanged(level, pending);
                    } catch (PaidWorld.Wait wait) {
                        if (reinspect(wait, false)) return;
                        throw wait;
                    }
                    ItemAccounting.validate(takes, this::reopen);
                    // The commit runs only after the PREPARED checkpoint is stored, from the
                    // afterWrite step of a later tick.
                    save(this::commit);
                    return;
                } else {
                    // Checking ends with a stock scan; for example needed[stone] 64 against 63 in
                    // stock throws a shortage and pauses.
                    if (checkIndex >= plan.size()) {
                        if (scan == null) scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache);
                        scan.tick(deadline, steps - n);
                        if (deferredControl()) return;
                        if (!scan.done()) return;
                        var stock = scan.stock();
                        for (var entry : needed.entrySet())
                            if (stock.getOrDefault(entry.getKey(), 0L) < entry.getValue())
                                throw new PaidWorld.Wait(scan.shortageReason());
                        scan = null; checking = false; status = Status.BUILDING; reason = "building"; controllerPause = false;
                        save(() -> {});
                        return;
                    }
                    int op = checkIndex++;
                    if (complete.get(op)) continue;
                    var check = PaidWorld.inspectWithAncestors(level, player(), plan, op, plan::stateAt, false, id, predecessors);
                    if (deferredControl()) return;
                    // Already matching operations are done at once; differing costs are kept in
                    // adjusted and every cost is added to needed.
                    if (check.empty()) { complete.set(op); matched.set(op); continue; }
                    if (!check.costs().equals(plan.costs(op))) adjusted.put(op, check.costs());
                    add(check.costs(), 1);
                }
            }
        } catch (PaidWorld.Wait wait) {
            pauseNow(wait.reason);
        } catch (RuntimeException ex) {
            returning = false;
            returnScan = null;
            NorlaVio.LOGGER.error("Survival job failed for {}", id, ex);
            status = Status.RECOVERY;
            // ProviderFailure gets its own reason so a recovery can tell a provider contract
            // failure from other errors.
            reason = ex instanceof ItemAccounting.ProviderFailure ? "provider_contract" : "error";
            controllerPause = false;
            save(() -> {});
        } finally {
            inTick = false;
        }
    }

    /**
     * Returns true when it has acted: a pending cancel is handled, and a pause request or a lost
     * controller becomes a pause.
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

    private void commit() {
        // inCommit makes pause and cancel calls made during the commit only set flags.
        inCommit = true;
        try {
            commitOperation();
        } finally {
            inCommit = false;
        }
    }

    private void commitOperation() {
        // A request that arrived while the PREPARED write was in flight aborts the step before any
        // items move.
        if (cancelRequested || pauseRequested || !controllerAvailable()) {
            operationRecord.putString("Phase", "ABORTED");
            if (cancelRequested) finishCancel();
            else pauseNow("manual");
            return;
        }
        if (!WorldEditGuard.acquire(level)) {
            operationRecord.putString("Phase", "ABORTED");
            pauseNow("busy");
            return;
        }
        try {
            var p = player();
            try {
                PaidWorld.unchanged(level, pending);
            } catch (PaidWorld.Wait wait) {
                // A changed world at commit time saves the ABORTED record, because the PREPARED
                // record was already journaled.
                if (reinspect(wait, true)) return;
                throw wait;
            }
            for (var change : pending.changes()) PaidWorld.permission(level, p, change);
            if (pending.spawn() != null) PaidEntities.validate(level, p, pending, true);
            if (!controllerAvailable()) throw new PaidWorld.Wait("printer");

            // Items are extracted only after every check has passed; an uncertain extraction needs
            // recovery, and an incomplete one returns what was taken.
            transfer = ItemAccounting.extract(takes, this::reopen);
            if (transfer.uncertain) { recover("provider_contract"); return; }
            if (!transfer.complete) { compensate(transfer.reason); return; }
            try {
                PaidWorld.apply(level, p, pending, this::controllerAvailable);
            } catch (RuntimeException failure) {
                // If the world cannot be rolled back to its before states the taken items are kept
                // in held and the job needs recovery.
                if (!PaidWorld.rollback(level, pending)) { recover("world_changed"); return; }
                compensate(failure instanceof PaidWorld.Wait wait ? wait.reason : "placement_failed");
                return;
            }
            // A spawned placement stays held until the following checkpoint has been written.
            if (pending.spawn() != null) heldPlacement = pending;
            // Marks the operation done, removes its cost from needed and resets the lap and retry
            // counters.
            complete.set(operation); add(cost(operation), -1); visited = 0; reinspections = 0;
            try {
                placementEffects();
            } catch (RuntimeException cosmeticFailure) {
                // Effects are cosmetic; a failure there must not interrupt the paid placement.
                NorlaVio.LOGGER.debug("Construction effect failed for {}", id, cosmeticFailure);
            }
            operationRecord.putString("Phase", "COMMITTED");
            transfer.held.clear();
            // Each ingredient with a non-air remainder yields held stacks credited to the first
            // withdrawal whose item matches that ingredient; for example 20 remainders with a
            // stack size of 16 give stacks of 16 and 4. If no withdrawal matches, orElseThrow
            // fails and the job goes to recovery.
            for (var c : pending.costs()) {
                if (c.remainder() == Items.AIR) continue;
                var origin = takes.stream()
                    .filter(t -> ItemKey.of(t.source().before(), level.registryAccess()).equals(c.key()))
                    .findFirst().orElseThrow().source();
                for (int count = c.count(); count > 0;) {
                    var stack = new ItemStack(c.remainder(), Math.min(count, c.remainder().getDefaultMaxStackSize()));
                    transfer.held.add(new ItemAccounting.Holding(origin.source(), origin.slot(), stack));
                    count -= stack.getCount();
                }
            }
            deliver();
            if (transfer.uncertain) { recover("provider_contract"); return; }
            // OWED when some remainders could not be delivered; they are returned later through
            // returnOwed.
            status = transfer.held.isEmpty() ? Status.BUILDING : Status.OWED;
            reason = transfer.held.isEmpty() ? "building" : "returns";
            controllerPause = false;
            resetOperation();
            // releasePlacement runs as the action after this checkpoint is written.
            save(this::releasePlacement);
        } catch (PaidWorld.Wait wait) {
            operationRecord.putString("Phase", "ABORTED");
            pauseNow(wait.reason);
        } catch (RuntimeException failure) {
            NorlaVio.LOGGER.error("Survival commit failed for {}", id, failure);
            recover("error");
        } finally {
            // Released on every path, including after a checkpoint has been queued.
            WorldEditGuard.release(level);
        }
    }

    /**
     * Gives held stacks back using the current sources, only to slots that Supplies accepts for
     * this plan.
     */
    private void deliver() {
        ItemAccounting.giveBack(transfer, sources, this::reopen,
            (ref, slot) -> Supplies.eligible(plan, ref, slot));
    }

    private void placementEffects() {
        if (!plan.options.sounds() && !plan.options.particles()) return;
        // Throttled to one effect per 4 game ticks: after an effect at tick 100, a placement at
        // 103 plays nothing and one at 104 plays.
        if (lastEffect != Long.MIN_VALUE && level.getGameTime() - lastEffect < 4) return;
        lastEffect = level.getGameTime();
        var pos = pending.changes().isEmpty() ? pending.entity().blockPosition()
            : pending.changes().getFirst().pos();
        if (plan.options.sounds()) {
            // Entity-only operations have no block change, so oak planks provide the sound.
            var state = pending.changes().isEmpty() ? Blocks.OAK_PLANKS.defaultBlockState()
                : pending.changes().getFirst().after();
            var sound = state.getSoundType();
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, 0.25f, sound.getPitch());
        }
        if (plan.options.particles())
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0);
    }

    /**
     * Returns whatever was extracted; the job pauses with the failure reason, or becomes OWED if
     * something could not be returned.
     */
    private void compensate(String failure) {
        operationRecord.putString("Phase", "ROLLED_BACK");
        deliver();
        if (transfer.uncertain) { recover("provider_contract"); return; }
        status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
        reason = transfer.held.isEmpty() ? failure : "returns";
        controllerPause = false;
        resetOperation();
        save(() -> {});
    }

    private void returnOwed() {
        // Only sets the flag; tick scans destinations and then calls publishReturn.
        returning = true;
        returnScan = null;
    }

    /**
     * A two-phase return: PREPARED is journaled first and items are delivered only after that
     * write succeeds, so a crash between the two is restored as RECOVERY.
     */
    private void publishReturn() {
        // When the guard is busy the flag is set again, so the next tick rescans destinations and
        // tries once more.
        if (!WorldEditGuard.acquire(level)) { returning = true; return; }
        try {
            operationRecord.putString("Phase", "PREPARED");
            save(() -> {
                if (!WorldEditGuard.acquire(level)) { recover("busy"); return; }
                try {
                    deliver();
                    if (transfer.uncertain) { recover("provider_contract"); return; }
                    operationRecord.putString("Phase", "RETURNED");
                    // All returned: CANCELLED if a cancel is pending, otherwise PAUSED; anything
                    // still held leaves the job OWED.
                    status = transfer.held.isEmpty() ? cancelRequested ? Status.CANCELLED : Status.PAUSED : Status.OWED;
                    reason = transfer.held.isEmpty() ? cancelRequested ? cancelWhy : "manual" : "returns";
                    controllerPause = false;
                    save(() -> {});
                } finally {
                    WorldEditGuard.release(level);
                }
            });
        } finally {
            WorldEditGuard.release(level);
        }
    }

    private void finishCancel() {
        status = Status.CANCELLED; reason = cancelWhy; controllerPause = false;
        operationRecord.putString("Phase", "CANCELLED"); resetOperation();
        save(() -> {});
    }

    /**
     * Always ends in PAUSED, and resets the retry count and any operation in progress.
     */
    private void pauseNow(String why) {
        reinspections = 0;
        boolean active = status == Status.CHECKING || status == Status.BUILDING
            || status == Status.PAUSED && (waitingChunks || controllerPause);
        boolean lost = controllerLost || printerPosition != null && controllerGone();
        // controllerPause is set only for a "manual" pause caused by a lost controller while the
        // job was active and not manually paused; for example controllerUnavailable during
        // BUILDING makes the job autoResumable.
        controllerPause = why.equals("manual") && lost && !manualPause && active; controllerLost = false;
        manualPause = false; returning = false; returnScan = null;
        // Only a chunk pause with no user request is retried automatically.
        waitingChunks = why.equals("chunks") && !pauseRequested && !cancelRequested;
        retryChunks = level.getGameTime() + 20L;
        status = Status.PAUSED; reason = why; resetOperation();
        // Skipped before the create write has succeeded or while another write is in flight.
        if (created && write == null) save(() -> {});
    }

    /**
     * For example an operation that keeps changing is retried on the first three "changed" waits
     * and the fourth returns false, which pauses the job.
     */
    private boolean reinspect(PaidWorld.Wait wait, boolean recorded) {
        if (!wait.reason.equals("changed")) return false;

        if (operation != reinspected) {
            reinspected = operation;
            reinspections = 0;
        }
        if (++reinspections > MAX_REINSPECTIONS) return false;

        operationRecord.putString("Phase", "ABORTED");

        int op = operation;
        resetOperation();
        // Rewinds the cursor so the same operation is inspected next, and takes back its visited
        // count.
        cursor = op;
        visited = Math.max(0, visited - 1);

        // Only the commit path saves, since only there was the PREPARED record already journaled.
        if (recorded) save(() -> {});
        return true;
    }

    private int reinspected = -1;

    private void recover(String why) {
        // Sets uncertain so that a restore of this checkpoint is also treated as RECOVERY.
        returning = false; returnScan = null; releasePlacement(); status = Status.RECOVERY; reason = why; controllerPause = false; transfer.uncertain = true;
        save(() -> {});
    }

    private void releasePlacement() {
        PaidEntities.release(heldPlacement);
        heldPlacement = null;
    }

    private void resetOperation() { operation = -1; pending = null; scan = null; takes = List.of(); }

    /**
     * Replaces the in-flight write; next runs on the tick that sees the new write succeed.
     */
    private void save(Runnable next) {
        write = watched(store.checkpoint(id, snapshot(false)));
        afterWrite = next;
    }

    /**
     * Records the operation index, each block change with its before and after state and data, any
     * spawn, and each withdrawal with its source slot, prior item snapshot and count, which is
     * what recovery inspects.
     */
    private CompoundTag prepared() {
        var n = new CompoundTag(); n.putString("Phase", "PREPARED"); n.putInt("Index", operation);
        var changes = new ListTag();
        for (var c : pending.changes()) {
            var tag = new CompoundTag(); tag.putIntArray("Pos", SurvivalCodec.pos(c.pos()));
            tag.put("Before", VanillaStructureReader.writeState(c.before())); tag.put("After", VanillaStructureReader.writeState(c.after()));
            if (c.beforeData() != null) tag.put("BeforeData", c.beforeData());
            if (c.afterData() != null) tag.put("AfterData", c.afterData());
            changes.add(tag);
        }
        n.put("Changes", changes);
        if (pending.spawn() != null) n.put("Spawn", pending.spawn().data());
        var withdrawals = new ListTag();
        for (var t : takes) {
            var tag = new CompoundTag();
            tag.put("Source", t.source().source().save()); tag.putInt("Slot", t.source().slot());
            tag.put("Before", ItemSnapshots.write(t.source().before(), level.registryAccess())); tag.putInt("Count", t.count());
            withdrawals.add(tag);
        }
        n.put("Withdrawals", withdrawals);
        return n;
    }

    /**
     * Writes the full journal state; clean is stored as Clean, which a restore requires before
     * treating the job as safe.
     */
    public CompoundTag snapshot(boolean clean) {
        var n = new CompoundTag(); n.putInt("Schema", 1);
        if (printerPosition != null) {
            n.putIntArray("PrinterPosition", SurvivalCodec.pos(printerPosition));
            Nbt.putUuid(n, "PrinterController", printerController);
        }
        n.putInt("Total", plan.size());
        Nbt.putUuid(n, "Id", id); Nbt.putUuid(n, "Owner", owner);
        n.putString("Dimension", level.dimension().identifier().toString()); n.putString("Name", name);
        n.putString("Status", status.name()); n.putString("Reason", reason); n.putBoolean("Clean", clean);
        n.putBoolean("Cancel", cancelRequested); n.putLongArray("Complete", complete.toLongArray());
        n.putLongArray("Matched", matched.toLongArray());
        n.put("Operation", operationRecord.copy()); n.putBoolean("Uncertain", transfer.uncertain);
        n.putBoolean("ControllerPause", controllerPause);
        var held = new ListTag();
        for (var h : transfer.held) {
            var tag = new CompoundTag();
            tag.put("Source", h.source().save()); tag.putInt("Slot", h.slot());
            tag.put("Stack", ItemSnapshots.write(h.stack(), level.registryAccess())); held.add(tag);
        }
        n.put("Held", held); n.putString("OwnerName", ownerName); n.putString("Rules", rules);
        var ancestors = new ListTag();
        for (var ancestor : predecessors) ancestors.add(Nbt.createUuid(ancestor));
        n.put("Predecessors", ancestors);
        return n;
    }

    /**
     * Synchronous shutdown: waits for the in-flight write and drops its queued action, so a step
     * whose commit never ran still has its PREPARED record.
     */
    public void quiesce() {
        if (write != null) {
            try {
                write.join();
            } catch (RuntimeException ex) {
                status = Status.RECOVERY;
                reason = "storage";
                controllerPause = false;
            }
            write = null;
            afterWrite = null;
        }

        releasePlacement();
        // Running printer jobs and jobs waiting on chunks are marked as controller pauses so they
        // can resume on their own after restart.
        if (printerPosition != null && !manualPause && (
            status == Status.CHECKING || status == Status.BUILDING
                || status == Status.PAUSED && waitingChunks)) controllerPause = true;
        // PREPARED with nothing held means no items were moved, so it is marked ABORTED; PREPARED
        // with held items stays and is restored as RECOVERY.
        if (operationRecord.getStringOr("Phase", "").equals("PREPARED") && transfer.held.isEmpty())
            operationRecord.putString("Phase", "ABORTED");
        if (!terminal() && status != Status.RECOVERY) {
            status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
            reason = "restart";
        }
        // Blocks until the final checkpoint is stored; a failure here is thrown to the caller.
        store.checkpoint(id, snapshot(false)).join();
    }
}
