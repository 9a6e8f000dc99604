/*
 * Tracks loaded chunk positions per server level as packed longs in concurrent sets. load and
 * unload edit a level's set, and iterator reads it, yielding nothing for an unknown level. stop
 * drops every level belonging to the given server.
 */
package com.norlavio.neoforge.material;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class LoadedChunks {
    private static final Map<ServerLevel, Set<Long>> LEVELS =
            new ConcurrentHashMap<>();

    private LoadedChunks() {}

    public static void load(ServerLevel level, ChunkPos pos) {
        LEVELS.computeIfAbsent(level, ignored ->
                ConcurrentHashMap.newKeySet()).add(pos.pack());
    }

    public static void unload(ServerLevel level, ChunkPos pos) {
        var set = LEVELS.get(level);
        if (set != null) set.remove(pos.pack());
    }

    public static Iterator<Long> iterator(ServerLevel level) {
        return LEVELS.getOrDefault(level, Set.of()).iterator();
    }

    /**
     * Levels are matched by their server instance, so only entries for the stopping server are
     * dropped.
     */
    public static void stop(MinecraftServer server) {
        LEVELS.keySet().removeIf(level -> level.getServer() == server);
    }
}
