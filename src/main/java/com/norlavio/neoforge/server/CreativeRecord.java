/*
 * Holds an immutable snapshot of one mutation: its block changes, the entities it spawned, and two
 * bitsets marking which of those have already been undone, so it can be stored and reverted in
 * parts. The compact constructor copies the lists, bitsets and tag data, and rejects progress bits
 * that point past the end of either list. The bitset and tag accessors return copies. Status and
 * progress advance only by building a new record through withStatus or restored.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.schematic.SavedEntityData;

import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Recovery record for one mutation, with per-change undo progress. */
public record CreativeRecord(UUID id, UUID owner, ResourceKey<Level> dimension, String name,
        long created, Status status, List<Change> changes, List<Spawn> entities,
        BitSet undoneBlocks, BitSet undoneEntities) {

    /**
     * Starts with no undo progress: both bitsets are empty.
     */
    public CreativeRecord(UUID id, UUID owner, ResourceKey<Level> dimension, String name,
            long created, Status status, List<Change> changes, List<Spawn> entities) {
        this(id, owner, dimension, name, created, status, changes, entities,
                new BitSet(), new BitSet());
    }

    public CreativeRecord(UUID id, UUID owner, ResourceKey<Level> dimension, String name,
            long created, Status status, List<Change> changes) {
        // Used for records that spawned no entities.
        this(id, owner, dimension, name, created, status, changes, List.of());
    }

    public CreativeRecord {
        // A ChangeList is kept without copying. Any other list is copied with List.copyOf, which
        // also rejects null elements.
        changes = changes instanceof ChangeList ? changes : List.copyOf(changes);
        entities = List.copyOf(entities);
        undoneBlocks = (BitSet) undoneBlocks.clone();
        undoneEntities = (BitSet) undoneEntities.clone();
        // BitSet.length() is the highest set bit plus one. With 3 changes, bits 0 to 2 pass, but
        // bit 3 gives length 4 and is rejected.
        if (undoneBlocks.length() > changes.size() || undoneEntities.length() > entities.size())
            throw new IllegalArgumentException("Invalid undo progress");
    }

    public BitSet undoneBlocks() { return (BitSet) undoneBlocks.clone(); }
    public BitSet undoneEntities() { return (BitSet) undoneEntities.clone(); }

    public CreativeRecord withStatus(Status next) {
        return new CreativeRecord(id, owner, dimension, name, created, next, changes, entities,
                undoneBlocks, undoneEntities);
    }

    /**
     * Merges the new bits into copies of the current progress. Status becomes UNDONE only once
     * every change and every entity bit is set, and otherwise COMPLETE. Example: 5 changes and 2
     * entities with bits {0..4} and {0} give 5 == 5 but 1 != 2, so COMPLETE. A record with no
     * changes and no entities becomes UNDONE at once.
     */
    public CreativeRecord restored(BitSet blocks, BitSet entityRestores) {
        BitSet b = undoneBlocks(); b.or(blocks);
        BitSet e = undoneEntities(); e.or(entityRestores);
        return new CreativeRecord(id, owner, dimension, name, created,
                b.cardinality() == changes.size() && e.cardinality() == entities.size()
                        ? Status.UNDONE : Status.COMPLETE,
                changes, entities, b, e);
    }

    public enum Status { PREPARED, COMPLETE, UNDOING, UNDONE, ROLLED_BACK }

    /** Previous and current block states, with optional block entity data. */
    public record Change(BlockPos pos, BlockState before, BlockState after,
                         CompoundTag beforeData, CompoundTag afterData) {
        public Change(BlockPos pos, BlockState before, BlockState after) {
            this(pos, before, after, null, null);
        }

        /**
         * Calling immutable() keeps a mutable BlockPos from being shared with the caller. A null
         * tag means no block entity data.
         */
        public Change { pos = pos.immutable();
            beforeData = beforeData == null ? null : beforeData.copy();
            afterData = afterData == null ? null : afterData.copy();
        }

        public CompoundTag beforeData() { return beforeData == null ? null : beforeData.copy(); }
        public CompoundTag afterData() { return afterData == null ? null : afterData.copy(); }
    }

    /** Entity UUID plus its restorable NBT. */
    public record Spawn(UUID id, CompoundTag data) {
        /**
         * The tag is copied before it is checked, so the caller's tag is never touched here. Its
         * UUID tag must exist and equal id.
         */
        public Spawn {
            data = data.copy();
            SavedEntityData.bounded(data);
            if (!Nbt.hasUuid(data, "UUID") || !Nbt.uuid(data, "UUID").equals(id))
                throw new IllegalArgumentException("Entity identity mismatch");
        }

        public CompoundTag data() { return data.copy(); }
    }
}
