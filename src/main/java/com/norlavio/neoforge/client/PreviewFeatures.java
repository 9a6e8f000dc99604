/*
 * Renders block entities and entities of a schematic preview into a private buffer source that
 * swaps render types for blended ones and scales vertex alpha. A frame runs begin with the ghost
 * alpha, then any number of blockEntity and entity calls, then draw to flush the batch; the draw
 * counters count from begin. Render-type replacements are cached for the life of the instance, and
 * types that get no blended replacement are counted by name. close frees the shared vertex buffer,
 * after which nothing more may be drawn.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws block entities and entities of a schematic preview as translucent ghosts. */
final class PreviewFeatures implements AutoCloseable {
    private final Ghosts ghosts = new Ghosts();
    private final PoseStack pose = new PoseStack();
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

    /**
     * Lets callers skip block entities that the dispatcher cannot draw before positioning them.
     */
    static boolean hasRenderer(BlockEntity entity) {
        return Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(entity) != null;
    }

    /** Offsets a single entity's local render by its schematic position. */
    <E extends BlockEntity> void blockEntity(E entity, double x, double y, double z,
                                             Vec3 localCamera, CameraRenderState camera, float partialTick) {
        BlockEntityRenderer<E> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(entity);
        if (renderer == null) return;
        // Light comes from the block entity's own level at its position; without a level a
        // constant packed light value is used.
        int light = entity.getLevel() != null
                ? LevelRenderer.getLightColor(entity.getLevel(), entity.getBlockPos())
                : 0xF000F0;
        // The pose is pushed and translated by the schematic offset, and popped in finally so that
        // a throwing renderer does not leave its translation on the shared stack for the next
        // draw.
        pose.pushPose();
        pose.translate(x, y, z);
        try {
            renderer.render(entity, partialTick, pose, ghosts, light, OverlayTexture.NO_OVERLAY, localCamera);
        } finally {
            pose.popPose();
        }
        // Only reached when render returns normally, so a throwing renderer is not counted.
        blockEntities++;
    }

    void entity(Entity entity, double x, double y, double z, CameraRenderState unusedCamera, float partialTick) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // The dispatcher applies the x, y, z offset itself, so the pose stack is not pushed here.
        dispatcher.render(entity, x, y, z, partialTick, pose, ghosts,
                dispatcher.getPackedLightCoords(entity, partialTick));
        entities++;
    }

    /**
     * Flushes everything buffered since the last flush; without it the ghosts queued this frame
     * are not drawn.
     */
    void draw() {
        ghosts.endBatch();
    }

    @Override
    public void close() {
        ghosts.close();
    }

    /**
     * Buffer source that swaps opaque render types for translucent ones where
     * possible and scales vertex alpha; types without a replacement stay opaque.
     */
    private static final class Ghosts extends MultiBufferSource.BufferSource {
        /**
         * Maps each render type instance, by identity, to its replacement; computeIfAbsent runs
         * blend only once per instance, so a fallback is counted once per distinct type object,
         * not once per draw.
         */
        private final Map<RenderType, RenderType> blended = new IdentityHashMap<>();
        private final Map<String, Integer> fallbacks = new LinkedHashMap<>();
        private final ByteBufferBuilder shared;
        float alpha = 1.0F;

        Ghosts() {
            this(new ByteBufferBuilder(786_432));
        }

        private Ghosts(ByteBufferBuilder shared) {
            // No dedicated per-type buffers are registered, so every render type goes through the
            // one shared builder.
            super(shared, new LinkedHashMap<>());
            this.shared = shared;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // The wrapper captures alpha at call time, so a later begin affects only buffers
            // fetched afterwards.
            return new Alpha(super.getBuffer(blended.computeIfAbsent(type, this::blend)), alpha);
        }

        /**
         * Checked in order: types with blending stay, BLOCK-format types become
         * translucentMovingBlock, NEW_ENTITY types with a texture become entityTranslucent of that
         * texture, and the rest stay as they are and are counted.
         */
        private RenderType blend(RenderType opaque) {
            if (hasBlending(opaque)) return opaque;
            if (opaque.format() == DefaultVertexFormat.BLOCK) return RenderType.translucentMovingBlock();
            Identifier texture = opaque.format() == DefaultVertexFormat.NEW_ENTITY
                    ? sampler0(opaque) : null;
            if (texture != null) return RenderType.entityTranslucent(texture);
            fallbacks.merge(opaque.toString(), 1, Integer::sum);
            return opaque;
        }

        void close() {
            shared.close();
        }
    }

    private static boolean hasBlending(RenderType type) {
        // Types that are not composite are treated as already blended, so they pass through
        // unchanged and are never counted as fallbacks.
        return !(type instanceof RenderType.CompositeRenderType composite)
                || composite.renderPipeline.getBlendFunction().isPresent();
    }

    /** Texture of a composite render type's texture state, if any. */
    private static Identifier sampler0(RenderType type) {
        // Reads the cutout texture from the texture state; null when the type is not composite or
        // has no texture, which sends blend to the fallback.
        return type instanceof RenderType.CompositeRenderType composite
                ? composite.state.textureState.cutoutTexture().orElse(null) : null;
    }

    /**
     * Forwards every call and returns itself, so chained calls keep going through the wrapper and
     * the alpha scaling applies to the whole vertex; only alpha is changed.
     */
    private record Alpha(VertexConsumer delegate, float alpha) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z); return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // For example a = 200 with alpha 0.5 gives 100.
            delegate.setColor(r, g, b, Math.round(a * alpha)); return this;
        }
        @Override public VertexConsumer setColor(int argb) {
            delegate.setColor(scale(argb)); return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v); return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v); return this;
        }
        @Override public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v); return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z); return this;
        }
        @Override public void addVertex(float x, float y, float z, int argb, float u, float v,
                                      int overlay, int light, float nx, float ny, float nz) {
            delegate.addVertex(x, y, z, scale(argb), u, v, overlay, light, nx, ny, nz);
        }
        private int scale(int argb) {
            // Scales the top byte and keeps the RGB bytes; with alpha 0.5, 0xFF336699 becomes
            // 0x80336699 since 255 times 0.5 rounds to 128.
            return Math.round((argb >>> 24) * alpha) << 24 | argb & 0xFFFFFF;
        }
    }
}
