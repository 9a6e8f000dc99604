/*
 * Tells clients which sending policy the server uses. The server builds a Policy message from the
 * current SchematicSending.policy() and sends it to one player or to each one the server lists. On
 * the client, the handler turns each received message into a PolicyEvent posted on Events. The
 * policy crosses the wire as the single byte from wire().
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.ServerPackets;
import com.norlavio.platform.StreamCodec;

import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AccessNetwork {
    private AccessNetwork() {}

    public static void register(NetworkRegistry event) {
        NetworkRegistry.Registrar registrar = event.registrar("1");
        // The handler only posts the event, so listeners of PolicyEvent decide what the client
        // does with the policy.
        registrar.playToClient(Policy.TYPE, Policy.CODEC,
                (message, context) -> Events.post(new PolicyEvent(message.policy())));
    }

    public static void send(class_3222 player) {
        // The policy is read at send time, so a later change reaches a client only when send or
        // sendAll runs again.
        ServerPackets.sendToPlayer(player, new Policy(SchematicSending.policy()));
    }

    public static void sendAll(MinecraftServer server) {
        for (class_3222 p : server.method_3760().method_14571()) send(p);
    }

    public record Policy(SendingPolicy policy) implements Message {
        public Policy {
            Objects.requireNonNull(policy);
        }

        public static final Message.Type<Policy> TYPE =
                new Message.Type<>(new class_2960("norlavio:sending_policy"));
        public static final StreamCodec<NetworkBuffer, Policy> CODEC = new StreamCodec<>() {
            @Override
            public Policy decode(NetworkBuffer in) {
                SendingPolicy policy = SendingPolicy.fromWire(in.readByte());
                // A null from fromWire becomes a decode failure here, since the record constructor
                // would reject null anyway.
                if (policy == null) throw new IllegalArgumentException("Sending policy");
                return new Policy(policy);
            }

            @Override
            public void encode(NetworkBuffer out, Policy value) {
                out.writeByte(value.policy().wire());
            }
        };

        @Override public Message.Type<Policy> type() { return TYPE; }
    }

    public static final class PolicyEvent extends Event {
        public final SendingPolicy policy;

        public PolicyEvent(SendingPolicy policy) {
            this.policy = policy;
        }
    }
}
