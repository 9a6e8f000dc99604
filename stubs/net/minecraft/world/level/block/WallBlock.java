// Stand-in for Minecraft's WallBlock (the game cannot be had here).
package net.minecraft.world.level.block;

/** Its properties (up, a side each, waterlogged) and their defaults come from the game's block list, see Blocks. */
public class WallBlock extends Block {
	public WallBlock(Properties properties) {
		super(properties.noOcclusion());
	}
}
