// Stand-in for Minecraft's BlockStateModelSet (the game cannot be had here).
package net.minecraft.client.renderer.block;

import java.util.Set;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The model of each block state. Which blocks draw translucent comes from the resource pack's models, which are
 * not loaded here: a small table of the vanilla translucent blocks stands in for them.
 */
public class BlockStateModelSet {
    private static final Set<String> TRANSLUCENT = Set.of("ice", "frosted_ice", "slime_block", "honey_block",
            "tinted_glass", "nether_portal", "water", "bubble_column");
    private static final BlockStateModel SOLID_MODEL = new BlockStateModel(0);
    private static final BlockStateModel TRANSLUCENT_MODEL = new BlockStateModel(BlockStateModel.TRANSLUCENT);

    public BlockStateModel get(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        boolean translucent = TRANSLUCENT.contains(path) || path.contains("stained_glass");
        return translucent ? TRANSLUCENT_MODEL : SOLID_MODEL;
    }
}
