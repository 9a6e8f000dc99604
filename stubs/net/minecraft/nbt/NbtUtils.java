// Stand-in for Minecraft's NbtUtils, here writing a block state as {Name, Properties} (the game cannot be had here).
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
	private NbtUtils() {
	}

	public static CompoundTag writeBlockState(BlockState state) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
		if (!state.getProperties().isEmpty()) {
			CompoundTag properties = new CompoundTag();
			for (Property<?> property : state.getProperties()) {
				properties.putString(property.getName(), value(state, property));
			}
			tag.put("Properties", properties);
		}
		return tag;
	}

	private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}
}
