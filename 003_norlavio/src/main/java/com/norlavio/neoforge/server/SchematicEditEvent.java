/*
 * Describes one block change from a drawing edit, copying position and block states out of a
 * CreativeRecord.Change. It is an Event that also implements Cancellable.
 */
package com.norlavio.neoforge.server;

import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

/** Cancellable event describing a single drawing edit or its undo. */
public final class SchematicEditEvent extends Event implements Cancellable {
    public final class_3222 player;
    public final class_2338 position;
    public final class_2680 before;
    public final class_2680 after;
    /**
     * When true, the event describes reverting the change, yet before and after keep the recorded
     * order and are not swapped.
     */
    public final boolean undo;

    public SchematicEditEvent(class_3222 player, CreativeRecord.Change change, boolean undo) {
        this.player = player;
        this.position = change.pos();
        this.before = change.before();
        this.after = change.after();
        this.undo = undo;
    }
}
