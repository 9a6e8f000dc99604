// Stand-in for Fabric API's FabricCreativeModeTabOutput (Fabric API cannot be had here).
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;

/** The entries of one creative mode tab, as they are built. */
public final class FabricCreativeModeTabOutput {

    private final List<Item> items = new ArrayList<>();

    public void accept(Item item) {
        items.add(item);
    }
}
