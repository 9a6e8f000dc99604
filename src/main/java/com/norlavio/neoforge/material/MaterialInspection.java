/*
 * Works out, a few steps per server tick, which items a schematic placement still needs and how
 * many of them the player can reach. tick drives a phase machine: schematic cells first, then
 * saved entities, then block-entity inventories in loaded chunks near the placement, then the
 * player's inventory, then a sorted snapshot. The cost phases fill needed and neededItems, and the
 * supply phases count only items already listed there, so supply must come after cost. Every call
 * must run on the server thread and in the level the inspection started in.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.schematic.BlockTransforms;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;
import com.norlavio.neoforge.survival.PaidEntities;
import com.norlavio.neoforge.survival.PaidWorld;
import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Inventories;
import com.norlavio.platform.ItemAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

public final class MaterialInspection {
	/**
	 * Posted for each container block, including each half of a double chest, before it is used as
	 * a supply; cancelling it makes that container a denied source.
	 */
	public static final class SupplyAccessEvent extends Event implements Cancellable {
		public final ServerPlayer player;
		public final BlockPos pos;

		public SupplyAccessEvent(ServerPlayer player, BlockPos pos) {
			this.player = player;
			// Stored immutable so a mutable position passed in cannot change after posting.
			this.pos = pos.immutable();
		}
	}

	private final ServerPlayer player;
	private final Set<UUID> predecessors;
	private final ServerLevel level;
	private final SchematicData data;
	private final PlacementTransform transform;
	private final MaterialOptions options;
	private final GridBounds bounds;
	/**
	 * Cost and supply totals per exact item key; available only ever gains keys that are already
	 * in needed.
	 */
	private final Map<ItemKey, Long> needed = new HashMap<>();
	private final Map<ItemKey, Long> available = new HashMap<>();
	/**
	 * Identity set of bare items, used as a cheap filter before a full ItemKey is built for a
	 * stack.
	 */
	private final Set<Item> neededItems = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Cache from a schematic state to its transformed state, shared by inspect and replaced.
	 */
	private final Map<BlockState, BlockState> states = new IdentityHashMap<>();
	private final List<MaterialSnapshot.Source> sources = new ArrayList<>();
	private final List<MaterialSnapshot.Problem> problems = new ArrayList<>();
	private final List<CompoundTag> entities;
	private final List<EntityCosts.Manual> manualMobs = new ArrayList<>();
	private int entityIndex;
	/**
	 * seenHandlers skips a second inventory with the same identity, countedViews is handed to
	 * distinctAmount so stock seen through several handlers is counted once, and seenChests keeps
	 * both halves of a double chest from being scanned twice.
	 */
	private final Set<Object> seenHandlers = new HashSet<>();
	private final Set<Object> countedViews = new HashSet<>();
	private final Set<BlockPos> seenChests = new HashSet<>();
	/**
	 * Taken once in the constructor; scanSupply walks it one chunk per step, and each chunk's
	 * block-entity positions one per step through candidates.
	 */
	private final Iterator<Long> chunks;
	private Iterator<BlockPos> candidates = Collections.emptyIterator();
	/**
	 * Container being read slot by slot; slot is also the phase 2 cursor and is reset to 0
	 * whenever either starts.
	 */
	private ItemAccess handler;
	private BlockPos handlerPos;
	private int cellIndex, slot, phase;
	private long operations, matched, obstructions, unresolved;
	private boolean unavailable;
	private MaterialSnapshot result;

	public MaterialInspection(ServerPlayer player, SchematicData data, PlacementTransform transform, MaterialOptions options) {
		this(player, data, transform, options, null);
	}

	public MaterialInspection(ServerPlayer player, SchematicData data, PlacementTransform transform, MaterialOptions options,
			UUID predecessor) {
		// A null predecessor becomes an empty set.
		this(player, data, transform, options, predecessor == null ? Set.of() : Set.of(predecessor), true);
	}

	public MaterialInspection(ServerPlayer player, SchematicData data, PlacementTransform transform, MaterialOptions options,
			Set<UUID> predecessors, boolean ancestry) {
		if (!player.level().getServer().isSameThread())
			throw new IllegalStateException("Inspection must run on server thread");
		// Copied so later changes to the caller's set do not affect ancestry checks; Set.copyOf
		// also rejects null elements.
		this.predecessors = Set.copyOf(predecessors);
		this.player = player;
		level = player.level();
		this.data = data;
		this.transform = transform;
		this.options = options;
		// World-space bounds; the supply scan's 10-block margin is measured from these.
		this.bounds = data.bounds().transformed(transform);
		this.chunks = LoadedChunks.iterator(level);
		entities = data.entities();
		// Manual entries from blocks are gathered up front; inspectEntity appends those found on
		// entities.
		manualMobs.addAll(EntityCosts.manualBlocks(data, transform));
	}

	/**
	 * checked and total track block cells only; the entity and supply phases do not move them.
	 */
	public boolean done() { return result != null; }
	public int checked() { return cellIndex; }
	public int total() { return data.cells().size(); }

	public MaterialSnapshot result() {
		if (!done()) throw new IllegalStateException("Snapshot not finished");
		return result;
	}

	/**
	 * Does at most budget units of work and stops once System.nanoTime() passes deadline, so a
	 * deadline already past does nothing; a unit is one cell, one entity, one container slot or
	 * candidate or chunk, or one inventory slot.
	 */
	public void tick(long deadline, int budget) {
		if (!player.level().getServer().isSameThread() || player.level() != level)
			throw new IllegalStateException("Inspection context changed");
		// Phases: 0 blocks, 4 entities, 1 nearby containers, 2 player inventory, 3 finish
		for (int step = 0; step < budget && !done() && System.nanoTime() < deadline; step++) switch (phase) {
			case 0 -> {
				if (cellIndex == data.cells().size()) phase = 4;
				else inspect(data.cells().get(cellIndex++));
			}
			case 1 -> scanSupply();
			case 2 -> {
				// Slots 0 to 35 are read, CONTAINERS mode skips them all, and protected slots are
				// stepped past without counting.
				if (options.mode() == MaterialOptions.SourceMode.CONTAINERS || slot == 36) phase = 3;
				else { int i = slot++; if (!options.protectedSlots().contains(i)) stock(player.getInventory().getItem(i)); }
			}
			case 4 -> {
				if (entityIndex == entities.size()) {
					// INVENTORY mode goes straight to phase 2; other modes scan containers first,
					// and scanSupply moves to phase 2 when its chunks run out.
					phase = options.mode() == MaterialOptions.SourceMode.INVENTORY ? 2 : 1;
					slot = 0;
				} else inspectEntity(entities.get(entityIndex++));
			}
			// Phase 3 lands here; finish sets result, which ends this loop and every later tick.
			default -> finish();
		}
	}

	/**
	 * Handles a whole placement group once, at its anchor cell; the group is matched only if every
	 * member is loaded, equal in state and saved data, and the group resolved, otherwise its
	 * ingredients go into needed.
	 */
	private void inspect(SchematicData.Cell cell) {
		if (SchematicData.empty(cell.state())) return;
		var group = PlacementCosts.resolve(data, cell, level.registryAccess());
		if (!group.anchor().equals(cell.position())) return;
		operations++;
		boolean same = true, blocked = false, loaded = true;
		var reported = new HashSet<String>();
		int additionalItems = -1;
		boolean suppliedWater = false, suppliedLava = false;
		for (BlockPos local : group.members()) {
			BlockPos pos = world(local);
			// An unloaded member marks the snapshot unavailable and stops the group from matching,
			// but its costs are still counted.
			if (!loaded(pos)) { loaded = false; unavailable = true; problem(pos, "unloaded"); continue; }
			BlockState desired = states.computeIfAbsent(((SectionCells) data.cells()).stateAt(local), state ->
					BlockTransforms.apply(state, transform, false));
			if (desired == null) { loaded = false; problem(pos, "incomplete_group"); continue; }
			BlockState actual = level.getBlockState(pos);
			boolean equal = PaidWorld.matches(actual, desired);
			var member = data.cells().get(((SectionCells) data.cells()).indexAt(local));
			try {
				CompoundTag selected = SavedBlockData.select(member, data.dataVersion(), transform, false, level.registryAccess());
				SavedBlockData.prepare(desired, pos, selected, level.registryAccess());
				equal &= SavedBlockData.configurationMatches(level, pos, desired, selected, transform);
				if (SavedBlockData.requiresOperator(selected) && !player.canUseGameMasterBlocks()){ blocked = true; problem(pos, "denied"); }
			} catch (IllegalArgumentException error) {
				equal = false;
				// Each distinct error message counts as unresolved once per group, and the same
				// set stops the group issue from being reported again when it equals a message
				// already seen.
				if (reported.add(Objects.toString(error.getMessage(), ""))) { unresolved++; problem(pos, error.getMessage()); }
			}
			// The additionalItems count and existing-fluid checks are only taken for one-block
			// groups; larger groups keep -1 and false.
			if (group.members().size() == 1) {
				additionalItems = PlacementCosts.additionalItems(desired, actual);
				suppliedWater = actual.getFluidState().isSource() && actual.getFluidState().getType() == Fluids.WATER;
				suppliedLava = actual.getFluidState().isSource() && actual.getFluidState().getType() == Fluids.LAVA;
			}
			same &= equal;
			// A differing block that cannot be replaced blocks placement unless an
			// additional-items count applies and the block has no block entity.
			if (!equal && !actual.canBeReplaced() && (additionalItems < 0 || actual.hasBlockEntity())) blocked = true;
			if (!level.mayInteract(player, pos)) { blocked = true; problem(pos, "denied"); }
		}
		if (!group.resolved() && !reported.contains(group.issue())) { unresolved++; problem(world(cell.position()), group.issue()); }
		if (loaded && same && group.resolved()) { matched++; return; }
		if (blocked) { obstructions++; problem(world(cell.position()), "obstruction"); }
		for (PlacementCosts.Ingredient cost : group.ingredients()) {
			int count = cost.count();
			// An existing water or lava source in the cell makes that bucket cost zero; otherwise
			// an additionalItems value of 0 or more replaces the count for the block's own item,
			// and zero counts are dropped.
			if (cost.item() == Items.WATER_BUCKET && suppliedWater || cost.item() == Items.LAVA_BUCKET && suppliedLava) count = 0;
			else if (cost.item() == cell.state().getBlock().asItem() && additionalItems >= 0) count = additionalItems;
			// addExact throws ArithmeticException instead of wrapping if a total overflows a long.
			if (count > 0) { needed.merge(cost.key(), (long) count, Math::addExact); neededItems.add(cost.item()); }
		}
	}

	/**
	 * Problems are reported at the schematic anchor unless the entity's transformed position was
	 * read before the failure.
	 */
	private void inspectEntity(CompoundTag wrapper) {
		BlockPos pos = new BlockPos(transform.anchor().x(), transform.anchor().y(), transform.anchor().z());
		try {
			pos = BlockPos.containing(SavedEntityData.point(SavedEntityData.position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE)), transform));
			var selected = EntityCosts.resolve(level, wrapper, data.dataVersion(), transform);
			manualMobs.addAll(selected.manual());
			// Over 4096 manual entries reports the entity as unresolved with entity_memory; the
			// batch that crossed the limit stays in the list.
			if (manualMobs.size() > 4096) throw new IllegalArgumentException("entity_memory");
			if (selected.entry() == null) return;
			operations++;
			// When adoptedWithAncestors reports true against the predecessor set, the entity
			// counts as matched and adds no cost.
			if (PaidEntities.adoptedWithAncestors(level, selected.entry(), predecessors)) { matched++; return; }
			for (PlacementCosts.Ingredient cost : selected.entry().costs()) {
				needed.merge(cost.key(), (long) cost.count(), Math::addExact);
				neededItems.add(cost.item());
			}
			PaidEntities.inspect(level, player, selected.entry());
		} catch (PaidWorld.Wait wait) {
			// A wait on chunks marks the snapshot unavailable; any other wait reason counts as an
			// obstruction.
			if (wait.reason.equals("chunks")) { unavailable = true; problem(pos, "unloaded"); }
			else { obstructions++; problem(pos, wait.reason); }
		} catch (IllegalArgumentException error) { unresolved++; problem(pos, error.getMessage()); }
	}

	/**
	 * One step of the container scan, in order: read one slot of the current handler, else test
	 * one candidate position, else load the next chunk's block-entity positions, else move to
	 * phase 2.
	 */
	private void scanSupply() {
		if (handler != null) {
			// If the container's chunk unloads mid-read it is dropped and the snapshot marked
			// unavailable; items already counted from it stay.
			if (!loaded(handlerPos)) { unavailable = true; handler = null; return; }
			if (slot >= handler.getSlots()) { handler = null; return; }
			int i = slot++; var stack = handler.getStackInSlot(i).copy();
			if (stack.isEmpty() || !neededItems.contains(stack.getItem())) return;
			// Simulated extraction only checks the slot would hand the item out; a slot left
			// different afterwards fails the whole tick.
			ItemStack offered = handler.extractItem(i, stack.getCount(), true);
			if (!ItemStack.matches(stack, handler.getStackInSlot(i)))
				throw new IllegalStateException("Inventory provider changed a slot during simulated extraction");
			if (!offered.isEmpty() && ItemStack.isSameItemSameComponents(stack, offered))
				stock(stack.copyWithCount(Math.min(stack.getCount(), handler.distinctAmount(i, countedViews))));
			return;
		}
		if (candidates.hasNext()) { candidate(candidates.next()); return; }
		if (!chunks.hasNext()) { phase = 2; slot = 0; return; }
		var chunkPos = ChunkPos.unpack(chunks.next());
		// Skips chunks lying wholly more than 10 blocks outside the bounds in X or Z; with
		// bounds.min().x() at 100, a chunk ending at x 89 is skipped and one ending at x 90 is
		// kept.
		if (chunkPos.getMaxBlockX() < bounds.min().x() - 10L || chunkPos.getMinBlockX() > bounds.max().x() + 10L
				|| chunkPos.getMaxBlockZ() < bounds.min().z() - 10L || chunkPos.getMinBlockZ() > bounds.max().z() + 10L) return;
		var chunk = level.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
		// getChunkNow does not load chunks; the key set is copied so block-entity changes between
		// ticks cannot disturb iteration.
		if (chunk != null) candidates = List.copyOf(chunk.getBlockEntities().keySet()).iterator();
	}

	/**
	 * Refused containers get a Source row with their reason, accepted ones an included row and
	 * become the handler; positions with no inventory are skipped without a row.
	 */
	private void candidate(BlockPos pos) {
		if (!bounds.withinDistance(grid(pos), 10) || !loaded(pos)) return;
		var state = level.getBlockState(pos);
		var entity = level.getBlockEntity(pos);
		if (entity == null || entity instanceof EnderChestBlockEntity) return;
		var positions = new ArrayList<BlockPos>(); positions.add(pos);
		BlockPos identity = pos;
		// The other half must be loaded and be the same block with opposite type and same facing;
		// the lower position by compareTo names the pair, so the half met second is skipped.
		if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
			BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
			if (!loaded(other)) { unavailable = true; source(pos, state, false, "unloaded"); return; }
			var mate = level.getBlockState(other);
			if (mate.getBlock() != state.getBlock() || mate.getValue(ChestBlock.TYPE) != state.getValue(ChestBlock.TYPE).getOpposite()
					|| mate.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)) { source(pos, state, false, "unavailable"); return; }
			positions.add(other); identity = pos.compareTo(other) <= 0 ? pos : other;
			if (!seenChests.add(identity)) return;
		}
		String reason = "";
		for (BlockPos part : positions) {
			var be = level.getBlockEntity(part);
			// The first reason found wins, checked as excluded, destination, unopened loot, then
			// denied; exclusion matches either the part or the pair's identity.
			if (options.excluded().contains(part) || options.excluded().contains(identity)) { reason = "excluded"; }
			else if (replaced(part)) reason = "destination";
			else if (be instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) reason = "unopened_loot";
			else if (!level.mayInteract(player, part)
					|| Events.post(new SupplyAccessEvent(player, part)).isCanceled()
					|| be instanceof BaseContainerBlockEntity container && !container.canOpen(player)) reason = "denied";
			if (!reason.isEmpty()) break;
		}
		if (!reason.isEmpty()) { source(identity, state, false, reason); return; }
		// Sides are keyed by identity and default to UP.
		Direction side = options.sides().getOrDefault(identity, Direction.UP);
		ItemAccess found = Inventories.block(level, pos, state, entity, side);
		if (found == null) return;
		// A handler whose identity was already seen is listed as shared and not read again.
		if (!seenHandlers.add(found.identity())) { source(identity, state, false, "shared"); return; }
		source(identity, state, true, ""); handler = found; handlerPos = pos; slot = 0;
	}

	// Maps a world position back into schematic space and checks whether the placement would change that block
	private boolean replaced(BlockPos pos) {
		int x = pos.getX() - transform.anchor().x(), y = pos.getY() - transform.anchor().y(), z = pos.getZ() - transform.anchor().z();
		// Each quarter turn maps (x, z) to (z, -x) before the mirrors flip signs; offset (3, 0, 5)
		// with one turn and no mirrors becomes (5, 0, -3).
		for (int i = 0; i < transform.quarterTurns(); i++) { int old = x; x = z; z = -old; }
		if (transform.mirrorX()) x = -x;
		if (transform.mirrorZ()) z = -z;
		BlockState intended = ((SectionCells) data.cells()).stateAt(new BlockPos(x, y, z));
		// Uses plain equals on the transformed state, so any property difference counts as a
		// change; air and positions outside the schematic never do.
		return intended != null && !intended.isAir() && !states.computeIfAbsent(intended,
				state -> BlockTransforms.apply(state, transform, false)).equals(level.getBlockState(pos));
	}

	/**
	 * Adds to available only when the stack's exact key is needed; stacks whose key cannot be
	 * built are ignored.
	 */
	private void stock(ItemStack stack) {
		if (stack.isEmpty() || !neededItems.contains(stack.getItem()))
			return;
		ItemKey key;
		try {
			key = ItemKey.of(stack, level.registryAccess());
		} catch (IllegalArgumentException tooLarge) {
			return;
		}
		if (needed.containsKey(key)) available.merge(key, (long) stack.getCount(), Math::addExact);
	}

	/**
	 * One row per needed key: needing 10 with 4 available gives fulfilled 4 and missing 6, and
	 * with 15 available gives fulfilled 10 and missing 0.
	 */
	private void finish() {
		var rows = new ArrayList<MaterialSnapshot.Row>();
		for (var entry : needed.entrySet()) {
			long have = available.getOrDefault(entry.getKey(), 0L);
			long fulfilled = Math.min(entry.getValue(), have);
			rows.add(new MaterialSnapshot.Row(entry.getKey(), entry.getValue(), have,
					fulfilled, entry.getValue() - fulfilled));
		}
		rows.sort(Comparator.comparing(r -> r.key().sortKey()));
		result = new MaterialSnapshot(rows, sources, problems, operations, matched,
				obstructions, unresolved, unavailable, manualMobs);
	}

	/**
	 * Loaded means inside build height and the world border and in a chunk already in memory; the
	 * shift by 4 floors negatives, so x -1 is chunk -1.
	 */
	private boolean loaded(BlockPos p) {
		return !level.isOutsideBuildHeight(p) && level.getWorldBorder().isWithinBounds(p) &&
				level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) != null;
	}
	private BlockPos world(BlockPos p) { var t = transform.apply(grid(p)); return new BlockPos(t.x(), t.y(), t.z()); }
	private static GridPos grid(BlockPos p) { return new GridPos(p.getX(), p.getY(), p.getZ()); }
	/**
	 * At most 256 problems are kept; later ones are dropped while their counters still rise.
	 */
	private void problem(BlockPos pos, String key) { if (problems.size() < 256) problems.add(new MaterialSnapshot.Problem(pos, key)); }
	private void source(BlockPos pos, BlockState state, boolean included, String reason) {
		sources.add(new MaterialSnapshot.Source(pos, BuiltInRegistries.BLOCK.getKey(state.getBlock()), included, reason));
	}
}
