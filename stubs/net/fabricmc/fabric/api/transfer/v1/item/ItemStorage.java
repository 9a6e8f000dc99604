// Stand-in for Fabric API's ItemStorage (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;

/** Item storages offered by blocks. */
public final class ItemStorage {

    private ItemStorage() {
    }

    /** The item storage of a block seen from a side: here, the slots of a block entity that is a container. */
    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED =
            (level, pos, state, blockEntity, side) -> blockEntity instanceof Container container
                    ? InventoryStorage.of(container, side) : null;
}
