// Stand-in for Minecraft's WallSide (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
	NONE("none"),
	LOW("low"),
	TALL("tall");

	private final String name;

	WallSide(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
