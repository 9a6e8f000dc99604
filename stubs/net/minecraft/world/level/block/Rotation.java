// Stand-in for Minecraft's Rotation (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Quarter turns clockwise seen from above, in the order of their count. */
public enum Rotation {
	NONE,
	CLOCKWISE_90,
	CLOCKWISE_180,
	COUNTERCLOCKWISE_90;

	public Direction rotate(Direction direction) {
		Direction result = direction;
		for (int turn = 0; turn < ordinal(); turn++) result = result.getClockWise();
		return result;
	}
}
