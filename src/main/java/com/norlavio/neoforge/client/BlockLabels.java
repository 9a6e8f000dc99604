package com.norlavio.neoforge.client;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/** The localized name shown for one schematic block. */
final class BlockLabels {
    /** A block without an item form cannot use {@link ItemStack#getHoverName()} because it would return air. */
    static Component name(Block block) {
        // Blocks with an item use the stack's hover name; only item-less blocks fall back to their
        // own name.
        return block.asItem() == Items.AIR
                ? block.getName()
                : new ItemStack(block.asItem()).getHoverName();
    }

    private BlockLabels() {
    }
}
