/*
 * Summarises a CreativeRecord as a HistoryNetwork.Row: the box spanning every block change
 * position and every entity node position, the entity count over all graph nodes, and how many
 * blocks and entities are undone.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.schematic.EntityGraphs;

import net.minecraft.class_2338;

final class HistoryRecordView {
    static HistoryNetwork.Row row(CreativeRecord record) {
        class_2338 min = null, max = null;
        for (var change : record.changes()) {
            min = min == null ? change.pos() : min(min, change.pos());
            max = max == null ? change.pos() : max(max, change.pos());
        }
        int entities = 0, undoneEntities = 0, rootIndex = 0;
        var undone = record.undoneEntities();
        for (var root : record.entities()) {
            var nodes = EntityGraphs.nodes(root.data());
            // The undone bit for each root counts all of that root's nodes, so a root with 3 nodes
            // adds 3.
            if (undone.get(rootIndex++)) undoneEntities += nodes.size();
            for (var node : nodes) {
                entities++;
                var p = Nbt.list(node, "Pos", 6);
                // A node without a three-value Pos is still counted but does not widen the box.
                if (p.size() != 3) continue;
                var pos = class_2338.method_49637(p.method_68574(0, 0.0), p.method_68574(1, 0.0), p.method_68574(2, 0.0));
                min = min == null ? pos : min(min, pos);
                max = max == null ? pos : max(max, pos);
            }
        }
        // With no positions at all, both corners become class_2338.field_10980.
        if (min == null) {
            min = class_2338.field_10980;
            max = class_2338.field_10980;
        }
        // The name is cut to 128 characters, the longest that ExpiredHistory.read accepts. An
        // UNDONE record reports every change and entity as undone and ignores the per-item bits.
        return new HistoryNetwork.Row(
            record.id(), record.name().substring(0, Math.min(128, record.name().length())),
            record.dimension().method_29177().toString(),
            record.created(), record.status().name(), record.changes().size(), entities,
            record.status() == CreativeRecord.Status.UNDONE ? record.changes().size() : record.undoneBlocks().cardinality(),
            record.status() == CreativeRecord.Status.UNDONE ? entities : undoneEntities, min, max);
    }

    private static class_2338 min(class_2338 a, class_2338 b) {
        return new class_2338(Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()));
    }

    private static class_2338 max(class_2338 a, class_2338 b) {
        return new class_2338(Math.max(a.method_10263(), b.method_10263()), Math.max(a.method_10264(), b.method_10264()), Math.max(a.method_10260(), b.method_10260()));
    }
}
