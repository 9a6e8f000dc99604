// Stand-in for Minecraft's StairsShape (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
	STRAIGHT("straight"),
	INNER_LEFT("inner_left"),
	INNER_RIGHT("inner_right"),
	OUTER_LEFT("outer_left"),
	OUTER_RIGHT("outer_right");

	private final String name;

	StairsShape(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
