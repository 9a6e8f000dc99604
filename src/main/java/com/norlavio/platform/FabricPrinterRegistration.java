package com.norlavio.platform;

import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.printer.PrinterBlockEntity;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

/** Fabric half of the printer registration. Registers the block, its item, and its
 * block-entity type into the global registries and hands the block-entity type to
 * {@link PrinterBlockEntity#TYPE}. */
public final class FabricPrinterRegistration {

    private FabricPrinterRegistration() {
    }

    /// Also adds the printer item to the redstone blocks creative tab.
    public static void register() {
        // One id is shared by the block, its item and its block-entity type.
        var id = Identifier.fromNamespaceAndPath("norlavio", "printer");
        Registry.register(BuiltInRegistries.BLOCK, id, PrinterBlock.BLOCK);
        // The item needs its registry key set before it is built. useBlockDescriptionPrefix takes
        // its name from the block's translation key.
        var item = Registry.register(BuiltInRegistries.ITEM, id,
                new BlockItem(PrinterBlock.BLOCK,
                        new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
        // The listener runs whenever that tab's contents are built, not just once here.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register(out -> out.accept(item));
        // The block must already be registered, because the type is built around it.
        var type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                FabricBlockEntityTypeBuilder.create(PrinterBlockEntity::new, PrinterBlock.BLOCK).build());
        // Nothing here sets TYPE except this line, so code reading it before register() runs does
        // not get this type.
        PrinterBlockEntity.TYPE = () -> type;
    }
}
