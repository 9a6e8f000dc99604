// Stand-in for the network connection between a Fabric client and its integrated server (the game cannot be had here).
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The connection between the one client and the integrated server, in one process.
 *
 * <p>Each side has a queue of what it sent; {@link #tick()} delivers what was queued. A payload is
 * written with the codec its type has in the {@link PayloadTypeRegistry} of its direction and
 * phase when it is sent, and read back with the same codec when it is delivered to the receiver
 * of its type on the other side.
 *
 * <p>The host makes the server's configuration handler with {@link #send} as its packet sender,
 * calls {@link #configure} when the client starts joining and {@link #tick()} every tick. Once the
 * server's handler is configured, the client is told, and then {@link #configured()} is true: the
 * host places the player and calls {@link #play}. {@link #disconnect} ends the connection from
 * either side and keeps the reason; a disconnect asked through a server handler is noticed on tick.
 */
public final class LocalConnection {

    /** The receivers of each side and phase, registered through the networking classes. */
    public static final Receivers<ServerConfigurationNetworking.ConfigurationPacketHandler<?>> SERVER_CONFIGURATION = new Receivers<>();
    public static final Receivers<ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_PLAY = new Receivers<>();
    public static final Receivers<ClientConfigurationNetworking.ConfigurationPayloadHandler<?>> CLIENT_CONFIGURATION = new Receivers<>();
    public static final Receivers<ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_PLAY = new Receivers<>();

    /** The connections not yet closed. */
    private static final CopyOnWriteArrayList<LocalConnection> OPEN = new CopyOnWriteArrayList<>();

    private enum Phase { NEW, CONFIGURATION, FINISHING, CONFIGURED, PLAY, CLOSED }

    private final MinecraftServer server;
    private final Minecraft minecraft;

    /** What the client said it can receive while configuring, when it connected. */
    private final Set<Identifier> clientConfigurationChannels;

    private final Deque<Runnable> toClient = new ArrayDeque<>();
    private final Deque<Runnable> toServer = new ArrayDeque<>();

    private final PacketSender serverSender = new Sender(this::sendToClient);
    private final PacketSender clientSender = new Sender(this::sendToServer);

    private Phase phase = Phase.NEW;
    private Component disconnectReason;

    private ServerConfigurationPacketListenerImpl serverConfiguration;
    private ClientConfigurationPacketListenerImpl clientConfiguration;
    private ServerGamePacketListenerImpl serverPlay;
    private ClientPacketListener clientPlay;

    public LocalConnection(MinecraftServer server, Minecraft minecraft) {
        this.server = server;
        this.minecraft = minecraft;
        this.clientConfigurationChannels = CLIENT_CONFIGURATION.ids();
    }

    /** The open connection serving {@code player}, or null. */
    public static LocalConnection of(ServerPlayer player) {
        for (LocalConnection connection : OPEN) {
            if (connection.serverPlay != null && connection.serverPlay.player == player) {
                return connection;
            }
        }
        return null;
    }

    /** The open connection configured through {@code handler}, or null. */
    public static LocalConnection of(ServerConfigurationPacketListenerImpl handler) {
        for (LocalConnection connection : OPEN) {
            if (connection.serverConfiguration == handler) {
                return connection;
            }
        }
        return null;
    }

    /** The client's open connection, or null. */
    public static LocalConnection client() {
        return OPEN.isEmpty() ? null : OPEN.get(0);
    }

    /**
     * Starts the configuration phase: the client's init callbacks, the server's before-configure
     * callbacks (which may add tasks), then the server's tasks.
     */
    public void configure(ServerConfigurationPacketListenerImpl serverHandler, ClientConfigurationPacketListenerImpl clientHandler) {
        requirePhase(Phase.NEW);
        serverConfiguration = serverHandler;
        clientConfiguration = clientHandler;
        phase = Phase.CONFIGURATION;
        OPEN.add(this);
        ClientConfigurationConnectionEvents.INIT.invoker().onConfigurationInit(clientHandler, minecraft);
        if (open()) {
            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(serverHandler, server);
        }
        if (open()) {
            serverHandler.startConfiguration();
        }
    }

    /**
     * The server has no configuration task left: behind what it already sent, it tells the client,
     * whose complete callbacks run when that arrives; after that the connection is {@link #configured()}.
     */
    private void finishConfiguration() {
        phase = Phase.FINISHING;
        toClient.add(() -> {
            ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(clientConfiguration, minecraft);
            if (open()) {
                toServer.add(() -> phase = Phase.CONFIGURED);
            }
        });
    }

    /** True once both sides have finished configuring, until {@link #play}. */
    public boolean configured() {
        return phase == Phase.CONFIGURED;
    }

    /** Starts the play phase with the player in the world: the server's join callbacks, then the client's. */
    public void play(ServerGamePacketListenerImpl serverHandler, ClientPacketListener clientHandler) {
        requirePhase(Phase.CONFIGURED);
        serverPlay = serverHandler;
        clientPlay = clientHandler;
        phase = Phase.PLAY;
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverHandler, serverSender, server);
        if (open()) {
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientHandler, clientSender, minecraft);
        }
    }

    public boolean configuring() {
        return phase == Phase.CONFIGURATION || phase == Phase.FINISHING;
    }

    public boolean open() {
        return phase != Phase.CLOSED;
    }

    /** Why the connection ended; null while it is open. */
    public Component disconnectReason() {
        return disconnectReason;
    }

    /** What the client sends through to the server. */
    public PacketSender clientSender() {
        return clientSender;
    }

    /** True if the client said, when it connected, that it can receive payloads of {@code id} while configuring. */
    public boolean clientReceivesConfiguration(Identifier id) {
        return clientConfigurationChannels.contains(id);
    }

    /** Sends a packet from the server; only custom payloads travel here. */
    public void send(Packet<?> packet) {
        // Any other packet throws here, while the game's connection carries every kind of packet.
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) {
            throw new IllegalArgumentException("Only custom payloads travel on this connection: " + packet);
        }
        sendToClient(custom.payload());
    }

    /** Queues {@code payload} from the server to the client. */
    public void sendToClient(CustomPacketPayload payload) {
        if (!open()) {
            return;
        }
        Identifier id = payload.type().id();
        ByteBuf bytes = Unpooled.buffer();
        if (phase == Phase.PLAY) {
            // Each payload is encoded and decoded here even within one process; the game's
            // in-memory connection hands the packet object over as it is.
            PayloadTypeRegistry.clientboundPlay().encode(new RegistryFriendlyByteBuf(bytes, serverPlay.player.registryAccess()), payload);
            toClient.add(() -> receiveOnClient(true, PayloadTypeRegistry.clientboundPlay().decode(id,
                    new RegistryFriendlyByteBuf(bytes, clientPlay.registryAccess()))));
        } else {
            PayloadTypeRegistry.clientboundConfiguration().encode(new FriendlyByteBuf(bytes), payload);
            toClient.add(() -> receiveOnClient(false, PayloadTypeRegistry.clientboundConfiguration().decode(id,
                    new FriendlyByteBuf(bytes))));
        }
    }

    /** Queues {@code payload} from the client to the server. */
    public void sendToServer(CustomPacketPayload payload) {
        if (!open()) {
            return;
        }
        Identifier id = payload.type().id();
        ByteBuf bytes = Unpooled.buffer();
        if (phase == Phase.PLAY) {
            PayloadTypeRegistry.serverboundPlay().encode(new RegistryFriendlyByteBuf(bytes, clientPlay.registryAccess()), payload);
            toServer.add(() -> receiveOnServer(true, PayloadTypeRegistry.serverboundPlay().decode(id,
                    new RegistryFriendlyByteBuf(bytes, serverPlay.player.registryAccess()))));
        } else {
            PayloadTypeRegistry.serverboundConfiguration().encode(new FriendlyByteBuf(bytes), payload);
            toServer.add(() -> receiveOnServer(false, PayloadTypeRegistry.serverboundConfiguration().decode(id,
                    new FriendlyByteBuf(bytes))));
        }
    }

    /**
     * Notices a disconnect asked through the server's handler, and the end of its configuration;
     * then delivers what each side had sent when the tick began: first to the server, then to the client.
     */
    public void tick() {
        Component reason = phase == Phase.PLAY ? serverPlay.getDisconnectReason()
                : serverConfiguration != null ? serverConfiguration.getDisconnectReason() : null;
        if (reason != null) {
            disconnect(reason);
        } else if (phase == Phase.CONFIGURATION && serverConfiguration.isConfigured()) {
            finishConfiguration();
        }
        drain(toServer);
        drain(toClient);
    }

    private void drain(Deque<Runnable> queue) {
        for (int count = queue.size(); count > 0 && open(); count--) {
            queue.poll().run();
        }
    }

    /** Ends the connection: nothing more is delivered, and the side's disconnect callbacks run. */
    public void disconnect(Component reason) {
        if (!open()) {
            return;
        }
        Phase was = phase;
        phase = Phase.CLOSED;
        disconnectReason = reason;
        toClient.clear();
        toServer.clear();
        OPEN.remove(this);
        // In play only the client's disconnect callbacks run, and while configuring only the
        // server's; with Fabric API on a real connection, both sides' disconnect events fire.
        if (was == Phase.PLAY) {
            serverPlay.disconnect(reason);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientPlay, minecraft);
        } else if (was != Phase.NEW) {
            serverConfiguration.disconnect(reason);
            ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(serverConfiguration, server);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receiveOnClient(boolean play, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        if (play) {
            ClientPlayNetworking.PlayPayloadHandler handler = CLIENT_PLAY.get(id);
            if (handler != null) {
                handler.receive(payload, new ClientPlayNetworking.Context(minecraft, clientSender));
            }
        } else {
            ClientConfigurationNetworking.ConfigurationPayloadHandler handler = CLIENT_CONFIGURATION.get(id);
            if (handler != null) {
                handler.receive(payload, new ClientConfigurationNetworking.Context(minecraft, clientSender));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receiveOnServer(boolean play, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        if (play) {
            ServerPlayNetworking.PlayPayloadHandler handler = SERVER_PLAY.get(id);
            if (handler != null) {
                handler.receive(payload, new ServerPlayNetworking.Context(server, serverPlay.player, serverSender));
            }
        } else {
            ServerConfigurationNetworking.ConfigurationPacketHandler handler = SERVER_CONFIGURATION.get(id);
            if (handler != null) {
                handler.receive(payload, new ServerConfigurationNetworking.Context(server, serverConfiguration, serverSender));
            }
        }
    }

    private void requirePhase(Phase expected) {
        if (phase != expected) {
            throw new IllegalStateException("The connection is " + phase + ", not " + expected);
        }
    }

    /** One side's sender: payloads go to the other side, a disconnect ends the connection. */
    private final class Sender implements PacketSender {
        private final Consumer<CustomPacketPayload> send;

        Sender(Consumer<CustomPacketPayload> send) {
            this.send = send;
        }

        @Override
        public void sendPacket(CustomPacketPayload payload) {
            send.accept(payload);
        }

        @Override
        public void disconnect(Component reason) {
            LocalConnection.this.disconnect(reason);
        }
    }
}
