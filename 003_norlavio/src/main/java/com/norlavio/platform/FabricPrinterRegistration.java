/*
 * Registers the printer block, an item built around it and a block-entity type created from
 * PrinterBlockEntity's constructor, all under the id norlavio:printer, and adds the item to an
 * item group's entries. The type is then published through PrinterBlockEntity.TYPE, so code
 * reading that supplier needs register() to have run first.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.printer.PrinterBlockEntity;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class FabricPrinterRegistration {

  private FabricPrinterRegistration() {}

  public static void register() {
    class_2960 id = new class_2960("norlavio", "printer");
    class_2378.method_10230(class_7923.field_41175, id, PrinterBlock.BLOCK);
    class_1747 item = class_2378.method_10230(class_7923.field_41178, id,
        new class_1747(PrinterBlock.BLOCK, new class_1792.class_1793()));
    ItemGroupEvents.modifyEntriesEvent(class_7706.field_40198).register(entries -> entries.method_45421(item));
    class_2591<PrinterBlockEntity> type = class_2378.method_10230(class_7923.field_41181, id,
        class_2591.class_2592.method_20528(PrinterBlockEntity::new, new class_2248[]{PrinterBlock.BLOCK})
            .method_11034(null));
    PrinterBlockEntity.TYPE = () -> type;
  }
}
