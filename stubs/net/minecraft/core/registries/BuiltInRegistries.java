// Stand-in for Minecraft's BuiltInRegistries (the game cannot be had here).
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The registries of the game. Blocks and items are made for an id of the game's lists on its first lookup
 * (see Blocks and Items); each registry first loads the class whose constants register themselves.
 */
public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new Registry<>(Blocks::make, load(Blocks.class));
	public static final Registry<Item> ITEM = new Registry<>(Items::make, load(Items.class));
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(null, load(BlockEntityType.class));
	public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(null, load(EntityTypes.class));
	public static final Registry<Attribute> ATTRIBUTE = new Registry<>(null, null);
	/** Levels here have no biomes of their own: any biome id makes a plain biome that tints are resolved against. */
	public static final Registry<Biome> BIOME = new Registry<>(id -> new Biome(), null);

	private BuiltInRegistries() {
	}

	/** The registry a registry key names, or null. */
	public static Registry<?> byKey(ResourceKey<?> key) {
		if (key.equals(Registries.BLOCK)) return BLOCK;
		if (key.equals(Registries.ITEM)) return ITEM;
		if (key.equals(Registries.BLOCK_ENTITY_TYPE)) return BLOCK_ENTITY_TYPE;
		// The game keeps biomes only in a world's registries, never among the built-in ones; here
		// a biome key still finds a built-in registry.
		if (key.equals(Registries.BIOME)) return BIOME;
		return null;
	}

	private static Runnable load(Class<?> constants) {
		return () -> {
			try {
				MethodHandles.lookup().ensureInitialized(constants);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot load " + constants.getName(), e);
			}
		};
	}
}
