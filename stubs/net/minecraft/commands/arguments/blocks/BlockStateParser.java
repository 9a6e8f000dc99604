// Stand-in for Minecraft's BlockStateParser, here writing a block state as "namespace:block[property=value,...]" (the game cannot be had here).
package net.minecraft.commands.arguments.blocks;

import java.util.StringJoiner;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only writing is done here; the game's class also parses such strings into block states.
 */
public final class BlockStateParser {
	private BlockStateParser() {
	}

	public static String serialize(BlockState state) {
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		if (state.getProperties().isEmpty()) {
			return id;
		}
		StringJoiner properties = new StringJoiner(",", "[", "]");
		for (Property<?> property : state.getProperties()) {
			properties.add(property.getName() + "=" + value(state, property));
		}
		return id + properties;
	}

	private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}
}
