/*
 * Carries one block change for a player as a cancellable event, with every field fixed at
 * construction.
 */
package com.norlavio.neoforge.server;

import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/** Cancellable event for one block change made, or undone, for a player. */
public final class SchematicEditEvent extends Event implements Cancellable {
    public final ServerPlayer player;
    public final BlockPos position;
    public final BlockState before;
    public final BlockState after;
    /**
     * Before and after are copied in the change's own order and are not swapped when this is true.
     */
    public final boolean undo;

    /**
     * Unpacks the change's position and both states once, so listeners read plain fields rather
     * than the change itself.
     */
    public SchematicEditEvent(ServerPlayer player, CreativeRecord.Change change, boolean undo) {
        this.player = player;
        position = change.pos();
        before = change.before();
        after = change.after();
        this.undo = undo;
    }
}
