package com.norlavio.platform;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** Loader-side hooks for breaking and placing blocks on behalf of a player. */
public final class BlockAccess {

    /**
     * Identity map, so each level instance keeps its own depth. One map per thread, so a
     * restoration on one thread never suppresses drops on another.
     */
    private static final ThreadLocal<Map<ServerLevel, Integer>> RESTORING =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private BlockAccess() {}

    /** Block state before a placement was committed, for a cancellable placed event. */
    public record Snapshot(BlockPos pos, BlockState before) {
        /**
         * Stores an immutable copy, so a mutable position the caller keeps reusing cannot move the
         * snapshot afterwards.
         */
        public Snapshot { pos = pos.immutable(); }
    }

    /** Closes the marker opened by {@link #restoring(ServerLevel)}. */
    public interface Restoration extends AutoCloseable {
        @Override
        void close();
    }

    /** Bracket a block restoration on {@code level}; nesting is counted per level and thread.
     *  {@link #suppressDrops} reads the marker back. */
    public static Restoration restoring(ServerLevel level) {
        var depths = RESTORING.get();
        // The first open on a level stores 1, and each nested open adds one.
        depths.merge(level, 1, Integer::sum);
        // The closer works on the captured map, so close each marker once, on the thread that
        // opened it.
        return () -> {
            int next = depths.get(level) - 1;
            // Remove at zero rather than storing 0, because suppressDrops tests only for the key.
            if (next == 0) {
                depths.remove(level);
            } else {
                depths.put(level, next);
            }
            // Drops the thread's empty map, so an idle thread holds no level references.
            if (depths.isEmpty()) RESTORING.remove();
        };
    }

    /** True while the current thread is inside a {@link #restoring(ServerLevel)} for {@code level}. */
    public static boolean suppressDrops(ServerLevel level) {
        return RESTORING.get().containsKey(level);
    }

    /** Asks Fabric's before-break listeners whether {@code player} may break the block. */
    public static boolean breakAllowed(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState before) {
        // The block entity is read now, before the break, and false means a listener vetoed the
        // break.
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, before, level.getBlockEntity(pos));
    }

    /**
     * Call this before the placement, so that placeAllowed can compare the old state with the new
     * one.
     */
    public static Snapshot snapshot(ServerLevel level, BlockPos pos, int flags) {
        return new Snapshot(pos, level.getBlockState(pos));
    }

    /** Post {@link PlacedEvent}; true if not cancelled. */
    public static boolean placeAllowed(ServerLevel level, ServerPlayer player, Snapshot snapshot) {
        // The after state is read at call time, so this belongs after the placement is committed.
        var event = new PlacedEvent(level, player, snapshot.pos(), snapshot.before(), level.getBlockState(snapshot.pos()));
        Events.post(event);
        return !event.isCanceled();
    }

    /** Posted after a player's placement, with the states before and after it. */
    public static final class PlacedEvent extends Event implements Cancellable {
        public final ServerLevel level;
        public final ServerPlayer player;
        public final BlockPos pos;
        public final BlockState before;
        public final BlockState after;

        public PlacedEvent(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState before, BlockState after) {
            this.level = level;
            this.player = player;
            this.pos = pos;
            this.before = before;
            this.after = after;
        }
    }
}
