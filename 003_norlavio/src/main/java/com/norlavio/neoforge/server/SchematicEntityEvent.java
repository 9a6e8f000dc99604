/*
 * Describes a drawing-tool action on one entity, holding the acting player, the entity and the
 * direction of the action, as an Event that also implements Cancellable.
 */
package com.norlavio.neoforge.server;

import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Cancellable event describing a drawing-tool entity placement or removal. */
public final class SchematicEntityEvent extends Event implements Cancellable {
    public final class_3222 player;
    public final class_1297 entity;
    /**
     * False means the entity is being placed.
     */
    public final boolean removing;

    public SchematicEntityEvent(class_3222 player, class_1297 entity, boolean removing) {
        this.player = player;
        this.entity = entity;
        this.removing = removing;
    }
}
