package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.vlib.core.NetworkFingerprint;
import com.norlavio.vlib.core.NetworkHello;
import com.norlavio.vlib.network.VNetwork;
import com.norlavio.vlib.network.VPayload;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The joins the launcher's own client cannot make: a client without the mod, and a client of another
 * version whose channels carry another protocol. A matching client's join (policy and lock snapshot received)
 * is seen in ServerSettingsTest and BlueprintLocksTest.
 */
class ServerJoinTest {
    @TempDir
    Path game;

    @Test
    void clientsWithoutTheModOrWithOtherChannelsAreDisconnectedWithTheirReason() {
        MinecraftServer server = new MinecraftServer(game.resolve("world"));
        Minecraft minecraft = new Minecraft(game.toFile());
        // This client connects before anything of the mod is there: it announces no hello channel.
        LocalConnection withoutMod = new LocalConnection(server, minecraft);
        // An older client: the same channels on protocol 11, answering the hello as its VNetwork does.
        var hello = VPayload.type(Identifier.fromNamespaceAndPath(NorlaVio.ID, VNetwork.HELLO_NAME));
        // Registered before the mod initializes, this receiver answers the server's hello in place
        // of an older client.
        ClientConfigurationNetworking.registerGlobalReceiver(hello, (payload, context) -> {
            // The server's challenge is sent back unchanged. The reply carries protocol 11 on
            // every channel of the first network and the version 0.9.0, which the refusal names.
            UUID challenge = NetworkHello.decode(payload.bytes()).orElseThrow().challenge();
            String fingerprint = NetworkFingerprint.of(VNetwork.minecraftLine(), VNetwork.all().getFirst().channels().stream()
                    .map(channel -> new NetworkFingerprint.Channel(channel.id().toString(), "11", channel.flow())).toList());
            context.responseSender().sendPacket(new VPayload(hello, new NetworkHello(challenge, fingerprint, "0.9.0").encode()));
        });
        // The connection above was made before this call and so announces no hello channel. The
        // one made in the second join comes after it and has that channel.
        new NorlaVio().onInitialize();

        assertEquals("This server needs Simple Schematics 1.0.0. Install it to join.", join(server, withoutMod));
        assertEquals("This server has Simple Schematics 1.0.0 but you have 0.9.0. Install the same version to join.",
                join(server, new LocalConnection(server, minecraft)));
    }

    /** The configuration phase as the host runs it; the reason the connection ended. */
    private static String join(MinecraftServer server, LocalConnection connection) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        // The server's packets go straight to the connection's send, and the client side uses the
        // stock listener.
        connection.configure(new ServerConfigurationPacketListenerImpl(profile, connection::send), new ClientConfigurationPacketListenerImpl());
        // At most 20 rounds of a server tick then a connection tick, stopping early once the
        // connection closes. The assert below fails a join still open after them.
        for (int i = 0; i < 20 && connection.open(); i++) {
            server.tickServer();
            connection.tick();
        }
        assertFalse(connection.open());
        return connection.disconnectReason().getString();
    }
}
