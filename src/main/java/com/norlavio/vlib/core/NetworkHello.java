/*
 * Turns the hello record into a fixed byte layout and back again: the challenge UUID as two longs,
 * then the fingerprint and the mod version as length-prefixed modified UTF-8 strings. encode and
 * decode must keep the same field order. decode turns null input, short input, malformed input or
 * input with trailing bytes into an empty Optional and does not throw.
 */
package com.norlavio.vlib.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.UUID;

/**
 * The hello both sides exchange before play: the server's random challenge (echoed back by the client), the
 * sender's network fingerprint and its mod version.
 */
public record NetworkHello(UUID challenge, String fingerprint, String modVersion) {
    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The UUID is written as its most then least significant half, which is the argument
            // order decode passes to new UUID(most, least).
            out.writeLong(challenge.getMostSignificantBits());
            out.writeLong(challenge.getLeastSignificantBits());
            // writeUTF stores a two-byte length first, so a string longer than 65535 encoded bytes
            // throws, and that surfaces here as UncheckedIOException.
            out.writeUTF(fingerprint);
            out.writeUTF(modVersion);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static Optional<NetworkHello> decode(byte[] bytes) {
        if (bytes == null) return Optional.empty();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Java evaluates constructor arguments left to right, so the four reads run in the
            // same order that encode wrote the fields.
            NetworkHello hello = new NetworkHello(new UUID(in.readLong(), in.readLong()), in.readUTF(), in.readUTF());
            // A hello followed by even one extra byte is rejected, so the payload must be exactly
            // one hello.
            return in.available() == 0 ? Optional.of(hello) : Optional.empty();
        } catch (IOException unreadable) {
            return Optional.empty();
        }
    }
}
