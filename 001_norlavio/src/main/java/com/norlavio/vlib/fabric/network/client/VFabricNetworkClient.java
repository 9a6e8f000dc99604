/*
 * Connects one mod's network to Fabric's client networking. The constructor registers hooks in the
 * order a connection runs through them: INIT clears helloSeen, the hello receiver sets it and
 * replies with mod.answer, and COMPLETE leaves the server when no hello came and method_1542 is
 * false. Play payloads on channels given to added go to VNetwork.received with a null sender. The
 * send, registries and disconnect methods act only while method_1562 returns a connection.
 */
package com.norlavio.vlib.fabric.network.client;

import com.norlavio.vlib.fabric.network.VFabricNetwork;
import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;
import com.norlavio.vlib.network.VPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_8710;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * The client half of {@link VFabricNetwork}: it answers the server's hello
 * during configuration, leaves a server that never sent one, and sends and
 * receives the mod's play payloads. Every received payload is handed to
 * {@link VNetwork#received}.
 * </pre>
 */
public final class VFabricNetworkClient {
    private static final Logger LOG = LoggerFactory.getLogger(VFabricNetworkClient.class);

    private final VNetwork mod;

    /** Whether this connection's server sent the hello. */
    private volatile boolean helloSeen;

    public VFabricNetworkClient(VNetwork mod, VFabricNetwork.Transport transport) {
        this.mod = mod;

        // Each new configuration phase clears the flag, so a hello from an earlier server does not
        // count for the next one.
        ClientConfigurationConnectionEvents.INIT.register((handler, minecraft) -> helloSeen = false);

        ClientConfigurationNetworking.registerGlobalReceiver(transport.hello(), (payload, context) -> {
            // Set before the reply is sent, so serverHasMod reports true as soon as the hello has
            // arrived.
            helloSeen = true;
            context.responseSender().sendPacket(
                    new VPayload(transport.hello(), mod.answer(payload.bytes())));
        });
        ClientConfigurationConnectionEvents.COMPLETE.register((handler, minecraft) -> {
            // When method_1542 is true, a missing hello is accepted here, matching serverHasMod.
            if (!helloSeen && !minecraft.method_1542()) {
                LOG.info("Leaving a server without {}, which must be on both sides", mod.modId());
                try {
                    ClientConfigurationNetworking.getSender()
                            .disconnect(mod.serverMissing());
                } catch (IllegalStateException noConnection) {
                    // A failed disconnect is only logged, and the connection carries on.
                    LOG.warn("Could not leave the server without {}: {}", mod.modId(), noConnection.getMessage());
                }
            }
        });
    }

    public void added(VChannel<?> channel, class_8710.class_9154<VPayload> type) {
        class_2960 id = channel.id();
        // The null sender marks the payload as coming from the server, so received refuses it if
        // the channel is TO_SERVER.
        ClientPlayNetworking.registerGlobalReceiver(type,
                (payload, context) -> mod.received(id, payload.bytes(), null));
    }

    public void send(VPayload payload) {
        // With no connection the payload is dropped without any log.
        if (class_310.method_1551().method_1562() != null) {
            ClientPlayNetworking.send(payload);
        }
    }

    /**
     * The live connection's registries, or null when there is no connection.
     */
    public class_5455 registries() {
        class_634 connection = class_310.method_1551().method_1562();
        return connection == null ? null : connection.method_29091();
    }

    public boolean serverHasMod() {
        // Uses the same test as the COMPLETE check, so both agree on when a server counts as
        // having the mod.
        return helloSeen || class_310.method_1551().method_1542();
    }

    public void disconnect(class_2561 reason) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection != null) {
            connection.method_48296().method_10747(reason);
        }
    }
}
