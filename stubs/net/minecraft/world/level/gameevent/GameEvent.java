// Stand-in for Minecraft's GameEvent (the game cannot be had here).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** Something that happened in a level that listeners could react to. */
public record GameEvent(String name) {
    public static final Holder<GameEvent> ENTITY_MOUNT = Holder.direct(new GameEvent("entity_mount"));
    public static final Holder<GameEvent> ENTITY_DISMOUNT = Holder.direct(new GameEvent("entity_dismount"));
}
