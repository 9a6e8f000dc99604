// Stand-in for Minecraft's MultiBufferSource (the game cannot be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Builds each render type's vertices in its own buffer, or in the shared one, and draws them when the batch
     * ends.
     */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Here several types can fill the shared buffer at once; the game first ends the
            // previous shared type's batch.
            return startedBuilders.computeIfAbsent(type, started -> new BufferBuilder(
                    fixedBuffers.getOrDefault(started, sharedBuffer), started.mode(), started.format()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(startedBuilders.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) {
                MeshData mesh = builder.build();
                if (mesh != null) {
                    type.draw(mesh);
                }
            }
        }
    }
}
