/*
 * Carries a revision number plus the locked and unlocked blueprint pattern lists from server to
 * client, where the decoded snapshot is posted as a SnapshotEvent. Encoding writes the revision
 * and then both lists, each as a count followed by its strings. Decoding reads them back in the
 * same order and enforces size limits.
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class BlueprintLockNetwork {
    /**
     * Wraps a received Snapshot for client listeners.
     */
    public static final class SnapshotEvent extends Event {
        public final Snapshot snapshot;
        public SnapshotEvent(Snapshot snapshot) { this.snapshot = snapshot; }
    }

    public record Snapshot(int revision, BlueprintLocks locks) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath("norlavio", "blueprint_locks"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override public Snapshot decode(RegistryFriendlyByteBuf b) {
                int revision = b.readVarInt();
                // Declarators run left to right, so locked is read before unlocked, matching the
                // write order in encode.
                List<String> locked = read(b), unlocked = read(b);
                return new Snapshot(revision, new BlueprintLocks(locked, unlocked));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Snapshot p) {
                b.writeVarInt(p.revision); write(b, p.locks.locked()); write(b, p.locks.unlocked());
            }
        };
        /**
         * Only locks must be non-null; the revision is sent as given.
         */
        public Snapshot { Objects.requireNonNull(locks); }
        private static List<String> read(RegistryFriendlyByteBuf b) {
            int n = b.readVarInt();
            // A negative count or a count above 1024 is rejected before the list is allocated, so
            // a bad count cannot size it.
            if (n < 0 || n > 1024) throw new IllegalArgumentException("Blueprint pattern count");
            var out = new ArrayList<String>(n);
            // Each pattern may be at most 128 characters, the same bound the writer passes.
            for (int i = 0; i < n; i++) out.add(b.readUtf(128));
            return out;
        }
        private static void write(RegistryFriendlyByteBuf b, List<String> list) {
            b.writeVarInt(list.size());
            // writeUtf with a limit of 128 throws for a longer pattern, so the string bound holds
            // on both ends.
            for (String s : list) b.writeUtf(s, 128);
        }
        @Override public Type<Snapshot> type() { return TYPE; }
    }

    public static void register(NetworkRegistry e) {
        NetworkRegistry.Registrar r = e.registrar("1");
        r.playToClient(Snapshot.TYPE, Snapshot.CODEC, (p, c) -> Events.post(new SnapshotEvent(p)));
    }
    private BlueprintLockNetwork() {}
}
