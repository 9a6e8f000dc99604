package com.norlavio.platform;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** Network registration for a mod's {@link CustomPacketPayload.Type}s. */
public interface NetworkRegistry {
    /** Context passed to a handler; {@code player()} is the sending player, or null on
     *  the client. */
    interface Context {
        Player player();
    }

    /** Registers a mod's payloads under {@code version}. */
    interface Registrar {
        <T extends CustomPacketPayload> void playToServer(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                BiConsumer<T, Context> handler);

        <T extends CustomPacketPayload> void playToClient(
                CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                BiConsumer<T, Context> handler);
    }

    /**
     * Payloads registered through the returned registrar share this version string. Each handler
     * gets the decoded payload and a Context; player() is the sender only for playToServer.
     */
    Registrar registrar(String version);
}
