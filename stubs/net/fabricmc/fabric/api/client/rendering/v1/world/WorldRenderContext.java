// Stand-in for Fabric API's WorldRenderContext (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import com.mojang.blaze3d.vertex.PoseStack;

/** What a world render callback is given: the matrices of the frame. */
public record WorldRenderContext(PoseStack matrices) {
}
