package com.norlavio.vlib.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

/**
 * One string that two sides of a connection agree on exactly when they run the same Minecraft version and the
 * same channels: SHA-256 over the version and every channel's id, protocol and direction, sorted by id.
 */
public final class NetworkFingerprint {
    private NetworkFingerprint() {}

    public enum Flow { TO_CLIENT, TO_SERVER }

    public record Channel(String id, String protocol, Flow flow) {}

    /**
     * Input order of channels does not matter. The sort is stable, so two channels with the same
     * id hash differently when their input order differs.
     */
    public static String of(String minecraftLine, List<Channel> channels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF prefixes each string with its length, so ("ab","c") and ("a","bc") hash
            // differently. A string over 65535 encoded bytes throws, which surfaces as
            // UncheckedIOException.
            out.writeUTF(minecraftLine);
            out.writeInt(channels.size());
            for (Channel channel : channels.stream().sorted(Comparator.comparing(Channel::id)).toList()) {
                out.writeUTF(channel.id());
                out.writeUTF(channel.protocol());
                out.writeUTF(channel.flow().name());
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        try {
            // The result is 64 lowercase hex characters. SHA-256 is required on every Java
            // platform.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
