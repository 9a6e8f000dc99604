/*
 * Sends blueprint lock catalog snapshots from server to clients. register installs a client-bound
 * handler that wraps each decoded Snapshot in a SnapshotEvent and posts it through Events. A
 * Snapshot pairs a revision number with a BlueprintLocks built from two string lists. On the wire
 * it is the revision, then the locked list, then the unlocked list, each list a count followed by
 * strings of at most 128 characters.
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Holds only static packet types; the private constructor stops instances from being created.
 */
public final class BlueprintLockNetwork {
    /// Registers blueprint lock catalog snapshots.
    public static void register(NetworkRegistry event) {
        event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.CODEC,
            (packet, context) -> Events.post(new SnapshotEvent(packet)));
    }

    /**
     * Neither the codec nor the constructor checks revision; it is carried as given.
     */
    public record Snapshot(int revision, BlueprintLocks locks) implements class_8710 {
        /// Rejects a missing catalog at construction.
        public Snapshot {
            Objects.requireNonNull(locks);
        }

        public static final class_8710.class_9154<Snapshot> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("norlavio", "blueprint_locks"));

        public static final class_9139<class_9129, Snapshot> CODEC = new class_9139<>() {
            @Override
            public Snapshot decode(class_9129 buffer) {
                // Java evaluates arguments left to right, so the first read fills the locked list
                // and the second fills the unlocked list, matching the order encode writes them.
                return new Snapshot(buffer.method_10816(), new BlueprintLocks(read(buffer), read(buffer)));
            }

            @Override
            public void encode(class_9129 buffer, Snapshot value) {
                buffer.method_10804(value.revision);
                write(buffer, value.locks.locked());
                write(buffer, value.locks.unlocked());
            }
        };

        private static List<String> read(class_9129 buffer) {
            int count = buffer.method_10816();
            // The count is capped at 1024 before the list is allocated, so a corrupt count such as
            // 50000 throws instead of sizing an ArrayList. Each entry is then read with a
            // 128-character limit.
            if (count < 0 || count > 1024) {
                throw new IllegalArgumentException("Blueprint pattern count");
            }
            ArrayList<String> values = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                values.add(buffer.method_10800(128));
            }
            return values;
        }

        /**
         * Writes the size first so read knows how many strings follow, and uses the same 128 limit
         * that read applies.
         */
        private static void write(class_9129 buffer, List<String> values) {
            buffer.method_10804(values.size());
            for (String value : values) {
                buffer.method_10788(value, 128);
            }
        }

        @Override
        public class_8710.class_9154<Snapshot> method_56479() {
            return TYPE;
        }
    }

    /// Blueprint catalog snapshot.
    public static final class SnapshotEvent extends Event {
        public final Snapshot snapshot;

        /// Wraps one server-sent snapshot.
        public SnapshotEvent(Snapshot snapshot) {
            this.snapshot = snapshot;
        }
    }

    private BlueprintLockNetwork() {}
}
