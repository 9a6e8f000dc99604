/*
 * Runs one survival build job: it walks the operations of a SurvivalPlan, pays for each from the
 * owner's supplies, and journals every step through SurvivalStore. Each tick first drains the one
 * outstanding journal write and runs its completion callback. It then either runs the checking
 * pass, which totals what is still needed and verifies stock, or picks one operation, scans
 * sources, allocates materials, and journals a PREPARED record. Items are extracted, the change
 * applied and leftovers returned only in the callback of that save. Pause and cancel are stored as
 * flags and carried out at once only when no save, tick or commit is running; otherwise a later
 * tick acts on them. A restart rebuilds state from the checkpoint and falls into RECOVERY when
 * that checkpoint is not clean, and RECOVERY is left through resolveRecovery.
 */
package com.norlavio.neoforge.survival;

import com.mojang.authlib.GameProfile;
import com.norlavio.core.PlacementRate;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.schematic.VanillaStructureReader;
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
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

public final class SurvivalJob {
  public enum Status {
    CHECKING,
    BUILDING,
    PAUSED,
    /**
     * Items taken for an operation are still held and must be given back before the job can go on.
     */
    OWED,
    COMPLETE,
    CANCELLED,
    /**
     * Entered when a journal write fails, when an extraction or return is uncertain, or when a
     * restart finds an unclean checkpoint; pause, resume and cancel ignore this state.
     */
    RECOVERY
  }

  /**
   * How an owner settles a RECOVERY job: NOT_APPLIED clears the recorded operation's done bit,
   * APPLIED sets it, and CLOSE leaves both bits and cancels the job.
   */
  public enum Resolution {
    NOT_APPLIED,
    APPLIED,
    CLOSE
  }

  public final UUID id, owner;
  public final String name;
  public final class_3218 level;
  public final SurvivalPlan plan;
  private final SurvivalStore store;
  /**
   * Null for jobs without a printer; when set, printerController is set too, and the restoring
   * constructor rejects a checkpoint where only one of them is present.
   */
  private class_2338 printerPosition;
  private UUID printerController;
  private final Supplier<class_3222> ownerLookup;
  /**
   * Bits are operation indexes in plan order. done marks finished operations; matched marks those
   * found already in place without paying, and is set together with done. Restore rejects bits at
   * or past plan.size().
   */
  private final BitSet done = new BitSet(), matched = new BitSet();
  /**
   * Net count per item still required by the unfinished operations, kept up to date by add() with
   * +1 or -1.
   */
  private final Map<ItemKey, Long> needed = new HashMap<>();
  /**
   * Per-operation cost overrides, kept only where a live inspection differed from plan.costs.
   */
  private final Map<Integer, List<PlacementCosts.Ingredient>> costs = new HashMap<>();
  private Status status = Status.CHECKING;
  private String reason = "checking";
  /**
   * verifyFailures counts consecutive "changed" retries of the operation whose index is held in
   * lastVerify.
   */
  private int verifyFailures, lastVerify = -1;
  private static final int MAX_VERIFY = 3;
  /**
   * Rule-target fingerprint taken when the job was created; stale() compares it with the current
   * one.
   */
  private String ruleFingerprint = "";
  private String cancelReason = "cancelled";
  private Set<UUID> ancestors = Set.of();

  /**
   * Ancestors plus this job's own id as an unmodifiable set, so a job made with one batch id
   * yields two entries.
   */
  public Set<UUID> receipts() {
    HashSet<UUID> result = new HashSet<>(ancestors);
    result.add(id);
    return Set.copyOf(result);
  }

  /**
   * checking is the next index for the checking pass, inspectOperation the round-robin cursor
   * while building, and attempts the number of operations inspected in a row without progress.
   */
  private int checking, inspectOperation, attempts;
  /**
   * Index of the operation in flight, or -1 when none is selected.
   */
  private int operation = -1;
  /**
   * creative is true while the checking pass still has to run, and resume() sets it again.
   * cancelRequested persists once set, cancelPending means the cancel has not yet been acted on,
   * and created turns true only after the first journal write completes.
   */
  private boolean creative = true, cancelRequested, cancelPending, pauseRequested, created;
  /**
   * beginning and ticking mark a running commit or tick, which stops pause() and cancel() from
   * acting directly. controllerPaused marks a pause caused by printer loss that autoResumable()
   * may undo, and waitingChunks a "chunks" pause retried every 20 game ticks.
   */
  private boolean beginning, ticking, controllerPaused, controllerLost, userPaused, waitingChunks;
  private long waitUntil;
  private String ownerCurrentName = "";
  /**
   * Built lazily the first time the owner is offline but their name is known, then reused.
   */
  private OfflineOwner offlineOwner;
  /**
   * scan serves both the checking pass and the per-operation source scan; returnScan looks for
   * destinations while held items are being returned.
   */
  private Supplies.Scan scan, returnScan;
  private boolean returning;
  private final Supplies.SourceCache sourceCache = new Supplies.SourceCache();
  private List<Supplies.Ref> sources = List.of();
  private List<Supplies.Take> materials = List.of();
  /**
   * pending is the inspection of the operation in flight; spawned keeps a committed check with an
   * entity spawn until releasePlacement() runs.
   */
  private PaidWorld.Check pending, spawned;
  private ItemAccounting.Transfer transfer = new ItemAccounting.Transfer();
  /**
   * The Operation compound written to every checkpoint; its Phase tracks PREPARED, COMMITTED,
   * ROLLED_BACK, ABORTED and similar steps.
   */
  private class_2487 record = new class_2487();
  /**
   * The single journal write in flight; while it is non-null, resume and recovery are refused and
   * pause and cancel are deferred. saveDone runs on a later tick, once that write has completed
   * without failure.
   */
  private CompletableFuture<Void> pendingSave;
  private Runnable saveDone;
  /**
   * Volatile because watched() runs it from whatever thread completes the save.
   */
  private volatile Runnable onSaved = () -> {};

  /**
   * The notification attached by watched() runs whatever callback was current when the save
   * completed, so an already finished save is reported here directly; once tick has drained
   * pendingSave, nothing is run.
   */
  public void onJournalReady(Runnable callback) {
    onSaved = Objects.requireNonNull(callback);
    CompletableFuture<Void> current = pendingSave;
    if (current != null && current.isDone()) onSaved.run();
  }

  /**
   * The callback runs on success and on failure, and an exception from it is logged and dropped.
   * The original future is returned, not the whenComplete stage, so join() in tick still sees the
   * store's own failure.
   */
  private CompletableFuture<Void> watched(CompletableFuture<Void> save) {
    save.whenComplete((ignored, failure) -> {
      try {
        onSaved.run();
      } catch (RuntimeException exception) {
        NorlaVio.LOGGER.debug("Journal completion notification failed", exception);
      }
    });
    return save;
  }

  /**
   * ready() is asked before inspecting and acquire() only once an operation will actually change
   * the world.
   */
  private final PlacementRate rate = new PlacementRate();
  /**
   * Game time of the last effect; Long.MIN_VALUE means no effect has been played yet.
   */
  private long lastEffect = Long.MIN_VALUE;

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      UUID batch) {
    // The default lookup resolves owner through the level each time it is called, so a player who
    // reconnects is found again.
    this(
        id,
        owner,
        name,
        level,
        plan,
        store,
        () -> level.method_8503().method_3760().method_14602(owner),
        batch);
  }

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store) {
    this(
        id,
        owner,
        name,
        level,
        plan,
        store,
        () -> level.method_8503().method_3760().method_14602(owner));
  }

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      Supplier<class_3222> ownerLookup) {
    this(id, owner, name, level, plan, store, ownerLookup, null);
  }

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      Supplier<class_3222> ownerLookup, UUID batch) {
    this(
        id,
        owner,
        name,
        level,
        plan,
        store,
        ownerLookup,
        batch,
        null,
        null,
        "");
  }

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      Supplier<class_3222> ownerLookup, UUID batch, class_2338 printer, UUID controller,
      String ownerName) {
    // A batch id becomes the only ancestor; a null batch gives none.
    this(
        id,
        owner,
        name,
        level,
        plan,
        store,
        ownerLookup,
        batch,
        printer,
        controller,
        ownerName,
        batch == null ? Set.of() : Set.of(batch));
  }

  public SurvivalJob(
      UUID id, UUID owner, String name, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      Supplier<class_3222> ownerLookup, UUID batch, class_2338 printer, UUID controller,
      String ownerName, Set<UUID> ancestors) {
    this.printerPosition = printer == null ? null : printer.method_10062();
    this.printerController = controller;
    this.ownerCurrentName = ownerName;
    this.id = id;
    this.ancestors = Set.copyOf(ancestors);
    this.owner = owner;
    this.name = name;
    this.level = level;
    this.plan = plan;
    this.store = store;
    this.ownerLookup = ownerLookup;
    // An online owner's current name overrides ownerName, because player() needs a name to act for
    // the owner while they are offline.
    class_3222 current = ownerLookup.get();
    if (current != null && current.method_5667().equals(owner)) {
      ownerCurrentName = VersionBridge.name(current.method_7334());
    }
    this.ruleFingerprint = SchematicRules.fingerprint(plan.ruleTargets());
    // The creation record is written at once; created flips only when tick sees this write
    // succeed, so pause() does not checkpoint before it.
    pendingSave = watched(store.create(id, plan, snapshot(false)));
    saveDone = () -> created = true;
  }

  private SurvivalJob(
      SurvivalStore.Saved saved, class_3218 level, SurvivalPlan plan, SurvivalStore store,
      Supplier<class_3222> ownerLookup) {
    class_2487 state = saved.state();
    // Only schema 1 is accepted, and the stored Id must match the id the store found the record
    // under.
    if (state.method_68083("Schema", 0) != 1 || !Nbt.uuid(state, "Id").equals(saved.id()))
      throw new IllegalArgumentException("Invalid job checkpoint");
    this.id = saved.id();
    this.owner = Nbt.uuid(state, "Owner");
    this.name = state.method_68564("Name", "");
    this.level = level;
    this.plan = plan;
    this.store = store;
    this.created = true;
    this.ownerLookup = ownerLookup;
    if (state.method_10545("PrinterPosition")) {
      printerPosition = SurvivalCodec.pos(Nbt.ints(state, "PrinterPosition"));
      if (!Nbt.hasUuid(state, "PrinterController"))
        throw new IllegalArgumentException("Invalid printer link");
      printerController = Nbt.uuid(state, "PrinterController");
    }
    // Printer presence must agree with plan.printerNamespace, and a PrinterController without a
    // PrinterPosition is rejected.
    if ((plan.printerNamespace != null) != (printerPosition != null)
        || printerPosition == null && state.method_10545("PrinterController"))
      throw new IllegalArgumentException("Invalid printer journal authority");
    ownerCurrentName = state.method_68564("OwnerName", "");
    if (ownerCurrentName.length() > 16) throw new IllegalArgumentException("Invalid owner name");
    ruleFingerprint = state.method_68564("Rules", "");
    HashSet<UUID> loaded = new HashSet<>();
    if (Nbt.hasUuid(state, "Predecessor")) loaded.add(Nbt.uuid(state, "Predecessor"));
    // 11 = int array tags, 10 = compound tags
    for (class_2520 raw : Nbt.list(state, "Predecessors", 11))
      loaded.add(Nbt.loadUuid(raw));
    ancestors = Set.copyOf(loaded);
    done.or(BitSet.valueOf(Nbt.longs(state, "Complete")));
    matched.or(BitSet.valueOf(Nbt.longs(state, "Matched")));
    // For a plan of 10 operations a set bit 10 gives length 11, which fails here.
    if (done.length() > plan.size() || matched.length() > plan.size())
      throw new IllegalArgumentException("Invalid progress");
    record = state.method_68568("Operation").method_10553();
    cancelRequested = state.method_68566("Cancel", false);
    // Each Held entry rebuilds an owed item with its source reference, slot and stack snapshot.
    for (class_2520 raw : Nbt.list(state, "Held", 10)) {
      class_2487 source = (class_2487) raw;
      class_1799 snapshot =
          ItemSnapshots.read(source.method_68568("Stack"), level.method_30349());
      transfer.held.add(
          new ItemAccounting.Holding(
              Supplies.Ref.read(source.method_68568("Source")),
              source.method_68083("Slot", 0),
              snapshot));
    }
    for (ItemKey key : plan.requirements) key.stack(level.method_30349());
    // Indexes from anchors.length up to plan.size() are the entity entries; their saved data is
    // restored into the level.
    for (int i = plan.anchors.length; i < plan.size(); i++)
      SavedEntityData.restore(level, plan.entityData(i, id));
    transfer.uncertain = state.method_68566("Uncertain", false);
    // An exact restart needs a Clean checkpoint, no uncertain transfer, a non-RECOVERY status and
    // no operation left in PREPARED; anything else makes the job RECOVERY with reason "recovery".
    boolean exactRestart =
        state.method_68566("Clean", false) && !transfer.uncertain
            && !state.method_68564("Status", "").equals("RECOVERY")
            && !record.method_68564("Phase", "").equals("PREPARED");
    status =
        exactRestart
            ? transfer.held.isEmpty() ? Status.PAUSED : Status.OWED
            : Status.RECOVERY;
    reason = exactRestart ? "restart" : "recovery";
    // A controller pause survives only an exact restart that lands in PAUSED.
    controllerPaused =
        exactRestart && status == Status.PAUSED && state.method_68566("ControllerPause", false);
    // The restored state is journaled at once; created is already true, so saveDone has nothing to
    // do.
    pendingSave = watched(store.checkpoint(id, snapshot(false)));
    saveDone = () -> {};
  }

  public static SurvivalJob restore(
      SurvivalStore.Saved saved, class_3218 level, SurvivalStore store) {
    return restore(
        saved, level, store, () -> level.method_8503().method_3760().method_14602(saved.owner()));
  }

  public static SurvivalJob restore(
      SurvivalStore.Saved saved, class_3218 level, SurvivalStore store,
      Supplier<class_3222> ownerLookup) {
    // A saved job is rebuilt only when the store marks it usable, has an identity, and that
    // identity's dimension string equals this level's.
    if (!saved.usable()
        || saved.identity() == null
        || !saved.identity().dimension().equals(level.method_27983().method_29177().toString()))
      throw new IllegalArgumentException("Unverified saved job");
    return new SurvivalJob(saved, level, saved.plan(), store, ownerLookup);
  }

  public Status status() {
    return status;
  }

  public String reason() {
    return reason;
  }

  public int done() {
    return done.cardinality();
  }

  public int matched() {
    return matched.cardinality();
  }

  public int owed() {
    // Sums the counts of all held stacks; holdings of 16 and 3 give 19.
    return transfer.held.stream().mapToInt(value -> value.stack().method_7947()).sum();
  }

  public boolean writing() {
    return pendingSave != null;
  }

  CompletableFuture<Void> pendingWrite() {
    // copy() returns a new future, so completing it does not affect the job's own write.
    return pendingSave == null ? null : pendingSave.copy();
  }

  public RecoveryInspection.View inspectRecovery() {
    // Needs RECOVERY with no write in flight, because the view is built from a fresh snapshot of
    // the journal state.
    if (status != Status.RECOVERY || pendingSave != null)
      throw new IllegalStateException("Recovery is not ready for inspection");
    return RecoveryInspection.inspect(
        level, ownerLookup.get(), plan, snapshot(false));
  }

  /**
   * Only the owner may resolve. The fingerprint must equal the hash of the current snapshot,
   * otherwise stale_recovery is thrown, and the fresh inspection must still show the state the
   * chosen resolution claims. The edited copy and the inspection go to the store, and the
   * in-memory fields change only in saveDone, after tick sees that write succeed.
   */
  public void resolveRecovery(UUID actor, String inspectedFingerprint, Resolution resolution) {
    if (!owner.equals(actor) || status != Status.RECOVERY || pendingSave != null)
      throw new IllegalArgumentException("Recovery authority");
    class_2487 before = snapshot(false);
    String current = JournalIdentity.hash(before);
    if (!current.equals(inspectedFingerprint)) throw new IllegalArgumentException("stale_recovery");
    RecoveryInspection.View inspection = inspectRecovery();
    if ((resolution == Resolution.NOT_APPLIED && !inspection.beforeMatches())
        || (resolution == Resolution.APPLIED && !inspection.afterMatches()))
      throw new IllegalArgumentException("stale_recovery");
    class_2487 after = before.method_10553();
    BitSet nextDone = BitSet.valueOf(Nbt.longs(after, "Complete"));
    BitSet nextMatched = BitSet.valueOf(Nbt.longs(after, "Matched"));
    class_2487 nextRecord = after.method_68568("Operation");
    // A missing Index yields -1, so no bits change. With Index 5, APPLIED sets done bit 5 and
    // NOT_APPLIED clears it; both clear matched bit 5, while CLOSE leaves both bits alone.
    int index = nextRecord.method_10545("Index") ? nextRecord.method_68083("Index", 0) : -1;
    if (index >= 0 && index < plan.size()) {
      if (resolution == Resolution.APPLIED) {
        nextDone.set(index);
      } else if (resolution == Resolution.NOT_APPLIED) {
        nextDone.clear(index);
      }
      if (resolution != Resolution.CLOSE) nextMatched.clear(index);
    }
    after.method_10564("Complete", nextDone.toLongArray());
    after.method_10564("Matched", nextMatched.toLongArray());
    after.method_10582(
        "Status", resolution == Resolution.CLOSE ? Status.CANCELLED.name() : Status.PAUSED.name());
    after.method_10582("Reason", resolution == Resolution.CLOSE ? "recovery_closed" : "recovered");
    after.method_10556("Cancel", resolution == Resolution.CLOSE);
    after.method_10556("Uncertain", false);
    // Held items are dropped from the record and Clean is set false, so the resolved job never
    // counts as an exact restart.
    after.method_10566("Held", new class_2499());
    nextRecord.method_10582("Phase", "RECOVERED_" + resolution.name());
    after.method_10556("Clean", false);
    pendingSave =
        watched(store.resolve(id, actor, resolution.name(), before, after, inspection));
    saveDone =
        () -> {
          done.clear();
          done.or(nextDone);
          matched.clear();
          matched.or(nextMatched);
          transfer = new ItemAccounting.Transfer();
          record = nextRecord.method_10553();
          status = resolution == Resolution.CLOSE ? Status.CANCELLED : Status.PAUSED;
          reason = after.method_68564("Reason", "");
          controllerPaused = false;
          cancelRequested = resolution == Resolution.CLOSE;
          cancelPending = false;
          // The resolved job stays paused until someone calls resume().
          pauseRequested = true;
          waitingChunks = false;
          releasePlacement();
          operation = -1;
          pending = null;
          scan = null;
          materials = List.of();
        };
  }

  public boolean terminal() {
    return status == Status.COMPLETE || status == Status.CANCELLED;
  }

  /**
   * userPaused keeps pause() from turning this into a controller pause. If a save, commit or tick
   * is running, tick or controlWait acts on pauseRequested later.
   */
  public void pause() {
    if (terminal() || status == Status.RECOVERY) return;
    pauseRequested = true;
    userPaused = true;
    controllerPaused = false;
    if (pendingSave == null && !beginning && !ticking) pause("manual");
  }

  /**
   * Only a PAUSED or OWED job with no write in flight resumes. Owed items are returned first and a
   * requested cancel is finished; otherwise the checking pass restarts from index 0 with needed
   * and costs rebuilt.
   */
  public void resume() {
    if ((status != Status.PAUSED && status != Status.OWED) || pendingSave != null) return;
    pauseRequested = false;
    waitingChunks = false;
    controllerLost = false;
    userPaused = false;
    if (!transfer.held.isEmpty()) {
      returnOwed();
      return;
    }
    if (cancelRequested) {
      finishCancel();
      return;
    }
    creative = true;
    checking = 0;
    needed.clear();
    costs.clear();
    scan = null;
    sourceCache.clear();
    attempts = 0;
    status = Status.CHECKING;
    reason = "checking";
    controllerPaused = false;
  }

  /**
   * Works like pause() but records the loss, so pause() may mark a controller pause that
   * autoResumable() can undo.
   */
  public void controllerUnavailable() {
    if (terminal() || status == Status.RECOVERY) return;
    controllerLost = true;
    pauseRequested = true;
    if (pendingSave == null && !beginning && !ticking) pause("manual");
  }

  public boolean autoResumable() {
    return printerPosition != null
        && controllerPaused
        && !userPaused
        && status == Status.PAUSED
        && pendingSave == null
        && transfer.held.isEmpty()
        && !cancelRequested
        && !stale();
  }

  public boolean stale() {
    return !ruleFingerprint.equals(SchematicRules.fingerprint(plan.ruleTargets()));
  }

  /**
   * The reason is used later by finishCancel() and by publishReturn() when a cancelled job has
   * nothing left owed.
   */
  public void cancel(String why) {
    if (terminal() || status == Status.RECOVERY) return;
    cancelReason = why;
    cancel();
  }

  public void cancel() {
    if (terminal() || status == Status.RECOVERY) return;
    cancelRequested = true;
    cancelPending = true;
    if (pendingSave == null && !beginning && !ticking) cancelNow();
  }

  /**
   * Owed items go back first; because cancelRequested stays true, publishReturn ends the job as
   * CANCELLED once everything is returned.
   */
  private void cancelNow() {
    cancelPending = false;
    if (!transfer.held.isEmpty()) returnOwed();
    else finishCancel();
  }

  public boolean printerLinked(class_2338 position, UUID controller) {
    return printerPosition != null
        && printerPosition.equals(position)
        && Objects.equals(printerController, controller);
  }

  /**
   * Unlinked jobs always count as available. The shift turns a coordinate into its 16-block chunk
   * index, for example 37 >> 4 = 2 and -17 >> 4 = -2, and the block entity is read only when both
   * chunk tests pass.
   */
  private boolean controllerAvailable() {
    if (printerPosition == null) return true;
    int chunkX = printerPosition.method_10263() >> 4;
    int chunkZ = printerPosition.method_10260() >> 4;
    if (level.method_14178().method_21730(chunkX, chunkZ) == null
        || !level.method_14178().method_37114(class_1923.method_8331(chunkX, chunkZ)))
      return false;
    return level.method_8321(printerPosition) instanceof PrinterBlockEntity printer
        && !printer.resumeRequired
        && Objects.equals(printer.controller, printerController)
        && Objects.equals(printer.owner, owner)
        && Objects.equals(printer.job, id)
        && printer.running;
  }

  /**
   * A looser test than controllerAvailable(): a printer that is merely stopped, owned by someone
   * else or needing a resume is not gone. Needs printerPosition non-null, which pause() checks
   * before calling it.
   */
  private boolean controllerGone() {
    int chunkX = printerPosition.method_10263() >> 4;
    int chunkZ = printerPosition.method_10260() >> 4;
    if (level.method_14178().method_21730(chunkX, chunkZ) == null
        || !level.method_14178().method_37114(class_1923.method_8331(chunkX, chunkZ))) return true;
    return !(level.method_8321(printerPosition) instanceof PrinterBlockEntity printer)
        || !Objects.equals(printer.controller, printerController)
        || !Objects.equals(printer.job, id);
  }

  /**
   * An offline owner with a known name is served by the cached OfflineOwner, authorized on every
   * call. An unusable or mismatched online owner, or an offline owner without a name, throws
   * Wait("owner"), which pauses the job. A valid online owner refreshes the stored name.
   */
  private class_3222 player() {
    class_3222 current = ownerLookup.get();
    if (current == null) {
      if (ownerCurrentName.isEmpty()) throw new PaidWorld.Wait("owner");
      if (offlineOwner == null) {
        offlineOwner = new OfflineOwner(level, new GameProfile(owner, ownerCurrentName));
      }
      offlineOwner.authorize();
      return offlineOwner;
    }
    if (!current.method_5667().equals(owner)
        || current.method_51469().method_8503() != level.method_8503()
        || !current.method_5805()
        || current.method_7325()
        || current.method_68878()
        || !current.method_7294()) throw new PaidWorld.Wait("owner");
    ownerCurrentName = VersionBridge.name(current.method_7334());
    return current;
  }

  /**
   * Used by Supplies as a filter: a position is replaced when the plan has a state there that
   * fails method_26215 and the world does not already match it.
   */
  private boolean replaced(class_2338 position) {
    class_2680 wanted = plan.stateAt(position);
    return wanted != null
        && !wanted.method_26215()
        && !PaidWorld.matches(level.method_8320(position), wanted);
  }

  /**
   * Returns null when the source cannot be opened any more.
   */
  private ItemAccess reopen(Supplies.Ref value) {
    Supplies.View current = Supplies.open(level, player(), plan, value, this::replaced);
    return current == null ? null : current.handler();
  }

  private List<PlacementCosts.Ingredient> cost(int index) {
    return costs.getOrDefault(index, plan.costs(index));
  }

  /**
   * Direction is +1 or -1; an ingredient of count 3 with -1 adds -3. addExact throws on overflow,
   * and the surrounding catch turns that into RECOVERY.
   */
  private void add(List<PlacementCosts.Ingredient> values, int direction) {
    for (PlacementCosts.Ingredient value : values) {
      needed.merge(value.key(), (long) value.count() * direction, Math::addExact);
    }
  }

  public void tick(long deadline, int budget) {
    ticking = true;
    try {
      // Checked even while a write is in flight, so a lost printer becomes a pause request before
      // anything else runs.
      if (printerPosition != null && !controllerAvailable()
          && !terminal() && status != Status.RECOVERY) {
        pauseRequested = true;
      }
      if (pendingSave != null) {
        if (!pendingSave.isDone()) return;
        CompletableFuture<Void> completed = pendingSave;
        pendingSave = null;
        try {
          // join() rethrows a failed write as an unchecked exception. The callback is then dropped
          // and the job enters RECOVERY without trying another checkpoint.
          completed.join();
        } catch (RuntimeException exception) {
          releasePlacement();
          NorlaVio.LOGGER.error("Survival journal failed for {}", id, exception);
          saveDone = null;
          status = Status.RECOVERY;
          reason = "storage";
          controllerPaused = false;
          return;
        }
        Runnable callback = saveDone;
        // Cleared before running, so a callback that calls save() installs its own saveDone.
        saveDone = null;
        if (callback != null) callback.run();
        // A deferred cancel or pause is carried out only if the callback did not start a new
        // write.
        if (pendingSave == null && !terminal() && status != Status.RECOVERY) {
          if (cancelPending) {
            cancelNow();
          } else if (pauseRequested && (status == Status.CHECKING || status == Status.BUILDING)) {
            pause("manual");
          }
        }
        if (pendingSave != null) return;
      }
      if (terminal() || status == Status.RECOVERY) {
        returning = false;
        returnScan = null;
        return;
      }
      // The destination scan runs across ticks within the same deadline and budget; publishReturn
      // starts only once it is done.
      if (returning) {
        if (returnScan == null) {
          returnScan = Supplies.Scan.destinations(level, player(), plan, this::replaced);
        }
        returnScan.tick(deadline, budget);
        if (returnScan.done()) {
          sources = returnScan.sources();
          returnScan = null;
          returning = false;
          publishReturn();
        }
        return;
      }
      // A "chunks" pause retries every 20 game ticks; waitUntil is pushed forward before resume()
      // so a retry that fails again waits another 20.
      if (status == Status.PAUSED
          && waitingChunks
          && level.method_8510() >= waitUntil) {
        waitUntil = level.method_8510() + 20L;
        resume();
      }
      if (terminal() || status == Status.PAUSED
          || status == Status.OWED || status == Status.RECOVERY) return;
      // Called for its check: an unusable owner throws Wait and pauses the job.
      player();
      // While the guard is busy the tick is skipped without pausing.
      if (WorldEditGuard.busy(level)) return;
      if (cancelRequested) {
        finishCancel();
        return;
      }
      if (pauseRequested) {
        pause("manual");
        return;
      }
      // budget caps the steps and deadline caps wall time; each step either advances the checking
      // cursor or handles one operation.
      for (int i = 0; i < budget && System.nanoTime() < deadline; i++) {
        if (creative) {
          // Checking pass: total up the materials still needed, then verify stock once.
          if (checking >= plan.size()) {
            if (scan == null)
              scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache);
            scan.tick(deadline, budget - i);
            if (controlWait()) return;
            if (!scan.done()) return;
            Map<ItemKey, Long> available = scan.stock();
            // If 64 of an item are needed and the scan found 40, the job pauses with the scan's
            // shortage reason.
            for (Map.Entry<ItemKey, Long> entry : needed.entrySet()) {
              if (available.getOrDefault(entry.getKey(), 0L) < entry.getValue())
                throw new PaidWorld.Wait(scan.shortageReason());
            }
            scan = null;
            creative = false;
            status = Status.BUILDING;
            reason = "building";
            controllerPaused = false;
            // BUILDING is journaled before any operation is picked.
            save(() -> {});
            return;
          }
          int source = checking++;
          if (done.get(source)) continue;
          PaidWorld.Check check =
              PaidWorld.inspectWithAncestors(
                  level, player(), plan, source, plan::stateAt, false, id, ancestors);
          if (controlWait()) return;
          // Nothing to change at this index, so it counts as done and matched without adding to
          // needed.
          if (check.empty()) {
            done.set(source);
            matched.set(source);
          } else {
            if (!check.costs().equals(plan.costs(source))) {
              costs.put(source, check.costs());
            }
            add(check.costs(), 1);
          }
          continue;
        }
        if (done.cardinality() == plan.size()) {
          status = Status.COMPLETE;
          reason = "complete";
          controllerPaused = false;
          save(() -> {});
          return;
        }
        if (operation < 0) {
          if (!rate.ready(
              level.method_8510(),
              plan.options.rate(),
              ServerSettings.SURVIVAL_RATE.get(),
              ServerSettings.SURVIVAL_MIN_SECONDS.get())) return;
          // A full round without progress means the remaining operations lack support.
          if (attempts++ >= plan.size()) throw new PaidWorld.Wait("supports");
          // Round-robin cursor: with 5 operations and cursor 4, index 4 is taken and the cursor
          // wraps to 0.
          int next = inspectOperation++;
          if (inspectOperation == plan.size()) inspectOperation = 0;
          if (done.get(next)) continue;
          PaidWorld.Check before;
          try {
            before =
                PaidWorld.inspectWithAncestors(
                    level, player(), plan, next, plan::stateAt, true, id, ancestors);
            if (controlWait()) return;
          } catch (PaidWorld.Wait wait) {
            // An operation that is waiting for support is skipped, and attempts keeps counting
            // toward the full-round limit.
            if (wait.reason.equals("supports")) continue;
            throw wait;
          }
          // Already in place mid-build: its cost leaves needed and the failure count resets.
          if (before.empty()) {
            add(cost(next), -1);
            done.set(next);
            matched.set(next);
            attempts = 0;
            continue;
          }
          if (!rate.acquire(
              level.method_8510(),
              plan.options.rate(),
              ServerSettings.SURVIVAL_RATE.get(),
              ServerSettings.SURVIVAL_MIN_SECONDS.get())) return;
          // The cost counted for this operation in needed is replaced by the live one from the
          // inspection.
          add(cost(next), -1);
          add(before.costs(), 1);
          costs.put(next, before.costs());
          operation = next;
          pending = before;
          // A new scan limited to pending.costs() collects the sources for this one operation.
          scan = new Supplies.Scan(level, player(), plan, this::replaced, sourceCache, pending.costs());
        }
        scan.tick(deadline, budget - i);
        if (controlWait()) return;
        if (!scan.done()) return;
        sources = scan.sources();
        try {
          // An allocation shortfall is reported with the scan's own shortage reason.
          materials = Supplies.allocate(scan.slots(), pending.costs(), level.method_30349());
        } catch (PaidWorld.Wait missing) {
          throw new PaidWorld.Wait(scan.shortageReason());
        }
        // The PREPARED record is built here and reaches the journal through save(), before any
        // item leaves a container.
        record = prepared();
        try {
          PaidWorld.unchanged(level, pending);
        } catch (PaidWorld.Wait wait) {
          if (reinspect(wait, false)) return;
          throw wait;
        }
        // Checked again before saving; commit() runs only once the PREPARED checkpoint has been
        // written.
        ItemAccounting.validate(materials, this::reopen);
        save(this::commit);
        return;
      }
    } catch (PaidWorld.Wait wait) {
      pause(wait.reason);
    } catch (RuntimeException exception) {
      returning = false;
      returnScan = null;
      NorlaVio.LOGGER.error("Survival job failed for {}", id, exception);
      status = Status.RECOVERY;
      reason =
          exception instanceof ItemAccounting.ProviderFailure ? "provider_contract" : "error";
      controllerPaused = false;
      save(() -> {});
    } finally {
      ticking = false;
    }
  }

  /**
   * Called after each step that can take a while: a pending cancel comes first, then a pause
   * request or a printer that is no longer available. True tells tick to return at once.
   */
  private boolean controlWait() {
    if (cancelPending) {
      cancelNow();
      return true;
    }
    if (pauseRequested || !controllerAvailable()) {
      pauseRequested = true;
      pause("manual");
      return true;
    }
    return false;
  }

  private void commit() {
    // beginning stops pause() and cancel() from acting while items and world changes are in
    // flight.
    beginning = true;
    try {
      commitNow();
    } finally {
      beginning = false;
    }
  }

  /**
   * Runs as the callback of the PREPARED save. A request that arrived in between aborts before
   * anything is taken.
   */
  private void commitNow() {
    if (cancelRequested || pauseRequested || !controllerAvailable()) {
      record.method_10582("Phase", "ABORTED");
      if (cancelRequested) finishCancel();
      else pause("manual");
      return;
    }
    // The guard is released in the finally block, and that block is entered only after acquire
    // succeeded.
    if (!WorldEditGuard.acquire(level)) {
      record.method_10582("Phase", "ABORTED");
      pause("busy");
      return;
    }
    try {
      class_3222 current = player();
      try {
        // The world is checked again because it may have changed while the PREPARED record was
        // being written.
        PaidWorld.unchanged(level, pending);
      } catch (PaidWorld.Wait wait) {
        if (reinspect(wait, true)) return;
        throw wait;
      }
      for (CreativeRecord.Change change : pending.changes())
        PaidWorld.permission(level, current, change);
      if (pending.spawn() != null) PaidEntities.validate(level, current, pending, true);
      if (!controllerAvailable()) throw new PaidWorld.Wait("printer");
      // An uncertain extraction cannot be undone safely and goes to RECOVERY; an incomplete one
      // gives back what it took.
      transfer =
          ItemAccounting.extract(
              materials, this::reopen);
      if (transfer.uncertain) {
        recover("provider_contract");
        return;
      }
      if (!transfer.complete) {
        compensate(transfer.reason);
        return;
      }
      try {
        PaidWorld.apply(level, current, pending, this::controllerAvailable);
      } catch (RuntimeException failure) {
        // When rollback fails the world state is unknown and the job enters RECOVERY; otherwise
        // the taken items are compensated and the job pauses.
        if (!PaidWorld.rollback(level, pending)) {
          recover("world_changed");
          return;
        }
        compensate(
            failure instanceof PaidWorld.Wait wait ? wait.reason : "placement_failed");
        return;
      }
      // The spawned entity is kept until the COMMITTED checkpoint has saved;
      // save(this::releasePlacement) then frees it.
      if (pending.spawn() != null) spawned = pending;
      done.set(operation);
      add(cost(operation), -1);
      attempts = 0;
      verifyFailures = 0;
      try {
        placementEffects();
      } catch (RuntimeException exception) {
        NorlaVio.LOGGER.debug("Construction effect failed for {}", id, exception);
      }
      record.method_10582("Phase", "COMMITTED");
      transfer.held.clear();
      // Container remainders go back to the slot the ingredient was taken from.
      for (PlacementCosts.Ingredient needed : pending.costs()) {
        if (needed.remainder() == class_1802.field_8162) continue;
        // Uses the first material whose stack before the take has the ingredient's key; if none
        // matches, orElseThrow ends in recover("error").
        Supplies.Slot origin =
            materials.stream()
                .filter(value -> ItemKey.of(value.source().before(), level.method_30349()).equals(needed.key()))
                .findFirst()
                .orElseThrow()
                .source();
        // The remainder is split into stacks no larger than its maximum size, so 20 items with a
        // maximum of 16 become 16 and 4.
        int remaining = needed.count();
        while (remaining > 0) {
          class_1799 stack =
              new class_1799(needed.remainder(), Math.min(remaining, needed.remainder().method_7882()));
          transfer.held.add(new ItemAccounting.Holding(origin.source(), origin.slot(), stack));
          remaining -= stack.method_7947();
        }
      }
      deliver();
      if (transfer.uncertain) {
        recover("provider_contract");
        return;
      }
      // Anything deliver() could not place stays held and leaves the job OWED with reason
      // "returns".
      status = transfer.held.isEmpty() ? Status.BUILDING : Status.OWED;
      reason = transfer.held.isEmpty() ? "building" : "returns";
      controllerPaused = false;
      operation = -1;
      pending = null;
      scan = null;
      materials = List.of();
      save(this::releasePlacement);
    } catch (PaidWorld.Wait wait) {
      record.method_10582("Phase", "ABORTED");
      pause(wait.reason);
    } catch (RuntimeException failure) {
      NorlaVio.LOGGER.error("Survival commit failed for {}", id, failure);
      recover("error");
    } finally {
      WorldEditGuard.release(level);
    }
  }

  private void deliver() {
    // Items go back only to slots that Supplies.eligible accepts for this plan.
    ItemAccounting.giveBack(
        transfer, sources, this::reopen, (source, slot) -> Supplies.eligible(plan, source, slot));
  }

  private void placementEffects() {
    if (!plan.options.sounds() && !plan.options.particles()) return;
    // Effects play at most once per 4 game ticks; after one at tick 100, the next can play at 104.
    if (lastEffect != Long.MIN_VALUE && level.method_8510() - lastEffect < 4L) return;
    lastEffect = level.method_8510();
    // The position is the first block change, or the entity's position when the operation only
    // spawns.
    class_2338 position =
        pending.changes().isEmpty()
            ? pending.entity().method_24515()
            : pending.changes().getFirst().pos();
    if (plan.options.sounds()) {
      class_2680 state =
          pending.changes().isEmpty()
              ? class_2246.field_10161.method_9564()
              : pending.changes().getFirst().after();
      class_2498 sound = state.method_26231();
      level.method_8396(
          null, position, sound.method_10598(), class_3419.field_15245, 0.25f, sound.method_10599());
    }
    if (plan.options.particles()) {
      level.method_65096(
          class_2398.field_11211,
          position.method_10263() + 0.5,
          position.method_10264() + 0.5,
          position.method_10260() + 0.5,
          2,
          0.2,
          0.2,
          0.2,
          0.0);
    }
  }

  /**
   * The taken items are given back. With nothing left held the job pauses with the failure reason;
   * otherwise it is OWED.
   */
  private void compensate(String why) {
    record.method_10582("Phase", "ROLLED_BACK");
    deliver();
    if (transfer.uncertain) {
      recover("provider_contract");
      return;
    }
    status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
    reason = transfer.held.isEmpty() ? why : "returns";
    controllerPaused = false;
    operation = -1;
    pending = null;
    scan = null;
    materials = List.of();
    save(() -> {});
  }

  /**
   * The next tick runs the destination scan and then publishReturn.
   */
  private void returnOwed() {
    returning = true;
    returnScan = null;
  }

  /**
   * Works in two phases: PREPARED is journaled first, and items are delivered only in that save's
   * callback, which takes the guard again. While the guard is busy, returning stays set and a
   * later tick scans destinations again.
   */
  private void publishReturn() {
    if (!WorldEditGuard.acquire(level)) {
      returning = true;
      return;
    }
    try {
      record.method_10582("Phase", "PREPARED");
      save(
          () -> {
            if (!WorldEditGuard.acquire(level)) {
              recover("busy");
              return;
            }
            try {
              deliver();
              if (transfer.uncertain) {
                recover("provider_contract");
                return;
              }
              record.method_10582("Phase", "RETURNED");
              // With nothing left held, a cancelled job ends CANCELLED with its cancel reason and
              // any other job pauses as "manual"; otherwise the job stays OWED.
              status =
                  transfer.held.isEmpty()
                      ? cancelRequested
                            ? Status.CANCELLED
                            : Status.PAUSED
                      : Status.OWED;
              reason =
                  transfer.held.isEmpty() ? cancelRequested ? cancelReason : "manual" : "returns";
              controllerPaused = false;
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
    status = Status.CANCELLED;
    reason = cancelReason;
    controllerPaused = false;
    record.method_10582("Phase", "CANCELLED");
    operation = -1;
    pending = null;
    scan = null;
    materials = List.of();
    save(() -> {});
  }

  /**
   * Central stop for all pauses. A controller pause is recorded only for a "manual" pause after
   * the printer was lost, not paused by the user, while work was active. The one-shot
   * controllerLost and userPaused flags are used up here. Nothing is checkpointed before creation
   * or while another write is in flight.
   */
  private void pause(String why) {
    verifyFailures = 0;
    boolean activeWork =
        status == Status.CHECKING
            || status == Status.BUILDING
            || status == Status.PAUSED && (waitingChunks || controllerPaused);
    boolean lost = controllerLost || printerPosition != null && controllerGone();
    controllerPaused = why.equals("manual") && lost && !userPaused && activeWork;
    controllerLost = false;
    userPaused = false;
    returning = false;
    returnScan = null;
    // A chunk retry is set only for "chunks" pauses that no user pause or cancel has overridden.
    waitingChunks = why.equals("chunks") && !pauseRequested && !cancelRequested;
    waitUntil = level.method_8510() + 20L;
    status = Status.PAUSED;
    reason = why;
    operation = -1;
    pending = null;
    scan = null;
    materials = List.of();
    if (created && pendingSave == null) save(() -> {});
  }

  // Retries an operation whose target changed, up to MAX_VERIFY times in a row.
  private boolean reinspect(PaidWorld.Wait wait, boolean prepared) {
    // With MAX_VERIFY 3, the fourth consecutive "changed" failure of the same operation returns
    // false, and the Wait then pauses the job.
    if (!wait.reason.equals("changed")) return false;
    if (operation != lastVerify) {
      lastVerify = operation;
      verifyFailures = 0;
    }
    if (++verifyFailures > MAX_VERIFY) return false;
    record.method_10582("Phase", "ABORTED");
    int index = operation;
    operation = -1;
    pending = null;
    scan = null;
    materials = List.of();
    // The cursor points back at this index so it is tried next, and the retry does not count
    // toward the supports limit.
    inspectOperation = index;
    attempts = Math.max(0, attempts - 1);
    // From commit the PREPARED record is already journaled, so the ABORTED phase must be saved
    // too.
    if (prepared) save(() -> {});
    return true;
  }

  private void recover(String why) {
    returning = false;
    returnScan = null;
    releasePlacement();
    status = Status.RECOVERY;
    reason = why;
    controllerPaused = false;
    // Marked uncertain so that a restart from this checkpoint also lands in RECOVERY.
    transfer.uncertain = true;
    save(() -> {});
  }

  private void releasePlacement() {
    PaidEntities.release(spawned);
    spawned = null;
  }

  private void save(Runnable after) {
    // The snapshot is taken now, so state changed after this call reaches the journal only with a
    // later checkpoint.
    pendingSave = watched(store.checkpoint(id, snapshot(false)));
    saveDone = after;
  }

  /**
   * The record carries the operation index, each block change with before and after states and
   * optional data, any spawn data, and each withdrawal's source, slot, prior stack and count.
   */
  private class_2487 prepared() {
    class_2487 result = new class_2487();
    result.method_10582("Phase", "PREPARED");
    result.method_10569("Index", operation);
    class_2499 changes = new class_2499();
    for (CreativeRecord.Change change : pending.changes()) {
      class_2487 value = new class_2487();
      value.method_10539("Pos", SurvivalCodec.pos(change.pos()));
      value.method_10566("Before", VanillaStructureReader.writeState(change.before()));
      value.method_10566("After", VanillaStructureReader.writeState(change.after()));
      if (change.beforeData() != null) value.method_10566("BeforeData", change.beforeData());
      if (change.afterData() != null) value.method_10566("AfterData", change.afterData());
      changes.add(value);
    }
    result.method_10566("Changes", changes);
    if (pending.spawn() != null) result.method_10566("Spawn", pending.spawn().data());
    class_2499 withdrawals = new class_2499();
    for (Supplies.Take value : materials) {
      class_2487 entry = new class_2487();
      entry.method_10566("Source", value.source().source().save());
      entry.method_10569("Slot", value.source().slot());
      entry.method_10566(
          "Before", ItemSnapshots.write(value.source().before(), level.method_30349()));
      entry.method_10569("Count", value.count());
      withdrawals.add(entry);
    }
    result.method_10566("Withdrawals", withdrawals);
    return result;
  }

  /**
   * clean is written as given; the restoring constructor needs it true, along with other
   * conditions, to restart without recovery.
   */
  public class_2487 snapshot(boolean clean) {
    class_2487 result = new class_2487();
    result.method_10569("Schema", 1);
    if (printerPosition != null) {
      result.method_10539("PrinterPosition", SurvivalCodec.pos(printerPosition));
      Nbt.putUuid(result, "PrinterController", printerController);
    }
    result.method_10569("Total", plan.size());
    Nbt.putUuid(result, "Id", id);
    Nbt.putUuid(result, "Owner", owner);
    result.method_10582("Dimension", level.method_27983().method_29177().toString());
    result.method_10582("Name", name);
    result.method_10582("Status", status.name());
    result.method_10582("Reason", reason);
    result.method_10556("Clean", clean);
    result.method_10556("Cancel", cancelRequested);
    result.method_10564("Complete", done.toLongArray());
    result.method_10564("Matched", matched.toLongArray());
    result.method_10566("Operation", record.method_10553());
    result.method_10556("Uncertain", transfer.uncertain);
    result.method_10556("ControllerPause", controllerPaused);
    class_2499 held = new class_2499();
    for (ItemAccounting.Holding value : transfer.held) {
      class_2487 entry = new class_2487();
      entry.method_10566("Source", value.source().save());
      entry.method_10569("Slot", value.slot());
      entry.method_10566("Stack", ItemSnapshots.write(value.stack(), level.method_30349()));
      held.add(entry);
    }
    result.method_10566("Held", held);
    result.method_10582("OwnerName", ownerCurrentName);
    result.method_10582("Rules", ruleFingerprint);
    class_2499 lineage = new class_2499();
    for (UUID value : ancestors) lineage.add(Nbt.createUuid(value));
    result.method_10566("Predecessors", lineage);
    return result;
  }

  public void quiesce() {
    // Waits for the outstanding write and discards its callback, so a queued commit or return
    // never runs; a failed write puts the job in RECOVERY.
    if (pendingSave != null) {
      try {
        pendingSave.join();
      } catch (RuntimeException exception) {
        status = Status.RECOVERY;
        reason = "storage";
        controllerPaused = false;
      }
      pendingSave = null;
      saveDone = null;
    }
    releasePlacement();
    // A printer job stopped while working is marked as a controller pause, so it can resume
    // automatically after a restart.
    if (printerPosition != null
        && !userPaused
        && (status == Status.CHECKING || status == Status.BUILDING
            || status == Status.PAUSED && waitingChunks)) {
      controllerPaused = true;
    }
    // A PREPARED operation with nothing held is marked ABORTED so it does not block an exact
    // restart.
    if (record.method_68564("Phase", "").equals("PREPARED") && transfer.held.isEmpty())
      record.method_10582("Phase", "ABORTED");
    if (!terminal() && status != Status.RECOVERY) {
      status = transfer.held.isEmpty() ? Status.PAUSED : Status.OWED;
      reason = "restart";
    }
    // The final checkpoint is joined here, so a failing write throws from quiesce().
    store.checkpoint(id, snapshot(false)).join();
  }
}
