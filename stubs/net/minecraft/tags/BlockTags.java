// Stand-in for Minecraft's BlockTags (the game cannot be had here).
package net.minecraft.tags;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
	/**
	 * Membership is fixed to these four blocks here, not read from data packs as in the game.
	 */
	public static final TagKey<Block> RAILS = create("rails", "rail", "powered_rail", "detector_rail", "activator_rail");

	private BlockTags() {
	}

	private static TagKey<Block> create(String name, String... blocks) {
		Set<Identifier> ids = Arrays.stream(blocks).map(Identifier::withDefaultNamespace).collect(Collectors.toUnmodifiableSet());
		return new TagKey<>(Identifier.withDefaultNamespace(name), block -> {
			Identifier id = BuiltInRegistries.BLOCK.getKey(block);
			return id != null && ids.contains(id);
		});
	}
}
