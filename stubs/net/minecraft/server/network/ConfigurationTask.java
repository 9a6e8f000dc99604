// Stand-in for Minecraft's ConfigurationTask (the game cannot be had here).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** A step of a joining client's configuration; the next starts once it is completed by type. */
public interface ConfigurationTask {
    /** Starts the step; {@code sender} sends packets to the client. */
    void start(Consumer<Packet<?>> sender);

    Type type();

    record Type(String id) {
    }
}
