/*
 * Identifies which of four schematic layouts a root tag uses from which keys it has and their tag
 * types. Checks run in order and the first match wins: Litematic, Sponge nested under "Schematic"
 * or flat with a short Width, legacy byte arrays, then vanilla structure lists; anything else
 * throws ImportException "unknown_format".
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public enum SchematicFormat {
	VANILLA,
	SPONGE,
	LITEMATIC,
	LEGACY;

	public static SchematicFormat detect(CompoundTag root) {
		if (Nbt.has(root, "Regions", Tag.TAG_COMPOUND) && Nbt.has(root, "Version", Tag.TAG_INT)) {
			return LITEMATIC;
		}
		if (Nbt.has(root, "Schematic", Tag.TAG_COMPOUND)
			&& Nbt.has(root.getCompoundOrEmpty("Schematic"), "Version", Tag.TAG_INT)) {
			return SPONGE;
		}
		if (Nbt.has(root, "Version", Tag.TAG_INT) && Nbt.has(root, "Width", Tag.TAG_SHORT)) {
			return SPONGE;
		}
		if (Nbt.has(root, "Blocks", Tag.TAG_BYTE_ARRAY) && Nbt.has(root, "Data", Tag.TAG_BYTE_ARRAY)) {
			return LEGACY;
		}
		if (Nbt.has(root, "size", Tag.TAG_LIST)
			&& Nbt.has(root, "blocks", Tag.TAG_LIST)
			&& (Nbt.has(root, "palette", Tag.TAG_LIST) || Nbt.has(root, "palettes", Tag.TAG_LIST))) {
			return VANILLA;
		}
		throw new ImportException("unknown_format");
	}
}
