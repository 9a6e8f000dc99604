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
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_8605;
import net.minecraft.class_8610;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Fabric networking service. A channel's wire direction maps to the payload's type registry:
 * a {@code TO_CLIENT} channel is registered for play S2C, any other for play C2S.
 *
 * <p>During configuration the server sends each client a hello carrying a challenge and checks
 * the answer on the server thread. A client that cannot receive the hello is disconnected with
 * the network's client-missing message; a refused answer disconnects with the network's verdict.
 */
public final class VFabricNetwork implements VNetwork.Services {

    private VFabricNetwork() {
    }

    public static void install() {
        VNetwork.install(new VFabricNetwork());
    }

    /** Orders the hello phase before the default configure phase, once per process. */
    private static synchronized void orderHelloPhase() {
        // Every Transport calls this, so the flag, read and set only under the class lock, keeps
        // the ordering from being added more than once.
        if (phaseOrdered) {
            return;
        }
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(HELLO_PHASE, Event.DEFAULT_PHASE);
        phaseOrdered = true;
    }

    /** Configure phase in which the hello check runs, ahead of the default phase. */
    private static final class_2960 HELLO_PHASE = class_2960.method_60655("vigenere_lib", "hello");

    private static boolean phaseOrdered;

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        // Falls back to the bare mod id when no such mod is loaded.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getName())
                .orElse(modId);
    }

    @Override
    public String version(String modId) {
        // Reports "?" when no such mod is loaded.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** One instance per opened network. */
    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private final class_8710.class_9154<VPayload> hello;
        private final class_8605.class_8606 taskType;
        /**
         * Filled by added; sendTo and sendToServer look channel types up here, so a channel must
         * be added before it is used.
         */
        private final Map<class_2960, class_8710.class_9154<VPayload>> types = new ConcurrentHashMap<>();
        /** Outstanding challenge per live configuration; the entry dies with the connection. */
        private final Map<class_8610, UUID> pending =
            Collections.synchronizedMap(new WeakHashMap<>());
        /**
         * Null outside the client environment; the client-side methods below then do nothing or
         * answer null or false.
         */
        private final VFabricNetworkClient client;

        Transport(VNetwork network) {
            this.network = network;

            // The hello id is namespaced by the network's mod id.
            class_2960 helloId = class_2960.method_60655(network.modId(), "vigenere_hello");
            this.hello = VPayload.type(helloId);
            this.taskType = new class_8605.class_8606(helloId.toString());
            // One type and codec, capped at 1024, carry both the server's hello and the client's
            // answer, hence the registration in both directions.
            class_9139<class_2540, VPayload> codec = VPayload.codec(this.hello, 1024);
            PayloadTypeRegistry.configurationS2C().register(this.hello, codec);
            PayloadTypeRegistry.configurationC2S().register(this.hello, codec);

            // Run the hello check before the default configure phase.
            orderHelloPhase();

            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(HELLO_PHASE,
                (handler, server) -> {
                    // Reset the network before each configuration.
                    network.close();
                    // A client that cannot receive the hello is dropped before any task or
                    // challenge exists for it.
                    if (!ServerConfigurationNetworking.canSend(handler, this.hello)) {
                        handler.method_52396(network.clientMissing());
                        return;
                    }
                    // The configuration stays open until answered completes this task's type.
                    handler.addTask(new HelloTask(handler));
                });
            // Answers are handled on the server thread.
            ServerConfigurationNetworking.registerGlobalReceiver(this.hello, (payload, context) -> {
                class_8610 handler = context.networkHandler();
                // Handler and bytes are read here so the server-thread task needs nothing more
                // from the context.
                byte[] answer = payload.bytes();
                context.server().execute(() -> answered(handler, answer));
            });
            // Drops any outstanding challenge when a configuring connection closes without
            // answering.
            ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) ->
                pending.remove(handler));
            // Reset the network whenever a server starts.
            ServerLifecycleEvents.SERVER_STARTING.register(server -> network.close());

            VFabricNetworkClient clientBridge = null;
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
                clientBridge = new VFabricNetworkClient(network, this);
            }
            this.client = clientBridge;
        }

        /** The hello/answer carrier type, for the client handshake handler. */
        public class_8710.class_9154<VPayload> hello() {
            return this.hello;
        }

        /** The registered play type for a channel id, or {@code null} if unknown. */
        public class_8710.class_9154<VPayload> type(class_2960 id) {
            return this.types.get(id);
        }

        /** Delivers one client answer: disconnect on refusal, release the configuration otherwise. */
        private void answered(class_8610 handler, byte[] answer) {
            // Removing the challenge makes it single use: a repeated answer, or one with no hello
            // behind it, gets the version-mismatch refusal.
            UUID challenge = this.pending.remove(handler);
            class_2561 refusal = challenge == null
                ? this.network.versionMismatch("?")
                : this.network.checkAnswer(challenge, answer).orElse(null);
            // Refusal is null only when checkAnswer returned an empty result, and only that
            // releases the configuration.
            if (refusal != null) {
                handler.method_52396(refusal);
            } else {
                handler.completeTask(this.taskType);
            }
        }

        /** The configuration task carrying the hello to one client. */
        private final class HelloTask implements class_8605 {

            private final class_8610 handler;

            HelloTask(class_8610 handler) {
                this.handler = handler;
            }

            @Override
            public class_8605.class_8606 method_52375() {
                return Transport.this.taskType;
            }

            @Override
            public void method_52376(Consumer<class_2596<?>> sender) {
                // A fresh random challenge for every configuration.
                UUID challenge = UUID.randomUUID();
                // Stored before the hello is sent, so the answer cannot arrive ahead of its entry.
                Transport.this.pending.put(this.handler, challenge);
                // The connection may already be closed: drop the challenge and send nothing.
                if (!this.handler.method_48106()) {
                    Transport.this.pending.remove(this.handler);
                    return;
                }
                sender.accept(new class_2658(new VPayload(Transport.this.hello,
                    Transport.this.network.serverHello(challenge).encode())));
            }
        }

        @Override
        public void added(VChannel<?> channel) {
            class_2960 id = channel.id();
            class_8710.class_9154<VPayload> type = VPayload.type(id);
            this.types.put(id, type);
            class_9139<class_2540, VPayload> codec = VPayload.codec(type, channel.limit());
            // TO_CLIENT channels get a play S2C registration plus the client handler when one
            // exists; every other flow is C2S with a server receiver.
            if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                PayloadTypeRegistry.playS2C().register(type, codec);
                if (this.client != null) {
                    this.client.added(channel, type);
                }
            } else {
                PayloadTypeRegistry.playC2S().register(type, codec);
                // Each received payload goes to the network with its channel id and the sending
                // player.
                ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                    this.network.received(id, payload.bytes(), context.player()));
            }
        }

        @Override
        public void sendTo(class_3222 player, VChannel<?> channel, byte[] payload) {
            ServerPlayNetworking.send(player, new VPayload(this.types.get(channel.id()), payload));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] payload) {
            if (this.client != null) {
                this.client.send(new VPayload(this.types.get(channel.id()), payload));
            }
        }

        @Override
        public class_5455 clientRegistries() {
            return this.client == null ? null : this.client.registries();
        }

        @Override
        public boolean serverHasMod() {
            return this.client != null && this.client.serverHasMod();
        }

        @Override
        public void disconnectFromServer(class_2561 reason) {
            if (this.client != null) {
                this.client.disconnect(reason);
            }
        }
    }
}
