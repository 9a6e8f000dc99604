/*
 * Upgrades one saved block entity or entity tag from a given data version to the target version,
 * using the data fixer returned by class_3551.method_15450(). upgrade always works on a copy of
 * the caller's tag. Payloads below version 100 are first wrapped in a fake chunk and fixed up to
 * 100. The payload is then placed as the only entry of a wrapper tag and updated in steps through
 * 1451 and 1460 to the target. Entity tags also get extra repairs along the way, and any malformed
 * result throws IllegalArgumentException("saved_data").
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;

import java.util.Set;

/** Upgrades saved block entity and entity payloads from an older data version to the current one. */
public final class SavedDataMigration {

	private SavedDataMigration() {
	}

	/**
	 * Block entity payloads skip the entity-only repairs for painting motives, equipment and
	 * Dimension.
	 */
	public static net.minecraft.class_2487 blockEntity(net.minecraft.class_2487 tag, int fromDataVersion) {
		return upgrade(tag, fromDataVersion, false);
	}

	public static net.minecraft.class_2487 entity(net.minecraft.class_2487 tag, int fromDataVersion) {
		return upgrade(tag, fromDataVersion, true);
	}

	@SuppressWarnings("unchecked")
	private static net.minecraft.class_2487 upgrade(net.minecraft.class_2487 tag, int fromDataVersion, boolean entity) {
		// All repairs below act on this copy, not on the caller's tag.
		net.minecraft.class_2487 original = tag.method_10553();
		int target = net.minecraft.class_155.method_16673().method_37912().method_38494();
		// A negative version, or one at or above the target, returns the copy with no fixer run.
		if (fromDataVersion < 0 || fromDataVersion >= target) return original;
		// Painting motives are renamed before any fixer runs, on the entity and recursively on its
		// passengers and Riding tag.
		if (entity && fromDataVersion < 1460) paintingNames(original);
		net.minecraft.class_2487 current = original;
		int version = fromDataVersion;
		if (version < 100) {
			// Very old payloads are wrapped in a fake chunk so the chunk fixers can bring them to version 100.
			String key = entity ? "Entities" : "TileEntities";
			net.minecraft.class_2499 values = new net.minecraft.class_2499();
			values.add(original);
			net.minecraft.class_2487 level = new net.minecraft.class_2487();
			level.method_10569("xPos", 0);
			level.method_10569("zPos", 0);
			level.method_10566("Sections", new net.minecraft.class_2499());
			level.method_10566("Entities", new net.minecraft.class_2499());
			level.method_10566("TileEntities", new net.minecraft.class_2499());
			level.method_10566(key, values);
			net.minecraft.class_2487 chunk = new net.minecraft.class_2487();
			chunk.method_10566("Level", level);
			// This update only reaches version 100; the checkpoint loop below covers the rest of
			// the span.
			var updated = net.minecraft.class_3551.method_15450().update(
					net.minecraft.class_1208.field_5726,
					new com.mojang.serialization.Dynamic<>(net.minecraft.class_2509.field_11560, chunk),
					version,
					100)
					.getValue();
			if (!(updated instanceof net.minecraft.class_2487 result)) throw new IllegalArgumentException("saved_data");
			net.minecraft.class_2499 repaired = result.method_10562("Level")
					.method_10554(key, 10);
			// The fixed chunk must still hold exactly one payload under the same key, or the input
			// is rejected.
			if (repaired.size() != 1) throw new IllegalArgumentException("saved_data");
			current = repaired.method_10602(0).method_10553();
			// The Equipment split runs only after the chunk step has brought the payload to
			// version 100.
			if (entity) legacyEquipment(current);
			version = 100;
		}
		// The payload becomes the single entry of a wrapper tag, held under nbt in an entities or
		// blocks list, because the later updates read it in that layout.
		String collection = entity ? "entities" : "blocks";
		net.minecraft.class_2487 structure = new net.minecraft.class_2487();
		net.minecraft.class_2487 entry = new net.minecraft.class_2487();
		entry.method_10566("nbt", current);
		net.minecraft.class_2499 values = new net.minecraft.class_2499();
		values.add(entry);
		structure.method_10566(collection, values);
		Dynamic<net.minecraft.class_2520> migrated = new Dynamic<>(net.minecraft.class_2509.field_11560, structure);
		int previous = version;
		// Each call covers one span. For example, from 100 with a target above 1460 the spans are
		// 100→1451, 1451→1460 and 1460→target. From 1455, the 1451 step is skipped and the spans
		// are 1455→1460 and 1460→target. If the target is 1460, the last checkpoint repeats it and
		// is skipped.
		for (int checkpoint : new int[] { 1451, 1460, target }) {
			if (checkpoint > previous && checkpoint <= target) {
				migrated = net.minecraft.class_3551.method_15450()
						.update(net.minecraft.class_1208.field_5716, migrated, previous, checkpoint);
				previous = checkpoint;
			}
		}
		net.minecraft.class_2520 value = migrated.getValue();
		if (!(value instanceof net.minecraft.class_2487 migratedStructure)) throw new IllegalArgumentException("saved_data");
		net.minecraft.class_2499 migratedEntries = migratedStructure.method_10554(collection, 10);
		// The wrapper must come back with exactly one entry that still holds an nbt compound, or
		// the input is rejected.
		if (migratedEntries.size() != 1
				|| !migratedEntries.method_10602(0).method_10573("nbt", 10)) {
			throw new IllegalArgumentException("saved_data");
		}
		net.minecraft.class_2487 result = migratedEntries.method_10602(0)
				.method_10562("nbt")
				.method_10553();
		// version is 100 here for payloads that began below 100, so they also lose Dimension.
		if (entity && version < 1451) removeOldDimension(result);
		return result;
	}

	/**
	 * For a Painting or minecraft:painting tag with a Motive string, runs class_3607 with the
	 * schema for version 1460 on a copy of the tag. Only the fixed Motive is copied back; every
	 * other key of root stays as it was.
	 */
	private static void paintingNames(net.minecraft.class_2487 root) {
		if (Set.of("Painting", "minecraft:painting").contains(root.method_10558("id"))
				&& root.method_10573("Motive", 8)) {
			com.mojang.datafixers.schemas.Schema schema = net.minecraft.class_3551.method_15450()
					.getSchema(com.mojang.datafixers.DataFixUtils.makeKey(1460));
			var variant = new net.minecraft.class_3607(schema, false).method_15723(
					new com.mojang.serialization.Dynamic<>(net.minecraft.class_2509.field_11560, root.method_10553()));
			net.minecraft.class_2487 fixed = (net.minecraft.class_2487) variant.getValue();
			root.method_10566("Motive", fixed.method_10580("Motive").method_10707());
		}
		for (net.minecraft.class_2520 passenger : root.method_10554("Passengers", 10)) {
			paintingNames((net.minecraft.class_2487) passenger);
		}
		if (root.method_10573("Riding", 10)) {
			paintingNames(root.method_10562("Riding"));
		}
	}

	/**
	 * Splits an Equipment list of at most five compounds: entry 0 becomes the first HandItems
	 * entry, and entries 1 to 4 become ArmorItems. Missing slots are filled with empty tags, and
	 * the second hand is always empty. For example, [a, b, c] gives HandItems [a, {}] and
	 * ArmorItems [b, c, {}, {}]. A non-list, a list of another element type, or more than five
	 * entries throws entity_data. Passengers and Riding are handled recursively.
	 */
	private static void legacyEquipment(net.minecraft.class_2487 tag) {
		if (tag.method_10545("Equipment")) {
			if (!(tag.method_10580("Equipment") instanceof net.minecraft.class_2499 equipment)
					|| (!equipment.isEmpty() && equipment.method_10601() != 10)
					|| equipment.size() > 5) throw new IllegalArgumentException("entity_data");
			net.minecraft.class_2499 hands = new net.minecraft.class_2499();
			net.minecraft.class_2499 armor = new net.minecraft.class_2499();
			for (int index = 0; index < 2; index++) {
				hands.add(index == 0 && !equipment.isEmpty() ? equipment.method_10534(0).method_10707() : new net.minecraft.class_2487());
			}
			for (int index = 1; index <= 4; index++) {
				armor.add(index < equipment.size() ? equipment.method_10534(index).method_10707() : new net.minecraft.class_2487());
			}
			tag.method_10566("HandItems", hands);
			tag.method_10566("ArmorItems", armor);
			tag.method_10551("Equipment");
		}
		for (net.minecraft.class_2520 passenger : tag.method_10554("Passengers", 10)) {
			legacyEquipment((net.minecraft.class_2487) passenger);
		}
		if (tag.method_10573("Riding", 10)) {
			legacyEquipment(tag.method_10562("Riding"));
		}
	}

	/**
	 * Removes Dimension from the tag and recursively from its Passengers. Riding tags are not
	 * visited.
	 */
	private static void removeOldDimension(net.minecraft.class_2487 tag) {
		tag.method_10551("Dimension");
		for (net.minecraft.class_2520 passenger : tag.method_10554("Passengers", 10)) {
			removeOldDimension((net.minecraft.class_2487) passenger);
		}
	}
}
