package com.norlavio.vlib.fabric.network;

import com.norlavio.vlib.core.NetworkFingerprint;
import com.norlavio.vlib.fabric.network.client.VFabricNetworkClient;
import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;
import com.norlavio.vlib.network.VPayload;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * The Fabric side of {@link VNetwork}.
 *
 * <p>The handshake is a configuration task: the server sends a challenge, the client answers it,
 * and the task completes only if the answer is accepted.
 *
 * <p>Client-only code lives in {@link VFabricNetworkClient}, which is only created in the client
 * environment.
 */
public final class VFabricNetwork implements VNetwork.Services {

    private VFabricNetwork() {}

    public static void install() {
        VNetwork.install(new VFabricNetwork());
    }

    /** The phase the hello task is added in, named so it can be ordered against. */
    private static final Identifier HELLO_PHASE =
            Identifier.fromNamespaceAndPath("vigenere_lib", "hello");
    /**
     * Read and set only inside orderHelloPhase, under the class lock.
     */
    private static boolean phaseOrdered;

    /**
     * Orders the hello phase before the default phase of BEFORE_CONFIGURE.
     *
     * <p>Done once, by the first transport to open.
     */
    private static synchronized void orderHelloPhase() {
        if (phaseOrdered) return;
        // The hello task is then queued before any task added in the default phase, so the
        // handshake comes first.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(HELLO_PHASE, Event.DEFAULT_PHASE);
        phaseOrdered = true;
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        // A mod id that is not loaded falls back to the id itself for the name, and to "?" for the
        // version.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(m -> m.getMetadata().getName()).orElse(modId);
    }

    @Override
    public String version(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;

        /** The configuration payload carrying the challenge down and the answer up. */
        private final CustomPacketPayload.Type<VPayload> hello;

        private final ConfigurationTask.Type taskType;

        /** Payload types of the channels, by channel id. */
        private final Map<Identifier, CustomPacketPayload.Type<VPayload>> types = new ConcurrentHashMap<>();

        /** Challenges sent and not yet answered, by connection. */
        private final Map<ServerConfigurationPacketListenerImpl, UUID> pending =
                Collections.synchronizedMap(new WeakHashMap<>());

        /** Null outside the client environment. */
        private final VFabricNetworkClient client;

        Transport(VNetwork network) {
            this.network = network;

            // The id is in the network's own namespace, so each network has its own hello payload.
            // The task type is named by the same id.
            Identifier helloId = Identifier.fromNamespaceAndPath(network.modId(), "vigenere_hello");
            this.hello = VPayload.type(helloId);
            this.taskType = new ConfigurationTask.Type(helloId.toString());

            // Both directions in the configuration phase: the hello goes down, the answer up.
            StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(hello, 1024);
            // Registered in both configuration directions: the challenge goes down and the answer
            // comes back on the same type, capped at 1024 bytes.
            PayloadTypeRegistry.clientboundConfiguration().register(hello, codec);
            PayloadTypeRegistry.serverboundConfiguration().register(hello, codec);

            orderHelloPhase();

            // A client that cannot receive the hello is refused; any other gets the hello task.
            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(HELLO_PHASE, (handler, server) -> {
                network.close();
                // canSend is false for a client that did not declare the hello payload. Such a
                // client is disconnected with the network's missing-client message and gets no
                // task.
                if (!ServerConfigurationNetworking.canSend(handler, hello)) {
                    handler.disconnect(network.clientMissing());
                    return;
                }
                handler.addTask(new HelloTask(handler));
            });

            // The answer is checked on the server thread.
            ServerConfigurationNetworking.registerGlobalReceiver(hello, (payload, context) -> {
                ServerConfigurationPacketListenerImpl handler = context.packetListener();
                byte[] answer = payload.bytes();
                // The handler and bytes are taken on the receiving thread, and the check then runs
                // on the server thread.
                context.server().execute(() -> answered(handler, answer));
            });

            // Forget the challenge of a connection that leaves before answering.
            ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> pending.remove(handler));

            ServerLifecycleEvents.SERVER_STARTING.register(server -> network.close());

            // The client-side helper is built only in the client environment. Everything that uses
            // it checks for null.
            this.client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                    ? new VFabricNetworkClient(network, this) : null;
        }

        public CustomPacketPayload.Type<VPayload> hello() {
            return hello;
        }

        public CustomPacketPayload.Type<VPayload> type(Identifier id) {
            return types.get(id);
        }

        private void answered(ServerConfigurationPacketListenerImpl handler, byte[] answer) {
            // Removing the entry makes every challenge answerable only once. A second answer finds
            // nothing and is refused.
            UUID challenge = pending.remove(handler);
            // No pending challenge: the answer belongs to no question that was asked.
            Component refusal = challenge == null
                    ? network.versionMismatch("?")
                    : network.checkAnswer(challenge, answer).orElse(null);
            if (refusal != null) {
                handler.disconnect(refusal);
                return;
            }
            // Completing the task lets configuration move on to the next task.
            handler.completeTask(taskType);
        }

        @Override
        public void added(VChannel<?> channel) {
            Identifier id = channel.id();
            CustomPacketPayload.Type<VPayload> type = VPayload.type(id);
            types.put(id, type);
            StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(type, channel.limit());

            // Clientbound channels get a client receiver only in the client environment.
            // Serverbound channels pass the bytes and the sending player to the network.
            if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                PayloadTypeRegistry.clientboundPlay().register(type, codec);
                if (client != null) client.added(channel, type);
            } else {
                PayloadTypeRegistry.serverboundPlay().register(type, codec);
                ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                        network.received(id, payload.bytes(), context.player()));
            }
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            // types holds only channels passed to added, so any other channel gives a payload with
            // a null type.
            ServerPlayNetworking.send(player, new VPayload(types.get(channel.id()), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            // Outside the client environment, nothing is sent.
            if (client == null) return;
            client.send(new VPayload(types.get(channel.id()), bytes));
        }

        @Override
        public RegistryAccess clientRegistries() {
            return client == null ? null : client.registries();
        }

        @Override
        public boolean serverHasMod() {
            return client != null && client.serverHasMod();
        }

        @Override
        public void disconnectFromServer(Component reason) {
            if (client != null) client.disconnect(reason);
        }

        /** Sends the challenge to one connection; completed once the answer is accepted. */
        private final class HelloTask implements ConfigurationTask {

            private final ServerConfigurationPacketListenerImpl handler;

            HelloTask(ServerConfigurationPacketListenerImpl handler) {
                this.handler = handler;
            }

            @Override
            public Type type() {
                return taskType;
            }

            @Override
            public void start(Consumer<Packet<?>> sender) {
                // A fresh challenge for each task start. It is stored before the open check, so an
                // answer can never arrive before its entry.
                UUID challenge = UUID.randomUUID();
                pending.put(handler, challenge);
                // The connection can have closed before the task started.
                if (!handler.isAcceptingMessages()) {
                    // A closed connection leaves no pending entry behind.
                    pending.remove(handler);
                    return;
                }
                // The challenge reaches the client inside the server hello's encoding.
                sender.accept(new ClientboundCustomPayloadPacket(
                        new VPayload(hello, network.serverHello(challenge).encode())));
            }
        }
    }
}
