/*
 * Runs a schematic paste or an undo of a history record as a resumable state machine that is
 * advanced one step at a time on the server thread. Each Job walks a fixed sequence of phases. A
 * paste goes through collect, reserve, apply, spawn, verify and commit. An undo goes through load,
 * select, preflight, reserve, remove, apply, verify and commit. History reads and writes run as
 * futures on the supplied executor, and a step that is waiting on one returns without advancing.
 * Failures during world-changing phases switch the job into rollback phases that undo only what
 * was already applied. The synchronous paste and undo methods drive the same Job with an unlimited
 * budget and an inline executor.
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
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies one schematic paste or undo to a live server world in small steps.
 *
 * <p>
 * Before changing anything the paster checks creative permission, world
 * mutation rights, loaded chunks and unchanged source blocks. After writing,
 * a second pass verifies the exact resulting state. Undo operations first
 * persist an "undoing" history marker. If applying or verification fails,
 * changes are reverted without physics, and an uncertain rollback is reported
 * as needing recovery.
 * </p>
 */
public final class CreativePaster {

	// Block update flags: notify clients, suppress drops, known shape
	private static final int FLAGS = 50;

	/**
	 * Shared history store: paste jobs reserve and expire through it, undo jobs read records from
	 * it, and every job writes final or rollback statuses to it.
	 */
	private final CreativeHistory history;

	public CreativePaster(CreativeHistory history) {
		this.history = history;
	}

	/** Starts a paste job without copying block contents. */
	public Job startPaste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities,
			Executor io,
			Supplier<ServerPlayer> actor) {
		// Delegates with copyContents set to false.
		return startPaste(player, id, name, schematic, transform, includeAir, omitEntities, false, io, actor);
	}

	public Job startPaste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities,
			boolean copyContents,
			Executor io,
			Supplier<ServerPlayer> actor) {
		// Delegates with includeMobs set to false.
		return startPaste(player, id, name, schematic, transform, includeAir, omitEntities,
				copyContents, false, io, actor);
	}

	public Job startPaste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities,
			boolean copyContents,
			boolean includeMobs,
			Executor io,
			Supplier<ServerPlayer> actor) {
		// Permission is checked before the Job constructor acquires the world edit guard, so a
		// refused player never holds the guard.
		authorize(player);
		return new Job(player, id, name, schematic, transform, includeAir, false, copyContents,
				omitEntities, includeMobs, io, actor);
	}

	/** Starts an incremental undo of the latest completed history item. */
	public Job startUndo(final ServerPlayer player, Executor io, Supplier<ServerPlayer> actor) {
		authorize(player);
		// An undo needs no schematic or transform; the random UUID only identifies the job,
		// because the record to undo is chosen later in LOAD_UNDO.
		return new Job(player, UUID.randomUUID(), "", null, null, false, true, false, true, false, io, actor);
	}

	public Job startUndo(
			final ServerPlayer player,
			UUID historyId,
			boolean partial,
			Executor io,
			Supplier<ServerPlayer> actor) {
		Job job = startUndo(player, io, actor);
		// These are set after construction but before the first tick, which is the earliest point
		// LOAD_UNDO and SELECT_UNDO read them.
		job.requestedHistory = historyId;
		job.partialUndo = partial;
		return job;
	}

	/**
	 * Pastes a schematic in one go on the calling server thread.
	 *
	 * @throws IOException when the job fails with an I/O error
	 */
	public Result paste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities) throws IOException {
		// Runnable::run executes history I/O inline, so each future is already done when checked,
		// and the actor is always the same player.
		return complete(startPaste(player, id, name, schematic, transform, includeAir, omitEntities,
				Runnable::run, () -> player));
	}

	public Result paste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities,
			boolean copyContents) throws IOException {
		return complete(startPaste(player, id, name, schematic, transform, includeAir, omitEntities,
				copyContents, Runnable::run, () -> player));
	}

	public Result paste(
			final ServerPlayer player,
			UUID id,
			String name,
			SchematicData schematic,
			PlacementTransform transform,
			boolean includeAir,
			boolean omitEntities,
			boolean copyContents,
			boolean includeMobs) throws IOException {
		return complete(startPaste(player, id, name, schematic, transform, includeAir, omitEntities,
				copyContents, includeMobs, Runnable::run, () -> player));
	}

	/** Undoes the newest completed history entry. */
	public Result undoLatest(final ServerPlayer player) throws IOException {
		return complete(startUndo(player, Runnable::run, () -> player));
	}

	public Result undo(final ServerPlayer player, UUID historyId, boolean partial) throws IOException {
		return complete(startUndo(player, historyId, partial, Runnable::run, () -> player));
	}

	/**
	 * Drives a job to completion in one call and converts its outcome into a return value or an
	 * exception; the finally block releases the guard even when a step throws.
	 */
	private Result complete(Job job) throws IOException {
		try {
			while (!job.done()) {
				// A Long.MAX_VALUE deadline is never reached by System.nanoTime(), so only done(),
				// a pause or a waiting future ends a tick.
				job.tick(Long.MAX_VALUE, Integer.MAX_VALUE);
				if (job.paused != null) {
					// A synchronous caller cannot wait for a player to return or for chunks to
					// load, so a pause is turned into a failure with the pause reason.
					throw new PasteException(job.paused);
				}
			}
			// Checked I/O errors and runtime errors are rethrown unchanged; any other Throwable is
			// wrapped so the method only declares IOException.
			if (job.failure instanceof IOException io) {
				throw io;
			}
			if (job.failure instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (job.failure != null) {
				throw new IOException(job.failure);
			}
			return job.result;
		} finally {
			job.close();
		}
	}

	/**
	 * Holds one in-progress paste or undo. Closing it releases the snapshot placement, held
	 * entities and world guard exactly once.
	 */
	public final class Job implements AutoCloseable {

		private final ServerLevel level;
		private final UUID owner;
		private final UUID id;
		private final String name;
		private final SchematicData schematic;
		private final PlacementTransform transform;
		private final boolean includeAir;
		private final boolean undo;
		private final boolean copyContents;
		private final boolean includeMobs;
		private final List<CompoundTag> importedEntities;
		private List<CreativeRecord.Spawn> entities = new ArrayList<>();
		/**
		 * Count of entities whose spawn or removal was started. It is set before the world call,
		 * so rollback also covers an entity whose operation failed partway.
		 */
		private int entitiesApplied;
		/**
		 * Entity graph nodes from the schematic that prepare dropped; this count is reported in
		 * Result.
		 */
		private int omittedMobs;
		private final List<Entity> heldEntities = new ArrayList<>();
		/**
		 * Maps each recorded spawn id to the entity object that was spawned, so rollback can check
		 * an absent entity against the object actually attempted.
		 */
		private final Map<UUID, Entity> spawnAttempts = new HashMap<>();
		/**
		 * Running NBT byte total of collected before/after data and entity snapshots, used by the
		 * 256 MiB memory estimate.
		 */
		private long dataBytes;
		private final SnapshotPlacement snapshotPlacement;
		private final Executor io;
		private final Supplier<ServerPlayer> actor;
		private final ChangeList.Builder builder = new ChangeList.Builder();
		private List<CreativeRecord.Change> changes = List.of();
		private CreativeRecord record;
		private CreativeHistory.Reservation reservation;
		private CompletableFuture<?> pending;
		private Phase phase;
		private int index;
		/**
		 * Count of block changes whose write was started, set before each write so rollback
		 * includes the change that failed.
		 */
		private int applied;
		/**
		 * Stays true until a rollback step finds a position or entity it could not return to its
		 * earlier state.
		 */
		private boolean restored = true;
		private boolean closed;
		/**
		 * Reason for the current pause, cleared at the start of every tick.
		 */
		private String paused;
		private Throwable failure;
		private Result result;
		private UUID requestedHistory;
		private boolean partialUndo;
		private UndoSelection selection;
		private Set<BlockPos> undoGroupPositions = Set.of();
		/**
		 * Indices into the undone record's changes and entities; COMMIT passes them to restored()
		 * so only these are marked undone.
		 */
		private BitSet selectedBlocks = new BitSet();
		private BitSet selectedEntities = new BitSet();

		private Job(
				final ServerPlayer player,
				UUID id,
				String name,
				SchematicData schematic,
				PlacementTransform transform,
				boolean includeAir,
				boolean undo,
				boolean copyContents,
				boolean omitEntities,
				boolean includeMobs,
				Executor io,
				Supplier<ServerPlayer> actor) {
			this.level = player.level();
			this.owner = player.getUUID();
			this.id = id;
			this.name = name;
			this.schematic = schematic;
			this.transform = transform;
			this.includeAir = includeAir;
			this.undo = undo;
			this.copyContents = copyContents;
			this.io = io;
			this.actor = actor;
			this.includeMobs = includeMobs;
			// For an undo the schematic is null; the condition short-circuits before
			// schematic.entities() would be called.
			this.importedEntities = undo || omitEntities ? List.of() : schematic.entities();
			// If another edit holds the world guard, construction fails before any state needing
			// release exists.
			if (!WorldEditGuard.acquire(level)) {
				throw new PasteException("busy");
			}
			snapshotPlacement = new SnapshotPlacement(level);
			phase = undo ? Phase.LOAD_UNDO : Phase.COLLECT;
		}

		public boolean done() {
			return phase == Phase.DONE;
		}

		public Throwable failure() {
			return failure;
		}

		public Result result() {
			return result;
		}

		public String progress() {
			// Yields the phase name in lower case, or for example "paused_chunks" while waiting
			// for chunks.
			return paused == null ? phase.name().toLowerCase(Locale.ROOT) : "paused_" + paused;
		}

		public int completed() {
			// Position within the current phase. It counts down during rollback phases.
			return index;
		}

		public int total() {
			// The denominator changes with the phase. During collection it is schematic cells or
			// imported entities, during entity phases it is recorded spawns, and otherwise it is
			// block changes.
			return switch (phase) {
			case COLLECT -> schematic.cells().size();
			case COLLECT_ENTITIES -> importedEntities.size();
			case PREFLIGHT_ENTITIES, REMOVE_ENTITIES, SPAWN_ENTITIES, VERIFY_ENTITIES, ROLLBACK_ENTITIES -> entities.size();
			default -> changes.size();
			};
		}

		/**
		 * Advances within the given budget. Must be called from the target server
		 * thread.
		 */
		public void tick(long deadline, int maxSteps) {
			// Every step reads or writes live world state.
			if (!level.getServer().isSameThread()) {
				throw new IllegalStateException("Job tick must run on the server thread");
			}
			paused = null;
			for (int steps = 0; steps < maxSteps && !done() && System.nanoTime() < deadline; steps++) {
				try {
					ServerPlayer player = actor.get();
					// Rollback phases run without a present, authorized player, so a player who
					// logs off or loses creative mode mid-paste cannot stop the world from being
					// restored.
					if (phase != Phase.ROLLBACK && phase != Phase.ROLLBACK_ENTITIES && phase != Phase.ROLLBACK_SAVE) {
						if (player == null) {
							paused = "offline";
							return;
						}
						if (player.level() != level) {
							paused = "dimension";
							return;
						}
						authorize(player);
					}
					// A false result means a history future is still running, so the rest of the
					// budget is not spent polling it.
					if (!step(player)) {
						return;
					}
				} catch (Exception caught) {
					Throwable ex = caught;
					// Failures from history futures arrive wrapped in CompletionException;
					// unwrapping lets the checks below see the original PasteException.
					while (ex instanceof CompletionException && ex.getCause() != null) {
						ex = ex.getCause();
					}
					// A missing chunk pauses instead of failing, and index is unchanged, so the
					// same step is retried on a later tick.
					if (ex instanceof PasteException && ex.getMessage().equals("norlavio.paste.chunks")) {
						paused = "chunks";
						return;
					}
					// A failing rollback entry is counted as unrestored and skipped by moving
					// index down, so one bad position cannot stall rollback forever.
					if (phase == Phase.ROLLBACK || phase == Phase.ROLLBACK_ENTITIES) {
						restored = false;
						index--;
						continue;
					}
					// These phases may already have changed the world, so the failure is kept and
					// rollback begins. Failures in other phases end the job directly.
					if (phase == Phase.APPLY || phase == Phase.VERIFY || phase == Phase.SPAWN_ENTITIES
							|| phase == Phase.REMOVE_ENTITIES || phase == Phase.VERIFY_ENTITIES) {
						NorlaVio.LOGGER.warn(
								"Schematic {} failed during {} at operation {}; rolling back",
								id, phase, index, ex);
						failure = ex;
						beginRollback();
						continue;
					}
					failure = ex;
					finish();
				}
			}
		}

		private boolean step(ServerPlayer player) throws IOException {
			switch (phase) {
			case COLLECT -> {
				// When every cell has been visited, the builder is frozen into the change list
				// that all later phases use.
				if (index == schematic.cells().size()) {
					changes = builder.build();
					phase = Phase.COLLECT_ENTITIES;
					index = 0;
					return true;
				}
				SchematicData.Cell cell = schematic.cells().get(index);
				// Empty cells are skipped unless the caller asked to paste air.
				if (SchematicData.empty(cell.state()) && !includeAir) {
					index++;
					return true;
				}
				BlockPos p = cell.position();
				GridPos target;
				try {
					target = transform.apply(new GridPos(p.getX(), p.getY(), p.getZ()));
				} catch (ArithmeticException ex) {
					throw new PasteException("bounds");
				}
				BlockPos pos = new BlockPos(target.x(), target.y(), target.z());
				requireLoaded(level, pos);
				BlockState before = level.getBlockState(pos);
				BlockState after = BlockTransforms.apply(cell.state(), transform, copyContents);
				CompoundTag beforeData;
				CompoundTag afterData;
				try {
					CompoundTag selected = SavedBlockData.select(cell, schematic.dataVersion(), transform,
							copyContents, level.registryAccess());
					afterData = SavedBlockData.prepare(after, pos, selected, level.registryAccess());
					beforeData = SavedBlockData.capture(level, pos);
				} catch (IllegalArgumentException ex) {
					throw new PasteException(ex.getMessage());
				}
				// Only a cell whose state or block data differs from the world produces a change.
				// Pasting content identical to the world records nothing, and with no entities
				// ends as "nothing".
				if (!before.equals(after) || !Objects.equals(beforeData, afterData)) {
					dataBytes += (beforeData == null ? 0 : beforeData.sizeInBytes())
							+ (afterData == null ? 0 : afterData.sizeInBytes());
					// The estimate is 48 bytes per change plus collected NBT, capped at 256 MiB
					// (268,435,456 bytes). With no block data, 5,592,405 changes fit (268,435,440
					// bytes), and the next one is refused.
					if ((builder.size() + 1L) * 48L + dataBytes > 256L * 1024L * 1024L) {
						throw new PasteException("memory_limit");
					}
					CreativeRecord.Change change =
							new CreativeRecord.Change(pos, before, after, beforeData, afterData);
					// Each change is checked for permission before it is recorded, so a denied
					// cell stops the paste before anything is written.
					permission(player, change, undo);
					builder.add(change);
				}
				index++;
			}
			case COLLECT_ENTITIES -> {
				if (index == importedEntities.size()) {
					if (changes.isEmpty() && entities.isEmpty()) {
						throw new PasteException("nothing");
					}
					// Holds the collected changes and entities; RESERVE rebuilds it with an
					// adjusted creation time before saving.
					record = new CreativeRecord(
							id, owner, level.dimension(), name, System.currentTimeMillis(),
							CreativeRecord.Status.PREPARED, changes, entities);
					phase = Phase.RESERVE;
					index = 0;
					return true;
				}
				Entity entity;
				try {
					entity = SavedEntityData.prepare(
							level, importedEntities.get(index), schematic.dataVersion(), transform,
							UUID.randomUUID(), id, copyContents, includeMobs);
				} catch (IllegalArgumentException ex) {
					throw new PasteException(ex.getMessage());
				}
				// Example: a source graph of 3 nodes from which prepare keeps 1 member adds 2 to
				// omittedMobs, and a null result adds all 3.
				int sourceCount = EntityGraphs.nodes(importedEntities.get(index)
						.getCompoundOrEmpty("nbt")).size();
				omittedMobs += sourceCount - (entity == null ? 0 : EntityGraphs.members(entity).size());
				if (entity == null) {
					index++;
					return true;
				}
				CompoundTag data = SavedEntityData.snapshot(entity);
				EntityWorld.permission(player, entity, false);
				// The entity must still match its snapshot after the permission check; otherwise
				// the recorded data would not describe what gets spawned.
				if (!SavedEntityData.matches(entity, data)) {
					throw new PasteException("entity_conflict");
				}
				dataBytes += data.sizeInBytes();
				// changes is already final here, so no +1 is added for a pending block change.
				if (changes.size() * 48L + dataBytes > 256L * 1024L * 1024L) {
					throw new PasteException("memory_limit");
				}
				entities.add(new CreativeRecord.Spawn(entity.getUUID(), data));
				index++;
			}
			case LOAD_UNDO -> {
				if (pending == null) {
					pending = async(() -> {
						List<CreativeRecord> records = history.records(owner);
						// A PREPARED or UNDOING record means an earlier operation did not finish,
						// and undo is refused until that record is recovered.
						if (records.stream().anyMatch(r -> r.status() == CreativeRecord.Status.PREPARED
								|| r.status() == CreativeRecord.Status.UNDOING)) {
							throw new PasteException("recovery");
						}
						CreativeRecord latest = null;
						// The loop keeps the last COMPLETE match in the order history.records
						// returns; with requestedHistory set, only that id can match.
						for (CreativeRecord r : records) {
							if (r.status() == CreativeRecord.Status.COMPLETE
									&& (requestedHistory == null || r.id().equals(requestedHistory))) {
								latest = r;
							}
						}
						if (latest == null) {
							throw new PasteException("no_history");
						}
						return latest;
					});
				}
				if (!pending.isDone()) {
					return false;
				}
				record = (CreativeRecord) pending.join();
				pending = null;
				// The recorded positions belong to the record's dimension; applying them here
				// would edit the wrong world.
				if (!record.dimension().equals(level.dimension())) {
					throw new PasteException("dimension");
				}
				selection = new UndoSelection(record, player);
				phase = Phase.SELECT_UNDO;
				index = 0;
			}
			case SELECT_UNDO -> {
				// The selection is advanced one step per job step, so a large record is split
				// across ticks.
				selection.tick(Long.MAX_VALUE, 1);
				if (!selection.done()) {
					return true;
				}
				// A full undo refuses any conflict. A partial undo goes on with only the parts
				// selection accepted.
				if (!partialUndo && selection.conflicts() > 0) {
					throw new PasteException(selection.reason());
				}
				selectedBlocks = selection.selectedBlocks();
				selectedEntities = selection.selectedEntities();
				if (selectedBlocks.isEmpty() && selectedEntities.isEmpty()) {
					throw new PasteException(selection.conflicts() > 0 ? "conflict" : "no_history");
				}
				undoGroupPositions = selection.nativeGroupPositions();
				UndoSelection chosenBlocks = selection;
				// A lazy view over the selected changes in reverse order, each inverted, so the
				// newest change is undone first. Example: with 3 selected, get(0) returns the
				// inverse of selectedBlockAt(2).
				changes = new AbstractList<>() {
					@Override
					public int size() {
						return chosenBlocks.selectedBlockCount();
					}

					@Override
					public CreativeRecord.Change get(int i) {
						return UndoSelection.inverse(
								record.changes().get(chosenBlocks.selectedBlockAt(size() - i - 1)));
					}
				};
				List<CreativeRecord.Spawn> chosen = new ArrayList<>();
				selectedEntities.stream().forEach(i -> chosen.add(record.entities().get(i)));
				entities = List.copyOf(chosen);
				selection = null;
				phase = Phase.PREFLIGHT_ENTITIES;
				index = 0;
			}
			// Only reached by undo: checks that every recorded entity still exists and may be
			// removed before anything is written.
			case PREFLIGHT_ENTITIES -> {
				if (index == entities.size()) {
					phase = Phase.PREFLIGHT;
					index = 0;
					return true;
				}
				Entity entity = EntityWorld.existing(level, entities.get(index));
				EntityWorld.permission(player, entity, true);
				index++;
			}
			// Only undo runs this pass. It checks every inverse change is loaded, still shows the
			// pasted state and is permitted, before history is touched.
			case PREFLIGHT -> {
				if (index == changes.size()) {
					phase = Phase.RESERVE;
					index = 0;
					return true;
				}
				CreativeRecord.Change c = changes.get(index);
				requireLoaded(level, c.pos());
				unchanged(c);
				permission(player, c, true);
				index++;
			}
			case RESERVE -> {
				if (pending == null) {
					pending = async(() -> {
						if (undo) {
							// The UNDOING marker is saved before the world changes, so an
							// interrupted undo leaves a record that blocks further undos until
							// recovery.
							history.write(record.withStatus(CreativeRecord.Status.UNDOING));
							return null;
						}
						long created = record.created();
						// The creation time is raised past every existing record of the owner.
						// Example: own time 1000 with records at 1000 and 1005 gives 1006, so
						// creation order is strict.
						for (CreativeRecord old : history.records(owner)) {
							created = Math.max(created, old.created() + 1L);
						}
						record = new CreativeRecord(
								id, owner, level.dimension(), name, created,
								CreativeRecord.Status.PREPARED, changes, entities);
						return history.reserve(record);
					});
				}
				if (!pending.isDone()) {
					return false;
				}
				// An undo's future returns null, so reservation stays null; COMMIT and Result
				// handle that case.
				reservation = (CreativeHistory.Reservation) pending.join();
				pending = null;
				phase = undo ? Phase.REMOVE_ENTITIES : Phase.APPLY;
				index = 0;
			}
			case REMOVE_ENTITIES -> {
				if (index == entities.size()) {
					phase = Phase.APPLY;
					index = 0;
					return true;
				}
				Entity entity = EntityWorld.existing(level, entities.get(index));
				EntityWorld.permission(player, entity, true);
				// Existence is checked again after the permission event, which may have removed or
				// changed the entity.
				EntityWorld.existing(level, entities.get(index));
				entitiesApplied = index + 1;
				EntityWorld.remove(level, entity);
				index++;
			}
			case APPLY -> {
				if (index == changes.size()) {
					phase = undo ? Phase.VERIFY : Phase.SPAWN_ENTITIES;
					index = 0;
					return true;
				}
				CreativeRecord.Change c = changes.get(index);
				requireLoaded(level, c.pos());
				if (undo) {
					// Undo may only touch positions that belong to the record's own undo groups.
					CreateUndoGroups.requireOwned(level, c.pos(), undoGroupPositions::contains);
				}
				permission(player, c, undo);
				unchanged(c);
				if (!SchematicData.empty(c.before()) && !BlockAccess.breakAllowed(level, player, c.pos(),
						c.before())) {
					throw new PasteException("denied");
				}
				// The break check runs game logic that may alter the block, so the snapshot is
				// taken only after the position is confirmed unchanged again.
				unchanged(c);
				BlockAccess.Snapshot snapshot = BlockAccess.snapshot(level, c.pos(), FLAGS);
				applied = index + 1;
				snapshotPlacement.write(c.pos(), c.after(), c.afterData(), FLAGS);
				// Placement is checked against the pre-write snapshot after writing. A denial
				// throws inside APPLY, and because applied already counts this index, rollback
				// restores it.
				if (!SchematicData.empty(c.after()) && !BlockAccess.placeAllowed(level, player, snapshot)) {
					throw new PasteException("denied");
				}
				index++;
			}
			case SPAWN_ENTITIES -> {
				if (index == entities.size()) {
					phase = Phase.VERIFY;
					index = 0;
					return true;
				}
				CreativeRecord.Spawn spawn = entities.get(index);
				Entity entity = SavedEntityData.restore(level, spawn.data());
				EntityWorld.permission(player, entity, false);
				if (!SavedEntityData.matches(entity, spawn.data())) {
					throw new PasteException("entity_conflict");
				}
				entitiesApplied = index + 1;
				// The attempt is recorded before spawning so rollback can look for it if spawn
				// throws.
				spawnAttempts.put(spawn.id(), entity);
				hold(entity);
				EntityWorld.spawn(level, entity);
				EntityWorld.existing(level, spawn);
				index++;
			}
			case VERIFY -> {
				if (index == changes.size()) {
					phase = Phase.VERIFY_ENTITIES;
					index = 0;
					return true;
				}
				CreativeRecord.Change c = changes.get(index);
				requireLoaded(level, c.pos());
				// Re-reads each position after all writes, since neighbour updates may have
				// changed blocks written earlier.
				if (!SavedBlockData.exact(level, c.pos(), c.after(), c.afterData())) {
					NorlaVio.LOGGER.warn(
							"Snapshot verification mismatch at {} expected {} data {}, actual {} data {}",
							c.pos(), c.after(), c.afterData(), level.getBlockState(c.pos()),
							SavedBlockData.capture(level, c.pos()));
					throw new PasteException("physics");
				}
				index++;
			}
			case VERIFY_ENTITIES -> {
				if (index == entities.size()) {
					phase = Phase.COMMIT;
					return true;
				}
				CreativeRecord.Spawn spawn = entities.get(index);
				if (undo) {
					// For undo, the removed graph is loaded and every UUID in it must now be
					// absent from the world.
					EntityWorld.loaded(level, SavedEntityData.restore(level, spawn.data()));
					for (CompoundTag n : EntityGraphs.nodes(spawn.data())) {
						if (level.getEntity(Nbt.uuid(n, "UUID")) != null) {
							throw new PasteException("entity_conflict");
						}
					}
				} else {
					EntityWorld.existing(level, spawn);
				}
				index++;
			}
			case COMMIT -> {
				if (pending == null) {
					pending = async(() -> {
						// Undo marks only the selected parts as restored. Paste marks the record
						// COMPLETE and then expires older pastes through its reservation.
						history.write(undo ? record.restored(selectedBlocks, selectedEntities)
								: record.withStatus(CreativeRecord.Status.COMPLETE));
						if (reservation != null) {
							history.expire(reservation);
						}
						return null;
					});
				}
				if (!pending.isDone()) {
					return false;
				}
				pending.join();
				result = new Result(changes.size(), reservation == null ? 0 : reservation.expiredPastes(),
						entities.stream().mapToInt(s -> EntityGraphs.nodes(s.data()).size()).sum(),
						omittedMobs);
				finish();
			}
			case ROLLBACK -> {
				if (index < 0) {
					// Rollback undoes steps in reverse order of how they were applied. Undo rolls
					// back blocks then entities, while paste rolls back entities then blocks, and
					// both end in ROLLBACK_SAVE.
					phase = undo ? Phase.ROLLBACK_ENTITIES : Phase.ROLLBACK_SAVE;
					index = entitiesApplied - 1;
					return true;
				}
				CreativeRecord.Change c = changes.get(index);
				requireLoaded(level, c.pos());
				// Three cases: already at before needs nothing; at after is written back and
				// checked; anything else was changed by something else, is left alone and counted
				// as unrestored.
				if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
					if (!SavedBlockData.exact(level, c.pos(), c.after(), c.afterData())) {
						restored = false;
					} else {
						snapshotPlacement.write(c.pos(), c.before(), c.beforeData(), FLAGS);
						restored &= SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData());
					}
				}
				index--;
			}
			case ROLLBACK_ENTITIES -> {
				if (index < 0) {
					phase = undo ? Phase.ROLLBACK_SAVE : Phase.ROLLBACK;
					index = applied - 1;
					return true;
				}
				CreativeRecord.Spawn spawn = entities.get(index);
				Entity expected = SavedEntityData.restore(level, spawn.data());
				EntityWorld.loaded(level, expected);
				Entity existing = level.getEntity(spawn.id());
				// Undo rollback respawns a removed entity that is missing. A present entity that
				// differs from its data cannot be restored.
				if (undo) {
					if (existing == null) {
						hold(expected);
						EntityWorld.spawn(level, expected);
					} else if (!SavedEntityData.matches(existing, spawn.data())) {
						restored = false;
					}
				} else if (existing != null) {
					if (SavedEntityData.matches(existing, spawn.data())) {
						EntityWorld.remove(level, existing);
					} else {
						restored = false;
					}
				} else {
					Entity attempted = spawnAttempts.get(spawn.id());
					// An entity that is absent but was attempted must be confirmed absent;
					// otherwise it may still exist unseen.
					if (attempted != null && !EntityWorld.knownAbsent(level, attempted, spawn.data())) {
						restored = false;
					}
				}
				index--;
			}
			case ROLLBACK_SAVE -> {
				// When rollback is incomplete the record keeps its PREPARED or UNDOING status,
				// which makes LOAD_UNDO refuse until recovery. The original failure is replaced by
				// "recovery".
				if (!restored) {
					failure = new PasteException("recovery");
					finish();
					return true;
				}
				if (pending == null) {
					pending = async(() -> {
						// A rolled-back undo puts the record back to COMPLETE so it can be undone
						// again; a rolled-back paste is saved as ROLLED_BACK.
						history.write(record.withStatus(undo
								? CreativeRecord.Status.COMPLETE
								: CreativeRecord.Status.ROLLED_BACK));
						return null;
					});
				}
				if (!pending.isDone()) {
					return false;
				}
				pending.join();
				finish();
			}
			default -> {
			}
			}
			return true;
		}

		/**
		 * Runs a history task on the io executor. Checked exceptions are wrapped so the supplier
		 * can throw them, and tick unwraps them.
		 */
		private <T> CompletableFuture<T> async(IO<T> task) {
			return CompletableFuture.supplyAsync(() -> {
				try {
					return task.run();
				} catch (Exception ex) {
					throw new CompletionException(ex);
				}
			}, io);
		}

		private void beginRollback() {
			phase = undo ? Phase.ROLLBACK : Phase.ROLLBACK_ENTITIES;
			// Rollback starts from the last started operation of the phase that ran last: block
			// changes for undo, entity spawns for paste.
			index = undo ? applied - 1 : entitiesApplied - 1;
		}

		/**
		 * Held entities are released in close, whether the job succeeds, fails or is abandoned.
		 */
		private void hold(Entity entity) {
			EntityWorld.hold(entity);
			heldEntities.add(entity);
		}

		/**
		 * Requires both the block state and its saved data to equal the change's before side; any
		 * difference is an edit conflict.
		 */
		private void unchanged(CreativeRecord.Change c) {
			if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
				NorlaVio.LOGGER.warn(
						"Schematic edit conflict at {}: expected {}, found {}",
						c.pos(), c.before(), level.getBlockState(c.pos()));
				NorlaVio.LOGGER.debug("Snapshot data conflict: expected {}, actual {}",
						c.beforeData(), SavedBlockData.capture(level, c.pos()));
				throw new PasteException("conflict");
			}
		}

		private void finish() {
			phase = Phase.DONE;
			close();
		}

		@Override
		public void close() {
			// Closing twice is a no-op, so close from finish and from complete's finally does not
			// release the guard twice.
			if (closed) {
				return;
			}
			closed = true;
			snapshotPlacement.close();
			heldEntities.forEach(EntityWorld::release);
			heldEntities.clear();
			WorldEditGuard.release(level);
		}
	}

	/**
	 * Paste runs COLLECT, COLLECT_ENTITIES, RESERVE, APPLY, SPAWN_ENTITIES, VERIFY,
	 * VERIFY_ENTITIES and COMMIT. Undo runs LOAD_UNDO, SELECT_UNDO, PREFLIGHT_ENTITIES, PREFLIGHT,
	 * RESERVE, REMOVE_ENTITIES, APPLY, VERIFY, VERIFY_ENTITIES and COMMIT.
	 */
	private enum Phase {
		COLLECT,
		COLLECT_ENTITIES,
		LOAD_UNDO,
		SELECT_UNDO,
		PREFLIGHT_ENTITIES,
		PREFLIGHT,
		RESERVE,
		REMOVE_ENTITIES,
		APPLY,
		SPAWN_ENTITIES,
		VERIFY,
		VERIFY_ENTITIES,
		COMMIT,
		ROLLBACK,
		ROLLBACK_ENTITIES,
		ROLLBACK_SAVE,
		DONE
	}

	@FunctionalInterface
	private interface IO<T> {
		T run() throws Exception;
	}

	public static void authorize(ServerPlayer player) {
		if (!player.level().getServer().isSameThread()) {
			throw new IllegalStateException("World changes must run on the server thread");
		}
		// Needs creative mode, not spectator, and building rights; this check runs again on every
		// non-rollback tick.
		if (!player.isCreative() || player.isSpectator() || !player.mayBuild()) {
			throw new PasteException("creative_only");
		}
	}

	public static void requireLoaded(ServerLevel level, BlockPos pos) {
		// The long casts keep Math.abs from overflowing on Integer.MIN_VALUE. The 30,000,000 limit
		// applies on the horizontal axes even inside a larger border.
		if (level.isOutsideBuildHeight(pos)
				|| !level.getWorldBorder().isWithinBounds(pos)
				|| Math.abs((long) pos.getX()) >= 30_000_000L
				|| Math.abs((long) pos.getZ()) >= 30_000_000L) {
			throw new PasteException("bounds");
		}
		// The chunks of all six neighbours must also be loaded. For example, at x=15 the east
		// neighbour x=16 lies in the next chunk.
		for (Direction side : Direction.values()) {
			loadedChunk(level, pos.relative(side));
		}
		loadedChunk(level, pos);
	}

	private static void loadedChunk(ServerLevel level, BlockPos pos) {
		// Shifting by 4 gives the chunk coordinate with floor rounding, so x=-1 falls in chunk -1;
		// getChunkNow looks up the chunk without loading it.
		if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
			throw new PasteException("chunks");
		}
	}

	static void permission(ServerPlayer player, CreativeRecord.Change c, boolean undo) {
		// Denied if the player may not interact at the position, or if either side is a game
		// master block and the player may not use such blocks.
		if (!player.level().mayInteract(player, c.pos())
				|| ((c.before().getBlock() instanceof GameMasterBlock
						|| c.after().getBlock() instanceof GameMasterBlock)
						&& !player.canUseGameMasterBlocks())) {
			throw new PasteException("denied");
		}
		if (SavedBlockData.requiresOperator(c.afterData()) && !player.canUseGameMasterBlocks()) {
			throw new PasteException("denied");
		}
		// Other code can veto any single change by cancelling the posted event.
		if (Events.post(new SchematicEditEvent(player, c, undo)).isCanceled()) {
			throw new PasteException("denied");
		}
	}

	public record Result(int changed, int expired, int entities, int omittedMobs) {
		/**
		 * Used where only block changes and expired pastes are reported; the entity counts are
		 * zero.
		 */
		public Result(int changed, int expired) {
			this(changed, expired, 0, 0);
		}
	}
}
