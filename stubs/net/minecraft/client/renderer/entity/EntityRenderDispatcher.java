// Stand-in for Minecraft's EntityRenderDispatcher (the game cannot be had here): entities are not drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /**
     * Draws nothing here; the game renders the entity.
     */
    public void render(Entity entity, double x, double y, double z, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
    }

    public int getPackedLightCoords(Entity entity, float partialTick) {
        return LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
    }
}
