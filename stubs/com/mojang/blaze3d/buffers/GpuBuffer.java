// Stand-in for Minecraft's GpuBuffer (the game cannot be had here): a buffer's bytes, kept on the heap, never on a
// GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final ByteBuffer data;

    public GpuBuffer(String label, int usage, int size) {
        this.data = ByteBuffer.allocate(size);
    }

    public long size() {
        return data.capacity();
    }

    /** Copies bytes in at an offset, as a buffer write would. */
    public void write(long offset, ByteBuffer bytes) {
        data.put((int) offset, bytes, bytes.position(), bytes.remaining());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    /**
     * Close frees nothing in this stub, whereas Minecraft's buffer releases its GPU memory.
     */
    @Override
    public void close() {
    }
}
