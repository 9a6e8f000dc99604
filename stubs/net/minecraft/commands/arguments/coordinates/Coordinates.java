// Stand-in for Minecraft's Coordinates (the game cannot be had here).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** A position as a command names it, resolved against the source running the command. */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);
}
