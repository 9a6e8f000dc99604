// Stand-in for Minecraft's FenceBlock (the game cannot be had here).
package net.minecraft.world.level.block;

/** Its properties (a side each, waterlogged) come from the game's block list, see Blocks. */
public class FenceBlock extends Block {
	public FenceBlock(Properties properties) {
		super(properties.noOcclusion());
	}
}
