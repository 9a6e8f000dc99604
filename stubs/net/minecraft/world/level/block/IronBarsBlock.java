// Stand-in for Minecraft's IronBarsBlock (the game cannot be had here).
package net.minecraft.world.level.block;

/** Iron bars and glass panes; their properties (a side each, waterlogged) come from the game's block list, see Blocks. */
public class IronBarsBlock extends Block {
	public IronBarsBlock(Properties properties) {
		super(properties.noOcclusion());
	}
}
