/*
 * Rejects schematic data whose block-entity or entity payloads are too large, throwing
 * ImportException("memory_limit") on the first oversize entry. validate picks the lists to walk
 * for each SchematicFormat. entries checks each compound element of a list, either as a bare
 * payload or as a wrapper. A wrapper has its own size capped and then each of its nested payload
 * keys capped again.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;

import net.minecraft.class_2487;
import net.minecraft.class_2520;

/** Enforces memory limits on untrusted nested NBT. */
final class RawDataBounds {
    private static final long OBJECT_BYTES = 256L * 1024;
    /**
     * The wrapper cap is 4 KiB above the payload cap, so a wrapper holding a payload just under
     * 256 KiB can still pass its own check.
     */
    private static final long WRAPPER_BYTES = 260L * 1024;

    private RawDataBounds() {
    }

    static void block(class_2487 data) {
        // A null payload is accepted here, but wrapper calls method_47988 without a null check.
        if (data != null && data.method_47988() > OBJECT_BYTES) {
            throw new ImportException("memory_limit");
        }
    }

    static void wrapper(class_2487 data) {
        if (data.method_47988() > WRAPPER_BYTES) {
            throw new ImportException("memory_limit");
        }
        // Each present key is capped on its own. Keys that are absent or not compounds are
        // skipped.
        for (String key : new String[]{"nbt", "Data", "TileNBT", "EntityData"}) {
            if (Nbt.has(data, key, 10)) {
                block(data.method_68568(key));
            }
        }
    }

    private static void entries(class_2487 root, String key, boolean wrapped) {
        // Only compound (type 10) elements are yielded, which the cast below relies on.
        for (class_2520 entry : Nbt.list(root, key, 10)) {
            class_2487 data = (class_2487) entry;
            if (wrapped) {
                wrapper(data);
            } else {
                block(data);
            }
        }
    }

    static void validate(class_2487 source, SchematicFormat format) {
        switch (format) {
            case VANILLA -> {
                entries(source, "blocks", true);
                entries(source, "entities", true);
            }
            case SPONGE -> {
                class_2487 root = Nbt.has(source, "Schematic", 10) ? source.method_68568("Schematic") : source;
                // Version 3 keeps block entities under a nested Blocks compound, while other
                // versions keep them at the root. Entities are always read from the root.
                class_2487 blocks = root.method_68083("Version", 0) == 3 ? root.method_68568("Blocks") : root;
                entries(blocks, "TileEntities", true);
                entries(blocks, "BlockEntities", true);
                entries(root, "Entities", true);
            }
            case LITEMATIC -> {
                // detect only returns LITEMATIC when Regions is a compound. Every region has its
                // TileEntities and Entities lists checked.
                for (String name : source.method_68568("Regions").method_10541()) {
                    class_2487 region = source.method_68568("Regions").method_68568(name);
                    entries(region, "TileEntities", true);
                    entries(region, "Entities", true);
                }
            }
            case LEGACY -> {
                entries(source, "TileEntities", false);
                entries(source, "Entities", false);
            }
        }
    }
}
