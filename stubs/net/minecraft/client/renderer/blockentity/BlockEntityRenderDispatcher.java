// Stand-in for Minecraft's BlockEntityRenderDispatcher (the game cannot be had here).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer of a block entity. The stand-in draws nothing and has no renderers: there is none to find. */
public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
