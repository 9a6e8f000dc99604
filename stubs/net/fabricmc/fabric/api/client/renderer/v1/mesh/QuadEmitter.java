// Stand-in for Fabric API's QuadEmitter (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

/** Takes the quads of a model one at a time and hands each to its consumer. */
public interface QuadEmitter {

    /** The face whose neighbour hides the current quad, or null. */
    Direction cullFace();

    /** Writes the current quad's vertices into {@code out}. */
    void buffer(int overlay, VertexConsumer out);
}
