// Stand-in for Minecraft's Half (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum Half {
	TOP("top"),
	BOTTOM("bottom");

	private final String name;

	Half(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
