/*
 * Upgrades one saved block-entity or entity compound from an older data version to the running
 * game's version through the game's datafixer. Inputs below version 100 are first wrapped in a
 * synthetic chunk so the chunk fixes reach them. Every input is then wrapped in a structure-style
 * envelope with one "nbt" entry, run through the structure fixes in steps, and unwrapped again.
 * Entities get extra recursive passes over "Passengers", and in some cases "Riding", for
 * paintings, old equipment, dimension and leftover fields. Any result without the expected shape
 * throws IllegalArgumentException.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.datafixers.DataFixUtils;
import com.mojang.serialization.Dynamic;
import com.norlavio.neoforge.Nbt;

import java.util.List;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.EntityPaintingMotiveFix;
import net.minecraft.util.datafix.fixes.References;

public final class SavedDataMigration {
	private SavedDataMigration() {
	}

	public static CompoundTag blockEntity(CompoundTag source, int version) {
		return upgrade(source, version, false);
	}

	public static CompoundTag entity(CompoundTag source, int version) {
		return upgrade(source, version, true);
	}

	/**
	 * Works on a copy, so the caller's tag is not changed here; a negative version, or one at or
	 * past the current version, returns that copy with no fixes applied.
	 */
	private static CompoundTag upgrade(CompoundTag source, int version, boolean entity) {
		CompoundTag result = source.copy();
		int current = SharedConstants.getCurrentVersion().dataVersion().version();
		if (version < 0 || version >= current)
			return result;
		// Motive names are rewritten before any generic fix runs, and only for entities saved
		// below 1460.
		if (entity && version < 1460)
			paintingNames(result);
		// The payload becomes the only element of the "Entities" or "TileEntities" list in a bare
		// chunk "Level" with empty sections, so the CHUNK fixes up to version 100 apply to it;
		// exactly one compound must come back.
		if (version < 100) {
			String key = entity ? "Entities" : "TileEntities";
			ListTag payloads = new ListTag();
			payloads.add(result);
			CompoundTag level = new CompoundTag();
			level.putInt("xPos", 0);
			level.putInt("zPos", 0);
			level.put("Sections", new ListTag());
			level.put("Entities", new ListTag());
			level.put("TileEntities", new ListTag());
			level.put(key, payloads);
			CompoundTag root = new CompoundTag();
			root.put("Level", level);
			var updated = DataFixers.getDataFixer().update(
				References.CHUNK,
				new Dynamic<Tag>(NbtOps.INSTANCE, root),
				version,
				100
			);
			if (!(updated.getValue() instanceof CompoundTag chunk))
				throw new IllegalArgumentException("saved_data");
			ListTag list = Nbt.list(chunk.getCompoundOrEmpty("Level"), key, Tag.TAG_COMPOUND);
			if (list.size() != 1)
				throw new IllegalArgumentException("saved_data");
			result = list.getCompoundOrEmpty(0).copy();
			// Version is raised to 100 here so the structure steps below start from there.
			if (entity)
				legacyEquipment(result);
			version = 100;
		}
		String key = entity ? "entities" : "blocks";
		CompoundTag entry = new CompoundTag();
		entry.put("nbt", result);
		ListTag entries = new ListTag();
		entries.add(entry);
		CompoundTag envelope = new CompoundTag();
		envelope.put(key, entries);
		Dynamic<Tag> dynamic = new Dynamic<>(NbtOps.INSTANCE, envelope);
		int previous = version;
		// Steps run from previous to 1451, then 1460, then current, skipping any target not above
		// the last step or above current; for example 1200 runs 1200 to 1451, 1451 to 1460, 1460
		// to current, while 1455 runs 1455 to 1460, then 1460 to current.
		for (int target : new int[] {1451, 1460, current}) {
			if (target <= previous || target > current)
				continue;
			dynamic = DataFixers.getDataFixer().update(References.STRUCTURE, dynamic, previous, target);
			previous = target;
		}
		if (!(dynamic.getValue() instanceof CompoundTag envelopeTag))
			throw new IllegalArgumentException("saved_data");
		ListTag converted = Nbt.list(envelopeTag, key, Tag.TAG_COMPOUND);
		if (converted.size() != 1 || !Nbt.has(converted.getCompoundOrEmpty(0), "nbt", Tag.TAG_COMPOUND))
			throw new IllegalArgumentException("saved_data");
		CompoundTag value = converted.getCompoundOrEmpty(0).getCompoundOrEmpty("nbt").copy();
		// This uses the possibly raised version, so inputs that started below 100 count as 100 and
		// still lose "Dimension".
		if (entity && version < 1451)
			removeOldDimension(value);
		if (entity)
			dropConsumedFields(value, version);
		return value;
	}

	/**
	 * Recursively through "Passengers", removes old fields from entities whose id parses with the
	 * "minecraft" namespace: equipment keys below 4301 (only when they match the "equipment"
	 * slots), boat and raft "Type" below 4067, and minecart "CustomDisplayTile" at any version; an
	 * id that fails to parse is treated as non-vanilla.
	 */
	public static void dropConsumedFields(CompoundTag entity, int version) {
		Identifier id = Identifier.tryParse(entity.getStringOr("id", ""));
		boolean vanilla = id != null && id.getNamespace().equals("minecraft");
		if (vanilla && version < 4301) {
			CompoundTag equipment = entity.getCompoundOrEmpty("equipment");
			folded(entity, equipment, "ArmorItems", true, "feet", "legs", "chest", "head");
			folded(entity, equipment, "HandItems", true, "mainhand", "offhand");
			folded(entity, equipment, "body_armor_item", false, "body");
			folded(entity, equipment, "saddle", false, "saddle");
		}
		if (version < 4067 && vanilla && (id.getPath().endsWith("_boat") || id.getPath().endsWith("_raft")))
			entity.remove("Type");
		if (vanilla && id.getPath().endsWith("minecart"))
			entity.remove("CustomDisplayTile");
		for (Tag passenger : Nbt.list(entity, "Passengers", Tag.TAG_COMPOUND))
			dropConsumedFields((CompoundTag) passenger, version);
	}

	/**
	 * Removes "HurtByTimestamp" from the entity and each passenger, whatever the version.
	 */
	public static void dropRetiredFields(CompoundTag entity) {
		entity.remove("HurtByTimestamp");
		for (Tag passenger : Nbt.list(entity, "Passengers", Tag.TAG_COMPOUND))
			dropRetiredFields((CompoundTag) passenger);
	}

	/**
	 * Drops the old key only if its shape fits (a list when list is true, a single tag otherwise),
	 * it holds no more items than slots, each item is a compound, and each non-empty item matches
	 * the slot at the same index; any mismatch keeps the key. Example: ArmorItems of boots and
	 * three empty compounds is dropped when "feet" holds the same id and count.
	 */
	private static void folded(CompoundTag entity, CompoundTag equipment, String key, boolean list, String... slots) {
		Tag value = entity.get(key);
		if (value == null || list != value instanceof ListTag)
			return;
		List<Tag> items = value instanceof ListTag tags ? List.copyOf(tags) : List.of(value);
		if (items.size() > slots.length)
			return;
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof CompoundTag item))
				return;
			if (!item.isEmpty() && !sameItem(item, equipment.getCompoundOrEmpty(slots[i])))
				return;
		}
		entity.remove(key);
	}

	/**
	 * An empty current slot never matches; the old count falls back from int "count" to byte
	 * "Count" to 1, the new one from "count" to 1, so {Count:3b} matches {count:3} with the same
	 * id.
	 */
	private static boolean sameItem(CompoundTag old, CompoundTag current) {
		if (current.isEmpty())
			return false;
		return old.getStringOr("id", "").equals(current.getStringOr("id", ""))
			&& old.getIntOr("count", old.getByteOr("Count", (byte) 1)) == current.getIntOr("count", 1);
	}

	/**
	 * Only the game's painting motive fix result for "Motive" is kept; the rest of the fixed copy
	 * is discarded.
	 */
	private static void paintingNames(CompoundTag entity) {
		if (Set.of("Painting", "minecraft:painting").contains(entity.getStringOr("id", ""))
			&& Nbt.has(entity, "Motive", Tag.TAG_STRING)) {
			var fixer = new EntityPaintingMotiveFix(DataFixers.getDataFixer()
				.getSchema(DataFixUtils.makeKey(1460)), false);
			CompoundTag fixed = (CompoundTag) fixer.fixTag(new Dynamic<>(NbtOps.INSTANCE, entity.copy())).getValue();
			entity.put("Motive", fixed.get("Motive").copy());
		}
		for (Tag child : Nbt.list(entity, "Passengers", Tag.TAG_COMPOUND))
			paintingNames((CompoundTag) child);
		if (Nbt.has(entity, "Riding", Tag.TAG_COMPOUND))
			paintingNames(entity.getCompoundOrEmpty("Riding"));
	}

	/**
	 * "Equipment" must be a list of at most five compounds, else IllegalArgumentException; element
	 * 0 becomes the main hand with an empty offhand, elements 1 to 4 become ArmorItems in order,
	 * and gaps become empty compounds, so a two-element list gives HandItems [e0, {}] and
	 * ArmorItems [e1, {}, {}, {}].
	 */
	private static void legacyEquipment(CompoundTag entity) {
		if (entity.contains("Equipment")) {
			if (!(entity.get("Equipment") instanceof ListTag list)
				|| !list.isEmpty() && Nbt.elementType(list) != Tag.TAG_COMPOUND || list.size() > 5)
				throw new IllegalArgumentException("entity_data");
			ListTag hands = new ListTag();
			ListTag armor = new ListTag();
			for (int i = 0; i < 2; i++)
				hands.add(i == 0 && !list.isEmpty() ? list.get(0).copy() : new CompoundTag());
			for (int i = 1; i <= 4; i++)
				armor.add(i < list.size() ? list.get(i).copy() : new CompoundTag());
			entity.put("HandItems", hands);
			entity.put("ArmorItems", armor);
			entity.remove("Equipment");
		}
		for (Tag passenger : Nbt.list(entity, "Passengers", Tag.TAG_COMPOUND))
			legacyEquipment((CompoundTag) passenger);
		if (Nbt.has(entity, "Riding", Tag.TAG_COMPOUND))
			legacyEquipment(entity.getCompoundOrEmpty("Riding"));
	}

	private static void removeOldDimension(CompoundTag entity) {
		entity.remove("Dimension");
		for (Tag passenger : Nbt.list(entity, "Passengers", Tag.TAG_COMPOUND))
			removeOldDimension((CompoundTag) passenger);
	}
}
