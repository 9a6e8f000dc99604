/*
 * Tracks which levels have a world edit in progress, by identity, in a static set shared by all
 * callers.
 */
package com.norlavio.neoforge.survival;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

public final class WorldEditGuard {
    private static final Set<ServerLevel> ACTIVE=Collections.newSetFromMap(new IdentityHashMap<>());
    private WorldEditGuard() {}
    /**
     * Returns false when the level is already held.
     */
    public static boolean acquire(ServerLevel level) { return ACTIVE.add(level); }
    public static boolean busy(ServerLevel level) { return ACTIVE.contains(level); }
    public static void release(ServerLevel level) { ACTIVE.remove(level); }
}
