/*
 * Sends each player the server's sending policy, capture access and minimum seconds per group,
 * then has the blueprint lock service sync that player. On the client the payload is checked while
 * decoding and reposted as a PolicyEvent for listeners. sendAll repeats the per-player send for
 * everyone online.
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.CaptureAccess;
import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.server.BlueprintLockService;
import com.norlavio.neoforge.server.SchematicSending;
import com.norlavio.neoforge.server.ServerSettings;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.ServerPackets;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AccessNetwork {
    /**
     * Wire layout is one byte for the policy, one byte for capture access, then a varint; decode
     * reads them in that same order.
     */
    public record Policy(SendingPolicy policy, CaptureAccess capture, int minSecondsPerGroup) implements CustomPacketPayload {
        public static final Type<Policy> TYPE = new Type<>(Identifier.parse("norlavio:sending_policy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Policy> CODEC = new StreamCodec<>() {
            @Override public Policy decode(RegistryFriendlyByteBuf b) {
                // A byte with no matching enum value fails decoding instead of yielding a null
                // field.
                SendingPolicy policy = SendingPolicy.fromWire(b.readByte());
                if (policy == null) throw new IllegalArgumentException("Sending policy");
                CaptureAccess capture = CaptureAccess.fromWire(b.readByte());
                if (capture == null) throw new IllegalArgumentException("Capture access");
                return new Policy(policy, capture, b.readVarInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Policy p) {
                b.writeByte(p.policy.wire());
                b.writeByte(p.capture.wire());
                b.writeVarInt(p.minSecondsPerGroup);
            }
        };
        /**
         * Null enums and values outside 0 to 3600 throw both for payloads built on the server and
         * for decoded ones, since decode calls this constructor; 3601 is rejected on receipt.
         */
        public Policy { Objects.requireNonNull(policy); Objects.requireNonNull(capture); if (minSecondsPerGroup < 0 || minSecondsPerGroup > 3600) throw new IllegalArgumentException("Minimum seconds per group"); }
        @Override public Type<Policy> type() { return TYPE; }
    }

    /**
     * Client-side copy of a received Policy, posted so that listeners read plain fields.
     */
    public static final class PolicyEvent extends Event {
        public final SendingPolicy policy;
        public final CaptureAccess capture;
        public final int minSecondsPerGroup;
        public PolicyEvent(SendingPolicy policy, CaptureAccess capture, int minSecondsPerGroup) { this.policy = policy; this.capture = capture; this.minSecondsPerGroup = minSecondsPerGroup; }
    }

    public static void register(NetworkRegistry e) {
        // Registers under protocol version 1; the client handler only reposts the payload as an
        // event.
        NetworkRegistry.Registrar r = e.registrar("1");
        r.playToClient(Policy.TYPE, Policy.CODEC, (p, c) -> Events.post(new PolicyEvent(
                p.policy(), p.capture(), p.minSecondsPerGroup())));
    }

    public static void send(ServerPlayer player) {
        ServerPackets.sendToPlayer(player, new Policy(
                SchematicSending.policy(),
                ServerSettings.captureAccess(),
                ServerSettings.SURVIVAL_MIN_SECONDS.get()));
        // Lock state is synced right after the policy goes to the same player.
        BlueprintLockService.get(player.level().getServer()).sync(player, true);
    }
    /**
     * Covers only the players connected when the call is made.
     */
    public static void sendAll(MinecraftServer server) { for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player); }
    private AccessNetwork() {}
}
