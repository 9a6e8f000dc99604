// Stand-in for Fabric API's LevelRenderContext (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render callback is given: the matrices and the state of the level being drawn. */
public record LevelRenderContext(PoseStack poseStack, LevelRenderState levelState) {
}
