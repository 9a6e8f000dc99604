// Stand-in for Minecraft's DataComponents, the item data kinds the mod asks about (the game cannot be had here).
package net.minecraft.core.component;

public final class DataComponents {
	/** The number of the map an item shows. */
	public static final DataComponentType<Integer> MAP_ID = new Named<>("minecraft:map_id");

	private DataComponents() {
	}

	private record Named<T>(String name) implements DataComponentType<T> {
		@Override
		public String toString() {
			return name;
		}
	}
}
