// Stand-in for Minecraft's ByteBufferBuilder (the game cannot be had here): a growing direct byte buffer that hands
// out what was written since the last build.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private int generation;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    private void ensureOpen() {
        if (buffer == null) {
            throw new IllegalStateException("Buffer builder is closed");
        }
    }

    /** Appends the remaining bytes of the data, growing the buffer as needed. */
    void put(ByteBuffer data) {
        ensureOpen();
        int needed = writeOffset + data.remaining();
        if (needed > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(needed, buffer.capacity() * 2)).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, writeOffset);
            buffer = grown;
        }
        buffer.put(writeOffset, data, data.position(), data.remaining());
        writeOffset = needed;
    }

    /** What was written since the last build, or null when nothing was. */
    public Result build() {
        ensureOpen();
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) {
            return null;
        }
        nextResultOffset = writeOffset;
        openResults++;
        return new Result(offset, size, generation);
    }

    @Override
    public void close() {
        buffer = null;
        writeOffset = 0;
        nextResultOffset = 0;
        openResults = 0;
        generation++;
    }

    /** A range of the builder's bytes, valid until closed or the builder is cleared. */
    public class Result implements AutoCloseable {
        private final int offset;
        private final int size;
        private final int resultGeneration;
        private boolean closed;

        private Result(int offset, int size, int generation) {
            this.offset = offset;
            this.size = size;
            this.resultGeneration = generation;
        }

        public ByteBuffer byteBuffer() {
            if (closed || resultGeneration != generation || buffer == null) {
                throw new IllegalStateException("Buffer result is no longer valid");
            }
            return buffer.slice(offset, size).order(ByteOrder.nativeOrder());
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (resultGeneration == generation && --openResults == 0) {
                // Bytes put since the last build are dropped here, whereas Minecraft's builder
                // moves them to the start of the buffer and keeps them.
                writeOffset = 0;
                nextResultOffset = 0;
                generation++;
            }
        }
    }
}
