package com.norlavio.neoforge.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_11219;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_827;
import net.minecraft.class_898;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Vector4f;

/** Draws block entities and entities of a schematic preview as translucent ghosts. */
final class PreviewFeatures implements AutoCloseable {
    private final Ghosts ghosts = new Ghosts();
    private final class_4587 pose = new class_4587();
    private int blockEntities;
    private int entities;
    static final long RETAINED_BYTES = 16384L;

    /** Render types left opaque, counted by render-type name. */
    Map<String, Integer> opaqueFallbacks() { return ghosts.fallbacks; }
    int drawnBlockEntities() { return blockEntities; }
    int drawnEntities() { return entities; }

    /** Sets the ghost alpha and resets the draw counts. */
    void begin(float alpha) {
        ghosts.alpha = alpha;
        blockEntities = 0;
        entities = 0;
    }

    static boolean hasRenderer(class_2586 entity) {
        return class_310.method_1551().method_31975().method_3550(entity) != null;
    }

    /** Offsets a single entity's local render by its schematic position. */
    <E extends class_2586> void blockEntity(E entity, double x, double y, double z,
                                            class_243 localCamera, class_4184 camera, float partialTick) {
        class_827<E> renderer = class_310.method_1551().method_31975().method_3550(entity);
        if (renderer == null) return;
        int light = entity.method_10997() != null
                ? class_761.method_23794(entity.method_10997(), entity.method_11016())
                : 0xF000F0;
        pose.method_22903();
        pose.method_22904(x, y, z);
        try {
            renderer.method_3569(entity, partialTick, pose, ghosts, light, class_4608.field_21444, localCamera);
        } finally {
            pose.method_22909();
        }
        blockEntities++;
    }

    void entity(class_1297 entity, double x, double y, double z, class_4184 unusedCamera, float partialTick) {
        class_898 dispatcher = class_310.method_1551().method_1561();
        dispatcher.method_62424(entity, x, y, z, partialTick, pose, ghosts,
                dispatcher.method_23839(entity, partialTick));
        entities++;
    }

    void draw() {
        ghosts.method_22993();
    }

    @Override
    public void close() {
        ghosts.close();
    }

    /**
     * Buffer source that swaps opaque render types for translucent ones where
     * possible and scales vertex alpha; types without a replacement stay opaque.
     */
    private static final class Ghosts extends class_4597.class_4598 {
        private final Map<class_1921, class_1921> blended = new IdentityHashMap<>();
        private final Map<String, Integer> fallbacks = new LinkedHashMap<>();
        private final class_9799 shared;
        float alpha = 1.0F;

        Ghosts() {
            this(new class_9799(786_432));
        }

        private Ghosts(class_9799 shared) {
            super(shared, new LinkedHashMap<>());
            this.shared = shared;
        }

        @Override
        public class_4588 getBuffer(class_1921 type) {
            return new Alpha(super.getBuffer(blended.computeIfAbsent(type, this::blend)), alpha);
        }

        private class_1921 blend(class_1921 opaque) {
            if (hasBlending(opaque)) return opaque;
            if (opaque.method_23031() == class_290.field_1590) return class_1921.method_29380();
            class_2960 texture = opaque.method_23031() == class_290.field_1580
                    ? sampler0(opaque) : null;
            if (texture != null) return class_1921.method_23580(texture);
            fallbacks.merge(opaque.toString(), 1, Integer::sum);
            return opaque;
        }

        @Override
        public void method_22994(class_1921 type) {
            class_287 builderHasData = field_52157.remove(type);
            if (builderHasData != null) {
                class_9801 mesh = builderHasData.method_60794();
                if (mesh != null) {
                    if (type.method_60894()) {
                        mesh.method_60819(field_20953.getOrDefault(type, field_52156),
                                RenderSystem.getProjectionType().method_65045());
                    }
                    drawFresh(type, mesh);
                }
                if (type.equals(field_52158)) field_52158 = null;
            }
        }

        void close() {
            shared.close();
        }
    }

    /** Draws a composite render type's mesh with freshly created GPU buffers. */
    private static void drawFresh(class_1921 type, class_9801 mesh) {
        if (!(type instanceof class_1921.class_4687 composite)) {
            type.method_60895(mesh);
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        type.method_23516();
        GpuBuffer vertices = null;
        GpuBuffer indices = null;
        try (class_9801 ignored = mesh) {
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().method_71106(
                    RenderSystem.getModelViewMatrix(), new Vector4f(1F, 1F, 1F, 1F),
                    RenderSystem.getModelOffset(), RenderSystem.getTextureMatrix(),
                    RenderSystem.getShaderLineWidth());
            vertices = device.createBuffer(() -> "Simple Schematics preview model vertices",
                    32, mesh.method_60818());
            GpuBuffer indexBuffer;
            VertexFormat.class_5595 indexType;
            if (mesh.method_60821() == null) {
                var shared = RenderSystem.getSequentialBuffer(mesh.method_60822().comp_752());
                indexBuffer = shared.method_68274(mesh.method_60822().comp_751());
                indexType = shared.method_31924();
            } else {
                indices = device.createBuffer(() -> "Simple Schematics preview model indices",
                        64, mesh.method_60821());
                indexBuffer = indices;
                indexType = mesh.method_60822().comp_753();
            }
            class_276 target = composite.field_21403.field_57931.method_68491();
            GpuTextureView colour = RenderSystem.outputColorTextureOverride != null
                    ? RenderSystem.outputColorTextureOverride : target.method_71639();
            GpuTextureView depth = !target.field_1478 ? null
                    : RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride : target.method_71640();
            try (RenderPass pass = device.createCommandEncoder().createRenderPass(
                    () -> "Simple Schematics preview models", colour, OptionalInt.empty(),
                    depth, OptionalDouble.empty())) {
                pass.setPipeline(composite.field_56922);
                class_11219 scissor = RenderSystem.getScissorStateForRenderTypeDraws();
                if (scissor.method_72091()) {
                    pass.enableScissor(scissor.method_72092(), scissor.method_72093(),
                            scissor.method_72094(), scissor.method_72095());
                }
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transforms);
                pass.setVertexBuffer(0, vertices);
                for (int i = 0; i < 12; i++) {
                    GpuTextureView bound = RenderSystem.getShaderTexture(i);
                    if (bound != null) pass.bindSampler("Sampler" + i, bound);
                }
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.drawIndexed(0, 0, mesh.method_60822().comp_751(), 1);
            }
        } finally {
            if (vertices != null) vertices.close();
            if (indices != null) indices.close();
            type.method_23518();
        }
    }

    private static boolean hasBlending(class_1921 type) {
        return !(type instanceof class_1921.class_4687 composite)
                || composite.field_56922.getBlendFunction().isPresent();
    }

    /** Texture of a composite render type's texture state, if any. */
    private static class_2960 sampler0(class_1921 type) {
        return type instanceof class_1921.class_4687 composite
                ? composite.field_21403.field_21406.method_23564().orElse(null) : null;
    }

    private record Alpha(class_4588 delegate, float alpha) implements class_4588 {
        @Override public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z); return this;
        }
        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            delegate.method_1336(r, g, b, Math.round(a * alpha)); return this;
        }
        @Override public class_4588 method_39415(int argb) {
            delegate.method_39415(scale(argb)); return this;
        }
        @Override public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v); return this;
        }
        @Override public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v); return this;
        }
        @Override public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v); return this;
        }
        @Override public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z); return this;
        }
        @Override public void method_23919(float x, float y, float z, int argb, float u, float v,
                                            int overlay, int light, float nx, float ny, float nz) {
            delegate.method_23919(x, y, z, scale(argb), u, v, overlay, light, nx, ny, nz);
        }
        private int scale(int argb) {
            return Math.round((argb >>> 24) * alpha) << 24 | argb & 0xFFFFFF;
        }
    }
}
