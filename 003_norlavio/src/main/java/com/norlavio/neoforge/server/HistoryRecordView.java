/*
 * Builds the HistoryNetwork.Row summary of one CreativeRecord. The result holds a bounding box
 * over its block change positions and the Pos of every entity graph node, plus block and entity
 * totals and undone counts. The name is cut to 128 characters, the limit ExpiredHistory.read
 * enforces.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.schematic.EntityGraphs;

import java.util.BitSet;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

final class HistoryRecordView {
    static HistoryNetwork.Row row(CreativeRecord r) {
        class_2338 min = null;
        class_2338 max = null;
        for (CreativeRecord.Change c : r.changes()) {
            min = min == null ? c.pos() : min(min, c.pos());
            max = max == null ? c.pos() : max(max, c.pos());
        }
        int entities = 0;
        int undoneEntities = 0;
        int rootIndex = 0;
        BitSet undone = r.undoneEntities();
        // Bit i of undoneEntities marks root i, and a set bit counts every node in that root's
        // graph, so a root with 3 nodes and its bit set adds 3.
        for (CreativeRecord.Spawn root : r.entities()) {
            List<class_2487> nodes = EntityGraphs.nodes(root.data());
            if (undone.get(rootIndex++)) {
                undoneEntities += nodes.size();
            }
            for (class_2487 node : nodes) {
                entities++;
                class_2499 p = node.method_10554("Pos", 6);
                // A node without a Pos list of three entries still counts toward entities but does
                // not widen the box.
                if (p.size() != 3) {
                    continue;
                }
                class_2338 pos = class_2338.method_49637(
                        p.method_10611(0), p.method_10611(1), p.method_10611(2));
                min = min == null ? pos : min(min, pos);
                max = max == null ? pos : max(max, pos);
            }
        }
        // With no changes and no positioned node, both corners fall back to field_10980.
        if (min == null) {
            min = class_2338.field_10980;
            max = class_2338.field_10980;
        }
        // For a record whose status is UNDONE, the undone counts equal the full totals; otherwise
        // they come from the undone bit sets.
        return new HistoryNetwork.Row(r.id(),
                r.name().substring(0, Math.min(128, r.name().length())),
                r.dimension().method_29177().toString(), r.created(), r.status().name(),
                r.changes().size(), entities,
                r.status()
                        == CreativeRecord.Status.UNDONE ? r.changes().size()
                        : r.undoneBlocks().cardinality(),
                r.status() == CreativeRecord.Status.UNDONE ? entities : undoneEntities, min, max);
    }

    /**
     * Takes the smaller value per component, so (1,5,3) and (4,2,3) give (1,2,3).
     */
    private static class_2338 min(class_2338 a, class_2338 b) {
        return new class_2338(Math.min(a.method_10263(), b.method_10263()),
                Math.min(a.method_10264(), b.method_10264()),
                Math.min(a.method_10260(), b.method_10260()));
    }

    /**
     * Takes the larger value per component, so (1,5,3) and (4,2,3) give (4,5,3).
     */
    private static class_2338 max(class_2338 a, class_2338 b) {
        return new class_2338(Math.max(a.method_10263(), b.method_10263()),
                Math.max(a.method_10264(), b.method_10264()),
                Math.max(a.method_10260(), b.method_10260()));
    }
}
