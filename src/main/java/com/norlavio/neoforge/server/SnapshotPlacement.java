/*
 * Writes blocks into one server level inside a session registered in ACTIVE, which allows one
 * session per level, and records every position written. During each write a thread-local holds
 * the target level and position, so writing() and quiet() can tell whether a change comes from
 * that write. held() reports whether the level's open session has written a position. A session
 * must be created on the server thread and closed to free its level.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.schematic.SavedBlockData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Writes saved blocks into one level and remembers which positions were written. */
public final class SnapshotPlacement implements AutoCloseable {
    /**
     * Identity keys match sessions to the exact level object rather than by equals.
     */
    private static final Map<ServerLevel, SnapshotPlacement> ACTIVE = new IdentityHashMap<>();
    private static final ThreadLocal<Write> WRITING = new ThreadLocal<>();

    private record Write(ServerLevel level, BlockPos pos) { }

    private final ServerLevel level;
    private final LongOpenHashSet written = new LongOpenHashSet();

    public SnapshotPlacement(ServerLevel level) {
        // A second session for the same level is refused until the first is closed.
        if (!level.getServer().isSameThread() || ACTIVE.containsKey(level)) {
            throw new IllegalStateException("Snapshot session already active or wrong thread");
        }
        this.level = level;
        ACTIVE.put(level, this);
    }

    public static boolean writing(Level level) {
        Write write = WRITING.get();
        return write != null && write.level == level;
    }

    /** True only while this thread's active write targets exactly this level and position. */
    public static boolean quiet(Level level, BlockPos pos) {
        Write write = WRITING.get();
        return write != null && write.level == level && write.pos.equals(pos);
    }

    public static boolean held(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return false;
        SnapshotPlacement session = ACTIVE.get(server);
        return session != null && session.written.contains(pos.asLong());
    }

    public void write(BlockPos pos, BlockState state, CompoundTag data, int flags) {
        written.add(pos.asLong());
        Write previous = WRITING.get();
        // Storing an immutable position keeps quiet() comparing against this write's position even
        // if the caller reuses a mutable one.
        WRITING.set(new Write(level, pos.immutable()));
        try {
            SavedBlockData.write(level, pos, state, data, flags);
        } finally {
            // Restoring the previous entry lets a nested write made inside SavedBlockData.write
            // return control to the outer write; the outermost write removes the entry.
            if (previous == null) WRITING.remove();
            else WRITING.set(previous);
        }
    }

    @Override
    public void close() {
        // Removes the map entry only if it is this session's, then clears the recorded positions.
        if (ACTIVE.get(level) == this) ACTIVE.remove(level);
        written.clear();
    }
}
