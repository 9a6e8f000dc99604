// Stand-in for Minecraft's RenderSystem (the game cannot be had here): the device and the shared render state,
// kept as plain values; nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Map<VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.Mode.class);

    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    /** The shared index buffer that draws vertices of the mode in order. */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return SEQUENTIAL.computeIfAbsent(mode, AutoStorageIndexBuffer::new);
    }

    /** Indices 0, 1, 2 ... for a mode, grown as draws need more. */
    public static final class AutoStorageIndexBuffer {
        private final VertexFormat.Mode mode;
        private GpuBuffer buffer;
        private int indexCount;

        private AutoStorageIndexBuffer(VertexFormat.Mode mode) {
            this.mode = mode;
        }

        public GpuBuffer getBuffer(int neededIndices) {
            if (buffer == null || neededIndices > indexCount) {
                int count = Math.max(neededIndices, indexCount * 2);
                ByteBuffer indices = ByteBuffer.allocate(count * 4).order(ByteOrder.nativeOrder());
                int[] pattern = mode == VertexFormat.Mode.QUADS ? new int[] {0, 1, 2, 2, 3, 0} : new int[] {0};
                int step = mode == VertexFormat.Mode.QUADS ? 4 : 1;
                for (int i = 0; i < count; i++) {
                    indices.putInt(i / pattern.length * step + pattern[i % pattern.length]);
                }
                indices.flip();
                if (buffer != null) {
                    buffer.close();
                }
                buffer = DEVICE.createBuffer(() -> "Auto storage index buffer for " + mode,
                        GpuBuffer.USAGE_INDEX, indices);
                indexCount = count;
            }
            return buffer;
        }

        /**
         * Always INT in this stub, unlike Minecraft, which picks the smaller index type that the
         * stored count allows.
         */
        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
