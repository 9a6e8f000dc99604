// Stand-in for Minecraft's BedPart (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
	HEAD("head"),
	FOOT("foot");

	private final String name;

	BedPart(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
