package com.norlavio.neoforge.mixin;

import net.minecraft.class_2621;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the loot table identifier of a lootable container. */
@Mixin(class_2621.class)
public interface LootContainerAccess {
	@Accessor("field_12037")
	class_2960 norlavio$lootTable();
}
