/*
 * Decides the import layout of a root tag. Checks run in order and the first match wins, so a root
 * with both Regions and Version is Litematic. A nested Schematic tag is checked before the flat
 * Version and Width layout. A root matching no check throws ImportException("unknown_format").
 */
package com.norlavio.neoforge.schematic;

/** Import file layouts that can be detected from a root tag. */
public enum SchematicFormat {
	VANILLA,
	SPONGE,
	LITEMATIC,
	LEGACY;

	public static SchematicFormat detect(net.minecraft.class_2487 root) {
		if (root.method_10573("Regions", 10)
				&& root.method_10573("Version", 3)) {
			return LITEMATIC;
		}
		if (root.method_10573("Schematic", 10)
				&& root.method_10562("Schematic").method_10573("Version", 3)) {
			return SPONGE;
		}
		if (root.method_10573("Version", 3)
				&& root.method_10573("Width", 2)) {
			return SPONGE;
		}
		if (root.method_10573("Blocks", 7)
				&& root.method_10573("Data", 7)) {
			return LEGACY;
		}
		if (root.method_10573("size", 9)
				&& root.method_10573("blocks", 9)
				&& (root.method_10573("palette", 9)
						|| root.method_10573("palettes", 9))) {
			return VANILLA;
		}
		throw new ImportException("unknown_format");
	}
}
