/*
 * Tracks one active placement session per server level and the packed positions it has written, so
 * other code can ask whether a position is held by a session or whether this thread is inside a
 * session write. A session registers itself in its constructor and must be closed to unregister,
 * and a level can have only one open session at a time. write records the position and sets the
 * thread-local WRITING marker for the duration of SavedBlockData.write. It then restores the
 * previous marker, so nested writes unwind correctly.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.schematic.SavedBlockData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/** A snapshot placement session on one server level; tracks the positions it has written. */
public final class SnapshotPlacement implements AutoCloseable {
    /**
     * Levels are compared by reference, so each level instance has its own entry.
     */
    private static final Map<class_3218, SnapshotPlacement> ACTIVE = new IdentityHashMap<>();
    /** The block write currently in progress on this thread, if any. */
    private static final ThreadLocal<Write> WRITING = new ThreadLocal<>();

    private record Write(class_3218 level, class_2338 pos) {
    }

    private final class_3218 level;
    private final LongOpenHashSet written = new LongOpenHashSet();

    public SnapshotPlacement(class_3218 level) {
        // Refuses to start when server.method_18854() is false or the level already has a session.
        if (!level.method_8503().method_18854() || ACTIVE.containsKey(level)) {
            throw new IllegalStateException("Snapshot session already active or wrong thread");
        }
        this.level = level;
        ACTIVE.put(level, this);
    }

    /** True while this thread is writing a block into the given level. */
    public static boolean writing(class_1937 level) {
        var write = WRITING.get();
        return write != null && write.level == level;
    }

    /**
     * Unlike writing, this also requires the exact position of the write in progress.
     */
    public static boolean quiet(class_1937 level, class_2338 pos) {
        var write = WRITING.get();
        return write != null && write.level == level && write.pos.equals(pos);
    }

    /**
     * Positions are compared as packed longs from method_10063; a level that is not a class_3218
     * is never held.
     */
    public static boolean held(class_1937 level, class_2338 pos) {
        if (level instanceof class_3218 server) {
            var session = ACTIVE.get(server);
            return session != null && session.written.contains(pos.method_10063());
        }
        return false;
    }

    public void write(class_2338 pos, class_2680 state, class_2487 data, int flags) {
        written.add(pos.method_10063());
        var previous = WRITING.get();
        WRITING.set(new Write(level, pos.method_10062()));
        try {
            SavedBlockData.write(level, pos, state, data, flags);
        } finally {
            // Restores the outer write's marker when writes nest, and clears the thread-local when
            // none was set.
            if (previous == null) WRITING.remove();
            else WRITING.set(previous);
        }
    }

    @Override
    public void close() {
        // Removes the entry only if it still points to this session, so a second close cannot
        // unregister a newer session on the same level.
        if (ACTIVE.get(level) == this) ACTIVE.remove(level);
        written.clear();
    }
}
