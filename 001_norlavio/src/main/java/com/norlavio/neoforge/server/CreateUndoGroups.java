/*
 * Rejects a position when any of its linked positions is not owned, throwing PasteException
 * 'conflict' at the first one the predicate rejects; links supplies those positions and here
 * returns an empty list.
 */
package com.norlavio.neoforge.server;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

final class CreateUndoGroups {
    static List<class_2338> links(class_3218 level, class_2338 pos) {
        return List.of();
    }

    static void requireOwned(class_3218 level, class_2338 pos, Predicate<class_2338> owned) {
        for (var linked : links(level, pos))
            if (!owned.test(linked)) throw new PasteException("conflict");
    }
}
