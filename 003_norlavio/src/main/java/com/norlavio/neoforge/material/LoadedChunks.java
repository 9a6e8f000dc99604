/*
 * Records, per server level, the chunk positions reported as loaded, each stored as the long from
 * method_8324. The per-level sets are concurrent, so readers may iterate while other callers add
 * or remove. iterator returns an empty iterator for a level never loaded. stop drops every level
 * whose server is the given one.
 */
package com.norlavio.neoforge.material;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class LoadedChunks {
	private static final Map<class_3218, Set<Long>> LEVELS = new ConcurrentHashMap<>();

	private LoadedChunks() {}

	public static void load(class_3218 level, class_1923 pos) {
		LEVELS.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet()).add(pos.method_8324());
	}

	public static void unload(class_3218 level, class_1923 pos) {
		Set<Long> set = LEVELS.get(level);
		// Unloading for an unknown level does nothing, and a set left empty stays in the map until
		// stop.
		if (set != null) set.remove(pos.method_8324());
	}

	public static Iterator<Long> iterator(class_3218 level) {
		return LEVELS.getOrDefault(level, Set.of()).iterator();
	}

	public static void stop(MinecraftServer server) {
		LEVELS.keySet().removeIf(level -> level.method_8503() == server);
	}
}
