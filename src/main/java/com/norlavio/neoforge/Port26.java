package com.norlavio.neoforge;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwarders for the game surfaces that change between Minecraft versions, so
 * shared call sites go through one place.
 */
public final class Port26 {
	private Port26() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("Simple Schematics");

	// == Map codec that carries every key of a compound tag through unchanged.
	public static final MapCodec<CompoundTag> ALL_KEYS = new MapCodec<>() {
		@Override
		public <T> Stream<T> keys(DynamicOps<T> ops) {
			// There is no fixed key list, so the codec takes whatever keys the map holds.
			return Stream.empty();
		}

		@Override
		public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, MapLike<T> map) {
			CompoundTag out = new CompoundTag();
			// Keys that are not strings are skipped silently. Each value is converted into an NBT
			// tag.
			map.entries().forEach(p ->
					ops.getStringValue(p.getFirst()).result().ifPresent(key ->
							out.put(key, ops.convertTo(NbtOps.INSTANCE, p.getSecond()))));
			// Decoding never fails. Input with no usable keys gives an empty tag.
			return DataResult.success(out);
		}

		@Override
		public <T> RecordBuilder<T> encode(CompoundTag input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
			for (String key : input.keySet()) {
				// Each value is converted from NBT into the target format under its own key.
				prefix.add(key, NbtOps.INSTANCE.convertTo(ops, input.get(key)));
			}
			return prefix;
		}
	};

	// == Data I/O through TagValueInput/Output; problems are discarded.
	public static ValueInput input(CompoundTag tag, HolderLookup.Provider registries) {
		// Read problems are discarded, not reported.
		return TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
	}

	public static CompoundTag save(HolderLookup.Provider registries, Consumer<ValueOutput> save) {
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		save.accept(out);
		return out.buildResult();
	}

	/** Saves the entity as a passenger and merges the result into an existing tag. */
	public static boolean saveAsPassenger(Entity entity, CompoundTag tag) {
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
		// The output is merged whatever the result. Keys in tag that the entity does not write are
		// kept.
		boolean ok = entity.saveAsPassenger(out);
		tag.merge(out.buildResult());
		return ok;
	}

	public static void load(Entity entity, CompoundTag tag) {
		entity.load(input(tag, entity.registryAccess()));
	}

	// == Entity creation. These return null or empty where the type cannot be created.
	public static Optional<EntityType<?>> entityType(CompoundTag tag) {
		return VersionBridge.entityType(tag.getStringOr("id", ""));
	}

	public static <T extends Entity> T create(EntityType<T> type, Level level) {
		return VersionBridge.create(type, level);
	}

	public static Optional<Entity> create(CompoundTag tag, Level level) {
		return VersionBridge.create(input(tag, level.registryAccess()), level);
	}

	// == Items.
	public static Tag saveItem(ItemStack stack, HolderLookup.Provider registries) {
		// Empty stacks are rejected, so callers must check isEmpty before saving.
		if (stack.isEmpty()) {
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
	}

	public static Optional<ItemStack> parseItem(HolderLookup.Provider registries, Tag tag) {
		// Errors are logged. A partial result is returned when one exists, and an empty Optional
		// otherwise.
		return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
				.resultOrPartial(error -> LOGGER.error("Tried to load invalid item: '{}'", error));
	}

	public static Component component(Tag tag, HolderLookup.Provider registries) {
		// Unlike parseItem, an invalid component throws here.
		return ComponentSerialization.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
	}

	/**
	 * Whether a game profile tag counts as resolved: it has non-empty properties
	 * (as a list or as a map of lists), or otherwise carries both or neither of
	 * id and name.
	 */
	public static boolean profileResolved(Tag profile) {
		if (profile instanceof CompoundTag tag) {
			Tag properties = tag.get("properties");
			// For example, with no non-empty properties, a name alone gives false, while both id
			// and name, or neither, give true.
			if (properties instanceof ListTag list && !list.isEmpty()) {
				return true;
			}
			if (properties instanceof CompoundTag map) {
				for (String key : map.keySet()) {
					if (map.get(key) instanceof ListTag entry && !entry.isEmpty()) {
						return true;
					}
				}
			}
			return tag.contains("id") == tag.contains("name");
		}
		// Anything that is not a compound counts as unresolved.
		return false;
	}

	// == Entity anchor, stored as block_pos or as the TileX/TileY/TileZ keys.
	public static boolean hasAnchor(CompoundTag tag) {
		return tag.contains("block_pos") || tag.contains("TileX") || tag.contains("TileY") || tag.contains("TileZ");
	}

	/** The entity's block position, or null when it records none or the record is inconsistent. */
	public static int[] anchor(CompoundTag tag) {
		// block_pos wins when both forms are present. A block_pos that is not three ints gives
		// null.
		if (tag.contains("block_pos")) {
			int[] pos = Nbt.ints(tag, "block_pos");
			return pos.length == 3 ? pos : null;
		}
		// All three Tile keys must be int tags, and a partial set gives null.
		if (Nbt.has(tag, "TileX", Tag.TAG_INT) && Nbt.has(tag, "TileY", Tag.TAG_INT) && Nbt.has(tag, "TileZ", Tag.TAG_INT)) {
			return new int[] {tag.getIntOr("TileX", 0), tag.getIntOr("TileY", 0), tag.getIntOr("TileZ", 0)};
		}
		return null;
	}

	/** Writes the anchor as block_pos, dropping the TileX/TileY/TileZ keys. */
	public static void putAnchor(CompoundTag tag, int x, int y, int z) {
		// Removing the old keys keeps the tag from ever holding both forms.
		tag.remove("TileX");
		tag.remove("TileY");
		tag.remove("TileZ");
		tag.putIntArray("block_pos", new int[] {x, y, z});
	}

	/** Moves the entity's anchor by a delta; overflow throws rather than wrap back to a valid position. */
	public static void shiftAnchor(CompoundTag tag, int dx, int dy, int dz) {
		int[] pos = anchor(tag);
		if (pos != null) {
			// For example, x at Integer.MAX_VALUE with dx 1 throws ArithmeticException. A tag
			// without a readable anchor is left unchanged.
			putAnchor(tag, Math.addExact(pos[0], dx), Math.addExact(pos[1], dy), Math.addExact(pos[2], dz));
		}
	}

	// == Items. The dye item for a color.
	public static Item dye(DyeColor color) {
		return VersionBridge.dye(color);
	}

	// == Items. The item left behind after crafting, or null.
	public static Item craftingRemainder(Item item) {
		ItemStackTemplate remainder = item.getCraftingRemainder();
		// Items with no remainder return null.
		return remainder == null ? null : remainder.item().value();
	}

	// == Geometry. The direction of a unit axis delta, or null for any other delta.
	public static Direction fromDelta(int dx, int dy, int dz) {
		// For example, (0,0,1) gives SOUTH and (1,0,0) gives EAST, while (0,0,0) and (1,1,0) give
		// null. Magnitude is ignored, so (0,-5,0) gives DOWN.
		if (dx == 0) {
			if (dy == 0) {
				return dz > 0 ? Direction.SOUTH : dz < 0 ? Direction.NORTH : null;
			}
			if (dz == 0) {
				return dy > 0 ? Direction.UP : Direction.DOWN;
			}
		} else if (dy == 0 && dz == 0) {
			return dx > 0 ? Direction.EAST : Direction.WEST;
		}
		return null;
	}
}
