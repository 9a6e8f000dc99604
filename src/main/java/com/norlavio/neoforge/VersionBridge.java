/*
 * Holds this game version's answers for entity type constants, feature flags, sign text, entity
 * lookup and creation, and dye items. Port26 forwards its entity and dye calls here. Loading an
 * entity from data takes two steps: create(ValueInput, Level) reads the type from the input,
 * builds an entity through create(EntityType, Level), and then loads the same input into it.
 */
package com.norlavio.neoforge;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.storage.ValueInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This version's values for the seams in entity types, entity creation, dye lookup
 * and sign text.
 */
public final class VersionBridge {
	/**
	 * Used only to warn when an entity from data is skipped.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("Simple Schematics");

	private VersionBridge() {}

	// == Entity types under a common wildcard type so call sites stay uniform.
	public static final EntityType<?> PLAYER = EntityTypes.PLAYER;
	public static final EntityType<?> PAINTING = EntityTypes.PAINTING;
	public static final EntityType<?> ARMOR_STAND = EntityTypes.ARMOR_STAND;
	public static final EntityType<?> ITEM_FRAME = EntityTypes.ITEM_FRAME;
	public static final EntityType<?> GLOW_ITEM_FRAME = EntityTypes.GLOW_ITEM_FRAME;
	public static final EntityType<?> MINECART = EntityTypes.MINECART;
	public static final EntityType<?> CHEST_MINECART = EntityTypes.CHEST_MINECART;
	public static final EntityType<?> FURNACE_MINECART = EntityTypes.FURNACE_MINECART;
	public static final EntityType<?> TNT_MINECART = EntityTypes.TNT_MINECART;
	public static final EntityType<?> HOPPER_MINECART = EntityTypes.HOPPER_MINECART;
	/**
	 * Constant flags that shared code branches on; beds having no data here matches isBed
	 * returning false.
	 */
	public static final boolean BEDS_WITHOUT_DATA = true;
	public static final boolean BLOCK_STATE_FIELDS_RENAMED = true;
	public static final boolean POT_SHERD_SLOTS = true;
	public static final boolean SIGN_OP_FLAG = true;
	public static final boolean HURT_BY_TIMESTAMP = false;

	/** Beds carry no block entity data on this version. */
	public static boolean isBed(BlockEntity blockEntity) {
		// False for every block entity, consistent with BEDS_WITHOUT_DATA.
		return false;
	}

	public static Codec<SignText> signText() {
		return SignText.CODEC;
	}

	public static Optional<EntityType<?>> entityType(String id) {
		// Port26.entityType passes the tag's "id", or an empty string when that key is absent.
		return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id));
	}

	/** Creates an entity for loading, or null when its type is not enabled in the level. */
	public static <T extends Entity> T create(EntityType<T> type, Level level) {
		// Uses the LOAD spawn reason; a type not enabled by the level's features yields null
		// rather than an entity.
		return type.isEnabled(level.enabledFeatures()) ? type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true)) : null;
	}

	public static Optional<Entity> create(ValueInput input, Level level) {
		// Optional.map turns a null from create into an empty result, so a disabled type takes the
		// warning branch just like an unknown one.
		Optional<Entity> entity = EntityType.by(input).map(type -> create(type, level));
		if (entity.isPresent()) {
			// Loaded from the same input the type was read from.
			entity.get().load(input);
		} else {
			// Logs the raw id, or "[invalid]" when the input has no string id.
			LOGGER.warn("Skipping Entity with id {}", input.getStringOr("id", "[invalid]"));
		}
		return entity;
	}

	public static Item dye(DyeColor color) {
		// Looks up the dye item for the color in the Items.DYE collection.
		return Items.DYE.pick(color);
	}
}
