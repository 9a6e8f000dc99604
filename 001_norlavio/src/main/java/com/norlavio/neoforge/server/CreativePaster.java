/*
 * Drives a schematic paste or an undo of a recorded paste as a resumable state machine that moves
 * the world forward one bounded operation per step. A Job first collects block changes and entity
 * spawns, or loads and selects a history entry to invert. It then reserves or marks the history
 * record through background I/O, applies blocks and entities, verifies the world and commits the
 * record. A failure while the world is being changed walks the applied operations backwards and
 * saves the record as rolled back. If that cannot be done exactly, the record is left unfinished
 * so later undos refuse with "recovery". Callers either tick a Job from the server loop or use the
 * blocking paste and undo methods, which tick it to completion.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.BlockTransforms;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.survival.WorldEditGuard;
import com.norlavio.platform.BlockAccess;
import com.norlavio.platform.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5552;

/** Resumable, undoable schematic block job executed one bounded operation at a time. */
public final class CreativePaster {
	/**
	 * Passed unchanged to both the snapshot and every placement write, so APPLY and ROLLBACK write
	 * with the same flags the snapshot was taken with.
	 */
	private static final int FLAGS = 50;
	/**
	 * Shared by every Job this paster creates; all record reads and writes go through it on the io
	 * executor.
	 */
	private final CreativeHistory history;

	public CreativePaster(CreativeHistory history) {
		this.history = history;
	}

	/**
	 * Same as the fuller overload with copyContents set to false.
	 */
	public Job startPaste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities, Executor io, Supplier<class_3222> actor) {
		return startPaste(player, id, name, schematic, transform, includeAir, omitEntities, false, io, actor);
	}

	/**
	 * Same as the fuller overload with includeMobs set to false.
	 */
	public Job startPaste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities, boolean copyContents, Executor io, Supplier<class_3222> actor) {
		return startPaste(player, id, name, schematic, transform, includeAir, omitEntities, copyContents, false, io, actor);
	}

	public Job startPaste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities, boolean copyContents, boolean includeMobs, Executor io, Supplier<class_3222> actor) {
		// Checks run before the Job constructor acquires the level guard. The constructor takes
		// copyContents before omitEntities, the reverse of this method's order.
		authorize(player);
		return new Job(player, id, name, schematic, transform, includeAir, false, copyContents, omitEntities, includeMobs, io, actor);
	}

	/**
	 * Blocking paste with copyContents and includeMobs set to false.
	 */
	public Result paste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities) throws IOException {
		return paste(player, id, name, schematic, transform, includeAir, omitEntities, false);
	}

	/**
	 * Blocking paste with includeMobs set to false.
	 */
	public Result paste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities, boolean copyContents) throws IOException {
		return paste(player, id, name, schematic, transform, includeAir, omitEntities, copyContents, false);
	}

	public Result paste(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean omitEntities, boolean copyContents, boolean includeMobs) throws IOException {
		// Runnable::run makes every background history task run inline inside step, and the actor
		// is pinned to this player.
		return complete(startPaste(player, id, name, schematic, transform, includeAir, omitEntities, copyContents, includeMobs, Runnable::run, () -> player));
	}

	public Job startUndo(class_3222 player, Executor io, Supplier<class_3222> actor) {
		authorize(player);
		// Random id, empty name, null schematic and null transform. Passing true for omitEntities
		// keeps importedEntities empty, so the constructor never reads the null schematic.
		return new Job(player, UUID.randomUUID(), "", null, null, false, true, false, true, false, io, actor);
	}

	public Result undoLatest(class_3222 player) throws IOException {
		// Undoes the latest complete entry, and only as a whole, since partialUndo stays false.
		return complete(startUndo(player, Runnable::run, () -> player));
	}

	/** Starts an undo of the given history entry, or of the latest one when it is null. */
	public Job startUndo(class_3222 player, UUID historyId, boolean partial, Executor io, Supplier<class_3222> actor) {
		// These fields are set after construction but before any tick, and LOAD_UNDO and
		// SELECT_UNDO are the first to read them.
		Job job = startUndo(player, io, actor);
		job.requestedHistory = historyId;
		job.partialUndo = partial;
		return job;
	}

	/** Undoes the given complete entry, or only its conflict-free subset when partial. */
	public Result undo(class_3222 player, UUID historyId, boolean partial) throws IOException {
		return complete(startUndo(player, historyId, partial, Runnable::run, () -> player));
	}

	/** Runs a job to completion on the calling thread. */
	private Result complete(Job job) throws IOException {
		try {
			// With an unbounded budget, a tick ends only on completion, on a pause, or when step
			// waits on pending I/O. Because nothing would resume a pause on this thread, any pause
			// reason becomes an exception.
			while (!job.done()) {
				job.tick(Long.MAX_VALUE, Integer.MAX_VALUE);
				if (job.paused != null) throw new PasteException(job.paused);
			}
			// Rethrows the recorded failure with its own type where the signature allows it, and
			// wraps any other Throwable in an IOException.
			if (job.failure instanceof IOException io) throw io;
			if (job.failure instanceof RuntimeException runtime) throw runtime;
			if (job.failure != null) throw new IOException(job.failure);
			return job.result;
		} finally {
			// Releases the level guard and held entities even when a pause or failure ends the
			// loop early.
			job.close();
		}
	}

	/**
	 * Paste order is COLLECT, COLLECT_ENTITIES, RESERVE, APPLY, SPAWN_ENTITIES, VERIFY,
	 * VERIFY_ENTITIES, COMMIT. Undo order is LOAD_UNDO, SELECT_UNDO, PREFLIGHT_ENTITIES,
	 * PREFLIGHT, RESERVE, REMOVE_ENTITIES, APPLY, VERIFY, VERIFY_ENTITIES, COMMIT. The three
	 * ROLLBACK phases are entered only after a failure.
	 */
	private enum Phase { COLLECT, COLLECT_ENTITIES, LOAD_UNDO, SELECT_UNDO, PREFLIGHT_ENTITIES, PREFLIGHT, RESERVE, REMOVE_ENTITIES, APPLY, SPAWN_ENTITIES, VERIFY, VERIFY_ENTITIES, COMMIT, ROLLBACK, ROLLBACK_ENTITIES, ROLLBACK_SAVE, DONE }

	/**
	 * Task type for async that may throw checked exceptions.
	 */
	@FunctionalInterface
	private interface IO<T> {
		T run() throws Exception;
	}

	/**
	 * One paste or undo in progress. It owns the level guard from construction until close, and
	 * its fields persist between ticks so work resumes where it stopped.
	 */
	public final class Job implements AutoCloseable {
		private final class_3218 level;
		private final UUID owner;
		private final UUID id;
		private final String name;
		private final SchematicData schematic;
		private final PlacementTransform transform;
		private final boolean includeAir;
		private final boolean undo;
		private final boolean copyContents;
		private final boolean includeMobs;
		private final List<class_2487> importedEntities;
		/**
		 * Spawns to create on paste, or spawns to remove on undo; replaced by the selected subset
		 * in SELECT_UNDO.
		 */
		private List<CreativeRecord.Spawn> entities = new ArrayList<>();
		/**
		 * entitiesApplied counts entity operations already attempted, which bounds
		 * ROLLBACK_ENTITIES. omittedMobs counts graph nodes dropped during preparation.
		 */
		private int entitiesApplied, omittedMobs;
		private final List<class_1297> heldEntities = new ArrayList<>();
		/**
		 * Spawn id to the entity object passed to spawn, used during rollback when the id is no
		 * longer found in the level.
		 */
		private final java.util.Map<UUID, class_1297> spawnAttempts = new java.util.HashMap<>();
		/**
		 * Running total of captured data sizes, checked against the memory limit during
		 * collection.
		 */
		private long dataBytes;
		private final SnapshotPlacement snapshotPlacement;
		private final Executor io;
		private final Supplier<class_3222> actor;
		private final ChangeList.Builder builder = new ChangeList.Builder();
		private List<CreativeRecord.Change> changes = List.of();
		private CreativeRecord record;
		private CreativeHistory.Reservation reservation;
		private CompletableFuture<?> pending;
		private Phase phase;
		/**
		 * index is the cursor of the current phase. applied counts block writes already attempted,
		 * which bounds ROLLBACK.
		 */
		private int index, applied;
		/**
		 * Cleared by any rollback operation that cannot confirm the original state; ROLLBACK_SAVE
		 * checks it.
		 */
		private boolean restored = true;
		private boolean closed;
		private String paused;
		private Throwable failure;
		private Result result;
		private UUID requestedHistory;
		private boolean partialUndo;
		private UndoSelection selection;
		/**
		 * Positions belonging to the undone entry, passed to CreateUndoGroups.requireOwned for
		 * each undo write.
		 */
		private java.util.Set<class_2338> undoGroupPositions = java.util.Set.of();
		private java.util.BitSet selectedBlocks = new java.util.BitSet();
		private java.util.BitSet selectedEntities = new java.util.BitSet();

		private Job(class_3222 player, UUID id, String name, SchematicData schematic, PlacementTransform transform, boolean includeAir, boolean undo, boolean copyContents, boolean omitEntities, boolean includeMobs, Executor io, Supplier<class_3222> actor) {
			// The level, owner and dimension are fixed from the starting player; later ticks pause
			// if the actor is in another level.
			level = player.method_51469(); owner = player.method_5667(); this.id = id; this.name = name; this.schematic = schematic;
			this.transform = transform; this.includeAir = includeAir; this.undo = undo; this.copyContents = copyContents;
			this.io = io; this.actor = actor;
			// Undo jobs and jobs that omit entities never read schematic entities, which keeps a
			// null schematic safe for undo.
			this.includeMobs = includeMobs; importedEntities = undo || omitEntities ? List.of() : schematic.entities();
			// Throws before anything is held when another job has the level, so close is not
			// needed on this path.
			if (!WorldEditGuard.acquire(level)) throw new PasteException("busy");
			snapshotPlacement = new SnapshotPlacement(level);
			phase = undo ? Phase.LOAD_UNDO : Phase.COLLECT;
		}

		public boolean done() { return phase == Phase.DONE; }
		public Throwable failure() { return failure; }
		public Result result() { return result; }
		public String progress() { return paused == null ? phase.name().toLowerCase(java.util.Locale.ROOT) : "paused_" + paused; }
		public int completed() { return index; }
		/**
		 * COLLECT counts schematic cells, entity phases count entity lists, and every other phase
		 * counts changes, matching what index walks in each phase.
		 */
		public int total() { return phase == Phase.COLLECT ? schematic.cells().size() : switch (phase) { case COLLECT_ENTITIES -> importedEntities.size(); case PREFLIGHT_ENTITIES, REMOVE_ENTITIES, SPAWN_ENTITIES, VERIFY_ENTITIES, ROLLBACK_ENTITIES -> entities.size(); default -> changes.size(); }; }

		/** Advances at most {@code maxSteps} operations before nanoTime reaches {@code deadline}. */
		public void tick(long deadline, int maxSteps) {
			// Stops the job from touching the world from another thread.
			if (!level.method_8503().method_18854()) throw new IllegalStateException("Job tick must run on the server thread");
			// A pause lasts one tick; the next tick clears it and retries the same operation.
			paused = null;
			for (int steps = 0; steps < maxSteps && !done() && System.nanoTime() < deadline; steps++) {
				try {
					class_3222 player = actor.get();
					// Failure recovery runs even when the player is offline.
					if (phase != Phase.ROLLBACK && phase != Phase.ROLLBACK_ENTITIES && phase != Phase.ROLLBACK_SAVE) {
						// Offline, dimension and permission checks are skipped during rollback, so
						// step may receive a null player there; rollback phases never use it.
						if (player == null) {
							paused = "offline";
							return;
						}
						if (player.method_51469() != level) {
							paused = "dimension";
							return;
						}
						authorize(player);
					}
					// false means a background task is still running; this tick ends and the next
					// one polls it again.
					if (!step(player)) return;
				} catch (Exception caught) {
					// async and join wrap causes in CompletionException, so unwrapping finds the
					// PasteException that actually failed.
					Throwable ex = caught;
					while (ex instanceof java.util.concurrent.CompletionException && ex.getCause() != null) ex = ex.getCause();
					// The message of a chunk-loading PasteException is matched here. index is not
					// advanced, so the operation is retried once chunks load, even during
					// rollback.
					if (ex instanceof PasteException && ex.getMessage().equals("norlavio.paste.chunks")) {
						paused = "chunks";
						return;
					}
					if (phase == Phase.ROLLBACK || phase == Phase.ROLLBACK_ENTITIES) {
						// A rollback operation that throws is counted as unrestored and skipped,
						// so the rest of the rollback still runs.
						restored = false;
						index--;
					}
					else if (phase == Phase.APPLY || phase == Phase.VERIFY || phase == Phase.SPAWN_ENTITIES || phase == Phase.REMOVE_ENTITIES || phase == Phase.VERIFY_ENTITIES) {
						// These phases have already changed the world or depend on it, so the job
						// undoes what was applied instead of stopping.
						NorlaVio.LOGGER.warn("Schematic {} failed during {} at operation {}; rolling back", id, phase, index, ex);
						failure = ex;
						beginRollback();
					}
					else {
						// Failures before RESERVE finishes, or during COMMIT and ROLLBACK_SAVE,
						// end the job without touching the world further.
						failure = ex;
						finish();
					}
				}
			}
		}

		/** Runs one operation; returns false while waiting for background I/O. */
		private boolean step(class_3222 actor) throws IOException {
			switch (phase) {
				case COLLECT -> {
					// Collection ends when every cell has been visited; the built change list is
					// fixed from here on.
					if (index == schematic.cells().size()) { changes = builder.build(); phase = Phase.COLLECT_ENTITIES; index = 0; return true; }
					SchematicData.Cell cell = schematic.cells().get(index);
					// Empty cells are skipped unless includeAir asks for them to overwrite
					// existing blocks.
					if (SchematicData.empty(cell.state()) && !includeAir) { index++; return true; }
					class_2338 p = cell.position();
					class_2338 pos;
					try {
						GridPos target = transform.apply(new GridPos(p.method_10263(), p.method_10264(), p.method_10260()));
						pos = new class_2338(target.x(), target.y(), target.z());
					}
					catch (ArithmeticException ex) { throw new PasteException("bounds"); }
					requireLoaded(level, pos); class_2680 before = level.method_8320(pos);
					class_2680 after = BlockTransforms.apply(cell.state(), transform, copyContents); class_2487 beforeData, afterData;
					try {
						class_2487 selected = SavedBlockData.select(cell, schematic.dataVersion(), transform, copyContents, level.method_30349());
						afterData = SavedBlockData.prepare(after, pos, selected, level.method_30349());
						beforeData = SavedBlockData.capture(level, pos);
					} catch (IllegalArgumentException ex) { throw new PasteException(ex.getMessage()); }
					// Only cells whose state or data would actually differ become changes, so a
					// repeated paste of identical content can collect nothing.
					if (!before.equals(after) || !Objects.equals(beforeData, afterData)) {
						dataBytes += (beforeData == null ? 0 : beforeData.method_47988()) + (afterData == null ? 0 : afterData.method_47988());
						// Each change is counted as 48 bytes plus its data sizes, against a limit
						// of 2^28 bytes. For example, 1,000,000 changes cost 48,000,000 bytes
						// before any data.
						if ((builder.size() + 1L) * 48L + dataBytes > 268_435_456L) throw new PasteException("memory_limit");
						CreativeRecord.Change change = new CreativeRecord.Change(pos, before, after, beforeData, afterData);
						// Permission is checked at collection so a denied position fails before
						// anything is reserved or written.
						permission(actor, change, undo);
						builder.add(change);
					}
					index++;
				}
				case COLLECT_ENTITIES -> {
					if (index == importedEntities.size()) {
						// An empty paste fails here rather than creating an empty history record.
						if (changes.isEmpty() && entities.isEmpty()) throw new PasteException("nothing");
						record = new CreativeRecord(id, owner, level.method_27983(), name, System.currentTimeMillis(), CreativeRecord.Status.PREPARED, changes, entities);
						phase = Phase.RESERVE; index = 0; return true;
					}
					class_1297 entity;
					try { entity = SavedEntityData.prepare(level, importedEntities.get(index), schematic.dataVersion(), transform, UUID.randomUUID(), id, copyContents, includeMobs); }
					catch (IllegalArgumentException ex) { throw new PasteException(ex.getMessage()); }
					int sourceCount = EntityGraphs.nodes(importedEntities.get(index).method_68568("nbt")).size();
					// Dropped nodes are source graph nodes minus prepared members. For example, 3
					// source nodes and 2 kept members add 1; a null entity adds all 3.
					omittedMobs += sourceCount - (entity == null ? 0 : EntityGraphs.members(entity).size());
					if (entity == null) { index++; return true; }
					class_2487 data = SavedEntityData.snapshot(entity);
					EntityWorld.permission(actor, entity, false);
					// The snapshot must still describe the entity after the permission check, or
					// the stored spawn data would not match what is spawned.
					if (!SavedEntityData.matches(entity, data)) throw new PasteException("entity_conflict");
					// The same limit as block collection, now using the built change count.
					dataBytes += data.method_47988(); if (changes.size() * 48L + dataBytes > 268_435_456L) throw new PasteException("memory_limit");
					entities.add(new CreativeRecord.Spawn(entity.method_5667(), data)); index++;
				}
				case LOAD_UNDO -> {
					if (pending == null) pending = async(() -> {
						List<CreativeRecord> records = history.records(owner);
						// Any record still PREPARED or UNDOING comes from an interrupted job, so
						// no undo is allowed until it is recovered.
						if (records.stream().anyMatch(r -> r.status() == CreativeRecord.Status.PREPARED || r.status() == CreativeRecord.Status.UNDOING)) throw new PasteException("recovery");
						CreativeRecord latest = null;
						// Takes the last matching COMPLETE record in list order, or the last one
						// overall when no id was requested.
						for (CreativeRecord r : records) if (r.status() == CreativeRecord.Status.COMPLETE && (requestedHistory == null || r.id().equals(requestedHistory))) latest = r;
						if (latest == null) throw new PasteException("no_history");
						return latest;
					});
					if (!pending.isDone()) return false;
					record = (CreativeRecord) pending.join(); pending = null;
					if (!record.dimension().equals(level.method_27983())) throw new PasteException("dimension");
					selection = new UndoSelection(record, actor); phase = Phase.SELECT_UNDO; index = 0;
				}
				case SELECT_UNDO -> {
					// Selection advances one unit per job step, keeping each tick bounded.
					selection.tick(Long.MAX_VALUE, 1);
					if (!selection.done()) return true;
					// A full undo refuses any conflict; a partial undo continues with the
					// conflict-free subset.
					if (!partialUndo && selection.conflicts() > 0) throw new PasteException(selection.reason());
					selectedBlocks = selection.selectedBlocks(); selectedEntities = selection.selectedEntities();
					if (selectedBlocks.isEmpty() && selectedEntities.isEmpty()) throw new PasteException(selection.conflicts() > 0 ? "conflict" : "no_history");
					undoGroupPositions = selection.nativeGroupPositions();
					UndoSelection chosenBlocks = selection;
					changes = new java.util.AbstractList<>() {
						@Override public int size() { return chosenBlocks.selectedBlockCount(); }
						// A lazy reversed view of inverses. With selected record positions 2, 5
						// and 9, index 0 yields the inverse of change 9, so blocks are undone in
						// reverse paste order.
						@Override public CreativeRecord.Change get(int i) { return UndoSelection.inverse(record.changes().get(chosenBlocks.selectedBlockAt(size() - i - 1))); }
					};
					var chosen = new ArrayList<CreativeRecord.Spawn>(); selectedEntities.stream().forEach(i -> chosen.add(record.entities().get(i))); entities = List.copyOf(chosen);
					selection = null; phase = Phase.PREFLIGHT_ENTITIES; index = 0;
				}
				case PREFLIGHT_ENTITIES -> {
					if (index == entities.size()) { phase = Phase.PREFLIGHT; index = 0; return true; }
					// Each entity to remove must exist and be permitted before the record is
					// marked UNDOING.
					class_1297 entity = EntityWorld.existing(level, entities.get(index)); EntityWorld.permission(actor, entity, true); index++;
				}
				case PREFLIGHT -> {
					if (index == changes.size()) { phase = Phase.RESERVE; index = 0; return true; }
					// Each inverse change's expected before state is the pasted state, so a later
					// edit at that position stops the undo here as a conflict.
					CreativeRecord.Change c = changes.get(index); requireLoaded(level, c.pos()); unchanged(c); permission(actor, c, true); index++;
				}
				case RESERVE -> {
					if (pending == null) pending = async(() -> {
						// An undo only marks its existing record, so reservation stays null and
						// COMMIT expires nothing.
						if (undo) { history.write(record.withStatus(CreativeRecord.Status.UNDOING)); return null; }
						// Makes the creation time strictly later than every existing record. For
						// example, a record at 999 with an old record at 1000 gets 1001.
						long created = record.created(); for (CreativeRecord old : history.records(owner)) created = Math.max(created, old.created() + 1);
						record = new CreativeRecord(id, owner, level.method_27983(), name, created, CreativeRecord.Status.PREPARED, changes, entities);
						return history.reserve(record);
					});
					if (!pending.isDone()) return false; reservation = (CreativeHistory.Reservation) pending.join(); pending = null; phase = undo ? Phase.REMOVE_ENTITIES : Phase.APPLY; index = 0;
				}
				case REMOVE_ENTITIES -> {
					if (index == entities.size()) { phase = Phase.APPLY; index = 0; return true; }
					// entitiesApplied is raised before removal, so a removal that throws part way
					// is still covered by rollback.
					class_1297 entity = EntityWorld.existing(level, entities.get(index)); EntityWorld.permission(actor, entity, true); EntityWorld.existing(level, entities.get(index)); entitiesApplied = index + 1; EntityWorld.remove(level, entity); index++;
				}
				case APPLY -> {
					if (index == changes.size()) { phase = undo ? Phase.VERIFY : Phase.SPAWN_ENTITIES; index = 0; return true; }
					CreativeRecord.Change c = changes.get(index); requireLoaded(level, c.pos());
					// Undo writes may touch only positions that belong to the entry being undone.
					if (undo) CreateUndoGroups.requireOwned(level, c.pos(), undoGroupPositions::contains);
					permission(actor, c, undo); unchanged(c);
					if (!SchematicData.empty(c.before()) && !BlockAccess.breakAllowed(level, actor, c.pos(), c.before())) throw new PasteException("denied");
					// The state is checked again right before the snapshot and write, after the
					// break check. applied is raised before the write, so a throwing write or
					// place check is still rolled back.
					unchanged(c); BlockAccess.Snapshot snapshot = BlockAccess.snapshot(level, c.pos(), FLAGS); applied = index + 1; snapshotPlacement.write(c.pos(), c.after(), c.afterData(), FLAGS);
					// The place check runs after the write against the earlier snapshot; a denial
					// throws and rollback restores this position.
					if (!SchematicData.empty(c.after()) && !BlockAccess.placeAllowed(level, actor, snapshot)) throw new PasteException("denied");
					index++;
				}
				case SPAWN_ENTITIES -> {
					if (index == entities.size()) { phase = Phase.VERIFY; index = 0; return true; }
					CreativeRecord.Spawn spawn = entities.get(index); class_1297 entity = SavedEntityData.restore(level, spawn.data()); EntityWorld.permission(actor, entity, false);
					if (!SavedEntityData.matches(entity, spawn.data())) throw new PasteException("entity_conflict");
					// The attempt is recorded and the entity held before spawning, and the
					// existing check afterwards confirms the spawn actually took place.
					entitiesApplied = index + 1; spawnAttempts.put(spawn.id(), entity); hold(entity); EntityWorld.spawn(level, entity); EntityWorld.existing(level, spawn); index++;
				}
				case VERIFY -> {
					if (index == changes.size()) { phase = Phase.VERIFY_ENTITIES; index = 0; return true; }
					CreativeRecord.Change c = changes.get(index); requireLoaded(level, c.pos());
					// Catches blocks changed by physics or neighbours after their write; any
					// mismatch rolls the whole job back.
					if (!SavedBlockData.exact(level, c.pos(), c.after(), c.afterData())) {
						NorlaVio.LOGGER.warn("Snapshot verification mismatch at {} expected {} data {}, actual {} data {}", c.pos(), c.after(), c.afterData(), level.method_8320(c.pos()), SavedBlockData.capture(level, c.pos()));
						throw new PasteException("physics");
					}
					index++;
				}
				case VERIFY_ENTITIES -> {
					if (index == entities.size()) { phase = Phase.COMMIT; return true; }
					CreativeRecord.Spawn spawn = entities.get(index);
					if (undo) {
						// On undo, every node of the removed entity graph must now be absent from
						// the level.
						EntityWorld.loaded(level, SavedEntityData.restore(level, spawn.data()));
						for (class_2487 n : EntityGraphs.nodes(spawn.data()))
							if (level.method_66347(Nbt.uuid(n, "UUID")) != null) throw new PasteException("entity_conflict");
					} else EntityWorld.existing(level, spawn);
					index++;
				}
				case COMMIT -> {
					// A paste becomes COMPLETE and may expire older pastes through its
					// reservation; an undo stores which blocks and entities were restored.
					if (pending == null) pending = async(() -> { history.write(undo ? record.restored(selectedBlocks, selectedEntities) : record.withStatus(CreativeRecord.Status.COMPLETE)); if (reservation != null) history.expire(reservation); return null; });
					// Reports changed blocks, expired pastes, entity graph nodes spawned or
					// removed, and omitted mobs.
					if (!pending.isDone()) return false; pending.join(); result = new Result(changes.size(), reservation == null ? 0 : reservation.expiredPastes(), entities.stream().mapToInt(s -> EntityGraphs.nodes(s.data()).size()).sum(), omittedMobs); finish();
				}
				case ROLLBACK -> {
					// Blocks are restored from the last attempted write back to the first, then
					// the job moves to entities for undo or to saving for paste.
					if (index < 0) { phase = undo ? Phase.ROLLBACK_ENTITIES : Phase.ROLLBACK_SAVE; index = entitiesApplied - 1; return true; }
					CreativeRecord.Change c = changes.get(index); requireLoaded(level, c.pos());
					if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
						// A block still holding the written state is put back and checked. A block
						// already at its original state is left alone, and any other state is left
						// untouched and counted as unrestored.
						if (SavedBlockData.exact(level, c.pos(), c.after(), c.afterData())) { snapshotPlacement.write(c.pos(), c.before(), c.beforeData(), FLAGS); restored &= SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData()); }
						else restored = false;
					}
					index--;
				}
				case ROLLBACK_ENTITIES -> {
					if (index < 0) { phase = undo ? Phase.ROLLBACK_SAVE : Phase.ROLLBACK; index = applied - 1; return true; }
					CreativeRecord.Spawn spawn = entities.get(index);
					class_1297 expected = SavedEntityData.restore(level, spawn.data()); EntityWorld.loaded(level, expected);
					class_1297 existing = level.method_66347(spawn.id());
					if (undo) {
						// On undo rollback, a removed entity that is missing is spawned again from
						// its saved data.
						if (existing == null) { hold(expected); EntityWorld.spawn(level, expected); }
						else if (!SavedEntityData.matches(existing, spawn.data())) restored = false;
					} else if (existing != null) {
						// On paste rollback, an entity is removed only if it still matches what
						// was spawned.
						if (SavedEntityData.matches(existing, spawn.data())) EntityWorld.remove(level, existing); else restored = false;
					} else {
						class_1297 attempted = spawnAttempts.get(spawn.id());
						// A spawn that is absent by id still counts as unrestored unless its
						// attempted entity is known to be absent.
						if (attempted != null && !EntityWorld.knownAbsent(level, attempted, spawn.data())) restored = false;
					}
					index--;
				}
				case ROLLBACK_SAVE -> {
					// An incomplete rollback leaves the record PREPARED or UNDOING, which makes
					// later undos fail with "recovery".
					if (!restored) { failure = new PasteException("recovery"); finish(); return true; }
					// An undo entry goes back to COMPLETE so it can be undone again; a paste
					// becomes ROLLED_BACK.
					if (pending == null) pending = async(() -> { history.write(record.withStatus(undo ? CreativeRecord.Status.COMPLETE : CreativeRecord.Status.ROLLED_BACK)); return null; });
					if (!pending.isDone()) return false; pending.join(); finish();
				}
			}
			return true;
		}

		private <T> CompletableFuture<T> async(IO<T> task) {
			// Checked exceptions are wrapped here and unwrapped again in tick.
			return CompletableFuture.supplyAsync(() -> { try { return task.run(); } catch (Exception ex) { throw new java.util.concurrent.CompletionException(ex); } }, io);
		}

		private void beginRollback() {
			// Rollback mirrors the forward order: paste removes its entities before its blocks,
			// and undo restores blocks before respawning entities.
			phase = undo ? Phase.ROLLBACK : Phase.ROLLBACK_ENTITIES;
			index = undo ? applied - 1 : entitiesApplied - 1;
		}

		private void hold(class_1297 entity) {
			// Tracked so close can release every held entity, including those spawned during
			// rollback.
			EntityWorld.hold(entity); heldEntities.add(entity);
		}

		private void unchanged(CreativeRecord.Change c) {
			// Any difference in state or data from the recorded before value is a conflict.
			if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
				NorlaVio.LOGGER.warn("Schematic edit conflict at {}: expected {}, found {}", c.pos(), c.before(), level.method_8320(c.pos()));
				NorlaVio.LOGGER.debug("Snapshot data conflict: expected {}, actual {}", c.beforeData(), SavedBlockData.capture(level, c.pos()));
				throw new PasteException("conflict");
			}
		}

		private void finish() {
			phase = Phase.DONE; close();
		}

		@Override public void close() {
			// Safe to call more than once. It releases the placement helper, every held entity and
			// the level guard, which lets the next job acquire the level.
			if (closed) return; closed = true; snapshotPlacement.close(); heldEntities.forEach(EntityWorld::release); heldEntities.clear(); WorldEditGuard.release(level);
		}
	}

	/** Requires the server thread and a player allowed to make creative edits. */
	public static void authorize(class_3222 actor) {
		// The thread check comes before the player checks; any failing player check gives
		// "creative_only".
		if (!actor.method_51469().method_8503().method_18854()) throw new IllegalStateException("World changes must run on the server thread");
		if (!actor.method_68878() || actor.method_7325() || !actor.method_7294()) throw new PasteException("creative_only");
	}

	/** Rejects positions outside the world and pauses when the position or its neighbours are in unloaded chunks. */
	public static void requireLoaded(class_3218 level, class_2338 pos) {
		// Coordinates are widened to long before abs, so Integer.MIN_VALUE cannot overflow; x or z
		// of 30,000,000 or more is rejected.
		if (level.method_31606(pos) || !level.method_8621().method_11952(pos) || Math.abs((long) pos.method_10263()) >= 30_000_000L || Math.abs((long) pos.method_10260()) >= 30_000_000L) throw new PasteException("bounds");
		// Neighbouring positions must be in loaded chunks as well.
		for (class_2350 side : class_2350.values()) loadedChunk(level, pos.method_10093(side));
		// The position's own chunk is checked after its six neighbours.
		loadedChunk(level, pos);
	}

	private static void loadedChunk(class_3218 level, class_2338 pos) {
		// Chunk coordinates come from an arithmetic shift. For example, x = -1 gives chunk -1 and
		// x = 16 gives chunk 1.
		if (level.method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null) throw new PasteException("chunks");
	}

	static void permission(class_3222 actor, CreativeRecord.Change c, boolean undo) {
		// Both states are checked, so neither placing nor replacing a class_5552 block is allowed
		// without the extra actor check.
		if (!actor.method_51469().method_8505(actor, c.pos()) || ((c.before().method_26204() instanceof class_5552 || c.after().method_26204() instanceof class_5552) && !actor.method_7338()))
			throw new PasteException("denied");
		// Data that requires an operator is gated by the same actor check.
		if (SavedBlockData.requiresOperator(c.afterData()) && !actor.method_7338()) throw new PasteException("denied");
		// Other handlers can veto any single change by cancelling the posted event.
		if (Events.post(new SchematicEditEvent(actor, c, undo)).isCanceled()) throw new PasteException("denied");
	}

	/**
	 * Counts returned by a completed job: changed blocks, expired pastes, entity graph nodes and
	 * omitted mobs.
	 */
	public record Result(int changed, int expired, int entities, int omittedMobs) {
		/** Constructor without entity counts. */
		public Result(int changed, int expired) { this(changed, expired, 0, 0); }
	}
}
