// Stand-in for Minecraft's DynamicUniforms (the game cannot be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes the per-draw transform uniforms (model view, colour, offset, texture matrix) into a fresh buffer slice. */
public class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 64 + 16 + 16 + 64;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        ByteBuffer data = ByteBuffer.allocateDirect(TRANSFORM_SIZE).order(ByteOrder.nativeOrder());
        modelView.get(0, data);
        color.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", GpuBuffer.USAGE_UNIFORM, data);
        return buffer.slice();
    }
}
