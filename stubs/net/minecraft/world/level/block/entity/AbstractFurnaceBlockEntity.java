// Stand-in for Minecraft's AbstractFurnaceBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The input, fuel and result slots of a furnace, blast furnace or smoker; smelting is not run here. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
	protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state, 3);
	}
}
