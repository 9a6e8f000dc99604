/*
 * Connects the platform-neutral VNetwork to NeoForge's payload system. install hands VNetwork one
 * VNeoForgeNetwork as its services, and each open call builds a Transport that listens on the mod
 * bus for RegisterPayloadHandlersEvent. Channels reported through added get a payload type each.
 * When the event fires, the network is closed, each channel is registered as clientbound or
 * serverbound, and received bytes go back to VNetwork.received. Sends look up the registered type
 * and fail until that event has run.
 */
package com.norlavio.vlib.neoforge.network;

import com.norlavio.vlib.core.NetworkFingerprint;
import com.norlavio.vlib.neoforge.network.client.VNeoForgeNetworkClient;
import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;
import com.norlavio.vlib.network.VPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The NeoForge transport for {@link VNetwork}.
 *
 * <p>Each network opened through it registers its channels with NeoForge when the payload handlers
 * are registered on the mod event bus, so a network has to be created from the mod's constructor.
 */
public final class VNeoForgeNetwork implements VNetwork.Services {
    /**
     * The bus that every Transport subscribes its registration listener to.
     */
    private final IEventBus modBus;

    private VNeoForgeNetwork(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Install the integration on the mod's event bus. */
    public static void install(ModContainer container) {
        Objects.requireNonNull(container, "container");
        // Fails with NullPointerException before VNetwork sees anything if the container or its
        // event bus is null.
        VNetwork.install(new VNeoForgeNetwork(Objects.requireNonNull(
            container.getEventBus(), "the mod container has no event bus")));
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        // Falls back to the mod id itself when no loaded mod has that id.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getDisplayName())
            .orElse(modId);
    }

    @Override
    public String version(String modId) {
        // Falls back to "?" when no loaded mod has that id.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    private final class Transport implements VNetwork.Transport {
        private final VNetwork network;

        /** Payload types by channel id. */
        private final Map<Identifier, CustomPacketPayload.Type<VPayload>> types = new LinkedHashMap<>();

        /**
         * Volatile so threads calling send see the flag that the registration listener sets.
         */
        private volatile boolean registered;

        Transport(VNetwork network) {
            this.network = network;
            // The listener only runs if the transport exists before the bus fires the registration
            // event; a transport opened later keeps registered false, so every send throws.
            VNeoForgeNetwork.this.modBus.addListener(this::register);
        }

        private CustomPacketPayload.Type<VPayload> registeredType(VChannel<?> channel) {
            if (!registered) {
                throw new IllegalStateException(network.modId()
                    + "'s network was never registered with NeoForge: create it from the mod's constructor");
            }
            return types.get(channel.id());
        }

        private void register(RegisterPayloadHandlersEvent event) {
            // Seal the network before its channels are handed to NeoForge.
            network.close();
            PayloadRegistrar registrar = event.registrar(network.protocol());
            for (VChannel<?> channel : network.channels()) {
                Identifier id = channel.id();
                CustomPacketPayload.Type<VPayload> type = types.get(id);
                StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(type, channel.limit());
                // TO_CLIENT channels get a handler with no player; every other flow is treated as
                // serverbound, and the handler passes the sender cast to ServerPlayer.
                if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                    registrar.playToClient(type, codec, (payload, context) ->
                        network.received(id, payload.bytes(), null));
                } else {
                    registrar.playToServer(type, codec, (payload, context) ->
                        network.received(id, payload.bytes(), (ServerPlayer) context.player()));
                }
            }
            // Set only after every channel is registered, so an exception part-way through leaves
            // sends failing.
            registered = true;
        }

        @Override
        public synchronized void added(VChannel<?> channel) {
            // A second add with the same id replaces the earlier type.
            types.put(channel.id(), VPayload.type(channel.id()));
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            // registeredType throws IllegalStateException before the payload is built if
            // registration never ran.
            PacketDistributor.sendToPlayer(player, new VPayload(registeredType(channel), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            VNeoForgeNetworkClient.send(new VPayload(registeredType(channel), bytes));
        }

        @Override
        public RegistryAccess clientRegistries() {
            // Only the client side reaches the client connection.
            return FMLEnvironment.getDist().isClient() ? VNeoForgeNetworkClient.registries() : null;
        }

        @Override
        public boolean serverHasMod() {
            // Reported as true unconditionally, with no check of the connection.
            return true;
        }

        @Override
        public void disconnectFromServer(Component reason) {
            // Delegates entirely to the client-side helper.
            VNeoForgeNetworkClient.disconnect(reason);
        }
    }
}
