/*
 * Gives a block's display name: the block's own name when its item is field_8162, otherwise the
 * hover name of a new one-item stack of that item.
 */
package com.norlavio.neoforge.client;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2561;

final class BlockLabels {
    static class_2561 name(class_2248 block) {
        return block.method_8389() == class_1802.field_8162
            ? block.method_9518()
            : new class_1799(block.method_8389()).method_7964();
    }

    private BlockLabels() {
    }
}
