package com.norlavio.vlib.fabric.network.client;

import com.norlavio.vlib.fabric.network.VFabricNetwork;
import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;
import com.norlavio.vlib.network.VPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client half of {@link VFabricNetwork}: answering the hello, receiving play payloads and
 * reading the registries of the current connection.
 *
 * <p>Only created in the client environment.
 */
public final class VFabricNetworkClient {

    private static final Logger LOG = LoggerFactory.getLogger(VFabricNetworkClient.class);

    private final VNetwork network;

    /** Whether the server of the current connection sent the hello. */
    private volatile boolean helloSeen;

    /**
     * Building this registers global listeners and a receiver, so construction has side effects.
     */
    public VFabricNetworkClient(VNetwork network, VFabricNetwork.Transport transport) {
        this.network = network;

        // A fresh connection starts the record over.
        ClientConfigurationConnectionEvents.INIT.register((handler, client) -> helloSeen = false);

        // The reply goes back on the same hello type, carrying network.answer of the server's
        // bytes. The flag is set first, so COMPLETE sees it even if the send fails.
        ClientConfigurationNetworking.registerGlobalReceiver(transport.hello(), (payload, context) -> {
            helloSeen = true;
            context.responseSender().sendPacket(new VPayload(
                    transport.hello(), network.answer(payload.bytes())));
        });

        // A server that never sent the hello does not have the mod; leave it before play starts.
        ClientConfigurationConnectionEvents.COMPLETE.register((handler, client) -> {
            if (helloSeen || client.isLocalServer()) return; // singleplayer runs the server in this process
            LOG.info("Leaving a server without {}, which must be on both sides", network.modId());
            try {
                ClientConfigurationNetworking.getSender().disconnect(network.serverMissing());
            } catch (IllegalStateException e) {
                // The connection may no longer be able to send.
                LOG.warn("Could not leave the server without {}: {}", network.modId(), e.getMessage());
            }
        });
    }

    public void added(VChannel<?> channel, CustomPacketPayload.Type<VPayload> type) {
        // The channel id is read once here, so every payload of this type is reported under that
        // id.
        Identifier id = channel.id();
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                network.received(id, payload.bytes(), null));
    }

    public void send(VPayload payload) {
        // Only sends while connected to a server.
        if (Minecraft.getInstance().getConnection() != null) ClientPlayNetworking.send(payload);
    }

    public RegistryAccess registries() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Null while not connected, so callers must handle null.
        return connection == null ? null : connection.registryAccess();
    }

    public boolean serverHasMod() {
        // Same rule as the COMPLETE check: a singleplayer server counts as having the mod without
        // any hello.
        return helloSeen || Minecraft.getInstance().isLocalServer();
    }

    public void disconnect(Component reason) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Does nothing when there is no connection.
        if (connection != null) connection.getConnection().disconnect(reason);
    }
}
