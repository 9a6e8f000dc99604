// Stand-in for Minecraft's ChestType (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
	SINGLE("single"),
	LEFT("left"),
	RIGHT("right");

	private final String name;

	ChestType(String name) {
		this.name = name;
	}

	/** The other half of a double chest; a single chest stays single. */
	public ChestType getOpposite() {
		return switch (this) {
			case SINGLE -> SINGLE;
			case LEFT -> RIGHT;
			case RIGHT -> LEFT;
		};
	}

	@Override
	public String toString() {
		return name;
	}
}
