/*
 * Tests run in a fixed order and the first match wins, so a root with a compound Regions and an
 * int Version is Litematic even if it also carries Sponge fields. When nothing matches,
 * ImportException("unknown_format") is thrown.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;

import net.minecraft.class_2487;

/** Detects schematic formats by the structure of the root tag. */
public enum SchematicFormat {
    VANILLA,
    SPONGE,
    LITEMATIC,
    LEGACY;

    public static SchematicFormat detect(class_2487 root) {
        if (Nbt.has(root, "Regions", 10) && Nbt.has(root, "Version", 3)) {
            return LITEMATIC;
        }
        if (Nbt.has(root, "Schematic", 10) && Nbt.has(root.method_68568("Schematic"), "Version", 3)) {
            return SPONGE;
        }
        // This is the unwrapped Sponge layout, identified by an int Version together with a short
        // Width.
        if (Nbt.has(root, "Version", 3) && Nbt.has(root, "Width", 2)) {
            return SPONGE;
        }
        if (Nbt.has(root, "Blocks", 7) && Nbt.has(root, "Data", 7)) {
            return LEGACY;
        }
        // Vanilla needs size and blocks lists plus either a palette or a palettes list.
        if (Nbt.has(root, "size", 9) && Nbt.has(root, "blocks", 9)
                && (Nbt.has(root, "palette", 9) || Nbt.has(root, "palettes", 9))) {
            return VANILLA;
        }
        throw new ImportException("unknown_format");
    }
}
