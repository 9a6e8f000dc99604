package com.norlavio.neoforge.server;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** blocks linked to a position that must be undone together; none are reported here */
final class CreateUndoGroups {
    static List<BlockPos> links(ServerLevel level, BlockPos pos) { return List.of(); }

    static void requireOwned(ServerLevel level, BlockPos pos, Predicate<BlockPos> owned) {
        // throws on the first linked position the predicate rejects; with no links reported it
        // never throws
        for (BlockPos linked : links(level, pos)) if (!owned.test(linked)) throw new PasteException("conflict");
    }
}
