/*
 * Registers the printer block, its block item and its block entity type under the norlavio
 * namespace through three deferred registers, then adds the item to one creative tab. The static
 * fields only declare entries; nothing reaches a registry until register attaches each deferred
 * register to the mod event bus, and register is also where the block entity type supplier is
 * published.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.printer.PrinterBlockEntity;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgePrinterRegistration {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "norlavio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "norlavio");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "norlavio");

    /**
     * The block is the shared PrinterBlock.BLOCK instance, the same object the block entity type
     * is built for below, so both entries refer to one block.
     */
    private static final RegistryObject<Block> BLOCK = BLOCKS.register("printer", () -> PrinterBlock.BLOCK);

    private static final RegistryObject<Item> ITEM =
            ITEMS.register("printer", () -> new BlockItem(BLOCK.get(), new Item.Properties()));

    private static final RegistryObject<BlockEntityType<?>> ENTITY = ENTITIES.register(
            "printer",
            () -> BlockEntityType.Builder.m_155273_(
                            PrinterBlockEntity::new,
                            PrinterBlock.BLOCK)
                    .m_58966_(null));

    private ForgePrinterRegistration() {
    }

    public static void register(final IEventBus bus) {
        // TYPE gets a supplier rather than a value because ENTITY holds nothing until the registry
        // event fires, so reading TYPE any earlier would fail inside get().
        PrinterBlockEntity.TYPE = () -> (BlockEntityType<PrinterBlockEntity>) ENTITY.get();
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        // The listener runs for every tab being built but adds the item only to the one tab
        // compared here.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.f_257028_)) {
                event.m_246326_(ITEM.get());
            }
        });
    }
}
