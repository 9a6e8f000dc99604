/*
 * Builds the network summary row for a creative history record, with block and entity counts,
 * undone counts, and a box spanning every changed block and every saved entity position.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.schematic.EntityGraphs;

import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class HistoryRecordView {
    static HistoryNetwork.Row row(CreativeRecord r) {
        BlockPos min = null; BlockPos max = null;
        for (CreativeRecord.Change c : r.changes()) {
            min = min == null ? c.pos() : min(min, c.pos());
            max = max == null ? c.pos() : max(max, c.pos());
        }
        // entities counts every node in each root's group, and undoneEntities adds the whole group
        // when that root's bit is set; for example, roots of 3 and 1 nodes with only bit 1 set
        // give 4 and 1.
        int entities = 0, undoneEntities = 0, rootIndex = 0;
        BitSet undone = r.undoneEntities();
        for (CreativeRecord.Spawn root : r.entities()) {
            List<CompoundTag> nodes = EntityGraphs.nodes(root.data());
            if (undone.get(rootIndex++)) undoneEntities += nodes.size();
            for (CompoundTag n : nodes) {
                entities++;
                ListTag p = Nbt.list(n, "Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
                // Nodes without exactly three doubles in Pos are counted but left out of the box.
                if (p.size() != 3) continue;
                BlockPos pos = BlockPos.containing(p.getDoubleOr(0, 0), p.getDoubleOr(1, 0), p.getDoubleOr(2, 0));
                min = min == null ? pos : min(min, pos);
                max = max == null ? pos : max(max, pos);
            }
        }
        // With no changes and no positioned entities, the box is the origin.
        if (min == null) { min = BlockPos.ZERO; max = BlockPos.ZERO; }
        // The name is cut to 128 characters, and an UNDONE record reports all blocks and entities
        // as undone regardless of its bit sets.
        return new HistoryNetwork.Row(r.id(), r.name().substring(0, Math.min(128, r.name().length())),
                r.dimension().identifier().toString(), r.created(), r.status().name(), r.changes().size(),
                entities, r.status() == CreativeRecord.Status.UNDONE ? r.changes().size() : r.undoneBlocks().cardinality(),
                r.status() == CreativeRecord.Status.UNDONE ? entities : undoneEntities, min, max);
    }

    private static BlockPos min(BlockPos a, BlockPos b) { return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())); }
    private static BlockPos max(BlockPos a, BlockPos b) { return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())); }
}
