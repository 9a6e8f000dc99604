// Stand-in for Minecraft's MeshData (the game cannot be had here).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Vector3f;

/** Built vertices, and the sorted indices once quads were sorted. */
public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    /** The sorted indices, or null when the mesh draws with the shared sequential indices. */
    public ByteBuffer indexBuffer() {
        return indexBuffer == null ? null : indexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Sorts the quads by the sorting into an index buffer written to the builder; null for other modes. */
    public SortState sortQuads(ByteBufferBuilder builder, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) {
            return null;
        }
        ByteBuffer vertices = vertexBuffer();
        int stride = drawState.format().getVertexSize();
        Vector3f[] centroids = new Vector3f[drawState.vertexCount() / 4];
        for (int quad = 0; quad < centroids.length; quad++) {
            Vector3f sum = new Vector3f();
            // This averages all four corners, whereas Minecraft takes the midpoint of corners 0
            // and 2.
            for (int corner = 0; corner < 4; corner++) {
                // Position is read at offset 0 in any format, whereas Minecraft looks up its
                // offset and throws when it is absent.
                int at = (quad * 4 + corner) * stride;
                sum.add(vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8));
            }
            centroids[quad] = sum.div(4.0F);
        }
        SortState state = new SortState(centroids, drawState.indexType());
        indexBuffer = state.buildSortedIndexBuffer(builder, sorting);
        return state;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) {
            indexBuffer.close();
        }
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }

    /** The quad centres of a mesh, enough to sort it again from another point. */
    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder builder, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            ByteBuffer indices = ByteBuffer.allocate(order.length * 6 * indexType.bytes).order(ByteOrder.nativeOrder());
            for (int quad : order) {
                int base = quad * 4;
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                    if (indexType == VertexFormat.IndexType.SHORT) {
                        indices.putShort((short) (base + corner));
                    } else {
                        indices.putInt(base + corner);
                    }
                }
            }
            indices.flip();
            builder.put(indices);
            return builder.build();
        }
    }
}
