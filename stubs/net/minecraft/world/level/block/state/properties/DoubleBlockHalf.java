// Stand-in for Minecraft's DoubleBlockHalf (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
	UPPER("upper"),
	LOWER("lower");

	private final String name;

	DoubleBlockHalf(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
