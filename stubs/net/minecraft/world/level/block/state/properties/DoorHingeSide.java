// Stand-in for Minecraft's DoorHingeSide (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
	LEFT("left"),
	RIGHT("right");

	private final String name;

	DoorHingeSide(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
