/*
 * Mirrors the server's sending policy, capture access and minimum seconds per group to clients,
 * and follows each update with a blueprint lock sync. register installs a client-bound handler
 * that turns each decoded Policy into a PolicyEvent and posts it on Events. send builds a Policy
 * from SchematicSending and ServerSettings, sends it to one player, then asks the
 * BlueprintLockService of that player's server to sync. sendAll repeats send for each player in
 * the server's method_3760().method_14571() list.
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

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

/** Capability restrictions mirrored to the client. */
public final class AccessNetwork {
    /**
     * Uses registrar version "1". The handler only copies the packet fields into the event, so all
     * checks happen earlier, in the Policy codec and constructor.
     */
    public static void register(NetworkRegistry event) {
        var registrar = event.registrar("1");
        registrar.playToClient(Policy.TYPE, Policy.CODEC,
            (packet, context) -> Events.post(new PolicyEvent(packet.policy(), packet.capture(), packet.minSecondsPerGroup())));
    }

    /// Sends one player's current capabilities and lock catalog.
    public static void send(class_3222 player) {
        ServerPackets.sendToPlayer(player,
            new Policy(SchematicSending.policy(), ServerSettings.captureAccess(),
                ServerSettings.SURVIVAL_MIN_SECONDS.get()));
        // Runs after the policy packet has been handed to ServerPackets, so one send call issues
        // both updates for the player in that order.
        BlueprintLockService.get(player.method_51469().method_8503()).sync(player, true);
    }

    /** Mirrors the current settings to every connected player. */
    public static void sendAll(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            send(player);
        }
    }

    /**
     * The compact constructor runs for policies built on the server and for decoded ones, so a
     * received packet whose seconds value is out of range fails during decode.
     */
    public record Policy(SendingPolicy policy, CaptureAccess capture, int minSecondsPerGroup) implements class_8710 {
        /// Rejects missing access values and out-of-range seconds per group.
        public Policy {
            Objects.requireNonNull(policy);
            Objects.requireNonNull(capture);
            // The range is inclusive: 0 and 3600 pass, while -1 or 3601 throw.
            if (minSecondsPerGroup < 0 || minSecondsPerGroup > 3600) {
                throw new IllegalArgumentException("Minimum seconds per group");
            }
        }

        public static final class_8710.class_9154<Policy> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("norlavio:sending_policy"));

        /**
         * Decode must read the fields in the order encode writes them: the policy byte, the
         * capture byte, then the seconds int.
         */
        public static final class_9139<class_9129, Policy> CODEC = new class_9139<>() {
            @Override
            public Policy decode(class_9129 buffer) {
                SendingPolicy policy = SendingPolicy.fromWire(buffer.readByte());
                // fromWire returns null for a byte it does not know. Throwing here gives a named
                // error before the constructor's requireNonNull is reached.
                if (policy == null) {
                    throw new IllegalArgumentException("Sending policy");
                }
                CaptureAccess capture = CaptureAccess.fromWire(buffer.readByte());
                if (capture == null) {
                    throw new IllegalArgumentException("Capture access");
                }
                // The seconds value still goes through the constructor's range check, so a decoded
                // value of 5000 throws.
                return new Policy(policy, capture, buffer.method_10816());
            }

            @Override
            public void encode(class_9129 buffer, Policy value) {
                // Each wire() value has to map back through fromWire to the same constant, or
                // decoding on the client throws.
                buffer.method_52997(value.policy.wire());
                buffer.method_52997(value.capture.wire());
                buffer.method_10804(value.minSecondsPerGroup);
            }
        };

        @Override
        public class_8710.class_9154<Policy> method_56479() {
            return TYPE;
        }
    }

    /// Client-side event carrying a received access policy.
    public static final class PolicyEvent extends Event {
        public final SendingPolicy policy;
        public final CaptureAccess capture;
        public final int minSecondsPerGroup;

        /// Wraps decoded capabilities for client mirroring.
        public PolicyEvent(SendingPolicy policy, CaptureAccess capture, int minSecondsPerGroup) {
            this.policy = policy;
            this.capture = capture;
            this.minSecondsPerGroup = minSecondsPerGroup;
        }
    }

    private AccessNetwork() {}
}
