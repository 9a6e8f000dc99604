/*
 * Holds the newest blueprint lock snapshot from the server together with its revision and the
 * connection it arrived on. Lookups see those locks only while that connection is still the
 * current one, and otherwise see BlueprintLocks.NONE. The changes counter grows on every accepted
 * snapshot and every effective clear, so callers can detect updates by comparing counts.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.locks.BlueprintIds;
import com.norlavio.core.locks.BlueprintLocks;
import com.norlavio.neoforge.network.BlueprintLockNetwork;

import java.lang.ref.WeakReference;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_634;

/** Latest lock snapshot scoped to one connection. */
final class BlueprintLockClient {
    private static BlueprintLocks locks = BlueprintLocks.NONE;
    private static int revision;
    /**
     * The weak reference does not keep the connection object reachable; once it is collected, no
     * current connection matches it.
     */
    private static WeakReference<Object> connection = new WeakReference<>(null);
    private static int changes;

    static void receive(BlueprintLockNetwork.SnapshotEvent event) {
        class_310 mc = class_310.method_1551();
        class_634 current = mc.method_1562();
        if (current == null) return;
        BlueprintLockNetwork.Snapshot snapshot = event.snapshot;
        // On the same connection a snapshot must have a higher revision: holding 5, revisions 5
        // and 4 are dropped and 6 is accepted. A new connection accepts any revision, even a lower
        // one.
        if (current == connection.get() && snapshot.revision() <= revision) return;
        connection = new WeakReference<>(current);
        revision = snapshot.revision();
        locks = snapshot.locks();
        changes++;
        // An open LibraryScreen is told right away; other screens rely on the changes counter.
        if (ClientBridge.screen(mc) instanceof LibraryScreen library) library.locksChanged();
    }

    static void clear() {
        // The counter grows only if something was actually held.
        if (connection.get() != null || locks != BlueprintLocks.NONE) {
            locks = BlueprintLocks.NONE;
            revision = 0;
            connection = new WeakReference<>(null);
            changes++;
        }
    }

    private static BlueprintLocks current() {
        class_310 mc = class_310.method_1551();
        return mc.method_1562() != null && mc.method_1562() == connection.get() ? locks : BlueprintLocks.NONE;
    }

    static int changes() { return changes; }

    static boolean visible(Path relativePath) {
        return current().visible(BlueprintIds.of(relativePath.toString()));
    }

    private BlueprintLockClient() {}
}
