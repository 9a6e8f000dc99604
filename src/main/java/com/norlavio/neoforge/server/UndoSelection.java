/*
 * Works out, a few steps per server tick, which recorded block and entity changes of a creative
 * record the player may undo. tick advances a stage counter through five steps: it maps each
 * position to its change index, checks every change not yet undone against the live world and
 * permissions, and checks the entities. It then drains a queue that spreads each block to linked
 * positions, and finally lists the remaining indices. block() is the only place a change gets
 * marked blocked, and it also enqueues it, so the spreading stage sees every conflict found
 * earlier. selectedBlocks, selectedEntities and selectedBlockAt throw until the stage reaches 5.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/** Inspects a creative record in bounded server slices and selects which changes can be undone. */
public final class UndoSelection {
    private final CreativeRecord record;
    private final ServerPlayer player;
    /**
     * Indices already undone in the record; every check skips them and they are never blocked or
     * selected.
     */
    private final BitSet undoneBlocks;
    private final BitSet undoneEntities;
    /**
     * Change indices that must stay in place; bits are set only by block(), which also queues them
     * for group spreading.
     */
    private final BitSet blocked = new BitSet();
    private final BitSet blockedEntities = new BitSet();
    /**
     * Maps a packed BlockPos long to its change index, or -1 when absent; if two changes share a
     * position the later index wins because stage 0 puts them in order.
     */
    private final Long2IntOpenHashMap locations = new Long2IntOpenHashMap();
    private final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
    /**
     * Positions that CreateUndoGroups linked to a change in stage 1, keyed by change index; the
     * queue stage links them again so blocking one member blocks the whole group.
     */
    private final Map<Integer, List<BlockPos>> nativeGroups = new HashMap<>();
    /**
     * Gathers the linked positions of every group whose owning change is not blocked and returns
     * an unmodifiable copy.
     */
    public Set<BlockPos> nativeGroupPositions() {
        Set<BlockPos> out = new HashSet<>();
        for (var e : nativeGroups.entrySet()) if (!blocked.get(e.getKey())) out.addAll(e.getValue());
        return Set.copyOf(out);
    }
    /**
     * At most 64 positions of blocked changes, in the order they were blocked.
     */
    private final List<BlockPos> examples = new ArrayList<>();
    /**
     * 0 indexes positions, 1 checks blocks, 2 checks entities, 3 drains the queue, 4 collects
     * selected indices and 5 is finished; index is the cursor inside the current stage.
     */
    private int stage;
    private int index;
    /**
     * Reason of the first conflict, with the length of the 'norlavio.paste.' prefix cut off; stays
     * 'conflict' when nothing was blocked through a check.
     */
    private String firstReason = "conflict";
    private final IntArrayList selectedIndices = new IntArrayList();
    public boolean done() { return stage == 5; }
    public int selectedBlockCount() { return selectedIndices.size(); }
    /**
     * Reads the ascending list built in stage 4, so position i holds the i-th selected change
     * index.
     */
    public int selectedBlockAt(int index) { if (!done()) throw new IllegalStateException("Inspection unfinished"); return selectedIndices.getInt(index); }

    /** Posted for each blocked change so listeners can link further positions that must stay blocked with it. */
    public static final class GroupEvent extends Event {
        public final CreativeRecord.Change change;
        private final Set<BlockPos> linked = new LinkedHashSet<>();
        private GroupEvent(CreativeRecord.Change change) { this.change = change; }

        /**
         * Positions are stored as immutable copies and deduplicated; once 256 are held, any
         * further call throws, even for a position already present.
         */
        public void link(BlockPos pos) {
            if (linked.size() >= 256) throw new IllegalArgumentException("Undo group limit");
            linked.add(pos.immutable());
        }
    }

    /**
     * Refuses a player who is not the record's owner or who is in another dimension than the
     * record.
     */
    public UndoSelection(CreativeRecord record, ServerPlayer player) {
        this.record = record;
        this.player = player;
        undoneBlocks = record.undoneBlocks();
        undoneEntities = record.undoneEntities();
        locations.defaultReturnValue(-1);
        if (!record.owner().equals(player.getUUID())
                || !record.dimension().equals(player.level().dimension()))
            throw new PasteException("dimension");
    }

    /**
     * Counts blocked changes and blocked entities together; stages 1 and 2 use a count of 1 to
     * spot the first conflict.
     */
    public int conflicts() { return blocked.cardinality() + blockedEntities.cardinality(); }
    public List<BlockPos> examples() { return List.copyOf(examples); }
    public String reason() { return firstReason; }

    /** Indices of changes that are neither undone yet nor blocked. */
    public BitSet selectedBlocks() {
        if (!done())
            throw new IllegalStateException("Inspection unfinished");
        var result = new BitSet();
        // Example: 4 changes with index 1 undone and index 3 blocked give {0, 2}.
        result.set(0, record.changes().size());
        result.andNot(undoneBlocks);
        result.andNot(blocked);
        return result;
    }

    public BitSet selectedEntities() {
        if (!done())
            throw new IllegalStateException("Inspection unfinished");
        var result = new BitSet();
        result.set(0, record.entities().size());
        result.andNot(undoneEntities);
        result.andNot(blockedEntities);
        return result;
    }

    /**
     * Runs at most maxChanges steps and stops early at the nanoTime deadline or when finished. A
     * stage switch also uses up a step through continue, so a call with maxChanges 1 may only
     * advance the stage. A PasteException ending in '.chunks' rewinds index by one and propagates,
     * so the next call retries the same item.
     */
    public void tick(long deadline, int maxChanges) {
        for (int done = 0; done < maxChanges && !done() && System.nanoTime() < deadline; done++) {
            if (stage == 0) {
                if (index == record.changes().size()) {
                    index = 0;
                    stage++;
                    continue;
                }
                CreativeRecord.Change change = record.changes().get(index);
                // Building the whole map before any check lets stages 1 and 3 resolve linked
                // positions that belong to later changes.
                locations.put(change.pos().asLong(), index++);
            } else if (stage == 1) {
                if (index == record.changes().size()) {
                    index = 0;
                    stage++;
                    continue;
                }
                int current = index++;
                if (undoneBlocks.get(current)) continue;
                CreativeRecord.Change change = record.changes().get(current);
                try {
                    // Any failure here other than unloaded chunks blocks the change, and the
                    // message of the check that failed becomes the reason.
                    CreativePaster.requireLoaded(player.level(), change.pos());
                    List<BlockPos> links = CreateUndoGroups.links(player.level(), change.pos());
                    // Every linked group member must be a recorded change that is not undone;
                    // otherwise undoing this change alone would split the group.
                    if (!links.isEmpty()) {
                        nativeGroups.put(current, links);
                        for (BlockPos linked : links) {
                            int m = locations.get(linked.asLong());
                            if (m < 0 || undoneBlocks.get(m)) throw new PasteException("conflict");
                        }
                    }
                    // The world must still hold exactly the after state and data written by the
                    // change, or the block has been edited since.
                    if (!SavedBlockData.exact(player.level(), change.pos(), change.after(), change.afterData()))
                        throw new PasteException("conflict");
                    // Permission is checked for the inverse change, with before and after swapped,
                    // since undo writes the before state back.
                    CreativePaster.permission(player, inverse(change), true);
                } catch (PasteException reason) {
                    if (reason.getMessage().endsWith(".chunks")) {
                        index--;
                        throw reason;
                    }
                    block(current);
                    // Only the first conflict sets the reason, because right after block() the
                    // count is 1 just for it.
                    if (conflicts() == 1) firstReason = reason.getMessage().substring("norlavio.paste.".length());
                }
            } else if (stage == 2) {
                if (index == record.entities().size()) {
                    index = 0;
                    stage++;
                    continue;
                }
                int current = index++;
                if (undoneEntities.get(current)) continue;
                try {
                    // The entity must still exist and be permitted for the player; otherwise it
                    // stays, and so must the blocks holding it up.
                    Entity entity = EntityWorld.existing(player.level(), record.entities().get(current));
                    EntityWorld.permission(player, entity, true);
                } catch (PasteException reason) {
                    if (reason.getMessage().endsWith(".chunks")) {
                        index--;
                        throw reason;
                    }
                    blockedEntities.set(current);
                    if (conflicts() == 1) firstReason = reason.getMessage().substring("norlavio.paste.".length());
                    try {
                        protectEntitySupports(record.entities().get(current));
                    } catch (PasteException supports) {
                        // A failure while protecting supports also rewinds, so the same entity is
                        // checked again on the next call.
                        index--;
                        throw supports;
                    }
                }
            } else if (stage == 4) {
                if (index == record.changes().size()) {
                    stage = 5;
                } else {
                    int current = index++;
                    if (!undoneBlocks.get(current) && !blocked.get(current)) selectedIndices.add(current);
                }
            } else if (queue.isEmpty()) { stage = 4; index = 0; }
            else {
                // Each index is queued once at most, since block() ignores repeats, so this stage
                // ends after at most one pass over the changes.
                int current = queue.dequeueInt();
                CreativeRecord.Change change = record.changes().get(current);
                GroupEvent event = new GroupEvent(change);
                for (BlockPos linked : nativeGroups.getOrDefault(current, List.of())) event.link(linked);
                // Both states are checked because either the old or the new block may be half of a
                // bed, door, tall plant or double chest.
                for (BlockState state : List.of(change.before(), change.after())) {
                    BlockPos partner = partner(change.pos(), state);
                    if (partner != null) event.link(partner);
                }
                // Listeners may add positions; any recorded change there that is not undone gets
                // blocked and queued, so blocking spreads transitively.
                Events.post(event);
                for (BlockPos linked : event.linked) {
                    int m = locations.get(linked.asLong());
                    if (m >= 0 && !undoneBlocks.get(m)) block(m);
                }
            }
        }
    }

    /**
     * For a blocked entity, blocks every change at the blocks holding up hanging members of its
     * entity graph, so undo cannot remove a wall under a frame or painting that stays. An entity
     * that is no longer present is skipped, and a hanging type other than an item frame or
     * painting throws 'entity_support'.
     */
    private void protectEntitySupports(CreativeRecord.Spawn snapshot) {
        Entity entity = player.level().getEntity(snapshot.id());
        if (entity == null) return;
        for (Entity member : EntityGraphs.members(entity)) {
            if (!(member instanceof HangingEntity hanging)) continue;
            EntityWorld.loaded(player.level(), hanging);
            AABB box;
            if (hanging instanceof ItemFrame) {
                // An item frame rests on the block behind it, and the deflate keeps the box inside
                // that block. A frame at (5,64,3) facing north gives block (5,64,4) with a box
                // from 5 to 6 on x; without shrinking, containing(6.0) would also take x 6.
                box = new AABB(hanging.getPos().relative(hanging.getDirection().getOpposite())).deflate(1.0e-7D);
            } else if (hanging.getType() == VersionBridge.PAINTING) {
                Direction direction = hanging.getDirection();
                // A painting's box is shifted half a block against its facing so it lies in the
                // wall blocks behind it.
                box = hanging.getBoundingBox().move(-0.5D * direction.getStepX(), -0.5D * direction.getStepY(), -0.5D * direction.getStepZ()).deflate(1.0e-7D);
            } else throw new PasteException("entity_support");
            for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                int support = locations.get(position.asLong());
                if (support >= 0 && !undoneBlocks.get(support)) block(support);
            }
        }
    }

    /**
     * A second call for the same index does nothing, which keeps the queue finite.
     */
    private void block(int changeIndex) {
        if (blocked.get(changeIndex)) return;
        blocked.set(changeIndex);
        queue.enqueue(changeIndex);
        if (examples.size() < 64) examples.add(record.changes().get(changeIndex).pos());
    }

    /**
     * Swaps the before and after states and their data, so the change describes the undo.
     */
    public static CreativeRecord.Change inverse(CreativeRecord.Change change) {
        return new CreativeRecord.Change(change.pos(), change.after(), change.before(), change.afterData(), change.beforeData());
    }

    /**
     * Returns the other half of a two-block structure, or null. A bed foot points toward its head
     * along FACING, and a head points back the opposite way. A lower door or plant half pairs with
     * the block above and an upper half with the one below, while a double chest pairs through its
     * connected direction.
     */
    private static BlockPos partner(BlockPos position, BlockState state) {
        if (state.getBlock() instanceof BedBlock)
            return position.relative(state.getValue(BedBlock.PART) == BedPart.FOOT
                    ? state.getValue(BedBlock.FACING)
                    : state.getValue(BedBlock.FACING).getOpposite());
        if (state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof DoublePlantBlock)
            return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER ? position.above() : position.below();
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE)
                != ChestType.SINGLE)
            return position.relative(ChestBlock.getConnectedDirection(state));
        return null;
    }
}
