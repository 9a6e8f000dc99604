/*
 * Collects an upload that arrives in ordered chunks until it reaches a declared length between 1
 * byte and 64 MiB. Any gap, overlap, empty chunk or oversized chunk raises PasteException.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.server.PasteException;

import java.io.ByteArrayOutputStream;

public final class UploadBuffer {
    private final int length;
    private final ByteArrayOutputStream bytes;

    public UploadBuffer(int length) {
        if (length <= 0 || length > 64 * 1024 * 1024)
            throw new PasteException("upload");
        this.length = length;
        bytes = new ByteArrayOutputStream(Math.min(length, 24 * 1024));
    }

    /**
     * Each part must start exactly where the previous one ended and hold 1 to 24 KiB without
     * running past length. For a length of 50,000, parts of 24,576, 24,576 and 848 bytes fill it,
     * and append returns true on the last one.
     */
    public boolean append(int offset, byte[] part) {
        if (offset != bytes.size() || part.length == 0 || part.length > 24 * 1024
                || part.length > length - bytes.size())
            throw new PasteException("upload");
        bytes.writeBytes(part);
        return bytes.size() == length;
    }

    public byte[] complete() {
        if (bytes.size() != length)
            throw new PasteException("upload");
        return bytes.toByteArray();
    }
}
