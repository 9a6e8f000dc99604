// Stand-in for Minecraft's SlabType (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
	TOP("top"),
	BOTTOM("bottom"),
	DOUBLE("double");

	private final String name;

	SlabType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
