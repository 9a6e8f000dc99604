/*
 * Enforces byte-size caps on the block-entity and entity tags of an imported schematic before
 * parsing, throwing ImportException memory_limit when sizeInBytes is too large. validate chooses,
 * per SchematicFormat, which lists hold these tags. Wrapped entries are checked as a whole and for
 * their nested payload, while legacy entries are checked only as single payloads.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class RawDataBounds {
	/**
	 * The cap for one payload is 256 KiB; wrappers get 4096 bytes more for their own keys.
	 */
	private static final long OBJECT_BYTES = 256L * 1024L;
	private static final long WRAPPER_BYTES = OBJECT_BYTES + 4096L;

	private RawDataBounds() {
	}

	static void block(CompoundTag data) {
		// A null tag passes without a check.
		if (data != null && data.sizeInBytes() > OBJECT_BYTES) throw new ImportException("memory_limit");
	}

	static void wrapper(CompoundTag data) {
		if (data.sizeInBytes() > WRAPPER_BYTES) throw new ImportException("memory_limit");
		// A payload nested under any of these keys must also meet the tighter per-object cap.
		for (String key : new String[] { "nbt", "Data", "TileNBT", "EntityData" })
			if (Nbt.has(data, key, Tag.TAG_COMPOUND)) block(data.getCompoundOrEmpty(key));
	}

	private static void entries(CompoundTag root, String key, boolean wrapped) {
		for (Tag entry : Nbt.list(root, key, Tag.TAG_COMPOUND)) {
			CompoundTag data = (CompoundTag) entry;
			if (wrapped) {
				wrapper(data);
			} else {
				block(data);
			}
		}
	}

	static void validate(CompoundTag source, SchematicFormat format) {
		switch (format) {
			case VANILLA -> {
				entries(source, "blocks", true);
				entries(source, "entities", true);
			}
			case SPONGE -> {
				CompoundTag root = Nbt.has(source, "Schematic", Tag.TAG_COMPOUND) ? source.getCompoundOrEmpty("Schematic") : source;
				// Version 3 Sponge data keeps block entities under Blocks, while earlier versions
				// keep them on the root.
				CompoundTag blocks = root.getIntOr("Version", 0) == 3 ? root.getCompoundOrEmpty("Blocks") : root;
				entries(blocks, "TileEntities", true);
				entries(blocks, "BlockEntities", true);
				entries(root, "Entities", true);
			}
			case LITEMATIC -> {
				for (String name : source.getCompoundOrEmpty("Regions").keySet()) {
					CompoundTag region = source.getCompoundOrEmpty("Regions").getCompoundOrEmpty(name);
					entries(region, "TileEntities", true);
					entries(region, "Entities", true);
				}
			}
			case LEGACY -> {
				entries(source, "TileEntities", false);
				entries(source, "Entities", false);
			}
			// Other formats get no size checks here.
			default -> {
			}
		}
	}
}
