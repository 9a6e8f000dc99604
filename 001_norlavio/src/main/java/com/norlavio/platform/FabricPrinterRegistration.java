/*
 * Registers the printer under one id in three registries: the block, a block item for it, and a
 * block entity type built from the block entity constructor. The item is also added to one item
 * group's entries. The finished type is then published through PrinterBlockEntity.TYPE.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.printer.PrinterBlockEntity;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class FabricPrinterRegistration {
    private FabricPrinterRegistration() {
    }

    public static void register() {
        class_2960 id = class_2960.method_60655("norlavio", "printer");
        class_2378.method_10230(class_7923.field_41175, id, PrinterBlock.BLOCK);
        // The item's properties carry a resource key made from the same id, so the item and the
        // block share one name.
        class_1747 item = class_2378.method_10230(class_7923.field_41178, id,
                new class_1747(PrinterBlock.BLOCK, new class_1792.class_1793()
                        .method_63686(class_5321.method_29179(class_7924.field_41197, id))
                        .method_63685()));
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40198)
                .register(entries -> entries.method_45421(item));
        class_2591<PrinterBlockEntity> type = class_2378.method_10230(class_7923.field_41181, id,
                FabricBlockEntityTypeBuilder.create(PrinterBlockEntity::new, PrinterBlock.BLOCK)
                        .build());
        // Code that reads TYPE gets this registered type only after register has run.
        PrinterBlockEntity.TYPE = () -> type;
    }
}
