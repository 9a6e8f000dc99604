/*
 * Registers the printer block, its block item and its block entity type under the norlavio
 * namespace through three deferred registers, and adds the item to the redstone blocks creative
 * tab. The block entry supplies the shared PrinterBlock.BLOCK instance, the item wraps whatever
 * that entry returns, and register publishes the block entity type through PrinterBlockEntity.TYPE
 * before attaching the registers to the mod bus.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.printer.PrinterBlockEntity;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * NeoForge registration of the printer block, its item and its block entity type; the item is
 * also added to the redstone blocks creative tab.
 */
public final class NeoPrinterRegistration {
  private static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(Registries.BLOCK, "norlavio");
  private static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(Registries.ITEM, "norlavio");
  private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "norlavio");

  /**
   * Supplies the shared PrinterBlock.BLOCK instance rather than building a new block, so the
   * registered block is the same object the block entity type below lists as valid.
   */
  private static final Supplier<Block> BLOCK = BLOCKS.register("printer", () -> PrinterBlock.BLOCK);
  /**
   * The item id is set by hand to norlavio:printer, the same id as this register name.
   * useBlockDescriptionPrefix gives the item the block's translation key.
   */
  private static final Supplier<Item> ITEM =
      ITEMS.register(
          "printer",
          () ->
              new BlockItem(
                  BLOCK.get(),
                  new Item.Properties()
                      .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("norlavio", "printer")))
                      .useBlockDescriptionPrefix()));
  private static final Supplier<BlockEntityType<?>> ENTITY =
      ENTITIES.register(
          "printer",
          () -> new BlockEntityType<>(PrinterBlockEntity::new, Set.of(PrinterBlock.BLOCK)));

  private NeoPrinterRegistration() {}

  public static void register(IEventBus bus) {
    // TYPE gets a lambda rather than ENTITY.get(), because the deferred entry has no value until
    // the registry event fires; each call made later reads the registered type at that time.
    PrinterBlockEntity.TYPE = () -> ENTITY.get();
    BLOCKS.register(bus);
    ITEMS.register(bus);
    ENTITIES.register(bus);
    bus.addListener(
        (BuildCreativeModeTabContentsEvent event) -> {
          // The item is added only while the redstone blocks tab is being built; every other tab
          // is left as it is.
          if (event.getTabKey().equals(CreativeModeTabs.REDSTONE_BLOCKS)) event.accept(ITEM.get());
        });
  }
}
