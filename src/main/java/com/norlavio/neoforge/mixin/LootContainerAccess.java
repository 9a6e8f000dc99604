package com.norlavio.neoforge.mixin;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the loot table identifier of a lootable container. */
@Mixin(RandomizableContainerBlockEntity.class)
public interface LootContainerAccess {
	/**
	 * Reads the field as stored, with no lookup.
	 */
	@Accessor("lootTable")
	Identifier norlavio$lootTable();
}
