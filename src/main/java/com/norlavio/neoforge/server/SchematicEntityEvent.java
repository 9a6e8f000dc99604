/*
 * Carries one entity addition or removal for a player as a cancellable event, with all three
 * fields fixed at construction.
 */
package com.norlavio.neoforge.server;

import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Cancellable event for an entity added or removed for a player. */
public final class SchematicEntityEvent extends Event implements Cancellable {
    public final ServerPlayer player;
    public final Entity entity;
    /**
     * True for a removal, false for an addition.
     */
    public final boolean removing;

    public SchematicEntityEvent(ServerPlayer player, Entity entity, boolean removing) {
        this.player = player;
        this.entity = entity;
        this.removing = removing;
    }
}
