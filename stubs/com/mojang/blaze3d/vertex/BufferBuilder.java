// Stand-in for Minecraft's BufferBuilder (the game cannot be had here): writes vertices in the format's layout into
// its own buffer and, when built, into the byte buffer builder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder target;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private ByteBuffer buffer;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder target, VertexFormat.Mode mode, VertexFormat format) {
        this.target = target;
        this.mode = mode;
        this.format = format;
        this.buffer = ByteBuffer.allocateDirect(format.getVertexSize() * 64).order(ByteOrder.nativeOrder());
    }

    /** Grows the buffer so that the given number of bytes fit after the vertices written. */
    private void ensureCapacity(int bytes) {
        int needed = vertices * format.getVertexSize() + bytes;
        if (needed > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(needed, buffer.capacity() * 2)).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, vertices * format.getVertexSize());
            buffer = grown;
        }
    }

    private int at(VertexFormatElement element) {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        if (vertices == 0) {
            throw new IllegalStateException("Not filling a vertex");
        }
        int offset = format.getOffset(element);
        return offset < 0 ? -1 : (vertices - 1) * format.getVertexSize() + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        ensureCapacity(format.getVertexSize());
        int start = vertices * format.getVertexSize();
        // Attributes left unset stay zero here, whereas Minecraft's builder throws when a vertex
        // ends with elements missing.
        for (int i = 0; i < format.getVertexSize(); i++) {
            buffer.put(start + i, (byte) 0);
        }
        vertices++;
        int position = at(VertexFormatElement.POSITION);
        buffer.putFloat(position, x).putFloat(position + 4, y).putFloat(position + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = at(VertexFormatElement.COLOR);
        if (at >= 0) {
            buffer.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = at(VertexFormatElement.UV0);
        if (at >= 0) {
            buffer.putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(VertexFormatElement.UV2, u, v);
    }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        int at = at(element);
        if (at >= 0) {
            buffer.putShort(at, (short) u).putShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = at(VertexFormatElement.NORMAL);
        if (at >= 0) {
            // Normals are not clamped here, unlike Minecraft's builder, which clamps each to -1..1
            // before scaling by 127: here x = 1.5 gives (int) 190.5 = 190, stored as the byte -66.
            buffer.put(at, (byte) (int) (x * 127.0F)).put(at + 1, (byte) (int) (y * 127.0F)).put(at + 2, (byte) (int) (z * 127.0F));
        }
        return this;
    }

    /** The vertices written, or null when there are none; the builder is done either way. */
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        building = false;
        if (vertices == 0) {
            return null;
        }
        if (vertices % mode.primitiveLength != 0) {
            throw new IllegalStateException("Vertex count " + vertices + " is not a whole number of " + mode + " primitives");
        }
        // Vertices reach the target only here, unlike Minecraft's builder, which writes each
        // vertex into the byte buffer builder as it is added.
        target.put(buffer.slice(0, vertices * format.getVertexSize()));
        return new MeshData(target.build(), new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode,
                VertexFormat.IndexType.least(vertices)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    /** Drops the vertices written. */
    public void discard() {
        vertices = 0;
        building = false;
    }
}
